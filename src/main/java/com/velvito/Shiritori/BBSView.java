/*
 * A message-board panel that slides in from one side of a parent frame, with an edge tab that
 * opens it, a strip of action buttons, and a scrolling list of post rows. The constructor builds
 * every view, inserts the tab, this panel and the button strip into the parent, and starts closed
 * with isReady false. update(BBS) rebuilds the title and rows and sets isReady; slideIn refuses to
 * open until that happens. Button clicks grey out all buttons and hand off to BBSViewFunction, and
 * resetButtons re-enables them and applies the page and board rules. Row messages starting with
 * "DNOTICE" start a background report whose status run() shows as a toast.
 */
package com.velvito.Shiritori;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Built only in code through the long constructor, so the XML-inflation constructors are absent.
 */
@SuppressLint("ViewConstructor")
public class BBSView extends FrameLayout
  implements Animation.AnimationListener, Runnable {
	/**
	 * Number of rows made by the last update() that had data; setReadFilter loops over exactly
	 * this many entries of bbsResViews.
	 */
	private int bbsMax = 0;
	private BBSResView bbsResViews[];
	private BBS bbs;
	public String strDraft = "";
	
	/**
	 * Zero offsets for the slide animations: the open position, and a y that never changes.
	 */
	private final float fx0 = 0;
	private final float fy0 = 0;
	
	/**
	 * Opacity for enabled buttons (fully opaque) and disabled ones (0x40, about a quarter).
	 */
	private final int BUTTON_ALPHA_ON = 0xff;
	private final int BUTTON_ALPHA_OFF = 0x40;
	
	/**
	 * History depth, 0 being the latest page: prev adds one, next subtracts one but never goes
	 * below 0, latest resets to 0.
	 */
	public int  bbsPage = 0;
	public boolean isSpecialBBS = false;
	private final android.content.Context context;
	
	public int colorBack;
	public int colorPosts[];
	public int colorHeadsForeground[];
	public int colorHeadsBackground[];
	
	public MyFacebook facebook = null;
	public MyTwitter  twitter  = null;
	
	private final int FP = FrameLayout.LayoutParams.FILL_PARENT;
	private final int WC = FrameLayout.LayoutParams.WRAP_CONTENT;
	
	private final BBSView.BBSViewFunction bbsViewFunction;
	private final S deviceIdentity;
	public boolean isReady;
	/**
	 * Set false at once by the constructor's slideIn(false, 0), then tracks the last requested
	 * open or closed state.
	 */
	private boolean isShown = true;
	private TranslateAnimation animationBBS;
	private ScaleAnimation animtionImgOpenBBS;
	
	private final BUTTON_DIRECTION buttonDirection;
	private final View viewForHide;
	
	private final Drawable drawableOnLeftEdgeA;
	private final Drawable drawableOnLeftEdgeB;
	private final int screenWidth;
	
	/**
	 * Compared with the current board's bid each time the panel opens; any difference asks the
	 * host for fresh data.
	 */
	public int bid = -1;
	
	private final ScrollView scrollView;
	private final LinearLayout linearLayout;
	private final LinearLayout linearLayoutTitle;
	private final LinearLayout linearLayoutButtons;
	
	private final boolean wasButtonClickable[];
	
	/**
	 * Index map: 0 post to all, 1 post to friend, 2 emoji, 3 prev, 4 latest, 5 next, 6 Facebook, 7
	 * Twitter.
	 */
	private final ImageButton imageButtons[];
	private final int imageButtonsMax = 8;
	
	private final FrameLayout frameLayoutParent;
	
	private final ImageView imgCloseBBS;
	private final ImageView imgOpenBBS;
	
	private TextView txtTitle, txtPage, txtContract;
	
	public SharedPreferences sharedPreferences;
	
	/**
	 * Every outcome re-enables the buttons; cancel and error also put the text back into the
	 * host's edit field, since the click handler cleared it before posting.
	 */
	private final MyFacebook.MyFacebookFunction funcFacebook = new MyFacebook.MyFacebookFunction() {
		@Override
		public void onSuccessAuth() {
			resetButtons();
		}
		@Override
		public void onSuccessPosting() {
			resetButtons();
		}
		@Override
		public void onCancelPosting() {
			resetButtons();
			bbsViewFunction.OnSetEdit(facebook.strPost);
		}
		@Override
		public void onErrorAuth() {
			resetButtons();
		}
		@Override
		public void onErrorPosting() {
			resetButtons();
			bbsViewFunction.OnSetEdit(facebook.strPost);
		}
	};
	
	/**
	 * Same handling as for Facebook: buttons come back, and on cancel or error the draft text is
	 * restored.
	 */
	private final MyTwitter.MyTwitterFunction funcTwitter = new MyTwitter.MyTwitterFunction() {
		@Override
		public void onErrorAuth() {
			resetButtons();
		}
		@Override
		public void onErrorPosting() {
			resetButtons();
			bbsViewFunction.OnSetEdit(twitter.strPost);
		}
		@Override
		public void onSuccessAuth() {
			resetButtons();
		}
		@Override
		public void onSuccessPosting() {
			resetButtons();
		}
		@Override
		public void onCancelPosting() {
			resetButtons();
			bbsViewFunction.OnSetEdit(twitter.strPost);
		}
	};
	
	private final Handler handler;
	
	private DnoticeThread dnoticeThread;
	
	/**
	 * Side the panel slides from; the open tab sits on that edge and the close image on the
	 * opposite one.
	 */
	enum BUTTON_DIRECTION {LEFT, RIGHT}
	
	public BBSView(Context _context, Drawable _drawableOnLeftEdgeA, Drawable _drawableOnLeftEdgeB, Drawable drawableOnRightEdge,
			FrameLayout frameLayoutToSet, int indexOnFrame, final BBSViewFunction _bbsViewFunction, S _deviceIdentity, BUTTON_DIRECTION _buttonDirection, View _viewForHide, int _buttonSize, int _screenWidth) {
		super(_context);
		context = _context;
		
		bbsViewFunction = _bbsViewFunction;
		deviceIdentity = _deviceIdentity;
		buttonDirection = _buttonDirection;
		viewForHide = _viewForHide;
		drawableOnLeftEdgeA = _drawableOnLeftEdgeA;
		drawableOnLeftEdgeB = _drawableOnLeftEdgeB;
		screenWidth = _screenWidth;
		
		bid = -1;
		
		// Receives messages from the row views it is handed to. For obj text "DNOTICE_abc", split
		// on "_" gives ["DNOTICE", "abc"] and "abc" is reported; with "DNOTICE_a_b" only "a" is
		// reported. msg.obj must not be null.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String strMsg = msg.obj.toString();
				if(strMsg.startsWith("DNOTICE")) {
					String strMsgs[] = strMsg.split("_");
					if(strMsgs.length > 0) postDnotice(strMsgs[1]);
				}
				super.handleMessage(msg);
			}
		};
		
		dnoticeThread = new DnoticeThread(handler, this);
		
		scrollView = new ScrollView(context);
		addView(scrollView, new LinearLayout.LayoutParams(FP, FP));
		
		linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(linearLayout, new LinearLayout.LayoutParams(FP, FP));
		
		imgCloseBBS = new ImageView(context);
		// The close image sits on the panel's inner edge: for LEFT that is the right-edge drawable
		// at gravity RIGHT.
		imgCloseBBS.setImageDrawable(buttonDirection == BUTTON_DIRECTION.LEFT ? drawableOnRightEdge : drawableOnLeftEdgeA);
		imgCloseBBS.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				slideIn(false);
			}
		});
		addView(imgCloseBBS, new FrameLayout.LayoutParams(WC, WC, (buttonDirection == BUTTON_DIRECTION.LEFT ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL));
		
		imgOpenBBS = new ImageView(context);
		// For LEFT this starts as drawable A; setTabAsSpecial can swap it to B.
		imgOpenBBS.setImageDrawable(buttonDirection == BUTTON_DIRECTION.LEFT ? drawableOnLeftEdgeA : drawableOnRightEdge);
		imgOpenBBS.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				slideIn(true);
			}
		});
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		linearLayoutTitle = new LinearLayout(context);
		linearLayoutTitle.setOrientation(LinearLayout.HORIZONTAL);
		
		linearLayoutButtons = new LinearLayout(context);
		linearLayoutButtons.setOrientation(LinearLayout.HORIZONTAL);
		linearLayoutButtons.setGravity(Gravity.RIGHT);
		// Weight 1 lets the buttons share the strip's width evenly; each asks for a square of
		// _buttonSize pixels.
		LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(0 + _buttonSize, 0 + _buttonSize, 1.0f);
		lpButton.setMargins(0, 3, 0, 0);
		
		wasButtonClickable = new boolean[imageButtonsMax];
		imageButtons = new ImageButton[imageButtonsMax];
		for(int indexButton = 0; indexButton < imageButtonsMax; indexButton++) {
			imageButtons[indexButton] = new ImageButton(context);
			imageButtons[indexButton].setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageButtons[indexButton].setBackgroundResource(R.drawable.rbk);
			imageButtons[indexButton].setPadding(3, 3, 3, 3);
		}
		
		// Order of views in the right-aligned strip, which differs from the array index order.
		linearLayoutButtons.addView(imageButtons[5], lpButton); //next
		linearLayoutButtons.addView(imageButtons[3], lpButton); //prev
		linearLayoutButtons.addView(imageButtons[2], lpButton); //emoji
		linearLayoutButtons.addView(imageButtons[6], lpButton); //facebook
		linearLayoutButtons.addView(imageButtons[7], lpButton); //twitter
		linearLayoutButtons.addView(imageButtons[1], lpButton); //sendus
		linearLayoutButtons.addView(imageButtons[0], lpButton); //postall
		
		imageButtons[0].setImageResource(R.drawable.sendall1);
		imageButtons[1].setImageResource(R.drawable.sendus1);
		imageButtons[2].setImageResource(R.drawable.emoji);
		imageButtons[3].setImageResource(R.drawable.prev1);
		imageButtons[4].setImageResource(R.drawable.last1);
		imageButtons[5].setImageResource(R.drawable.next1);
		imageButtons[6].setImageResource(R.drawable.facebook);
		imageButtons[7].setImageResource(R.drawable.twitter);
		
		// Posting disables all eight buttons so the same send cannot be repeated; they stay
		// disabled until resetButtons, which update() calls.
		imageButtons[0].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeButtonsClickable(false);
				bbsViewFunction.OnClickButtonPostAll();
			}
		});
		
		imageButtons[1].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeButtonsClickable(false);
				bbsViewFunction.OnClickButtonPostFriend();
			}
		});
		
		imageButtons[2].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bbsViewFunction.OnClickButtonEmoji();
			}
		});
		
		// Prev goes back in time, so the page count rises.
		imageButtons[3].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeButtonsClickable(false);
				bbsPage++;
				bbsViewFunction.OnClickButtonPrev();
			}
		});
		
		imageButtons[4].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeButtonsClickable(false);
				bbsPage = 0;
				bbsViewFunction.OnClickButtonLatest();
			}
		});
		
		// Next moves toward the latest page, clamped so the count never turns negative.
		imageButtons[5].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeButtonsClickable(false);
				bbsPage--;
				if(bbsPage < 0) bbsPage = 0;
				bbsViewFunction.OnClickButtonNext();
			}
		});
		
		// The Facebook helper is made on the first click and reused. The text is taken from the
		// host and the edit field is emptied before confirmPost; funcFacebook puts it back on
		// cancel or error.
		imageButtons[6].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(facebook == null) facebook = new MyFacebook(context, funcFacebook, deviceIdentity);
				
				changeButtonsClickable(false);
				facebook.strPost = bbsViewFunction.sendString();
				bbsViewFunction.OnSetEdit("");
				facebook.confirmPost();
			}
		});
		
		// Same flow as Facebook, using the lazily made Twitter helper and funcTwitter.
		imageButtons[7].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(twitter == null) twitter = new MyTwitter(context, funcTwitter, deviceIdentity);
				
				changeButtonsClickable(false);
				twitter.strPost = bbsViewFunction.sendString();
				bbsViewFunction.OnSetEdit("");
				twitter.confirmPost();
			}
		});
		
		frameLayoutParent = frameLayoutToSet;
		// Inserted at three consecutive indexes, so the tab draws below the panel and the button
		// strip draws above it.
		frameLayoutParent.addView(imgOpenBBS, indexOnFrame,
				new FrameLayout.LayoutParams(WC, WC, (buttonDirection == BUTTON_DIRECTION.LEFT ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL));
		frameLayoutParent.addView(this, indexOnFrame + 1);
		frameLayoutParent.addView(linearLayoutButtons, indexOnFrame + 2,
				new FrameLayout.LayoutParams(WC, WC, Gravity.RIGHT));
		
		isReady = false;
		// Closes at duration 0. Because isReady is false, slideIn leaves this view INVISIBLE, and
		// opening stays refused until update() succeeds; that also keeps slideIn(true) from
		// reading bbs while it is still null.
		slideIn(false, 0);
	}
	
	/**
	 * Closes the panel if open and blocks reopening until the next successful update().
	 */
	public void reset() {
		if(isShown) slideIn(false);
		isReady = false;
		imgOpenBBS.setVisibility(View.INVISIBLE);
	}
	
	public void resetButtons() {
		changeButtonsClickable(true);
		changeButtonsEnforce();
	}
	
	/**
	 * Acts on all eight buttons, including ones that changeButtonsEnforce later turns off again.
	 */
	private void changeButtonsClickable(boolean isClickable) {
		if(isClickable) {
			for(int indexButton = 0; indexButton < imageButtonsMax; indexButton++) {
				imageButtons[indexButton].setAlpha(BUTTON_ALPHA_ON);
				imageButtons[indexButton].setEnabled(true);
			}
		}
		else {
			for(int indexButton = 0; indexButton < imageButtonsMax; indexButton++) {
				imageButtons[indexButton].setAlpha(BUTTON_ALPHA_OFF);
				imageButtons[indexButton].setEnabled(false);
			}
		}
	}
	
	/**
	 * Runs after the general enable. Emoji is always turned off here. Latest and next are on only
	 * when bbsPage > 0. Prev is on only for a full, non-empty page: rowMax 20 of rowMaxReuired 20
	 * enables it, 12 of 20 or 0 disables it. Post-all needs both low bits of roomeflt: 3 or 7
	 * enable it, 1 or 2 disable it. With bbs null, prev and post-all keep whatever
	 * changeButtonsClickable gave them.
	 */
	private void changeButtonsEnforce() {
		setClickable(imageButtons[2], false); //emoji
		if(bbsPage == 0) { //no history
			setClickable(imageButtons[4], false); //last
			setClickable(imageButtons[5], false); //next
		}
		else {
			setClickable(imageButtons[4], true); //last
			setClickable(imageButtons[5], true); //next
		}
		if(bbs != null) {
			if(bbs.rowMax != bbs.rowMaxReuired || bbs.rowMax == 0) //no more
				setClickable(imageButtons[3], false);//prev
			else
				setClickable(imageButtons[3], true);//prev
			
			if((bbs.roomeflt & 3) != 3)
				setClickable(imageButtons[0], false);//postall
			else
				setClickable(imageButtons[0], true);//postall;
		}
	}
	
	private void setClickable(ImageButton ib, boolean isClickable) {
		if(isClickable) {
			ib.setAlpha(BUTTON_ALPHA_ON);
			ib.setEnabled(true);
		}
		else {
			ib.setAlpha(BUTTON_ALPHA_OFF);
			ib.setEnabled(false);
		}
	}
	
	/**
	 * Rebuilds the title row and post rows from _bbs. Returns true when status is 5 (no rows are
	 * rebuilt) or when data is present; with any other status and null data it returns false and
	 * the tab is hidden.
	 */
	public boolean update(BBS _bbs) {
		bbs = _bbs;
		
		int _index;
		
		linearLayout.removeAllViews();
		colorBack = Color.argb(0xDE, 0xff, 0xff, 0xDE);
		setBackgroundColor(colorBack); //やや透明のクリーム色
		
		//title & subtitles
		linearLayoutTitle.removeAllViews();
		linearLayoutTitle.setPadding(5, 80, 5, 10);
		txtTitle = new TextView(context);
		// A bid above 0 shows the room name; otherwise a fixed special title from resources.
		txtTitle.setText(bbs.bid > 0 ? bbs.roomname : context.getResources().getString(R.string.entranceBBSTitleSpecial));
		txtTitle.setPadding(0, 0, 0, 0);
		txtTitle.setTextColor(0xff000000);
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
		linearLayoutTitle.addView(txtTitle);
		txtPage = new TextView(context);
		// Page shown as 1-based: bbs.page 0 appears as "1" between the prefix and suffix strings.
		txtPage.setText(new StringBuilder(context.getString(R.string.entranceBBSPageUnitPre)).append(String.valueOf(bbs.page + 1)).append(context.getString(R.string.entranceBBSPageUnitPost)).toString());
		txtPage.setPadding(30, 0, 0, 0);
		txtPage.setTextColor(0xff000000);
		txtPage.setTextSize(TypedValue.COMPLEX_UNIT_PT, 5);
		linearLayoutTitle.addView(txtPage);
		//contract
		txtContract = new TextView(context);
		txtContract.setPadding(30, 0, 0, 0);
		txtContract.setTextColor(0xff0000ff);
		txtContract.setTextSize(TypedValue.COMPLEX_UNIT_PT, 5);
		SpannableString spantxtContract = new SpannableString(context.getString(R.string.BBScontractContentLink));
		// Underlines the whole text so it reads as a link; tapping it shows a dialog whose title
		// joins the contract title and version strings.
		spantxtContract.setSpan(new UnderlineSpan(), 0, spantxtContract.length(), 0);
		txtContract.setText(spantxtContract);
		txtContract.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context)
				.setIcon(R.drawable.icon)
				.setTitle(new StringBuilder(context.getString(R.string.BBScontractTitle)).append(" ver.").append(context.getString(R.string.BBScontractVersion)).toString())
				.setMessage(R.string.BBScontractContent).show();
			}
		});
		linearLayoutTitle.addView(txtContract);
		linearLayout.addView(linearLayoutTitle);
		
		// The size is stored as a string preference with default "6"; a non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		int textSize = Integer.valueOf(sharedPreferences.getString("bbsTextSize", "6")).intValue();
		
		isReady = true;
		if(bbs.status != 5) {
			if(bbs.data != null) {
				bbsMax = bbs.data.length;
				bbsResViews = new BBSResView[bbsMax];
				for(_index = 0; _index < bbsMax; _index++) {
					// Only the last row gets 100 as the final argument; every other row gets 0.
					bbsResViews[_index] = new BBSResView(context, handler, bbs.data[_index], bbs.isGroup, textSize, _index == bbsMax - 1 ? 100 : 0);
					linearLayout.addView(bbsResViews[_index]);
				}
				// Applied only after the rows exist, since setReadFilter walks bbsResViews.
				setReadFilter(bbs.readFilter);
			}
			else
				isReady = false;
		}
		
		imgOpenBBS.setVisibility(isReady ? View.VISIBLE : View.INVISIBLE);
		resetButtons();
		
		return isReady;
	}
	
	public void setTabAsSpecial(boolean isSpecial) {
		isSpecialBBS = isSpecial;
		if(buttonDirection == BUTTON_DIRECTION.LEFT) imgOpenBBS.setImageDrawable(isSpecialBBS ? drawableOnLeftEdgeB : drawableOnLeftEdgeA);
	}
	
	/**
	 * A row shows when its filter shares any bit with rf: filter 2 with rf 3 shows, with rf 1 it
	 * is hidden. INVISIBLE keeps the row's space in the list.
	 */
	public void setReadFilter(int rf) {
		for(int i = 0; i < bbsMax; i++)
			bbsResViews[i].setVisibility((bbsResViews[i].data.filter & rf) > 0 ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Default slide time of 300 ms.
	 */
	public void slideIn(boolean open) {slideIn(open, 300);}
	public void slideIn(boolean open, int speed) {
		if(open && !isReady) return; //準備完了まで開かない
		isShown = open;
		if(open) {
			// Clears the padding that onAnimationEnd used to push the closed panel off-screen,
			// then slides in from one panel width outside the edge.
			setPadding(0, 0, 0, 0);
			if(buttonDirection == BUTTON_DIRECTION.LEFT)
				animationBBS = new TranslateAnimation(-getWidth(), fx0, fy0, fy0);
			else
				animationBBS = new TranslateAnimation(getWidth(), fx0, fy0, fy0);
			animationBBS.setDuration(speed);
			// Without fill-after, the view snaps back to its layout position when the animation
			// ends; for closing, onAnimationEnd hides it instead.
			animationBBS.setFillAfter(false);
			animationBBS.setFillBefore(true);
			animationBBS.setAnimationListener(this);
			if(bbsViewFunction != null)
				bbsViewFunction.resetUI(true);
			startAnimation(animationBBS);
			
			imgOpenBBS.setVisibility(View.INVISIBLE);
			linearLayoutButtons.setVisibility(View.VISIBLE);
			
			if(viewForHide != null) viewForHide.setVisibility(View.GONE);
			turnOnTag(false);
			
			// Opening asks the host to reload when the loaded board's bid differs from the field
			// bid.
			if(bbs.bid != bid)
				bbsViewFunction.OnRequestBBSUpdate();
		}
		else {
			// Closing slides from the open position out by one width, toward the side it came
			// from.
			if(buttonDirection == BUTTON_DIRECTION.LEFT)
				animationBBS = new TranslateAnimation(fx0, -getWidth(), fy0, fy0);
			else
				animationBBS = new TranslateAnimation(fx0, getWidth(), fy0, fy0);
			animationBBS.setDuration(speed);
			animationBBS.setFillAfter(false);
			animationBBS.setFillBefore(true);
			animationBBS.setAnimationListener(this);
			if(bbsViewFunction != null)
				bbsViewFunction.resetUI(false);
			startAnimation(animationBBS);
			
			linearLayoutButtons.setVisibility(View.GONE);
			if(viewForHide != null) viewForHide.setVisibility(View.VISIBLE);
			turnOnTag(false);
		}
		// The panel stays visible while ready, so a closing slide can be seen; onAnimationEnd
		// hides it once the slide ends.
		setVisibility(isReady ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * true tints the tab red and, after a 3000 ms delay, scales it to 1.6 times three times (the
	 * first run plus 2 repeats) at 300 ms each. The pivot is in absolute pixels: x 0 for LEFT, x
	 * 48 for RIGHT, y 24 for both. false removes the tint (a transparent SCREEN filter changes
	 * nothing) and stops the animation.
	 */
	public void turnOnTag(boolean turnOn) {
		if(turnOn) {
			imgOpenBBS.setColorFilter(Color.argb(0xFF, 0xFF, 0x00, 0x00), PorterDuff.Mode.MULTIPLY);
			if(buttonDirection == BUTTON_DIRECTION.LEFT)
				animtionImgOpenBBS = new ScaleAnimation(1.0f, 1.6f, 1.0f, 1.6f, 0, 24.0f);
			else
				animtionImgOpenBBS = new ScaleAnimation(1.0f, 1.6f, 1.0f, 1.6f, 48.0f, 24.0f);
			animtionImgOpenBBS.setDuration(300);
			animtionImgOpenBBS.setInterpolator(new DecelerateInterpolator());
			animtionImgOpenBBS.setRepeatCount(2);
			animtionImgOpenBBS.setStartOffset(3000);
			imgOpenBBS.setAnimation(animtionImgOpenBBS);
			imgOpenBBS.startAnimation(animtionImgOpenBBS);
		}
		else {
			imgOpenBBS.setColorFilter(Color.argb(0, 0, 0, 0), PorterDuff.Mode.SCREEN);
			imgOpenBBS.clearAnimation();
		}
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Ignores the tab's scale animation, since only the panel slide uses this view as its
		// listener.
		if(animation == animationBBS) {
			if(isShown) {
				setVisibility(View.VISIBLE);
			}
			else {
				// After closing, the tab appears only if data is ready, and a padding of one width
				// pushes the content out of view.
				imgOpenBBS.setVisibility(isReady ? View.VISIBLE : View.INVISIBLE);
				int width = getWidth();
				setPadding(width, 0, -width, 0);
				setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation arg0) {}
	
	@Override
	public void onAnimationStart(Animation arg0) {}
	
	public boolean isShownBBS() {return isShown;}
	
	/**
	 * Host callbacks: sendString supplies the draft text, OnSetEdit writes the edit field, and
	 * resetUI is told open or closed before each slide.
	 */
	public static interface BBSViewFunction {
		public String sendString();
		public void OnClickButtonPostAll();
		public void OnClickButtonPostFriend();
		public void OnClickButtonEmoji();
		public void OnClickButtonLatest();
		public void OnClickButtonPrev();
		public void OnClickButtonNext();
		public void OnRequestBBSUpdate();
		public void resetUI(boolean onOff);
		public void OnSetEdit(String strSet);
	}
	
	private void postDnotice(String strMsg) {
		// A thread runs once, so each report gets its own; the request leaves the handler's thread.
		dnoticeThread = new DnoticeThread(handler, this);
		// The query carries the device identity's s value as ss and the reported word as wd,
		// joined to the base URL and script name from resources.
		dnoticeThread.strUrl = context.getString(R.string.urlShiritori)
				+ context.getString(R.string.phpDnotice)
				+ "?ss=" + deviceIdentity.s
				+ "&wd=" + strMsg;
		dnoticeThread.start();
	}
	
	@Override
	public void run() {
		// Status 1 shows the success toast; any other value shows the failure toast.
		toastOut((dnoticeThread.status == 1) ? R.string.cmdPostNoticeOK : R.string.cmdPostNoticeNG);
	}
	
	/**
	 * Strings made only of whitespace are not shown; the int overload first looks up the resource
	 * string.
	 */
	public void toastOut(String str) {
		if(str.trim().length() > 0)
			Toast.makeText(context, str, Toast.LENGTH_LONG).show();
	}
	public void toastOut(int re) {
		String str = context.getString(re);
		if(str.trim().length() > 0)
			Toast.makeText(context, str, Toast.LENGTH_LONG).show();
	}
}
