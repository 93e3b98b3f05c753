package com.velvito.Shiritori;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that tells when the soft keyboard shows and hides. With adjustResize the window
 * shrinks by the keyboard's height, so a marked change of this frame's height at the same width
 * is taken as the keyboard coming or going.
 */
public class FrameLayoutDetectableSoftKey extends FrameLayout {
	public interface OnSoftKeyShownListener {
		void onSoftKeyShown(boolean isShown);
	}

	private OnSoftKeyShownListener listener = null;
	private boolean isShown = false;

	public FrameLayoutDetectableSoftKey(Context context) {
		super(context);
	}

	public FrameLayoutDetectableSoftKey(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(OnSoftKeyShownListener l) {
		listener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || oldh == 0) {
			return;
		}
		// A quarter of the height is more than a bar or a header and less than a keyboard.
		if (!isShown && h * 4 < oldh * 3) {
			notifyShown(true);
		} else if (isShown && oldh * 4 < h * 3) {
			notifyShown(false);
		}
	}

	/**
	 * Posted, since listeners change their views' visibility, which must not happen during layout.
	 */
	private void notifyShown(final boolean shown) {
		isShown = shown;
		post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onSoftKeyShown(shown);
				}
			}
		});
	}
}
