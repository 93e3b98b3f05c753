package com.velvito.Shiritori;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.Arrays;

/**
 * Builds a two-column table of per-player level bars from a Room and reports through
 * PlayersViewFunction once every bar has finished leveling. Each LevelView gets its own callback
 * that sets its flag in isFinishLeveling and calls checkFinish; each method that restarts leveling
 * clears those flags first. Room status picks bar scales and drawables at construction, while
 * updateLevel, moveToDepth and setPscores later drive the bars from pscores and the per-player
 * bscores rows. release drops the views.
 */
public class PlayersView extends FrameLayout{
	/**
	 * Scales bar maxima from tmax: max level is tmax times this, truncated, so tmax 300 gives 30.
	 */
	public static final float SPS_AVERAGE = 0.1f;

	public interface PlayersViewFunction{
		abstract public void OnLevelingsEnd();
	}
	
	private final int FP = LayoutParams.FILL_PARENT;
	private final int WC = LayoutParams.WRAP_CONTENT;
	
	private final Context context;
	private final Room room;
	
	private LevelView[] levelViews;
	private final LevelView.LevelViewFunction[] levelViewsFunction;
	public int maxPscore = 0;
	private final boolean[] isFinishLeveling;
	public int[] levels;
	private final PlayersViewFunction playersViewFunction;
	private final TableLayout tableLayout;
	private final int rowMax;
	private final TableRow[] tableRows;
	
	public PlayersView(Context context, final Room room, PlayersViewFunction pvf) {
		super(context);
		
		this.context = context;
		this.room = room;
		playersViewFunction = pvf;
		
		//レイアウトパラメータ
		TableRow.LayoutParams text_layout_paramsL = new TableRow.LayoutParams(1000, WC);
		text_layout_paramsL.weight = 3;
		TableRow.LayoutParams text_layout_paramsS = new TableRow.LayoutParams(1000, WC);
		text_layout_paramsS.weight = 1;

		//作成
		boolean isLeft;
		
		// maxPscore is the highest of pscores, e.g. {3, 7, 5} gives 7; without pscores it stays 0.
		if (room.pscores != null) {
			maxPscore = room.pscores[0];
			for (int i=0; i<room.pscores.length; i++) {
				if(maxPscore < room.pscores[i])
					maxPscore = room.pscores[i];
			}
		}

		levelViews = new LevelView[room.uidsmax];
		levelViewsFunction = new LevelView.LevelViewFunction[room.uidsmax];
		isFinishLeveling = new boolean[room.uidsmax];
		levels = new int[room.uidsmax];
		for (int i=0; i<room.uidsmax; i++) {
			isFinishLeveling[i] = false;
			// Each callback records the finish by the bar's id, so the id set below must equal the
			// array index.
			levelViewsFunction[i] = new LevelView.LevelViewFunction() {
				@Override
				public void OnLevelingEnd(LevelView v) {
					isFinishLeveling[v.id] = true;
					checkFinish();
				}
			};
			// Even indices are left-hand bars and odd ones right-hand, matching the pairs placed
			// into each table row.
			isLeft = i%2 == 0;
			
			levelViews[i] = new LevelView(context, levelViewsFunction[i]);
			levelViews[i].id = i;
			levelViews[i].setLayoutParams(text_layout_paramsS);
			levelViews[i].setCooperation(LevelView.COOPERATION.SINGLE);
			levelViews[i].setMajor(isLeft ? LevelView.MAJOR.LEFT : LevelView.MAJOR.RIGHT);
			levelViews[i].setCurrentLevel(0);
			levelViews[i].setMaxLevel(maxPscore);
			// With bscores present the bars start empty, ready for moveToDepth to step through
			// them; otherwise they head straight to maxPscore.
			if (getBscoresDepth() > 0) {
				levelViews[i].setTargetLevel(0);
			} else {
				levelViews[i].setTargetLevel(maxPscore);
			}
			
			switch(room.status) {

			// Status 3 falls through into default: it rescales to tmax and pins current and target
			// at the player's score, then also gets the default's cleared text and drawables.
			case 3:
				levelViews[i].setMaxLevel((int)(room.tmax * SPS_AVERAGE));
				levelViews[i].setCurrentLevel(room.pscores[i]);
				levelViews[i].setTargetLevel(room.pscores[i]);
			default:
				levelViews[i].textValues[levelViews[i].getTextViewsIndex(LevelView.WHICH.MAJOR)].setText("");
				levelViews[i].setLevelDrawable(LevelView.WHICH.MAJOR, context.getResources().getDrawable(isLeft ? R.drawable.bar2 : R.drawable.bar3)); // Major 水平バー パック
				levelViews[i].setLevelDrawable(LevelView.WHICH.CENTER, context.getResources().getDrawable(R.drawable.bar4)); // 点滅
				break;
			// Status 5 keeps the major text and only sets the drawables.
			case 5:
				levelViews[i].setLevelDrawable(LevelView.WHICH.MAJOR, context.getResources().getDrawable(isLeft ? R.drawable.bar2 : R.drawable.bar3)); // Major 水平バー パック
				levelViews[i].setLevelDrawable(LevelView.WHICH.CENTER, context.getResources().getDrawable(R.drawable.bar4)); // 点滅
				break;
			// Status 8 swaps in the bar5 and bar6 drawables for players whose score is above 0.
			case 8:
				levelViews[i].textValues[levelViews[i].getTextViewsIndex(LevelView.WHICH.MAJOR)].setText("");
				if(room.pscores[i] <= 0)
					levelViews[i].setLevelDrawable(LevelView.WHICH.MAJOR, context.getResources().getDrawable(isLeft ? R.drawable.bar2 : R.drawable.bar3)); // Major 水平バー パック
				else
					levelViews[i].setLevelDrawable(LevelView.WHICH.MAJOR, context.getResources().getDrawable(isLeft ? R.drawable.bar5 : R.drawable.bar6)); // Major 水平バー パック
				levelViews[i].setLevelDrawable(LevelView.WHICH.CENTER, context.getResources().getDrawable(R.drawable.bar4)); // 点滅
				break;
			}
			
			levelViews[i].setDurationToLeveling(0);
			levelViews[i].textValues[levelViews[i].getTextViewsIndex(LevelView.WHICH.MINOR)].setText(room.unames[i]);
			levelViews[i].textValues[levelViews[i].getTextViewsIndex(LevelView.WHICH.MINOR)].setTextColor(Color.BLACK);
			levelViews[i].textValues[levelViews[i].getTextViewsIndex(LevelView.WHICH.MAJOR)].setTextColor(Color.BLACK);
			levelViews[i].isAuto = false;
			levelViews[i].startLeveling();
			// Left bars pad 5 on the right and right bars 5 on the left, so the gap falls between
			// the two bars of a row.
			levelViews[i].setPadding(isLeft ? 0 : 5, 2, isLeft ? 5 : 0, 2);
			levelViews[i].setBackgroundColor(Color.argb(0,0,0,0));
			levels[i] = 0;
		}
		
		tableLayout = new TableLayout(context);
		// Row i holds bars 2i and 2i+1; the row count is uidsmax halved with integer division.
		rowMax = room.uidsmax / 2;
		tableRows = new TableRow[rowMax];
		for (int i=0; i<rowMax; i++) {
			tableRows[i] = new TableRow(context);
			tableRows[i].addView(levelViews[i*2+0]);
			tableRows[i].addView(levelViews[i*2+1]);
			tableLayout.addView(tableRows[i]);
		}
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(FP, WC);
		addView(tableLayout, llp);
	}

