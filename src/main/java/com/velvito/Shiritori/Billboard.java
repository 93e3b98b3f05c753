/*
 * Scrolls a message horizontally like a ticker: one single-line TextView sits in this scroll view,
 * and its text is padded on both sides with enough spaces to fill the view, so each message enters
 * from the right and leaves fully before the view wraps back to the blank start. A Handler calls
 * update() every 50 ms and advances the scroll by elapsed time times a speed in pixels per ms.
 * Setting a message takes two posted layout passes, one to measure a space and one to measure the
 * padded text, bracketed by the start and end layout callbacks; anchor tags become clickable spans
 * that report to the callback.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Billboard extends HorizontalScrollView{
	
	/**
	 * Group 2 is the link target and group 4 the caption; the whole match from group 1 to group 5
	 * is replaced by the caption.
	 */
	private static final Pattern AHREF_PATTERN = Pattern.compile(
			"(<a href=['\"])([^'\"]*)(['\"][^>]*>)([^<]*)(</a>)", Pattern.CASE_INSENSITIVE );
	
	private RefreshHandler mRedrawHandler = null;
	private final int loopSleep = 50;

	private int billboardWidth;
	private float whiteSpaceWidth = -1;
	private String whiteSpacesFilling = "";
	private String[] strings;
	/**
	 * Stays -1 until the padded text has been measured, and update() does not scroll before then;
	 * it is the text width minus the view width.
	 */
	private int billboardMaxPosition = -1;
	/**
	 * Pixels per ms; -1 until the view width is known. timeRequiredForScrolling is the ms needed
	 * to move one view width, with -1 meaning unset.
	 */
	private float billboardScrollingSpeed = -1;
	final float DEFAULT_TIME_REQUIRED_FOR_SCROLLING = 3000;
	final int WHITE_SPACE_WIDTH_CHECKER_LENGTH = 20;
	private long previousScrollingTime = -1;
	private float scrollingFraction = 0;
	private float timeForSpanPrepare = DEFAULT_TIME_REQUIRED_FOR_SCROLLING;
	/**
	 * A message queued by setMessagePrepare, shown at the next wrap so the current one is not cut
	 * off.
	 */
	private StringWithColor[] preparedStringsWithColors = null;
	private float timeRequiredForScrolling = -1;
	
	private BillboardFunction billboardFunction;
	
	public TextView txtBillboard;
	
	public interface BillboardFunction {
		public void OnClickLink(String url, View view);
		public void OnRequestLayoutStart();
		public void OnRequestLayoutEnd();
	}
	
	public Billboard(Context context, BillboardFunction _billboardFunction) {
		super(context);
		mRedrawHandler = new RefreshHandler();
		billboardFunction = _billboardFunction;
		
		setLayoutParams( new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		setHorizontalScrollBarEnabled(false);
		setSmoothScrollingEnabled(true);
		setFadingEdgeLength(0);
		
		txtBillboard = new TextView(context);
		txtBillboard.setShadowLayer(3, 2, 2, Color.BLACK);
		txtBillboard.setTextSize(24);
		txtBillboard.setTextColor(Color.WHITE);
		txtBillboard.setLayoutParams( new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		txtBillboard.setSingleLine(true);
		txtBillboard.setPadding(0, 3, 0, 10);
		// The view width is known only after layout, so it is read in a posted runnable. A speed
		// set before then (its time is 0 while the width is 0) is kept; otherwise the time is.
		txtBillboard.post(new Runnable() {
			@Override
			public void run() {
				billboardWidth = getWidth();
				if (timeRequiredForScrolling == 0) setTimeRequiredForScrolling(billboardScrollingSpeed);
				else setScrollingSpeed((timeRequiredForScrolling < 0)?DEFAULT_TIME_REQUIRED_FOR_SCROLLING:timeRequiredForScrolling);
			}
		});
		setOnTouchListener(new View.OnTouchListener(){
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            // Holding a finger pauses the ticker and lifting it restarts the clock, so the
	            // paused time causes no jump; returning false lets the scroll view and link spans
	            // still handle the touch.
	            if(event.getAction() == MotionEvent.ACTION_DOWN)
	            	stopScrolling();
	            else if(event.getAction() == MotionEvent.ACTION_UP)
	            	startScrolling();
	            return false;
	        }
	    });
		
		addView(txtBillboard);
		
	}
	
	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			update();
		}
		public void sleep(long delayMillis){
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}
	
	public void stopScrolling(){
		if(mRedrawHandler.hasMessages(0))
			mRedrawHandler.removeMessages(0);
	}
	public void startScrolling(){
		previousScrollingTime = System.currentTimeMillis();
		update();
	}
	
	private void update(){
		if(billboardScrollingSpeed > 0 && billboardMaxPosition != -1){
			long currentScrollingTime = System.currentTimeMillis();
			if(previousScrollingTime == -1)
				previousScrollingTime = currentScrollingTime;
			
	        // At this position the trailing padding fills the view and looks the same as position
	        // 0, so jumping back is seamless; the queued message, if any, is swapped in here.
	        if(getScrollX() >= billboardMaxPosition - 1){
	            if(preparedStringsWithColors != null){
	            	setStringWithColor(preparedStringsWithColors);
	            	// The queued duration becomes the new speed, recomputed from the view width.
	            	setScrollingSpeed(timeForSpanPrepare);
	            	preparedStringsWithColors = null;
	            }
	            scrollTo(0,0);
	        } else {
	        	// Distance is elapsed ms times pixels per ms, so speed holds when ticks run late.
	        	// For example, 60 ms at 0.16 px/ms moves 9 px; the fraction 0.6 is carried to the next tick.
	        	float distance = (currentScrollingTime - previousScrollingTime) * billboardScrollingSpeed + scrollingFraction;
	        	scrollBy((int)distance,0);
	        	scrollingFraction = distance - (int)distance;
	        }
	    	previousScrollingTime = currentScrollingTime;
		}
		// Ticks are rescheduled even while nothing can scroll, so scrolling starts by itself once
		// layout sets the speed and the end position.
		mRedrawHandler.sleep(loopSleep);
	}
	
	public void setMessage(ShiMessage shiMessage){
		StringWithColor[] scs = new StringWithColor[shiMessage.data.length];
		for(int i = 0; i < shiMessage.data.length; i++){
			scs[i] = shiMessage.getStringWithColor(i);
		}
		setStringWithColor(scs);
	}
	public void setMessagePrepare(ShiMessage shiMessage, int duration){
		preparedStringsWithColors = new StringWithColor[shiMessage.data.length];
		timeForSpanPrepare = duration;
		for(int i = 0; i < shiMessage.data.length; i++){
			preparedStringsWithColors[i] = shiMessage.getStringWithColor(i);
		}
	}
	
	public void setStringWithColor(StringWithColor sc){
		setStringWithColor(new StringWithColor[]{sc});
	}
	public void setStringWithColor(StringWithColor[] scs){
		// Cancels the pending tick. When called from update() the tick is queued again right
		// after; from elsewhere scrolling resumes only through startScrolling().
		stopScrolling();
		
		strings = new String[scs.length];
		for(int i = 0; i < scs.length; i++)
			strings[i] = scs[i].string;
		
		// Twenty spaces are laid out first so their rendered width can be measured in the posted
		// runnable below.
		txtBillboard.setText(makeStringRepeated(" ",WHITE_SPACE_WIDTH_CHECKER_LENGTH));
		txtBillboard.requestLayout();
		billboardFunction.OnRequestLayoutStart();
		// Only the first entry's color is used, and it colors the whole text.
		txtBillboard.setTextColor(scs[0].color);						// とりあえずここで色設定
		
		post(new Runnable() {
			@Override
			public void run() {
				// ホワイトスペースの幅を20文字入れてみて測定
				whiteSpaceWidth = (float)txtBillboard.getWidth()/(float)WHITE_SPACE_WIDTH_CHECKER_LENGTH;
				// For example, if twenty spaces measure 120 px, one space is 6 px, and a 480 px
				// view gets 80 spaces of padding before, between and after the strings.
				whiteSpacesFilling = makeStringRepeated(" ",(int)((float)billboardWidth/whiteSpaceWidth));
				
				String str = whiteSpacesFilling;
				for(int i = 0; i < strings.length; i++){
					str += strings[i] + whiteSpacesFilling;
				}
				
				txtBillboard.setText(makeSpannableLinks(str));
				txtBillboard.setMovementMethod(LinkMovementMethod.getInstance());

				txtBillboard.requestLayout();
				txtBillboard.post(new Runnable() {
					@Override
					public void run() {
						// Measured only after the second layout; scrolling this far brings the
						// last padding fully into view.
						billboardMaxPosition = txtBillboard.getWidth() - billboardWidth;
						scrollTo(0,0);
						billboardFunction.OnRequestLayoutEnd();
					}
				});
			}
		});
		
	}
	
	public void setTimeRequiredForScrolling(float scrollingSpeed){
		billboardScrollingSpeed = scrollingSpeed;
		// Takes a speed in px per ms and derives the time for one view width from it, the inverse
		// of setScrollingSpeed.
		timeRequiredForScrolling = billboardWidth / scrollingSpeed;
	}
	
	public void setScrollingSpeed(float timeForSpan){					// Billboardが空になってから何ミリ秒で一周するか
		timeRequiredForScrolling = timeForSpan;
		// For example, a 480 px view and 3000 ms give 0.16 px per ms; before layout the width is
		// 0, so the speed is 0 and update() does not scroll.
		billboardScrollingSpeed = (float)billboardWidth / timeForSpan;
	}
	public float getScrollingSpeed(){
		return billboardScrollingSpeed;
	}
	public float getTimeRequiredForScrolling(){
		return timeRequiredForScrolling;
	}
	private String makeStringRepeated(String letter,int repeatCount){
		String ret = "";
		for(int i = 0; i < repeatCount; i++)
			ret += letter;
		return ret;
	}
	private Spannable makeSpannableLinks(String str){
		ArrayList<String> urls = new ArrayList<String>();
		ArrayList<Integer> captionsStart = new ArrayList<Integer>();
		ArrayList<Integer> captionsEnd = new ArrayList<Integer>();
		Matcher matcher = AHREF_PATTERN.matcher(str);
		String strWork = str;
		// Each pass replaces only the first remaining tag and records its caption range shifted
		// left by the tag's opening length; later tags come after it, so earlier ranges stay valid
		// in the final text. For x<a href='u'>go</a> the caption starts at 13, the prefix is 12
		// long, and the range becomes 1 to 3 in xgo.
		while( matcher.find() ) {
			final int captionStart	= matcher.start(4);
			final int captionEnd	= matcher.end(4);
			final int preTrimLength	= captionStart - matcher.start(1);
			strWork = matcher.replaceFirst( Matcher.quoteReplacement( matcher.group( 4 ) ) );
			urls.add( matcher.group( 2 ) );
			captionsStart.add( captionStart - preTrimLength );
			captionsEnd.add( captionEnd - preTrimLength );
			
			// The string has changed, so matching restarts on the new text.
			matcher = AHREF_PATTERN.matcher( strWork );
		}
		
		Spannable spannable = new SpannableString( strWork );
		UrlClickableSpan[] spans = new UrlClickableSpan[ urls.size() ];
		for( int i = 0; i < urls.size(); ++i ) {
			spans[i] = new UrlClickableSpan( urls.get( i ) );
			spannable.setSpan(
					spans[i],
					captionsStart.get( i ),
					captionsEnd.get( i ),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
		}
		return spannable;
	}
	class UrlClickableSpan extends ClickableSpan {
        private final String url;
        public UrlClickableSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
        	// Clicks are handed to the callback with the link target; the span itself opens
        	// nothing.
        	billboardFunction.OnClickLink(url, v);
        }
    }

}
