/*
 * Draws a room button whose look follows its Room. The background depends on group or team, a
 * ColorDecoder tint is applied, the button takes focus when it is the page's room, and group
 * order, status or fid decide the enabled state and a pulsing animation. updateBackground reads
 * the room fields each time, so it must be called again after they change.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;

public class ImageButtonLink extends ImageButton {
	public int prid;	// ページの部屋ID
	public int pgid;
	private ColorDecoder cd;
	private Context context;
	public Room room;
	public String strUrl = "";
	public String strAlt = "";
	public ImageButtonLink(final Context context, final Room room, int prid, int pgid) {
		super(context);
		this.context = context;
		this.room = room;
		this.prid = prid;
		this.pgid = pgid;
		this.cd = new ColorDecoder();
	}
	public void updateBackground() {
		if (this.room.isGroup) {	// グループ
			setBackgroundResource(R.drawable.rbg);
		} else {
			// Teams 0 and 1 each have their own background; every other team number shares rbk.
			if (this.room.teamNumber == 0) {
				setBackgroundResource(R.drawable.rbb);
			} else if (this.room.teamNumber == 1) {
				setBackgroundResource(R.drawable.rbr);
			} else {
				setBackgroundResource(R.drawable.rbk);
			}
		}
		// Only the button for the page's room takes focus, and its tint passes 128 instead of 255
		// to teamColor.
		if (this.room.rid == this.prid) {
			setFocusableInTouchMode(true);
			requestFocus();
			setColorFilter(this.cd.teamColor(this.room.teamNumber, 32, 128, 4),
					PorterDuff.Mode.SRC_ATOP);
		} else {
			setColorFilter(this.cd.teamColor(this.room.teamNumber, 32, 255, 4),
					PorterDuff.Mode.SRC_ATOP);
		}
		if (this.room.isGroup) {
			if (this.room.order >= 0) {
				// Shrinks to 70% around the pixel point (35, 35) over 300 ms, repeating forever
				// after a 3 s start delay.
				ScaleAnimation animationPop = new ScaleAnimation(1.0f, 0.7f,
						1.0f, 0.7f, 35, 35);
				animationPop.setDuration(300);
				animationPop.setInterpolator(new  DecelerateInterpolator());
				animationPop.setRepeatCount(Animation.INFINITE);
				animationPop.setStartOffset(3000);
				this.startAnimation(animationPop);
				this.setEnabled(true);
			} else if (this.room.status == 0 || this.room.status == 1) {
				this.setEnabled(true);
			} else {
				this.setEnabled(false);
				setAlpha(64);
				setBackgroundResource(R.drawable.rbk);
			}
		} else if (this.room.fid == 20) {
			// fid 20 gets a slower pulse of 500 ms that starts after 2 s.
			ScaleAnimation animationPopMinor = new ScaleAnimation(1.0f, 0.7f,
					1.0f, 0.7f, 35, 35);
			animationPopMinor.setDuration(500);
			animationPopMinor.setInterpolator(new  DecelerateInterpolator());
			animationPopMinor.setRepeatCount(Animation.INFINITE);
			animationPopMinor.setStartOffset(2000);
			this.startAnimation(animationPopMinor);
		}
	}
}