	/**
	 * Copies into the existing pscores array over its own length, so newroom.pscores must be at
	 * least as long; the Room held here changes in place.
	 */
	public void setPscores(Room newroom) {
		for (int i=0; i<room.pscores.length; i++) {
			room.pscores[i] = newroom.pscores[i];
		}
	}
	
	/**
	 * Clears the flags, then sets each bar's max from tmax and both current and target to the
	 * stored score before restarting it.
	 */
	public void updateLevel() {
		Arrays.fill(isFinishLeveling, false);
		for (int i=0; i<room.uidsmax; i++) {
			levelViews[i].setMaxLevel((int)(room.tmax * SPS_AVERAGE));
			levelViews[i].setCurrentLevel(room.pscores[i]);
			levelViews[i].setTargetLevel(room.pscores[i]);
			levelViews[i].startLeveling();
		}
	}
	
	public void setDurationsToLeveling(int by) {
		for (int i=0; i<room.uidsmax; i++) {
			levelViews[i].setDurationToLeveling(by);
		}
	}
	
	public void startLeveling() {
		Arrays.fill(isFinishLeveling, false);
		for (int i=0; i<room.uidsmax; i++) {
			levelViews[i].startLeveling();
		}
	}
	
	public void stopLeveling() {
		for (int i=0; i<room.uidsmax; i++) {
			levelViews[i].stopLeveling();
		}
	}
	
	public void release() {
		// The null check makes a second call do nothing.
		if (levelViews!=null) {
			for (int i=0; i<levelViews.length; i++) {
				levelViews[i].release();
				levelViews[i] = null;
			}
			levelViews = null;
		}
	}
	
	/**
	 * Returns the length of the first dimension of bscores, which moveToDepth indexes by player,
	 * or 0 when bscores is null.
	 */
	public int getBscoresDepth() {
		return room.bscores==null ? 0 : room.bscores.length;
	}
	
	/**
	 * Depth -1 resets every bar to 0 without restarting leveling. Otherwise each bar starts at the
	 * sum of that player's bscores before depth and rises by the entry at depth: bscores[i] = {2,
	 * 4, 1} and depth 2 give current 6, target 7. Depth must be below each row's length.
	 */
	public void moveToDepth(int depth) {
		Arrays.fill(isFinishLeveling, false);
		setDurationsToLeveling(2000);
		if (depth==-1) {
			for (int i=0; i<room.uidsmax; i++) {
				levelViews[i].setCurrentLevel(0);
				levelViews[i].setTargetLevel(0);
			}
		} else {
			int s = 0;
			for (int i=0; i<room.uidsmax; i++) {
				s = 0;
				for (int d=0; d<depth; d++) {
					s += room.bscores[i][d];
				}
				levelViews[i].setCurrentLevel(s);
				levelViews[i].setTargetLevel(s+room.bscores[i][depth]);
				levelViews[i].startLeveling();
			}
		}
	}
	
	/**
	 * Fires only once every player has reported the end. Each restart of the leveling clears the
	 * flags, so it fires once a round.
	 */
	private void checkFinish() {
		boolean areAllFinish = true;
		for (int i=0; i<room.uidsmax; i++) {
			areAllFinish &= isFinishLeveling[i];
		}
		if (areAllFinish) {
			playersViewFunction.OnLevelingsEnd();
		}
	}
}
