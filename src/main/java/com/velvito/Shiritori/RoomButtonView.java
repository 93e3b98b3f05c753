/*
 * Builds one tappable room entry for a room list from a Room record, all inside the constructor: a
 * head row with a lock icon and two text lines, then a table of labelled settings, with the
 * DETAIL_LEVEL deciding which parts are attached. Texts come from resource arrays through getValue
 * and getValueRelated, which map status and setting codes to display strings with a "?" fallback.
 * Taps go to the RoomButtonViewFunction, unless the caller's score falls outside the room's
 * allowed range, in which case a click only asks for a toast.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;

public class RoomButtonView extends LinearLayout
{
	/**
	 * FULL, LARGE and TABLE attach the settings table; every level but TABLE attaches the head
	 * row; SMALL rewrites the head texts into a compact summary, and FULL also lists the members
	 * of each group.
	 */
	enum DETAIL_LEVEL { FULL, LARGE, SMALL, TABLE };
	private final int rowsMax = 4;
	/**
	 * Fixed slot count for texts: indexes 0 and 1 form the head, and 2 to 9 fill the four
	 * two-column table rows.
	 */
	private final int textsMax = 10;

	/**
	 * Fallback shown when a code has no entry in its lookup arrays.
	 */
	private final String UNKNOWN = "?";
	/**
	 * Text for the two blank cells in the first row of the group member table.
	 */
	private final String SUPPRESS = "";
	private final String DELIMIT = " : ";
	private final int FP = LayoutParams.FILL_PARENT;
	private final int WC = LayoutParams.WRAP_CONTENT;

	// 子要素を参照するためのリソース
	private final Resources res;
	// 部屋情報
	private Room room;
	// クリック時の処理を外部に委譲するファンクタ
	private final RoomButtonViewFunction roomButtonViewFunction;
	// 相対レイアウトの設定群
	private final LinearLayout.LayoutParams linearLayoutParamsL;
	private final LinearLayout.LayoutParams linearLayoutParamsS;
	private final TableRow.LayoutParams tableLayoutParamsL;
	private final TableRow.LayoutParams tableLayoutParamsS;
	private final TableRow.LayoutParams tableLayoutParamsEqt;
	/**
	 * The pattern comes from the dateFormatShort string resource; here it is only used to print
	 * room.tlimit when the status is 3.
	 */
	public final SimpleDateFormat dateFormatShort;
	// 子要素
	private final LinearLayout linearLayoutHead;
	private final LinearLayout linearLayoutRight;
	private final TableLayout tableLayout;
	private final ImageView icon;
	/**
	 * Only created for LARGE, FULL and TABLE; it stays null for SMALL.
	 */
	private TableRow[] tableRows;
	private final TextView[] texts;

	/**
	 * score is the viewing player's score, compared with room.minscore and room.maxscore at the
	 * end to decide whether clicks are accepted; _roomButtonViewFunction may be null, and then
	 * clicks have no effect.
	 */
	public RoomButtonView(Context context, Room _room, RoomButtonViewFunction _roomButtonViewFunction, RoomButtonView.DETAIL_LEVEL detail, final int score)
	{
		super(context);
		// 子要素参照用リソース
		res = context.getResources();
		// 縦向き
		setOrientation(LinearLayout.VERTICAL);
		// 背景画像
		setBackgroundDrawable(res.getDrawable(R.drawable.rbk6));
		// 部屋
		room = _room;
		// 部屋設定用ファンクタ
		roomButtonViewFunction = _roomButtonViewFunction;
		// タッチ時の背景切替
		setOnTouchListener(
			new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// A press shows rbk5, and any end of the press, including a cancel or a touch
					// outside, restores the normal rbk6.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundDrawable(res.getDrawable(R.drawable.rbk5));
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						v.setBackgroundDrawable(res.getDrawable(R.drawable.rbk6));
						break;
					}
					// Returning false leaves the event unconsumed, so the view's own click
					// handling still runs after the background swap.
					return false;
				}
			}
		);
		// A listener is set even without a delegate, which makes the view clickable, so it keeps
		// getting the rest of each gesture and the touch listener can restore the background on
		// ACTION_UP.
		if (_roomButtonViewFunction != null)
			setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// 別途定義したクリックリスナーを呼び出す
						roomButtonViewFunction.OnClick(room);
					}
				}
			);
		else 
			setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// no operation
					}
				}
			);

		// 日付フォーマット設定
		dateFormatShort = new SimpleDateFormat(res.getString(R.string.dateFormatShort));

		// UI配置のためのパラメータ設定
		linearLayoutParamsL = new LinearLayout.LayoutParams(WC, WC);
		// Weight 3 is used for the right column of the head, and weight 1 for the head and the
		// table as children of this view.
		linearLayoutParamsL.weight = 3f;
		linearLayoutParamsS = new LinearLayout.LayoutParams(WC, WC);
		linearLayoutParamsS.weight = 1f;

		tableLayoutParamsL = new TableRow.LayoutParams(WC, WC);
		tableLayoutParamsL.weight = 3f;
		tableLayoutParamsS = new TableRow.LayoutParams(WC, WC);
		tableLayoutParamsS.weight = 1f;
		// This one params object is shared by every text cell, in the head and in both tables: a
		// fixed width of 1000 with weight 1.
		tableLayoutParamsEqt = new TableRow.LayoutParams(1000, WC);
		tableLayoutParamsEqt.weight = 1f;

		// 子要素の配置
		linearLayoutHead = new LinearLayout(context); // 頭部は横方向
		linearLayoutHead.setOrientation(LinearLayout.HORIZONTAL);
		linearLayoutRight = new LinearLayout(context); // 右カラムは縦方向
		linearLayoutRight.setOrientation(LinearLayout.VERTICAL);
		tableLayout = new TableLayout(context);

		// 頭部左側：鍵部分
		icon = new ImageView(context);
		// Shows key2 when room.passcode is 0 and key3 for any other value; the background comes
		// from ResourceDecoder keyed by room.fid.
		icon.setImageDrawable(room.passcode == 0 ? res.getDrawable(R.drawable.key2) : res.getDrawable(R.drawable.key3));
		icon.setBackgroundResource(new ResourceDecoder(context).getDrawableIconId(room.fid));

		// 部屋情報用リソースの準備
		texts = new TextView[textsMax];
		// Every slot starts empty, black, left-aligned and 5pt; the two head texts are then raised
		// to 6pt.
		for (int i = 0; i < textsMax; i++) {
			texts[i] = new TextView(context);
			texts[i].setTextColor(Color.BLACK);
			texts[i].setText("");
			texts[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			texts[i].setLayoutParams(tableLayoutParamsEqt);
			texts[i].setTextSize(TypedValue.COMPLEX_UNIT_PT, 5f);
		}
		texts[0].setTextSize(TypedValue.COMPLEX_UNIT_PT, 6f);
		texts[1].setTextSize(TypedValue.COMPLEX_UNIT_PT, 6f);

		// 項目の内容は部屋ステータスにより変動する
		texts[0].setText(getValue(R.array.makeStatusText,    room.status, UNKNOWN)); // 状態
		texts[0].setTextColor(Color.parseColor(getValue(R.array.makeStatusColor, room.status, "#000000"))); // 状態
		// Slots 1 to 9 first get only their label plus " : "; values are appended below only for
		// statuses other than 0, 6 and 7.
		texts[1].setText(res.getString(R.string.entranceMakeHost) + DELIMIT); // 作成者
		texts[2].setText(res.getString(R.string.entranceMakeRule)  + DELIMIT); // ルール
		texts[3].setText(res.getString(R.string.entranceMakeNumber)+ DELIMIT); // 人数
		texts[4].setText(res.getString(R.string.entranceMakeTime)  + DELIMIT); // 持ち時間
		texts[5].setText(res.getString(R.string.entranceMakeLimitTimestamp)+ DELIMIT);
		texts[6].setText(res.getString(R.string.entranceMakeTimeout)+ DELIMIT); // タイムアウト
		texts[7].setText(res.getString(R.string.entranceMakeMaxScore)+ DELIMIT);
		texts[8].setText(res.getString(R.string.entranceMakeBBS)   + DELIMIT);
		texts[9].setText(res.getString(R.string.entranceMakeItem)  + DELIMIT);
		switch (room.status) {
		case 0:
		case 6:
		case 7:
			break;
		default:
			// The host's name comes from unames[0], with the theme text on a second line; each
			// setting is mapped from its numeric code through parallel value and text arrays.
			texts[1].setText(texts[1].getText() + room.unames[0] + "\n" + getValueRelated(R.array.makeThemeValue, R.array.makeThemeText, room.theme, UNKNOWN)); // 作成者
			texts[2].setText(texts[2].getText() + getValueRelated(R.array.makeTypeValue   , R.array.makeTypeTextShort   , room.type   , UNKNOWN)); // ルール
			texts[3].setText(texts[3].getText() + getValueRelated(R.array.makeUidsMaxValue, R.array.makeUidsMaxTextShort, room.uidsmax, UNKNOWN)); // 人数
			texts[4].setText(texts[4].getText() + getValueRelated(R.array.makeTermValue   , R.array.makeTermTextShort   , room.tmax   , UNKNOWN)); // 持ち時間
			// The time-limit slot gets a value only at status 3; at other statuses it keeps just
			// its label.
			if (room.status == 3)
				texts[5].setText(texts[5].getText() + dateFormatShort.format(room.tlimit));
			texts[6].setText(texts[6].getText() + getValueRelated(R.array.makeTimeoutValue, R.array.makeTimeoutTextShort, room.timeout1, UNKNOWN)); // タイムアウト
			texts[7].setText(texts[7].getText() + getValueRelated(R.array.makeMaxScoreValue, R.array.makeMaxScoreTextShort, room.maxscore, UNKNOWN));
			texts[8].setText(texts[8].getText() + getValueRelated(R.array.makeBBSValue , R.array.makeBBSTextShort , room.usebbs  , UNKNOWN));
			texts[9].setText(texts[9].getText() + getValueRelated(R.array.makeItemValue, R.array.makeItemTextShort, room.useitem, UNKNOWN));
			break;
		}
		// スモールサイズは特殊
		if (detail == DETAIL_LEVEL.SMALL) {
			if (room.status == 0)
				texts[0].setText(room.name); // 部屋名
			// その他の場合は、ルール、テーマ、人数＋時間を改行区切りで表示
			if (room.status == 0 || room.status == 6 || room.status == 7 || room.status == 2) {
				texts[1].setText("\n\n " + "");
			} else {
				texts[1].setText(getValueRelated(R.array.makeTypeValue    , R.array.makeTypeTextShort    , room.type   , UNKNOWN) + '\n' // ルール
									        + getValueRelated(R.array.makeThemeValue  , R.array.makeThemeTextShort  , room.theme  , UNKNOWN) + '\n' // テーマ
						+ getValueRelated(R.array.makeUidsMaxValue, R.array.makeUidsMaxTextShort, room.uidsmax, UNKNOWN) // 人数
						+ ", "
						+ getValueRelated(R.array.makeTermValue , R.array.makeTermTextShort   , room.tmax   , UNKNOWN));
			}
			texts[0].setTextSize(TypedValue.COMPLEX_UNIT_PT, 6f);
			texts[1].setTextSize(TypedValue.COMPLEX_UNIT_PT, 6f);
		}
		// テキストとアイコンの表示
		linearLayoutRight.addView(texts[0]);
		linearLayoutRight.addView(texts[1]);
		linearLayoutRight.setLayoutParams(linearLayoutParamsL);
		linearLayoutHead.addView(icon);
		linearLayoutHead.addView(linearLayoutRight);
		linearLayoutHead.setLayoutParams(linearLayoutParamsS);
		// テーブルサイズ以外では頭部を表示する
		if (detail != DETAIL_LEVEL.TABLE)
			addView(linearLayoutHead);

		// ラージサイズで状態が0の場合は部屋名を表示する
		if (detail == DETAIL_LEVEL.LARGE && room.status == 0)
			texts[0].setText(room.name);

		// テーブル枠配置用のUI部品生成
		if (detail == DETAIL_LEVEL.LARGE || detail == DETAIL_LEVEL.FULL || detail == DETAIL_LEVEL.TABLE) {
			// Rows pair texts 2-3, 4-5, 6-7 and 8-9: rule and players, time and time limit,
			// timeout and max score, BBS and item.
			tableRows = new TableRow[] { new TableRow(context), new TableRow(context), new TableRow(context), new TableRow(context) };
			tableRows[0].addView(texts[2]);
			tableRows[0].addView(texts[3]);
			tableRows[1].addView(texts[4]);
			tableRows[1].addView(texts[5]);
			tableRows[2].addView(texts[6]);
			tableRows[2].addView(texts[7]);
			tableRows[3].addView(texts[8]);
			tableRows[3].addView(texts[9]);
			tableLayout.addView(tableRows[0], new TableLayout.LayoutParams(FP, WC));
			tableLayout.addView(tableRows[1], new TableLayout.LayoutParams(FP, WC));
			tableLayout.addView(tableRows[2], new TableLayout.LayoutParams(FP, WC));
			tableLayout.addView(tableRows[3], new TableLayout.LayoutParams(FP, WC));
		}

		// フルサイズの場合は追加で
		if (detail == DETAIL_LEVEL.FULL) {
			// FULL keeps the status text and appends the room name after a space.
			texts[0].setText(texts[0].getText().toString() + " " + room.name); // 部屋名表示
			// Only statuses 1, 3, 4, 5 and 8 get the group member listing.
			switch (room.status) {
			case 1:
			case 3:
			case 4:
			case 5:
			case 8:
				final String[] strGroupMembers = context.getResources().getStringArray(R.array.arrayGroupMember);
				// グループメンバー用の表示枠
				int groupCount = (( (room.uidsmax + 1) / 2 ) + 2);
				TableRow[] tableRows2 = new TableRow[groupCount];
				TextView[] texts2 = new TextView[room.uidsmax + 4];
				for (int i = 0; i < texts2.length; i++) {
					texts2[i] = new TextView(context);
					// Even indexes are green and odd ones orange, so the left column takes one
					// colour and the right column the other, matching the headings
					// strGroupMembers[0] and [1].
					texts2[i].setTextColor(getResources().getColor(i % 2 == 0 ? R.color.groupdeepgreen : R.color.grouporange));
					if (i < 2) {
						texts2[i].setText(SUPPRESS);
					} else if (i < 4) {
						texts2[i].setText(i % 2 == 0 ? strGroupMembers[0] : strGroupMembers[1]);
					} else {
						// (i - 4) / 2 + 1 numbers each pair: i of 4 and 5 give "1.", and 6 and 7
						// give "2.".
						texts2[i].setText(String.valueOf((i - 4) / 2 + 1) + ". " + room.unames[i - 4]);
					}
					texts2[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					texts2[i].setLayoutParams(tableLayoutParamsEqt);
					texts2[i].setTextSize(TypedValue.COMPLEX_UNIT_PT, 5f);
				}
				for (int i = 0; i < tableRows2.length; i++) {
					tableRows2[i] = new TableRow(context);
					tableRows2[i].addView(texts2[i * 2]);
					// With an odd uidsmax the last row gets only a left cell.
					if (i * 2 + 1 < texts2.length)
						tableRows2[i].addView(texts2[i * 2 + 1]);
					tableLayout.addView(tableRows2[i], new TableLayout.LayoutParams(FP, WC));
				}
				break;
			}
		}
		// The table is attached after the member rows, so it holds both sets, and it sits below
		// the head.
		if (detail == DETAIL_LEVEL.LARGE || detail == DETAIL_LEVEL.FULL || detail == DETAIL_LEVEL.TABLE) {
			tableLayout.setLayoutParams(linearLayoutParamsS);
			addView(tableLayout);
		}

		// スコアが範囲外ならクリックを拒否する
		if (_room.order < 0 && room.status != 0 && room.status != 2 && (room.minscore > score || score > room.maxscore)) {
			icon.setAlpha(0xff);
			setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (roomButtonViewFunction != null)
							roomButtonViewFunction.OnToast(R.string.entranceRejectScore);
					}
				}
			);
		} else {
			icon.setAlpha(0xff);
		}
	}
	/**
	 * Returns strDefault for a negative or too large index, e.g. index 5 in an array of five
	 * entries.
	 */
	private String getValue(int arrayID, int index, String strDefault)
	{
		String[] values = res.getStringArray(arrayID);
		return (index >= 0 && index < values.length) ? values[index] : strDefault;
	}
	/**
	 * Maps a code to text through two parallel arrays: the first i with arrayA[i] equal to needle
	 * picks arrayB[i]. With arrayA {1,2,4} and arrayB {"a","b","c"}, needle 4 gives "c" and needle
	 * 3 gives strDefault. A match whose index is past the end of arrayB is skipped, and the search
	 * goes on.
	 */
	private String getValueRelated(int arrayAID, int arrayBID, final int needle, String strDefault)
	{
		int[]    arrayA = res.getIntArray(arrayAID);
		String[] arrayB = res.getStringArray(arrayBID);
		for (int i = 0; i < arrayA.length; i++)
			 if (arrayA[i] == needle && i < arrayB.length) {
				 strDefault = arrayB[i];
				 break;
			 }
		 return strDefault;
	}
	/**
	 * OnClick receives the room when an accepted entry is tapped; OnToast(int) receives a string
	 * resource id when the score check refuses entry.
	 */
	public interface RoomButtonViewFunction {
		// クリックした場合の挙動を制御
		public void OnClick(Room room);
		// 拒否された場合のメッセージング
		public void OnToast(int messageID);
		public void OnToast(String message);
	}
}
