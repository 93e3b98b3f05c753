/*
 * Animates a character inside a FrameLayout using two children: an ImageView placed by hand-set
 * layout coordinates, and a Fukidashi view that shows a message with command buttons. startProgram
 * picks a numbered program. runningProgram then advances it one step per tick, and RefreshHandler
 * re-posts a single message every 50 ms until the program ends. Each tick, sequenceEngine flips
 * frames by their stay times and phisicsEngine moves x toward xTo. changeAvatar fills the
 * drawable, sequence, stay-time and speed tables that both engines read. autoSpeak chains
 * programs: while spreaking is set, finishOfProgram calls autoSpeakNext, so queued posts play one
 * after another.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class Avatar extends FrameLayout {
	private int avatarCodeCurrent = -1;
	private int avatarCodePrev = -1;
	/**
	 * Only parity is ever tested: even directions walk toward larger x, odd ones toward smaller x.
	 */
	private int avatarDirectionCurrent = 0;
	private int avatarDirectionPrev = 0;
	private int drawableWidth = 0;
	private int drawableHeight = 0;
	/**
	 * speekingPositionY is the top edge of the character and the top of the bubble band laid out
	 * by fukidashiReset.
	 */
	private int speekingPositionX = 0;
	private int speekingPositionY = 0;
	
	/**
	 * The constructor sets -1, and any code other than 1 to 5 finishes at the first tick;
	 * programStep may be jumped forward by onClickButtonsCatcher.
	 */
	private int programCode = 0;
	private int programStep = 0;
	/**
	 * A speed whose two components both lie strictly inside plus or minus this value counts as
	 * standing still in phisicsEngine.
	 */
	private static final float abandonMinimumMotion = 0.0001F;
	private OnProgramFinishListener onProgramFinishListener = null;
	public interface OnProgramFinishListener {
		void onProgramFinish(int commandIndexOrReturn);
	}
	/**
	 * Stays -1 unless a Fukidashi button reports an index, so -1 at OnProgramFinishListener means
	 * the program ended without a press.
	 */
	private int commandIndexOrReturn = -1;
	
	/**
	 * Top-left of imgChar in this view's pixels; only warpTo pushes these values to the view.
	 */
	private float x=0, y=0;
	private float xPrev=0, yPrev=0;
	private float xTo = 0;
	private final float yTo = 0;
	/**
	 * vxMask keeps the walk speed from changeAvatar in px per ms, signed by direction; programs
	 * copy it, or its negation, into vx.
	 */
	private float vxMask = 0, vyMask = 0;
	private float vx = 0, vy = 0;

	/**
	 * Milliseconds between ticks of runningProgram.
	 */
	private static final long loopSleep = 50L;
	/**
	 * A character beyond plus or minus 10000 px on either axis stops as though it had arrived.
	 */
	private static final float abandonBound = 10000F;

	/**
	 * Each image set has exactly 7 frames, indexed 0 to 6 by statusSequencesResources.
	 */
	private static final int drawableMax = 7;
	private int[] drawableResources;
	private Drawable[] drawables;
	
	private final int FP = LayoutParams.FILL_PARENT;
	private final int WC = LayoutParams.WRAP_CONTENT;
	/**
	 * These hold FILL_PARENT until onSizeChanged supplies real pixel sizes.
	 */
	private int screenWidth = FP;
	private int screenHeight = FP;
	private final ImageView imgChar;
	
	/**
	 * While true, finishOfProgram starts the next queued post instead of calling
	 * OnProgramFinishListener.
	 */
	public boolean spreaking = false;
	private BBSunit[] bbsUnits;
	/**
	 * Index of the post now being spoken; it counts down to 0.
	 */
	private int bbsUnitsIndex = 0;
	private OnAutoSpeakingFinishListener onAutoSpeakingFinishListener=null;
	public interface OnAutoSpeakingFinishListener {
		// 0: nothing to speak, 1: finished speaking, 2: already speaking
		void onAutoSpeakingFinish(int message);
	}
	
	private final Fukidashi fukidashi;
	private final Fukidashi.FukidashiFunction fukidashiFunction;
	/**
	 * At most this many of the newest posts are queued by one autoSpeak call.
	 */
	private static final int PAST_SPEAK_MAX = 7;
	private SharedPreferences sharedPreferences=null;
	/**
	 * Preference key, one per rid, that stores the wid of the last post started.
	 */
	private String lidKey = "";
	
	private int currentSequenceId = 3;
	private int currentFrameId = 0;
	private int currentSequenceLoopCounter = 0;
	/**
	 * Sequence ids; each one indexes the per-sequence tables that changeAvatar fills.
	 */
	private final int MOVE = 0;
	private final int MOVE_AND_WING = 1;
	private final int SIT_AND_MOTION = 2;
	private final int FRACTURE = 3;
	private final int JUMP = 4;
	private long totalTimeOnThisSequence = 0;
	/**
	 * Time spent on the current frame; sequenceEngine compares it with the frame's stay time.
	 */
	private long goingTimeOnThisFrame = 0;
	
	private int defaultSequenceId;
	/**
	 * Per-sequence tables: frames as indices into drawableResources, facing direction, stay time
	 * in ms per frame, and loop count.
	 */
	private int[][] statusSequencesResources;
	private int[] statusSequencesResourcesDirection;
	private int[][] statusSequencesStaytimes;
	private int[] statusSequencesLoopMax;
	
	/**
	 * Two-argument constructor so the view can be inflated from an XML layout.
	 */
	public Avatar(Context context, AttributeSet attrs) {
		super(context, attrs);
		imgChar = new ImageView(context);
		imgChar.setScaleType(ImageView.ScaleType.MATRIX);
		// Runs before any layout so drawableWidth and drawableHeight are known when onSizeChanged
		// and onLayout place the children.
		changeAvatar(avatarCodeCurrent, 0);
		
		// Button presses inside the Fukidashi are routed to onClickButtonsCatcher, which moves the
		// running program to its exit steps.
		fukidashiFunction = new Fukidashi.FukidashiFunction() {
			@Override
			public void onClickButtons(int commandIndex) {
				onClickButtonsCatcher(commandIndex);
			}
		};
		fukidashi = new Fukidashi(context, fukidashiFunction);
		
		// FrameLayout draws children in the order added, so imgChar, added second, is drawn above
		// the bubble.
		addView(fukidashi);		
		addView(imgChar);
		// The bubble stays hidden until a program reaches its speaking step.
		fukidashi.setVisibility(View.INVISIBLE);
		programCode = -1;
		// Handler() binds to the Looper of the thread that builds the view, so every tick runs
		// there.
		mRedrawHandler = new RefreshHandler();
	}
	
	/**
	 * Rebuilds every table and resets the walk speed for the given image set and direction;
	 * calling it during a program changes frames and speed mid-run.
	 */
	public void changeAvatar(final int avatarCode, final int avatarDirection) {
		avatarCodePrev = avatarCodeCurrent;
		avatarCodeCurrent = avatarCode;
		avatarDirectionPrev = avatarDirectionCurrent;
		avatarDirectionCurrent = avatarDirection;
		// A new array is made on each call.
		drawableResources = new int[drawableMax];
		
		switch (avatarCode) {
		case -3:
			drawableResources[0] = R.drawable.chrtak01;
			drawableResources[1] = R.drawable.chrtak02;
			drawableResources[2] = R.drawable.chrtak03;
			drawableResources[3] = R.drawable.chrtak04;
			drawableResources[4] = R.drawable.chrtak05;
			drawableResources[5] = R.drawable.chrtak06;
			drawableResources[6] = R.drawable.chrtak07;
			break;
		case -2:
			drawableResources[0] = R.drawable.chrnat01;
			drawableResources[1] = R.drawable.chrnat02;
			drawableResources[2] = R.drawable.chrnat03;
			drawableResources[3] = R.drawable.chrnat04;
			drawableResources[4] = R.drawable.chrnat05;
			drawableResources[5] = R.drawable.chrnat06;
			drawableResources[6] = R.drawable.chrnat07;
			break;
		case -1:
			drawableResources[0] = R.drawable.chrmit01;
			drawableResources[1] = R.drawable.chrmit02;
			drawableResources[2] = R.drawable.chrmit03;
			drawableResources[3] = R.drawable.chrmit04;
			drawableResources[4] = R.drawable.chrmit05;
			drawableResources[5] = R.drawable.chrmit06;
			drawableResources[6] = R.drawable.chrmit07;
			break;
		default:
			drawableResources[0] = R.drawable.chrdefault01;
			drawableResources[1] = R.drawable.chrdefault02;
			drawableResources[2] = R.drawable.chrdefault03;
			drawableResources[3] = R.drawable.chrdefault04;
			drawableResources[4] = R.drawable.chrdefault05;
			drawableResources[5] = R.drawable.chrdefault06;
			drawableResources[6] = R.drawable.chrdefault07;
			break;
		}
		
		// Frame indices into drawableResources for each sequence
		defaultSequenceId = FRACTURE;
		statusSequencesResources = new int[JUMP + 1][];
		statusSequencesResources[MOVE] = new int[4];
		statusSequencesResources[MOVE_AND_WING] = new int[4];
		// Each frame list must match the length of its stay-time array, because sequenceEngine
		// finds the last frame from the stay-time length.
		statusSequencesResources[SIT_AND_MOTION] = new int[15];
		statusSequencesResources[FRACTURE] = new int[4];
		statusSequencesResources[JUMP] = new int[4];
		statusSequencesResources[MOVE][0] = 0;
		statusSequencesResources[MOVE][1] = 1;
		statusSequencesResources[MOVE][2] = 2;
		statusSequencesResources[MOVE][3] = 1;
		statusSequencesResources[MOVE_AND_WING][0] = 0;
		statusSequencesResources[MOVE_AND_WING][1] = 1;
		statusSequencesResources[MOVE_AND_WING][2] = 2;
		statusSequencesResources[MOVE_AND_WING][3] = 1;
		statusSequencesResources[SIT_AND_MOTION][0] = 4;
		statusSequencesResources[SIT_AND_MOTION][1] = 5;
		statusSequencesResources[SIT_AND_MOTION][2] = 4;
		statusSequencesResources[SIT_AND_MOTION][3] = 5;
		statusSequencesResources[SIT_AND_MOTION][4] = 4;
		statusSequencesResources[SIT_AND_MOTION][5] = 3;
		statusSequencesResources[SIT_AND_MOTION][6] = 4;
		statusSequencesResources[SIT_AND_MOTION][7] = 5;
		statusSequencesResources[SIT_AND_MOTION][8] = 4;
		statusSequencesResources[SIT_AND_MOTION][9] = 5;
		statusSequencesResources[SIT_AND_MOTION][10] = 4;
		statusSequencesResources[SIT_AND_MOTION][11] = 5;
		statusSequencesResources[SIT_AND_MOTION][12] = 4;
		statusSequencesResources[SIT_AND_MOTION][13] = 5;
		statusSequencesResources[SIT_AND_MOTION][14] = 4;
		statusSequencesResources[FRACTURE][0] = 4;
		statusSequencesResources[FRACTURE][1] = 4;
		statusSequencesResources[FRACTURE][2] = 3;
		statusSequencesResources[FRACTURE][3] = 4;
		statusSequencesResources[JUMP][0] = 4;
		statusSequencesResources[JUMP][1] = 4;
		statusSequencesResources[JUMP][2] = 6;
		statusSequencesResources[JUMP][3] = 4;
		// MOVE_AND_WING takes the opposite direction; through onPrimaryDirection this makes it the
		// only mirrored sequence for either facing.
		statusSequencesResourcesDirection = new int[JUMP + 1];
		statusSequencesResourcesDirection[MOVE] = avatarDirectionCurrent;
		statusSequencesResourcesDirection[MOVE_AND_WING] = ofOpposite(avatarDirectionCurrent);
		statusSequencesResourcesDirection[SIT_AND_MOTION] = avatarDirectionCurrent;
		statusSequencesResourcesDirection[FRACTURE] = avatarDirectionCurrent;
		statusSequencesResourcesDirection[JUMP] = avatarDirectionCurrent;
		// -1 loops forever, 0 plays once, n repeats n more times
		statusSequencesLoopMax = new int[JUMP + 1];
		statusSequencesLoopMax[MOVE] = -1;
		statusSequencesLoopMax[MOVE_AND_WING] = -1;
		// 4 plays the 15-frame sit motion 5 times in all, but setFukidashiAndParams overwrites
		// this entry for each message.
		statusSequencesLoopMax[SIT_AND_MOTION] = 4;
		// FRACTURE loops forever, so programs leave it only through onClickButtonsCatcher.
		statusSequencesLoopMax[FRACTURE] = -1;
		// JUMP plays once, which lets program 3 move on after the jump.
		statusSequencesLoopMax[JUMP] = 0;
		statusSequencesStaytimes = new int[JUMP + 1][];
		statusSequencesStaytimes[MOVE] = new int[4];
		statusSequencesStaytimes[MOVE_AND_WING] = new int[4];
		statusSequencesStaytimes[SIT_AND_MOTION] = new int[15];
		statusSequencesStaytimes[FRACTURE] = new int[4];
		statusSequencesStaytimes[JUMP] = new int[4];
		statusSequencesStaytimes[MOVE][0] = 100;
		statusSequencesStaytimes[MOVE][1] = 100;
		statusSequencesStaytimes[MOVE][2] = 100;
		statusSequencesStaytimes[MOVE][3] = 100;
		statusSequencesStaytimes[MOVE_AND_WING][0] = 100;
		statusSequencesStaytimes[MOVE_AND_WING][1] = 100;
		statusSequencesStaytimes[MOVE_AND_WING][2] = 100;
		statusSequencesStaytimes[MOVE_AND_WING][3] = 100;
		statusSequencesStaytimes[SIT_AND_MOTION][0] = 100;
		statusSequencesStaytimes[SIT_AND_MOTION][1] = 100;
		statusSequencesStaytimes[SIT_AND_MOTION][2] = 100;
		statusSequencesStaytimes[SIT_AND_MOTION][3] = 100;
		statusSequencesStaytimes[SIT_AND_MOTION][4] = 100;
		statusSequencesStaytimes[SIT_AND_MOTION][5] = 100;
		statusSequencesStaytimes[SIT_AND_MOTION][6] = 600;
		statusSequencesStaytimes[SIT_AND_MOTION][7] = 100;
		statusSequencesStaytimes[SIT_AND_MOTION][8] = 100;
		statusSequencesStaytimes[SIT_AND_MOTION][9] = 100;
		statusSequencesStaytimes[SIT_AND_MOTION][10] = 100;
		statusSequencesStaytimes[SIT_AND_MOTION][11] = 100;
		statusSequencesStaytimes[SIT_AND_MOTION][12] = 100;
		statusSequencesStaytimes[SIT_AND_MOTION][13] = 100;
		statusSequencesStaytimes[SIT_AND_MOTION][14] = 100;
		statusSequencesStaytimes[FRACTURE][0] = 10;
		statusSequencesStaytimes[FRACTURE][1] = 100;
		statusSequencesStaytimes[FRACTURE][2] = 100;
		// One FRACTURE loop lasts 10 + 100 + 100 + 6000 = 6210 ms, plus tick rounding.
		statusSequencesStaytimes[FRACTURE][3] = 6000;
		statusSequencesStaytimes[JUMP][0] = 10;
		statusSequencesStaytimes[JUMP][1] = 500;
		statusSequencesStaytimes[JUMP][2] = 1000;
		statusSequencesStaytimes[JUMP][3] = 100;
		
		// 200 px per second, in px per millisecond
		float vMask = 200F / 1000F;
		// For example, direction 1 gives -0.2 px/ms, so a 50 ms tick moves the character 10 px
		// left.
		if (avatarDirectionCurrent%2 == 0) {
			vMask = +vMask;
		} else {
			vMask = -vMask;
		}

		vx = vxMask = vMask;
		// Only horizontal motion is used; vy stays 0.
		vy = vyMask = 0;
		
		// The bitmap is decoded just to read its size, which warpTo then uses as the layout box
		// for every frame.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), drawableResources[statusSequencesResources[defaultSequenceId][0]]);
		drawableWidth = bmp.getWidth();
		drawableHeight = bmp.getHeight();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// super places the children by FrameLayout rules, so the two calls after it restore the
		// hand-set image position and bubble band.
		super.onLayout(changed, l, t, r, b);
		warpTo();
		fukidashiReset();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		screenWidth = w;
		screenHeight = h;
		// Stands the character on the bottom edge; for example, h = 800 and a 120 px image give y
		// = 680, where the bubble band also starts.
		y = 0 + screenHeight - drawableHeight;
		speekingPositionY = (int)y;
		speekingPositionX = 0 + screenWidth - drawableWidth;
		warpTo();
		fukidashiReset();
	}
	
	/**
	 * Queues the posts newer than the saved wid and starts playing them; while a queue is playing,
	 * the call only reports 2.
	 */
	public int autoSpeak(SharedPreferences sharedPreferences, DpostBBSThread dpostBBS) {
		int result = -1;
		if (spreaking) {
			result = finishAutoSpeaking(+2);
		} else {
			this.sharedPreferences = sharedPreferences;
			this.lidKey = "lid" + dpostBBS.rid; 
			// Speak only the posts newer than the last one already spoken
			int lidPrev = this.sharedPreferences.getInt(this.lidKey, -1);
			int i = dpostBBS.bbs.lid;
			// Counts entries from index 0 until the saved wid, a null, the array end or 7; for
			// example, a match at data[2] gives i = 2, which queues data[0] and data[1].
			for (i=0;
				(i < dpostBBS.bbs.data.length) &&
				(i < PAST_SPEAK_MAX) &&
				(dpostBBS.bbs.data[i] != null) &&
				(dpostBBS.bbs.data[i].wid != lidPrev); i++) {
			}
			bbsUnits = null;
			if (i > 0) {
				// All or nothing: if any clone throws, the whole queue is dropped and the call
				// reports 0, as if nothing were new.
				int clonedCount = 0;
				bbsUnits = new BBSunit[i];
				for (int j=0;j<i;++j) {
					try {
						bbsUnits[j] = dpostBBS.bbs.data[j].clone();
						clonedCount++;
					} catch (CloneNotSupportedException e) {
						// DO NOTHING
					}
				}
				if (clonedCount != i) {
					bbsUnits = null;
				}
			}
			if (bbsUnits == null) {
				spreaking = false;
				result = finishAutoSpeaking(0);
			} else {
				spreaking = true;
				// autoSpeakNext pre-decrements, so starting at i plays index i - 1 first, the
				// oldest of the new posts.
				bbsUnitsIndex = i;
				autoSpeakNext();
			}
		}
		// Returns -1 when playback started, 0 when nothing was new and 2 when already speaking;
		// the listener gets 1 later, when the queue empties.
		return result;
	}
	
	private int autoSpeakNext() {
		// Posts are spoken from the oldest (highest index) to the newest
		--bbsUnitsIndex;
		int i = bbsUnitsIndex;
		int result = -1;
		// Cleared first, so once the queue is exhausted finishOfProgram goes back to calling
		// OnProgramFinishListener.
		this.spreaking = false;
		if ((this.bbsUnits == null) || (i < 0)) {
			result = finishAutoSpeaking(+1);
		} else {
			this.spreaking = true;
			String strMsg;
			strMsg = this.bbsUnits[i].strPost+"\n\n("+this.bbsUnits[i].name+")";
			// changeAvatar must come before startProgram: it resets the sit loop count that
			// setFukidashiAndParams then sets for this message, and it sets the direction and
			// speed read at step 0.
			this.changeAvatar(this.bbsUnits[i].aid, this.bbsUnits[i].teamnumber);
			// A mid outside 1 to 5 finishes inside this call, which recursively starts the next
			// post before this one's wid is saved.
			this.startProgram(this.bbsUnits[i].mid, strMsg, null);
			// The wid is committed after startProgram returns, while the post's program may still
			// be playing.
			this.sharedPreferences.edit().putInt(this.lidKey, this.bbsUnits[i].wid).commit();
		}
		return result;
	}
	
	/**
	 * Notifies the listener if one is set, and returns the same code so callers can pass it on.
	 */
	private int finishAutoSpeaking(int message) {
		if (this.onAutoSpeakingFinishListener != null) {
			this.onAutoSpeakingFinishListener.onAutoSpeakingFinish(message);
		}
		return message;
	}
	
	/**
	 * goingTimeOnThisFrame is not reset here, so time left over from the previous frame counts
	 * toward the new frame 0.
	 */
	private void initSequence(final int statusIndex) {
		this.currentSequenceId = statusIndex;
		this.currentSequenceLoopCounter = this.statusSequencesLoopMax[this.currentSequenceId];
		this.currentFrameId = 0;
	}
	
	/**
	 * Step 0 runs synchronously before this returns; later steps run on handler ticks.
	 */
	public void startProgram(final int code, final String strMessage, final String[] strCommands) {
		
		// A null message leaves the bubble content as it was.
		if (strMessage != null) {
			setFukidashiAndParams(strMessage, strCommands);
		}
		
		commandIndexOrReturn = -1;
		programCode = code;
		programStep = 0;
		// Resetting the clock makes the first tick's elapseTime near 0, so idle time never turns
		// into motion.
		updatingTimePrevious = System.currentTimeMillis();
		// runningProgram reschedules through sleep anyway, so at most one tick stays queued.
		if (!mRedrawHandler.hasMessages(0)) {
			mRedrawHandler.sleep(loopSleep);
		}
		runningProgram();
	}
	
	private void setFukidashiAndParams(final String strMessage, final String[] strCommands) {
		int verticalsMax=4;
		int len = strMessage.length();
		int t = len / 30;
		// t counts whole 30-character blocks: up to 149 characters (t <= 4) the sit motion plays
		// once, and from 150 characters it repeats 4 more times.
		statusSequencesLoopMax[SIT_AND_MOTION] = t>verticalsMax?verticalsMax:0;
		// For example, 100 characters give t = 3 and a bubble time of (3 + 1) x 5000 = 20000;
		// longer messages pass -1.
		int staytime = t>verticalsMax?-1:(t+1)*5000;
		
		fukidashi.makeFukidashi(strMessage, strCommands, staytime, 0, Fukidashi.ORIENTATION.VERTICAL);
		// Scrolls each new message back to its top.
		fukidashi.scrollTo(0, 0);
	}
	
	private void fukidashiReset() {
		// The bubble spans the full width from the character's top down to the bottom, and
		// setPadding receives the image width and facing.
		fukidashi.layout(0, speekingPositionY, screenWidth, screenHeight);
		fukidashi.setPadding(drawableWidth, avatarDirectionCurrent);
	}
	
	private void warpTo() {
		// Lays imgChar out by hand at x, y, truncated to ints; onLayout calls this again after
		// each layout pass.
		imgChar.layout((int)x, (int)y, (int)(x+drawableWidth), (int)(y+drawableHeight));	
	}
	
	private void warpTo(final float warpTo) {
		x = warpTo;
		warpTo();
	}
	private void warpTo(final float warpToX, final float warpToY) {
		x = warpToX;
		y = warpToY;
		warpTo();
	}
	
	private float xOfWing(final int directionCurrent) {
		// Off-screen point on the side the given direction walks from: even gives -drawableWidth,
		// past the left edge, and odd gives screenWidth, past the right edge.
		return (directionCurrent % 2 == 0)?(-drawableWidth):(0 + screenWidth);
	}
	private float xOfEdge(final int directionOpposite) {
		// Resting point flush with an edge: even gives 0, odd gives screenWidth - drawableWidth;
		// callers pass the opposite direction, so a walker stops against the edge it walks toward.
		return (directionOpposite % 2 == 0)?0:(0 + screenWidth-drawableWidth);
	}
	
	public void onStop() {
		// Pausing only drops the pending tick; all program state is kept for onStart.
		if (mRedrawHandler != null && mRedrawHandler.hasMessages(0)) {
			mRedrawHandler.removeMessages(0);
		}
	}
	
	public void onStart() {
		// Only a program that onStop interrupted goes on; an idle or finished one is not run again.
		if (mRedrawHandler != null && !isFinishingProgram && !mRedrawHandler.hasMessages(0)) {
			// Restarting the clock keeps the paused time out of elapseTime, which would otherwise
			// jump the character in a single tick.
			updatingTimePrevious = System.currentTimeMillis();
			mRedrawHandler.sleep(loopSleep);
		}
	}
	
	// Returns true when not moving, when xTo has been reached or passed, or when out of bounds
	private boolean phisicsEngine() {
		boolean ret = true;
		// If the speed is near zero on both axes, nothing moves and true is returned at once.
		if (!(-abandonMinimumMotion < vx && vx < abandonMinimumMotion &&
			-abandonMinimumMotion < vy && vy < abandonMinimumMotion)) {
			ret = false;
			xPrev = x;
			yPrev = y;
			// Speed in px per ms times the ms since the last tick; for example, 0.2 x 50 = 10 px.
			x += vx * elapseTime;
			y += vy * elapseTime;
			// Relays out only when the integer pixel position changes.
			if ((int)xPrev != (int)x ||
				(int)yPrev != (int)y) {
				warpTo();
			}
			// A product <= 0 means xTo lies between xPrev and x or on one of them; with xTo = 120
			// and xPrev = 100, x = 110 gives 200 (keep going), and x = 130 gives -100 (arrived,
			// snap to 120).
			ret |= ((x-xTo)*(xPrev-xTo)<=0)?true:false;
			if (ret) {
				x = xTo;
			}
			if (x < -abandonBound || +abandonBound < x ||
				y < -abandonBound || +abandonBound < y) {
				ret |= true;
			}
		}
		return ret;
	}
	
	// Advances the current frame; returns true when a non-looping sequence has finished
	private boolean sequenceEngine() {
		goingTimeOnThisFrame += elapseTime;
		totalTimeOnThisSequence += elapseTime;
		boolean finished = false;
		final int beforeFrameId = currentFrameId;
		// The check runs once per tick, so a frame lasts at least its stay time and up to one tick
		// more.
		if (goingTimeOnThisFrame > statusSequencesStaytimes[currentSequenceId][currentFrameId]) {
			// On the last frame, a negative loop counter wraps forever, zero reports finished and
			// holds the frame, and a positive counter is spent to wrap again; after finishing,
			// later calls keep returning true because the frame time is not reset.
			if (currentFrameId+1 == statusSequencesStaytimes[currentSequenceId].length) {
				if (currentSequenceLoopCounter < 0) {
					currentFrameId = 0;
					goingTimeOnThisFrame = 0;
				} else {
					if (currentSequenceLoopCounter == 0) {
						finished = true;
					} else {
						--currentSequenceLoopCounter;
						currentFrameId = 0;
						goingTimeOnThisFrame = 0;
					}
				}
			} else {
				++currentFrameId;
				goingTimeOnThisFrame = 0;
			}
		}
		// The picture and matrix change only when this call moved the frame index, so a sequence
		// just set by initSequence keeps the old picture until its first advance.
		if (beforeFrameId != currentFrameId) {
			// Mirror the image horizontally for odd directions
			Matrix matrix = new Matrix();
			matrix.postScale(onPrimaryDirection(statusSequencesResourcesDirection[currentSequenceId]) % 2 == 0 ? +1 : -1, 1);
			// Together with the scale, this maps image x to drawableWidth - x, flipping the image
			// within its own box; with a width of 100, x = 0 lands at 100.
			matrix.preTranslate(onPrimaryDirection(statusSequencesResourcesDirection[currentSequenceId]) % 2 == 0 ? 0 : -drawableWidth, 0);
			imgChar.setImageMatrix(matrix);
			imgChar.setImageResource(drawableResources[statusSequencesResources[currentSequenceId][currentFrameId]]);
			warpTo();
		}
		return finished;
	}
		
	private long updatingTimePrevious;
	private long updatingTimeCurrent;
	/**
	 * Milliseconds between the last two ticks, read by both engines.
	 */
	private long elapseTime;
	
	private int ofOpposite(final int direction) {
		// Keeps only parity: even directions map to 1 and odd ones to 0; for example, 4 gives 1
		// and 3 gives 0.
		return (direction % 2 == 0)?1:0;
	}
	
	private int onPrimaryDirection(final int direction) {
		// Gives directions relative to the current facing: unchanged when the avatar faces even,
		// flipped in parity otherwise.
		return (this.avatarDirectionCurrent % 2 == 0)?direction:ofOpposite(direction);
	}
	
	// True from construction and after a program's last tick, until startProgram runs the next one.
	private boolean isFinishingProgram = true;
	
	/**
	 * One tick: measures elapseTime, performs the current step of programCode, then either
	 * reschedules itself or finishes; setup steps run no engine, so motion starts on the following
	 * tick.
	 */
	private void runningProgram() {
		// Cleared on every tick; only a finishing step sets it back.
		isFinishingProgram = false;
		updatingTimeCurrent = System.currentTimeMillis();elapseTime=updatingTimeCurrent-updatingTimePrevious;
		updatingTimePrevious = updatingTimeCurrent;
		switch (programCode) {
		case 5:
			// Walk across the screen without speaking
			switch (programStep) {
			case 0:
				imgChar.setVisibility(View.VISIBLE);
				// Runs wing to wing without stopping; for example, direction 0 goes from
				// -drawableWidth to screenWidth, with phisicsEngine laying out the image once it
				// moves.
				xPrev = x = xOfWing(avatarDirectionCurrent);
				xTo = xOfWing(ofOpposite(avatarDirectionCurrent));
				vx = vxMask;
				if (this.avatarDirectionCurrent % 2 == 0) {
					initSequence(MOVE);
				} else {
					initSequence(MOVE_AND_WING);
				}
				++programStep;
				break;
			case 1:
				sequenceEngine();
				if (phisicsEngine()) {
					isFinishingProgram = true;
				}
				break;
			default:
				break;
			}
			break;
		case 4:
			// Appear at the edge and speak without walking in
			switch (programStep) {
			case 0:
				imgChar.setVisibility(View.VISIBLE);
				// Sits at the edge it would walk toward, with vx = 0, so it never moves.
				x = xPrev = xTo = xOfEdge(ofOpposite(avatarDirectionCurrent));
				warpTo();
				vx = 0;
				fukidashi.setVisibility(View.VISIBLE);
				initSequence(SIT_AND_MOTION);
				++programStep;
				break;
			case 1:
				if (sequenceEngine()) {
					initSequence(FRACTURE);
					++programStep;
				}
				break;
			// Held here until onClickButtonsCatcher sets step 3.
			case 2:
				sequenceEngine();
				break;
			case 3:
				isFinishingProgram = true;
				break;
			default:
				break;
			}	
			break;
		case 3:
			// Walk in, jump, then speak
			switch (programStep) {
			case 0:
				imgChar.setVisibility(View.VISIBLE);
				xPrev = x = xOfWing(avatarDirectionCurrent);
				warpTo();
				xTo = xOfEdge(ofOpposite(avatarDirectionCurrent));
				vx = vxMask;
				if (this.avatarDirectionCurrent % 2 == 0) {
					initSequence(MOVE);
				} else {
					initSequence(MOVE_AND_WING);
				}
				++programStep;
				break;
			case 1:
				sequenceEngine();
				// On reaching the edge, JUMP plays once before the bubble appears.
				if (phisicsEngine()) {
					initSequence(JUMP);
					++programStep;
				}
				break;
			case 2:
				if (sequenceEngine()) {
					fukidashi.setVisibility(View.VISIBLE);
					initSequence(SIT_AND_MOTION);
					++programStep;
				}
				break;	
			case 3:
				if (sequenceEngine()) {
					initSequence(FRACTURE);
					++programStep;
				}
				break;
			// Held in the endless FRACTURE loop until a button press sets step 5.
			case 4:
				sequenceEngine();
				break;
			case 5:
				// Walks on past the far edge with the same sign of speed as the walk in.
				xTo = xOfWing(ofOpposite(avatarDirectionCurrent));
				vx = vxMask;
				if (this.avatarDirectionCurrent % 2 == 0) {
					initSequence(MOVE);
				} else {
					initSequence(MOVE_AND_WING);
				}
				++programStep;
				break;
			case 6:
				sequenceEngine();
				if (phisicsEngine()) {
					isFinishingProgram = true;
				}
				break;
			default:
				break;
			}
			break;
		case 2:
			// Walk in from the opposite side and speak
			switch (programStep) {
			case 0:
				imgChar.setVisibility(View.VISIBLE);
				// Enters from the side it will face away from, walking against its direction with
				// -vxMask and the mirrored sequence; for example, direction 0 starts at
				// screenWidth and stops at screenWidth - drawableWidth.
				xPrev = x = xOfWing(ofOpposite(avatarDirectionCurrent));
				warpTo();
				xTo = xOfEdge(ofOpposite(avatarDirectionCurrent));
				vx = -vxMask;
				if (this.avatarDirectionCurrent % 2 == 0) {
					initSequence(MOVE_AND_WING);
				} else {
					initSequence(MOVE);
				}
				++programStep;
				break;
			case 1:
				sequenceEngine();
				if (phisicsEngine()) {
					fukidashi.setVisibility(View.VISIBLE);
					initSequence(SIT_AND_MOTION);
					// The two increments skip step 2; case 2 only forwards into step 3.
					++programStep;
					++programStep;
				}
				
				break;
			case 2:
				++programStep;
				// fall through
			case 3:
				if (sequenceEngine()) {
					initSequence(FRACTURE);
					++programStep;
				}
				break;
			case 4:
				sequenceEngine();
				break;
			case 5:
				// Leaves back out the side it came in, now with +vxMask; for example, direction 0
				// returns to screenWidth.
				xTo = xOfWing(ofOpposite(avatarDirectionCurrent));
				vx = vxMask;
				if (this.avatarDirectionCurrent % 2 == 0) {
					initSequence(MOVE);
				} else {
					initSequence(MOVE_AND_WING);
				}
				++programStep;
				break;
			case 6:
				sequenceEngine();
				if (phisicsEngine()) {
					isFinishingProgram = true;
				}
				break;
			default:
				break;
			}
			break;
		case 1:
			// Walk in and speak
			switch (programStep) {
			case 0:
				imgChar.setVisibility(View.VISIBLE);
				// For example, direction 0 in a 480 px view with a 100 px image walks from x =
				// -100 to xTo = 380 at 10 px per 50 ms tick.
				xPrev = x = xOfWing(avatarDirectionCurrent);
				warpTo();
				xTo = xOfEdge(ofOpposite(avatarDirectionCurrent));
				vx = vxMask;
				if (this.avatarDirectionCurrent % 2 == 0) {
					initSequence(MOVE);
				} else {
					initSequence(MOVE_AND_WING);
				}
				++programStep;
				break;
			case 1:
				sequenceEngine();
				if (phisicsEngine()) {
					fukidashi.setVisibility(View.VISIBLE);
					initSequence(SIT_AND_MOTION);
					++programStep;
					++programStep;
				}
				break;
			case 2:
				++programStep;
				// fall through
			case 3:
				if (sequenceEngine()) {
					initSequence(FRACTURE);
					++programStep;
				}
				break;
			case 4:
				sequenceEngine();
				break;
			case 5:
				xTo = xOfWing(ofOpposite(avatarDirectionCurrent));
				vx = vxMask;
				if (this.avatarDirectionCurrent % 2 == 0) {
					initSequence(MOVE);
				} else {
					initSequence(MOVE_AND_WING);
				}
				++programStep;
				break;
			case 6:
				sequenceEngine();
				if (phisicsEngine()) {
					isFinishingProgram = true;
				}
				break;
			default:
				break;
			}
			break;
		default:
			// Unknown codes, including the constructor's -1, end at once.
			isFinishingProgram = true;
			break;
		}
		
		if (isFinishingProgram) {
			finishOfProgram();
		} else {
			if (mRedrawHandler != null) {
				mRedrawHandler.sleep(loopSleep);
			}
		}
	}
	
	/**
	 * Hides both views and cancels the pending tick; during queued playback it starts the next
	 * post, so OnProgramFinishListener is not told about queued programs.
	 */
	private void finishOfProgram() {
		this.fukidashi.setVisibility(View.INVISIBLE);
		this.imgChar.setVisibility(View.INVISIBLE);
		if (this.mRedrawHandler != null) {
			this.mRedrawHandler.removeMessages(0);
		}
		if (this.spreaking) {
			autoSpeakNext();
		} else {
			if (this.onProgramFinishListener != null) {
				this.onProgramFinishListener.onProgramFinish(this.commandIndexOrReturn);
			}
		}
	}
	
	/**
	 * Stores the pressed index and hides the bubble; programs 1 to 3 go to step 5 (walk out) and
	 * program 4 to step 3 (finish) on the next tick, and any other program ends at once.
	 */
	private void onClickButtonsCatcher(final int commandIndex) {
		this.commandIndexOrReturn = commandIndex;
		switch (this.programCode) {
		case 1:
			this.fukidashi.setVisibility(View.INVISIBLE);
			this.programStep = 5;
			break;
		case 2:
			this.fukidashi.setVisibility(View.INVISIBLE);
			this.programStep = 5;
			break;
		case 3:
			this.fukidashi.setVisibility(View.INVISIBLE);
			this.programStep = 5;
			break;
		case 4:
			this.fukidashi.setVisibility(View.INVISIBLE);
			this.programStep = 3;
			break;
		default:
			finishOfProgram();
			break;
		}
	}
	
	public void setOnProgramFinishListener(OnProgramFinishListener listener) {
		onProgramFinishListener = listener;
	}
	
	public void setOnAutoSpeakingFinishListener(OnAutoSpeakingFinishListener listener) {
		onAutoSpeakingFinishListener = listener;
	}
	
	/**
	 * Every tick is message 0, which onStop, onStart, startProgram and finishOfProgram use to test
	 * for or cancel the pending tick.
	 */
	private class RefreshHandler extends Handler {
	    
	    @Override
	    public void handleMessage(Message msg) {
	    	runningProgram();
	    }
	    public void sleep(long delayMillis) {
	    	// Removing first keeps at most one tick queued, so repeated sleep calls never start
	    	// two loops.
	    	this.removeMessages(0);
	        sendMessageDelayed(obtainMessage(0), delayMillis);
	    }
	}
	private RefreshHandler mRedrawHandler = null;
}
