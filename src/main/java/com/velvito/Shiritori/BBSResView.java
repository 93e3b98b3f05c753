/*
 * Shows one board post as a vertical pair of text views: a coloured header with post number, date,
 * name and icon, and the post body below it. Header colours come from tables indexed by filter,
 * group-or-team board and team number. Long-pressing the body opens a command dialog. From it the
 * user can copy a quoted reply or a reply header to the clipboard. After a second confirmation,
 * the user can also send a message naming the post to the handler given to the constructor.
 */
package com.velvito.Shiritori;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class BBSResView extends LinearLayout {
	public BBSunit data;
	private final boolean isGroup;
	private final TextView textHead;
	private final TextView textBody;

	private static final int WC = LayoutParams.WRAP_CONTENT;
	private static final int FP = LayoutParams.FILL_PARENT;
	private static final int
	colorPosts[] = {
			Color.argb(0x40,0,0x20,0x40),
			Color.argb(0xFF,0,0x20,0x40),
	};	
	/**
	 * Indexed as [filter][board kind][team index]. These static tables are shared by all instances
	 * and refilled with the same resources on each construction.
	 */
	private static final int
	colorHeadsForeground[][][] = new int
	[2]							//filter
	[2]							//group/team（0：グループ　　1：チーム）
	[4];						//teamnumber
	private static final int
	colorHeadsBackground[][][] = new int
	[2]							//filter
	[2]							//group/team（0：グループ　　1：チーム）
	[4];						//teamnumber

	private Context context;
	private Handler handler;
	private Message msg;

	/**
	 * fontSizePost is in points, and paddingBottom is added to the body's base bottom padding of
	 * 25.
	 */
	public BBSResView(Context context, Handler handler, BBSunit data, boolean isGroup, int fontSizePost, int paddingBottom) {
		super(context);
		this.context = context;
		this.handler = handler;
		this.data = data;
		this.isGroup = isGroup;

		colorHeadsForeground[0][0][0] = context.getResources().getColor(R.color.groupdeepneutral);
		colorHeadsForeground[0][0][1] = context.getResources().getColor(R.color.groupdeepgreen);
		colorHeadsForeground[0][0][2] = context.getResources().getColor(R.color.groupdeeporange);
		colorHeadsForeground[0][0][3] = context.getResources().getColor(R.color.groupdeepneutral);
		
		colorHeadsBackground[0][0][0] = context.getResources().getColor(R.color.grouppaleneutral);
		colorHeadsBackground[0][0][1] = context.getResources().getColor(R.color.grouppalegreen);
		colorHeadsBackground[0][0][2] = context.getResources().getColor(R.color.grouppaleorange);
		colorHeadsBackground[0][0][3] = context.getResources().getColor(R.color.grouppaleneutral);

		colorHeadsForeground[0][1][0] = context.getResources().getColor(R.color.teamdeepneutral);
		colorHeadsForeground[0][1][1] = context.getResources().getColor(R.color.teamdeepblue);
		colorHeadsForeground[0][1][2] = context.getResources().getColor(R.color.teamdeepred);
		colorHeadsForeground[0][1][3] = context.getResources().getColor(R.color.teamdeepneutral);

		colorHeadsBackground[0][1][0] = context.getResources().getColor(R.color.teampaleneutral);
		colorHeadsBackground[0][1][1] = context.getResources().getColor(R.color.teampaleblue);
		colorHeadsBackground[0][1][2] = context.getResources().getColor(R.color.teampalered);
		colorHeadsBackground[0][1][3] = context.getResources().getColor(R.color.teampaleneutral);

		// Filter index 1 uses the same colour pairs with foreground and background swapped, so
		// these headers appear in inverted colours.
		colorHeadsForeground[1][0][0] = context.getResources().getColor(R.color.grouppaleneutral);
		colorHeadsForeground[1][0][1] = context.getResources().getColor(R.color.grouppalegreen);
		colorHeadsForeground[1][0][2] = context.getResources().getColor(R.color.grouppaleorange);
		colorHeadsForeground[1][0][3] = context.getResources().getColor(R.color.grouppaleneutral);
		
		colorHeadsBackground[1][0][0] = context.getResources().getColor(R.color.groupdeepneutral);
		colorHeadsBackground[1][0][1] = context.getResources().getColor(R.color.groupdeepgreen);
		colorHeadsBackground[1][0][2] = context.getResources().getColor(R.color.groupdeeporange);
		colorHeadsBackground[1][0][3] = context.getResources().getColor(R.color.groupdeepneutral);

		colorHeadsForeground[1][1][0] = context.getResources().getColor(R.color.teampaleneutral);
		colorHeadsForeground[1][1][1] = context.getResources().getColor(R.color.teampaleblue);
		colorHeadsForeground[1][1][2] = context.getResources().getColor(R.color.teampalered);
		colorHeadsForeground[1][1][3] = context.getResources().getColor(R.color.teampaleneutral);

		colorHeadsBackground[1][1][0] = context.getResources().getColor(R.color.teamdeepneutral);
		colorHeadsBackground[1][1][1] = context.getResources().getColor(R.color.teamdeepblue);
		colorHeadsBackground[1][1][2] = context.getResources().getColor(R.color.teamdeepred);
		colorHeadsBackground[1][1][3] = context.getResources().getColor(R.color.teamdeepneutral);

		int tg;
		int filterIndex;
		// Group boards use column 0 of the tables and team boards use column 1.
		if (isGroup) {
			tg = 0;
		} else {
			tg = 1;
		}
		// Only filter value 3 selects the first table; every other value gets the swapped colours.
		if (data.filter == 3) {
			filterIndex = 0;
		} else{
			filterIndex = 1;
		}

		textHead = new TextView(context);
		// Only the last four digits of the post number are shown, e.g. wid 123456 appears as 3456.
		textHead.setText("" + (data.wid % 10000) + " [" + data.strDate + "] " + data.name);
		textHead.setTextColor(colorHeadsForeground[filterIndex][tg][tgCodeToIndex(data.teamnumber)]);
		textHead.setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSizePost);
		// The bounds are set to 32 by 32 pixels because setCompoundDrawables draws a drawable at
		// the bounds it already has.
		Drawable ic = context.getResources().getDrawable(new ResourceDecoder(context).getDrawableIconId(data.fid));
		ic.setBounds(0, 0, 32, 32);
		textHead.setCompoundDrawables(ic, null, null, null);
		textHead.setBackgroundColor(colorHeadsBackground[filterIndex][tg][tgCodeToIndex(data.teamnumber)]);
		textHead.setPadding(5, 10, 10, 5);

		textBody = new TextView(context);
		textBody.setText(data.strPost);
		textBody.setPadding(15, 5, 5, 25 + paddingBottom);
		textBody.setTextColor(colorPosts[1]);
		textBody.setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSizePost);

		textBody.setOnLongClickListener(new View.OnLongClickListener(){
			public boolean onLongClick(View v) {
				openCommandDialog();
				// Returning false leaves the long press unconsumed, so other long-click handling
				// on the view can still run.
				return false;
			}});

		setOrientation(LinearLayout.VERTICAL);
		addView(textHead);
		addView(textBody);
	}

	private void openCommandDialog() {
		new AlertDialog.Builder(context)
		.setIcon(R.drawable.icon)
		.setTitle(R.string.app_name)
		.setMessage(textHead.getText().toString() + "\n\n" + textBody.getText().toString())
		.setPositiveButton(R.string.cmdPostCopy, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ClipboardManager cm =
						(ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
				// Builds the reply header followed by each body line with a "> " prefix and a
				// newline. For example, the body "a\nb" becomes the header, then "> a", then ">
				// b".
				String strRes = replyHead();
				// split drops trailing empty strings, so a body that ends in newlines adds no
				// empty quote lines.
				String strRess[] = textBody.getText().toString().split("\n");
				for (int i = 0; i < strRess.length; i++) {
					strRes += "> " + strRess[i] + "\n";
				}
				cm.setText(strRes);
			}
		}
		)
		.setNeutralButton(R.string.cmdPostReply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ClipboardManager cm =
						(ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(replyHead());
			}
		}
		)
		.setNegativeButton(R.string.cmdPostNotice, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				noticeConfirm();
			}
		}
		)
		.show();
	}
	/**
	 * The header is ">>" followed by the shortened post number, the name and a localized suffix,
	 * and it ends with a newline.
	 */
	private String replyHead() {
		return (">>" + (data.wid % 10000) + " " + data.name
				+ context.getString(R.string.cmdPostPostfix)
				+ "\n");
	}

	private void noticeConfirm() {
		// The message is built before the dialog opens but is only sent on confirm. Its obj holds
		// the full wid, not the four-digit display form, e.g. wid 123456 gives DNOTICE_123456.
		msg = Message.obtain();
		msg.obj = "DNOTICE_" + String.valueOf(data.wid);

		ImageView iv = new ImageView(context);
		iv.setImageResource(R.drawable.aasingi0);
		iv.setScaleType(ImageView.ScaleType.CENTER);

		TextView tv = new TextView(context);
		tv.setText(R.string.cmdPostNoticeCaption);
		tv.setTextColor(Color.WHITE);
		tv.setPadding(10, 20, 10, 20);

		ScrollView sv = new ScrollView(context);
		sv.addView(tv, new LinearLayout.LayoutParams(FP,WC));

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(iv, new LinearLayout.LayoutParams(FP,WC));
		ll.addView(sv, new LinearLayout.LayoutParams(FP,WC));

		new AlertDialog.Builder(context)
		.setIcon(R.drawable.icon)
		.setTitle(R.string.cmdPostNoticing)
		.setView(ll)
		.setPositiveButton(R.string.cmdPostNoticeCommit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				handler.sendMessage(msg);
			}
		}
		)
		.setNegativeButton(R.string.cmdPostNoticeRollback, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}
		)
		.show();
	}

	/**
	 * Maps team codes 0, 1 and 2 to table columns 1, 2 and 3; any other code, negatives included,
	 * goes to column 0. For example, code 1 on a team board with filter 3 gives a teamdeepred
	 * header on teampalered.
	 */
	private int tgCodeToIndex(int tgCode) {
		int i;
		switch (tgCode) {
		case 0:
			i = 1;
			break;
		case 1:
			i = 2;
			break;
		case 2:
			i = 3;
			break;
		default:
			i = 0;
			break;
		}
		return i;
	}
}
