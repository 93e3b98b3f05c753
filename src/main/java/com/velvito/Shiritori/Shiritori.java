/*
 * Runs the game's main screen: a grid of room buttons built from Drooms results, a WebView that
 * shows room pages, a bottom command bar for words or board posts, a slide-in board (BBSView),
 * animated score bars and optional particle effects. Network work is done by helper objects that
 * report back through callback interfaces or through Handler messages tagged with a string key.
 * Those results update shared fields such as drooms, room, roomId, type and the rising score
 * counters. A self-rescheduling update() loop eases the bars toward drooms' values and picks up
 * retry requests. Page loads steer the mode: onStartPageCatcher sets roomId from the URL, and
 * title parameters then fill the current Room and drive popups, ads and input state.
 */
package com.velvito.Shiritori;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.MaskFilterSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * State lives in fields shared by lifecycle methods, UI listeners, network callbacks and the
 * update() loop, so the order in which those write roomId, room, type and drooms matters;
 * onCreate's init calls must keep their order because later steps read objects that earlier ones
 * build.
 */
public class Shiritori extends Activity {

	/**
	 * Static two-slot buffer that getLocationOnScreen fills on each WebView touch, so particle
	 * positions can be offset by the view's screen origin without allocating per event.
	 */
	private static int[] location = new int[2];
	public PhysAnimView physAnimView;
	private TestParticle testParticle;

	private	LinearLayout	topLayoutRooms;
	private	LinearLayout	topLinks;
	private	TableLayout		roomsTable;
	/**
	 * Rebuilt on every rooms result; droomsRefresh empties each row before the table is cleared,
	 * so buttons can be re-parented on the next build.
	 */
	private	TableRow		roomsTableRows[];
	private ImageButtonLink roomsTableButtons[];
	private TextView txtRoomsTableDetails[][];
	private int X_MAX;	//すべてのボタンを表示する場合の横方向の数
	private final int TABLE_DETAILS_MAX = 4;
	int buttonWidth = 50;	//物理ピクセル
	/**
	 * Index 0 is the square room-button size and index 1 is 65% of it; both are recomputed from
	 * displayWidth and X_MAX when a rooms result arrives, e.g. width 720 with X_MAX 5 gives
	 * (720-24)/5=139 and 90.
	 */
	private final int[] buttonWidths = {74,37};

	private CheckTime checkTime;
	/**
	 * Last known board lid per entry of bids, -1 until a board reply reports one; only lids[0] is
	 * written, when a reply's rid equals bids[0].
	 */
	private int[] lids;
	
	private	TextView statusTitleView,		statusScoreView,		statusTeamView;
	public	TextView statusTitleViewContent,statusScoreViewContent,statusTeamViewContent;

	public	TextView personalScoreBar,teamScoreBar0,teamScoreBar1;
	private	TextView barCaptionPersonal,barCaptionTeams;
	public	TextView personalScoreBarVoid, teamScoreBarVoid;
	private LinearLayout barLayoutTeams;
	private TextView[][] tvScoreBoard;
	private ProgressDialog dialogDrooms;
	
	private AlertDialog dialogFormula;
	private ListView listFormulas;
	
    public Vibrator vibrator;

	public	WebView			webview;
	private WebChromeClientShiritori webChromeClientShiritori;
	private JavaScript javaScript;
	private EditText editText;
	private EditTextWithPasscode editTextKey;
	private ImageButton cmdRecognizer,cmdOrz,cmdDo;
	private LinearLayout barLayoutCommand,barLayoutCommandForBBS;
	private LinearLayout viewsForHideOfMain;
	private ScrollView topLayoutRoomsScroll;
	private TextView aiueoView;
	private TextView popScoreView;
	private ImageView whatView;
	private TextView textViewFever;

	private final Context	context = this;
	private	ProgressDialog	dialog;
	private ProgressDialog	dialogDorz,dialogBBS;

	/**
	 * Mode code used throughout: -2 means the rooms list is showing, -1 means the WebView holds a
	 * page that is not a room, and 0 or more is the id of the open room.
	 */
	private int	roomId = -2;	//WebViewで開いているroomId
	private int	roomIdPrev = -2;
	private Room room = null;

	/**
	 * 1 lets clickCmdDo act and enables the buttons, 2 disables them, 0 leaves them untouched and
	 * also makes clickCmdDo do nothing.
	 */
	private int	buttonMode = 1;
	private boolean isReadyRoom = false;
	private int editTextHeight = -1;

	// 内部データ
	private	final String	strTeoast = "";
	private Date	dateShareReturned = new Date(), dateShareStarted = new Date();
	private String	strStatusTitle = "", strStatusScore = "", strStatusTeam = "";

	/**
	 * Delay between update() ticks: 50 ms while the bars are still moving, 500 ms once every
	 * displayed value has reached its target.
	 */
	private int loopSleep = 50;
	private final int loopSleepHi = 50;
	private final int loopSleepLow = 500;
	private int loopPileup = 0;
	private Handler handler;
	private RefreshHandler mRedrawHandler = null;
	private RefreshHandler.CallbackFunction redrawCallback = null;
	private	String	phpMain, phpRooms, phpDRooms, phpDorz, phpScore, phpTeam, phpGeneralRule, phpLocalRule;
	public	String	phpGameOver;
	private	String	prevInput = "";
	private boolean isBBS = false;

	private String lang;
	private String[] langs;
	
	//共有インテント（共有してからダイアログを表示するまでの間隔を制御）
	private final static int MY_INTENT_SHARE = 1;
	// 音声認識
	private final static int MY_INTENT_RECOGNIZER = 2;
	/**
	 * Package-visible because goToIhashi is static and starts that activity with this request
	 * code; onActivityResult ignores its result.
	 */
	final static int	RC_IHASHI = 10002;
	// 設定画面から帰ってきた場合
	private final static int MY_INTENT_PREFERENCE = 3;
	// クレジットから帰ってきた場合
	private final static int MY_INTENT_CREDIT = 4;
	// ルームに入った際の入室画面から帰ってきた場合
	private final static int MY_INTENT_ENTRANCE = 5;
	private final static int MY_INTENT_MENU_PERSONAL_SCORE = 104;
	private final static int MY_INTENT_MENU_TEAM_SCORE = 105;
	// orz画面から帰ってきた時
	private final static int MY_INTENT_ORZ = 300;
	private final static int MY_INTENT_RELOAD_WEB_VIEW = 200;
	private final static int MY_INTENT_INSTALLER = 400;
	private final static int MY_INTENT_INSTALLER_FINISHED = 401;
	private static final int MY_INTENT_TAKAYAMAYA = 500;
	/**
	 * Tag that DgetThread puts in msg.obj; the handler compares the message text against it to
	 * route the reply to runByMsg.
	 */
	private static final String dgetCallbackMessageKey = "DGETBYMAIN";
	private String strDefNext;

	private final boolean isGuest = false;
	private boolean isAiueoMode  = false;
	
	public String urlShiritori;
	private final String nomd5 = "NOMD5";
	
	public int	scoreClass = 0;
	/**
	 * Values from the page title parameters; the Prev copies are taken just before each overwrite
	 * so popups fire only when a value rises from 0 or less to above 0.
	 */
	public int	bonusTime = -1,feverTime = -1;
	public int	bonusTimePrev = -1,feverTimePrev = -1;
	public int	tpoint = 0,orz = 0;
	public int	tpointAdd = 0,orzAdd = 0;
	public int	overlapLevel = 0,minikanaLevel = 0;
	public int	scorePersonalAdd = 0,scorePersonalAddBase = 0,sexualPersonalAdd = 0,scoreTeamAdd = 0;

	private Wchecker wchecker;
	
	private Avatar avatar;
	private FrameLayout frameShiritoriMain;
	private BBSView bbsView;
	private int[] bids;
	private boolean isLoading = false;
	private boolean isDetectableOnWebView;

	private boolean showAdOnRooms = false;
	private AdsManager adsManager;

	private S session;
	
	private final float BUTTON_RATIO = 0.14f;

	public final int FP = LinearLayout.LayoutParams.FILL_PARENT;
	public final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	
	/**
	 * A null adsManager is tolerated here; true maps to VISIBLE and false to GONE, so a hidden ad
	 * frees its layout space.
	 */
	private void setAdSDKVisibility(boolean visible) {
		if (adsManager != null) {
			if (visible == true) {
				adsManager.setVisibility(View.VISIBLE);
			} else {
				adsManager.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the screen in a fixed order: version, then preferences and session (initVars),
	 * animations, views and buttons (initView), vibrator, input box, rooms and network helpers
	 * (initRooms), WebView, button listeners, the first update() tick and finally the particle
	 * layer.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		logger = new LogSora(context);

		//-----アプリ開始時に明示的にGCする-----------------
		System.gc();
		// ---------------------------------------------

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Routes worker replies by the text of msg.obj, so every message posted to this
				// handler must carry a non-null obj whose string is one of the known keys.
				if( msg.obj.toString().compareTo(dgetCallbackMessageKey) == 0 ) {
					// メイン単語取得の場合
					runByMsg();
				} else if( msg.obj.toString().compareTo("DPOSTBBS") == 0 ) {
					//BBS取得の場合
					if( dialogBBS != null ) {
						if( dialogBBS.isShowing() ) {
							dialogBBS.dismiss();
						}
					}
					// Board statuses 1 and 5 are treated as a usable result; any other status
					// resets the board buttons and, when the request was a post, puts the unsent
					// text back into the input box.
					if(	dpostBBSThread.bbs.status == 1 ||
						dpostBBSThread.bbs.status == 5) {
						// 単なるLIDの更新通知の場合が存在する
						if( dpostBBSThread.bbs.lid != -1 ) {
							// Only a reply for the main board id bids[0] updates lids[0] and keeps
							// the tab normal; a reply for any other board marks the tab as
							// special.
							if( bids[0] == dpostBBSThread.rid ) {
								lids[0] = dpostBBSThread.bbs.lid;
								bbsView.setTabAsSpecial(false);
							} else {
								bbsView.setTabAsSpecial(true);
							}
							// Writing the lid under "lid"+rid (rid 7 gives key "lid7") only while
							// the board is open marks it as read; goBackToRooms and
							// onGetParamsByTitleCatcher later compare this saved value with the
							// newest lid to light the tab tag.
							if( bbsView.isShownBBS() ) {
								// タブに応じてlidをPrefに書き出しておく。
								sharedPreferences.edit()
												 .putInt("lid"+String.valueOf(dpostBBSThread.rid),
														 dpostBBSThread.bbs.lid)
												 .commit();
							}
						}
						bbsView.update(dpostBBSThread.bbs);
					} else {
						// The input box was cleared before sending, so a failed post restores
						// strToPost rather than losing what the user typed.
						if( dpostBBSThread.isCalledForPost ) {
							editText.setText(strToPost);
						}
						bbsView.resetButtons();
					}
					
					
				} else if( msg.obj.toString().compareTo("DRESET") == 0 ) {
					logger.v("SHI","finished fix.-----------------------"+String.valueOf(dreset.status));
				}
				super.handleMessage(msg);
			}
		};
		
		//タイマースレッドの起動
    	mRedrawHandler = new RefreshHandler();
    	// Handed to mRedrawHandler as its callback; each onUpdate runs update(), which ends by
    	// scheduling the next tick through loopAgain.
    	redrawCallback = new RefreshHandler.CallbackFunction() {
			@Override
			public void onUpdate() {
		    	update();
			}
    		
    	};
    	mRedrawHandler.callback = redrawCallback;

    	// The launching Intent supplies bids, name and adId; bids must be present because initVars
    	// sizes lids from it and several board calls read bids[0].
    	Bundle bundle = this.getIntent().getExtras();
    	if( bundle != null ) {
        	if( bundle.containsKey("bids") ) {
        		this.bids = bundle.getIntArray("bids");
        	}
        	if( bundle.containsKey("name") ) {
        		this.name = bundle.getString("name");
        	}
        	if( bundle.containsKey("adId") ) {
        		this.adId = bundle.getInt("adId");
        	}
    	}
		
		// Created before the init chain because initRooms, the first board request inside initView
		// and every URL builder read its version code.
		version = new Version(this);

    	//-----変数の初期化-----
		initVars();
		initAnimations();
		// Must run before initEditText and initButton, since it creates editText, the command
		// buttons, res and typeCheck that those read.
		initView();
		initVibrator();
		initEditText();
		// Creates drooms and dorz; update(), called a few lines later, reads drooms on its first
		// tick, so this cannot move after the loop start.
		initRooms();

		//-----WebViewの初期化-----
		initWebView();

		//-----ボタンの初期化-----
		initButton();

		//-----ループ開始-----
		update();

		// Added last so the particle surface sits on top of frameLayoutTop's existing children.
		initPhysAnim();
		
		//-----明示的にGCする-----
		System.gc();
	}

    @Override
    protected void onRestart() {
    	// Lets the current particle effect restore its own state before the activity resumes.
    	if (testParticle!=null) {
			testParticle.onRestart();			
		}
        super.onRestart();
    }

	@Override
	protected void onResume() {
		// Ads and the particle view are resumed and paused together with the activity so neither
		// keeps running while it is hidden.
		adsManager.onResume();
		if (physAnimView!=null) physAnimView.resume();
		if (bbsView != null) {
			if (bbsView.facebook != null) {
				bbsView.facebook.extendAccessTokenIfNeeded();
			}
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		adsManager.onPause();
		if (physAnimView!=null) physAnimView.pause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (testParticle!=null) testParticle.onStop();
		super.onStop();
	}
	
	/**
	 * Screen size in pixels from initView, -1 until read; button sizes use the shorter side, and
	 * 14% of it sets the command buttons.
	 */
	public int	displayWidth		= -1;
	public int	displayHeight		= -1;
	/**
	 * Width of the team bar row, -1 until the posted measurement runs; while negative, update()
	 * skips all bar drawing.
	 */
	private int	barWidth			= -1;
	private final int BBSROWMAX = 50;
	private String name = "";
	private int adId = 0;
	
	//	バーの表示
	private void update(){
		// One tick of the display loop: it refreshes the status row, moves each shown score
		// halfway toward drooms' value, resizes the three bars and reschedules itself through
		// loopAgain.
		loopPileup = (loopPileup + loopSleep)%60000;
		
		//	点数バーが参照できない場合はバーの更新は行わない
		boolean invalidateRising = false;
		// Bar drawing is skipped when both team scores are 0, when the last rooms load failed
		// (status -1), before barWidth is measured, or once every value has settled.
		invalidateRising = invalidateRising || (		drooms.teamScores[0] == 0 &&
						drooms.teamScores[1] == 0);
		invalidateRising = invalidateRising || (		drooms.status == -1);
		invalidateRising = invalidateRising || (barWidth < 0);
		invalidateRising = invalidateRising || (finishedRising);
		// Called on every tick, even when bar drawing is skipped, so the title, today's score and
		// team name follow drooms right away.
		setStatus(drooms.strTitle0Next,drooms.todayScore,drooms.teamNumber);
		if( !invalidateRising ) {
			personalScoreBar.setBackgroundDrawable((drooms.teamNumber==0)?res.getDrawable(R.drawable.bar0):res.getDrawable(R.drawable.bar1));
			teamScoreBar0.setBackgroundDrawable(res.getDrawable(R.drawable.bar0));
			teamScoreBar1.setBackgroundDrawable(res.getDrawable(R.drawable.bar1));
			personalScoreBar.setTextColor((drooms.teamNumber==0)?res.getColor(R.color.teamblue):res.getColor(R.color.teamred));
			personalScoreBarVoid.setTextColor(res.getColor(R.color.teamdeepneutral));
			teamScoreBar0.setTextColor(res.getColor(R.color.teamblue));
			teamScoreBar1.setTextColor(res.getColor(R.color.teamred));

			// flashed is cleared by runByMsg, so each new server result fades the bars in once;
			// the durations grow with how far each score moved since the last result.
			if( !flashed ) {
				// フラッシュさせる（一度だけ）
				animationFlashTeams0.setDuration(getAfterglowDuration(drooms.teamScores[0]-drooms.teamScoresOld[0]));
				animationFlashTeams1.setDuration(getAfterglowDuration(drooms.teamScores[1]-drooms.teamScoresOld[1]));
				animationFlashPersonal.setDuration(getAfterglowDuration(drooms.iScore-drooms.iScoreOld));
				// The remaining-points bar starts blinking after a delay that shrinks as the
				// player nears the next step, e.g. 30 left with 90 earned gives 30*20000/120 =
				// 5000 ms.
				animationFlashPersonalVoid.setStartOffset(getInterval(drooms.nextStepScore0 + drooms.iScore,drooms.nextStepScore0));
				teamScoreBar0.startAnimation(animationFlashTeams0);
				teamScoreBar1.startAnimation(animationFlashTeams1);
				personalScoreBar.startAnimation(animationFlashPersonal);
				if( blink ) {
					personalScoreBarVoid.startAnimation(animationFlashPersonalVoid);
				}
				flashed = true;
			}

			float fr,fb;
			float fBarRate0,fBarRate1;	// バーの比率

			// 表示値を目標値に半分ずつ近づける
			teamScoresRising[0] = teamScoresRising[0] + (drooms.teamScores[0] - teamScoresRising[0])/2;
			// Halving the gap each tick gives a fast then slow rise; from 0 toward 100 the shown
			// value goes 50, 75, 87, 93, 96, 98, then the within-2 check snaps it to 100, and a
			// target below the shown value snaps at once.
			if (teamScoresRising[0]+2 >= drooms.teamScores[0]) teamScoresRising[0] = drooms.teamScores[0];
			teamScoresRising[1] = teamScoresRising[1] + (drooms.teamScores[1] - teamScoresRising[1])/2;
			if (teamScoresRising[1]+2 >= drooms.teamScores[1]) teamScoresRising[1] = drooms.teamScores[1];
			iScoreRising = iScoreRising + (drooms.iScore - iScoreRising)/2;
			if (iScoreRising+2 >= drooms.iScore) iScoreRising = drooms.iScore;
			todayScoreRising = todayScoreRising + (drooms.todayScore - todayScoreRising)/2;
			if (todayScoreRising+2 >= drooms.todayScore) todayScoreRising = drooms.todayScore;

	        // 毎日のチーム点数の更新
			int divTeamScores = (drooms.teamScoresSum==0)?1:drooms.teamScoresSum;
			// fb is the unfilled share of the team row, scaled on 86400; the two team bars split
			// the remaining 1-fb in proportion to their scores.
			fb = (86400-drooms.tmrSec)/86400f;
			// Example with barWidth 400, fb 0.75 and shown scores 300 and 100 (sum 400): rates
			// 0.1875 and 0.0625 give bars of 75 and 25 pixels, and the void bar takes 300.
			fBarRate0 = teamScoresRising[0]*(1-fb)/divTeamScores;
			fBarRate1 = teamScoresRising[1]*(1-fb)/divTeamScores;
			teamScoreBar0.setWidth((int) (barWidth*fBarRate0));
			// Bars under 10% of the row get the smaller 8 text size so the number still fits.
			teamScoreBar0.setTextSize((fBarRate0 < 0.1)?8:13);
			teamScoreBar1.setWidth((int) (barWidth*fBarRate1));
			teamScoreBar1.setTextSize((fBarRate1 < 0.1)?8:13);
			teamScoreBarVoid.setWidth((int) (barWidth*fb));
			// A space between number and bar edge is added only once a bar holds at least 20% of
			// the row; team 0 pads after its number and team 1 before it.
			teamScoreBar0.setText(Integer.toString(teamScoresRising[0]) + ((fBarRate0 < 0.2)?"":" "));
			teamScoreBar1.setText(((fBarRate1 < 0.2)?"":" ") + Integer.toString(teamScoresRising[1]));

			// 個人ポイントの更新
			int divPersonalScore = ((drooms.nextStepScore0 + iScoreRising)==0)?1:(drooms.nextStepScore0 + iScoreRising);
			// The personal row is split between points earned and points still needed; the divisor
			// falls back to 1 when both are 0, e.g. 90 earned and 30 needed give 0.75 and 0.25 of
			// barWidth.
			fb = ((float)drooms.nextStepScore0)/(divPersonalScore);
			fr = ((float)iScoreRising)/(divPersonalScore);
			personalScoreBar.setWidth((int) (barWidth*fr));
			personalScoreBarVoid.setWidth((int) (barWidth*fb));
			personalScoreBarVoid.setTextSize((fb < 0.1)?8:13);
			personalScoreBar.setText(((fr < 0.2)?"":" ") + Integer.toString(iScoreRising));
			personalScoreBarVoid.setText(Integer.toString(drooms.nextStepScore0) + ((fb < 0.2)?"":" "));
			statusScoreViewContent.setText(Integer.toString(todayScoreRising));
		}

		// フラグ判定
		finishedRising = finishedRising | isFinishedRising();

		// ループ継続
		loopAgain();

	}

	/**
	 * Set once the bars have started their fade-in for the current result; runByMsg clears it.
	 */
	private boolean flashed = false;
	/**
	 * Once true it stays true until runByMsg clears it, which both stops bar redrawing and slows
	 * the loop to loopSleepLow.
	 */
	private boolean finishedRising = false;
	/**
	 * Shown team scores that trail drooms.teamScores during the easing; they start at 0, so the
	 * first result rises from zero.
	 */
	private final int[] teamScoresRising = new int[2];
	private int iScoreRising = 0;
	private int todayScoreRising = 0;
	/**
	 * Counts ticks on which isFinishedRising saw every value settled.
	 */
	int risingStepCount = 0;
	/**
	 * Runs at the end of each tick and of runByMsg; a pending retry flag on drooms is consumed
	 * here, so a JSONError retry takes effect on the next tick rather than inside the dialog
	 * callback.
	 */
	private void loopAgain() {
    	if (drooms != null) {
    		// Clearing the flag before calling droomsRefresh keeps the reload from being started
    		// again on the following tick.
    		if (drooms.isWaitingToCall) {
    			drooms.isWaitingToCall = false;
    			logger.v("SHI", "Called from loopAgain.");
        		droomsRefresh();
    		}
    	}
    	// The fast 50 ms cadence is needed only while values are still moving.
    	loopSleep = finishedRising?loopSleepLow:loopSleepHi;
    	// Skipping the schedule when message 0 is already queued keeps a single pending tick,
    	// since both update() and runByMsg call this.
    	if( !mRedrawHandler.hasMessages(0) )
    		mRedrawHandler.sleep(loopSleep);
	}
	
	
	/**
	 * Settled means the two team scores, the personal score and today's score all equal drooms'
	 * values; a failed rooms load (status -1) always reports not settled.
	 */
	private boolean isFinishedRising() {
		boolean ret = false;
		// すべての表示値が目標値に達したら落ち着いたと判定
		if( drooms.status != -1 ) {
			ret = (teamScoresRising[0] == drooms.teamScores[0]);
			ret &= (teamScoresRising[1] == drooms.teamScores[1]);
			ret &= (iScoreRising == drooms.iScore);
			ret &= (todayScoreRising == drooms.todayScore);
			if( ret ) {
				risingStepCount++;
			}
		}

		return ret;
	}

	/**
	 * Builds the URL opened for room rid from the session, the sexh and language settings and the
	 * version code; drooms.ip is added as ra only when drooms exists.
	 */
	@SuppressWarnings("deprecation")
	public String getRingoUrl(int rid) {
		String ret = urlShiritori + phpMain + "?ss=" + session.s + "&sh=" + (sexh?"1":"0") + "&lg=" + session.mlang + "&cl=and" + "&ver=" + version.getStringVersionCode() + "&ad=Y";
		if( drooms != null ) {
			ret += "&ra=" + drooms.ip;
		}
		ret += "&rd=" + Integer.toString(rid);
		return ret;
	}
	
	// バイブレーターの設定
    public void initVibrator() {
    	// Must run before any vibrate call; the 100 ms pulse at startup is skipped when vib is
    	// false.
    	vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
    	vibrate(100);
    }

	/**
	 * Runs when a rooms load succeeds: it fills the weekly scoreboard, status row and credit flag,
	 * then rebuilds the room buttons with one click behavior per room; a status other than 1 shows
	 * JSONError, and nothing runs while the activity is finishing.
	 */
	private void OnDroomsReturnCatcher() {
		if( !isFinishing() ) {

			if( this.drooms.status == 1 ) {
				int t,i;
				int mask=0;

				// Each entry must parse as an integer after trimming and there must be at least
				// 10, since indexes 8 and 9 are read below.
				teamsWeek = new int[drooms.strTeamsWeek.length];
				for(i=0;i<drooms.strTeamsWeek.length;i++) {
					teamsWeek[i]=Integer.valueOf(drooms.strTeamsWeek[i].trim());
				}

				// Bit t of a day's value marks team t as winner of that day; weekdays 0-4 score 1
				// and days 5-6 score 2, e.g. day 5 with value 3 gives both teams 2; column 7 holds
				// each team's total from entries 8 and 9.
				int[][] scoreBoard = new int[2][7+1];
				for(t=0;t<2;t++) {
					mask=(1<<t);
					for(i=0;i<7;i++) {
						scoreBoard[t][i]=(teamsWeek[i] & mask)>0?(i<5?1:2):0;
					}
				}
				scoreBoard[0][7]=teamsWeek[8];
				scoreBoard[1][7]=teamsWeek[9];
					
				// Cells 1-8 of each row are colored by the same bit test on teamsWeek[i] and show
				// scoreBoard's value; cell 0 holds the team name.
				for(t=0;t<2;t++) {
					mask=(1<<t);
					// セルの表示を更新する
					for(i=0;i<8;i++) {
						if( (teamsWeek[i] & mask)>0 ) {
							tvScoreBoard[t][i+1].setBackgroundDrawable(res.getDrawable((t==0)?R.drawable.boardb:R.drawable.boardr));
							tvScoreBoard[t][i+1].setTextColor(res.getColor((t==0)?R.color.teamdeepblue:R.color.teamdeepred));
						} else {
							tvScoreBoard[t][i+1].setBackgroundDrawable(res.getDrawable(R.drawable.boardv));
						}
						tvScoreBoard[t][i+1].setText(Integer.toString(scoreBoard[t][i]));
					}
					tvScoreBoard[t][0].setBackgroundDrawable(res.getDrawable(R.drawable.boardk));
					tvScoreBoard[t][0].setTextColor(res.getColor((t==0)?R.color.teamdeepblue:R.color.teamdeepred));
					tvScoreBoard[t][0].setText(teamNames[t]);
				}

				//	Statusバーの更新
				statusTitleViewContent.setText(drooms.strTitle0);
				statusScoreViewContent.setText(Integer.toString(drooms.todayScore));
				statusTeamViewContent.setText(teamNames[drooms.teamNumber]);

				// クレジット表示の判定
				if( sharedPreferences != null ) {
					// The credit screen opens while aiueoc is 1 and aiueoct is 0 and the
					// creditfinished preference is not yet set; any other combination summing to 1
					// or more records it as done.
					if( (drooms.aiueoc == 1) && (drooms.aiueoct == 0) ) {
						boolean creditPlease = !sharedPreferences.getBoolean("creditfinished", false);
						if( creditPlease ) {
							startCredit();
						}
					} else if( (drooms.aiueoct+drooms.aiueoc) >= 1 ) {
						sharedPreferences.edit().putBoolean("creditfinished", true)
												.commit();
					}
				}

				int rowi = 0;
				int rowmax = 0;
				int clm = 0;

				// 表面上の寸法から出す
				int paddingOfTable = 12;
				// Button size is the display width less 12 pixels of padding on each side, divided
				// by X_MAX columns.
				if( displayWidth >= 0 ) {
					buttonWidths[0]=(displayWidth - 2*paddingOfTable)/X_MAX;
					buttonWidths[1]=(int) (buttonWidths[0]*0.65f);
				}
				
				// A fresh button per room each load; each ImageButtonLink carries its own Room,
				// strUrl and strAlt so the shared click listeners can read them from the clicked
				// view.
				roomsTableButtons = new ImageButtonLink[drooms.roomsmax];

				//	結果を画面に反映
				for(i=0;i<drooms.roomsmax;i++){

					int fid = drooms.rooms[i].fid;
					int rid = drooms.rooms[i].rid;
					int visible = drooms.rooms[i].visible;

   					roomsTableButtons[i] = new ImageButtonLink(this,drooms.rooms[i],drooms.prid,drooms.pgid);
	   				
					roomsTableButtons[i].setImageResource((new ResourceDecoder(context)).getDrawableIconId(fid));

					roomsTableButtons[i].setScaleType(ImageView.ScaleType.FIT_CENTER);

   					roomsTableButtons[i].strUrl = getRingoUrl(rid);
					roomsTableButtons[i].updateBackground();

					// Four click behaviors: the Takayamaya fid opens the Ihashi activity, visible
					// 0 dims the button and explains the missing points, visible -1 dims it and
					// shows a notice, and any other value opens the room URL.
					if (fid==Drooms.EXTRA_LOCAL_ROOM_TAKAYAMAYA_FID) {
						// はしとり
				    	roomsTableButtons[i].setOnClickListener(new View.OnClickListener(){
				    		public void onClick(View v) {
				    			goToIhashi(Shiritori.this, session.s);
				    		}
				    	});
					} else if( visible == 0 ) {
						// 点数不足
	    				roomsTableButtons[i].setAlpha(96);
	    				// Missing points are minscore minus the current score, e.g. minscore 300
	    				// with iScore 120 shows 180.
	    				roomsTableButtons[i].strAlt  = getString(R.string.strScoreMissingPre)+Integer.toString(drooms.rooms[i].minscore - drooms.iScore)+getString(R.string.strScoreMissingPost);

	    				roomsTableButtons[i].setOnClickListener(new View.OnClickListener(){
	    		    		public void onClick(View v) {
		    					ImageButtonLink btn = (ImageButtonLink)v;
		    		        	String strAlt = btn.strAlt;
		    		        	
		    		        	// ダイアログ作る
		    		        	AlertDialog.Builder dialog = new AlertDialog.Builder(context)
		    		        		.setIcon(R.drawable.icon)
		    		        		.setTitle(R.string.app_name)
		    		        		.setMessage(strAlt)
		    		        		.setPositiveButton(
		    		        			R.string.strScoreMissingRetry, 
		    		        			new DialogInterface.OnClickListener(){
		    		        				public void onClick(
		    		        						DialogInterface dialog,
		    		        						int whichButton) {}
		    		        					});
		    		        		dialog.show();						
		    			}
	    		    });

				} else if( visible == -1 ) {
					// 敵地
	    				roomsTableButtons[i].setAlpha(96);
    			    	roomsTableButtons[i].setOnClickListener(new View.OnClickListener(){
    			    		public void onClick(View v) {
	    			        	toastOut(getString(R.string.strEnemyRoom));
		    			}
    			    });

			} else {
    			    	// An empty strUrl is ignored, so a button without a URL does nothing when
    			    	// tapped.
    			    	roomsTableButtons[i].setOnClickListener(new View.OnClickListener(){
    			    		public void onClick(View v) {
    							ImageButtonLink btn = (ImageButtonLink)v;
    							String strUrl = btn.strUrl;
    							if( strUrl.length() > 0 ) {
    								goToRoom(strUrl);
    							}
    			    		}
    			    	});
    			}
			}
					
				// TableRowをあらかじめ作っておく
				rowmax = ceilint((double)drooms.roomsmax/X_MAX);
					
				// Rows are sized by ceilint(roomsmax / X_MAX); 12 rooms with X_MAX 5 make 3 rows
				// holding 5, 5 and 2 buttons.
				if( drooms.roomsmax > 0 ) {
						
					roomsTableRows = new TableRow[rowmax];
						
					// 行の必要数だけインスタンスを作る
					for(rowi=0;rowi<rowmax;rowi++){
						roomsTableRows[rowi]=new TableRow(context);
					}
						
					// Each full row is added to the table as soon as its X_MAX-th button is
					// placed; a partly filled last row is added after the loop by the clm check.
					rowi=0;
					// 1行に X_MAX個ずつ並べる
					for(i=0;i<drooms.roomsmax;i++){
						
						// この行に追加
						roomsTableRows[rowi].setPadding(paddingOfTable,0,paddingOfTable,0);
						roomsTableRows[rowi].addView(roomsTableButtons[i],buttonWidths[0],buttonWidths[0]);
						clm++;
							
						// 溢れた時
						if( clm >= X_MAX || i >= drooms.roomsmax ) {
							roomsTable.addView(roomsTableRows[rowi++]);
							clm=0;
						}
							
					}
						
					if( clm > 0 ) {
						roomsTable.addView(roomsTableRows[rowi++]);
					}
						
				}
		} else {
			// JSONに問題がある場合
			JSONError();
		}

		}
	}

	/**
	 * Rounds up any fraction above 1e-11, e.g. 2.4 gives 3 and 2.0 stays 2, so an exact division
	 * does not produce an empty extra row.
	 */
	public int ceilint( double d ) {
		int base = (int)d;
		return d-base>0.00000000001?base+1:base;
	}

	// TeamName[0]=blue,[1]=red
	private String[] teamNames = {"blue","red"};
	/**
	 * Parsed weekly values from the last rooms load; see OnDroomsReturnCatcher for how bits map to
	 * teams.
	 */
	public int[] teamsWeek;
	
	private final int[] lbs = {-4,-3,-2,-1,0};
	/**
	 * Wires the 2x9 weekly scoreboard cells, then creates drooms and dorz with callbacks that
	 * close their progress dialogs before acting; needs urlShiritori, session and version, so it
	 * runs after initVars.
	 */
	public void initRooms() {
    	//採点週間表示GUI初期化
		tvScoreBoard = new TextView[2][9];
		tvScoreBoard[0][0] = (TextView) findViewById(R.id.weekTeam0);
		tvScoreBoard[0][1] = (TextView) findViewById(R.id.weekMON0);
		tvScoreBoard[0][2] = (TextView) findViewById(R.id.weekTUE0);
		tvScoreBoard[0][3] = (TextView) findViewById(R.id.weekWED0);
		tvScoreBoard[0][4] = (TextView) findViewById(R.id.weekTHU0);
		tvScoreBoard[0][5] = (TextView) findViewById(R.id.weekFRI0);
		tvScoreBoard[0][6] = (TextView) findViewById(R.id.weekSAT0);
		tvScoreBoard[0][7] = (TextView) findViewById(R.id.weekSUN0);
		tvScoreBoard[0][8] = (TextView) findViewById(R.id.weekSum0);
			
		tvScoreBoard[1][0] = (TextView) findViewById(R.id.weekTeam1);
		tvScoreBoard[1][1] = (TextView) findViewById(R.id.weekMON1);
		tvScoreBoard[1][2] = (TextView) findViewById(R.id.weekTUE1);
		tvScoreBoard[1][3] = (TextView) findViewById(R.id.weekWED1);
		tvScoreBoard[1][4] = (TextView) findViewById(R.id.weekTHU1);
		tvScoreBoard[1][5] = (TextView) findViewById(R.id.weekFRI1);
		tvScoreBoard[1][6] = (TextView) findViewById(R.id.weekSAT1);
		tvScoreBoard[1][7] = (TextView) findViewById(R.id.weekSUN1);
		tvScoreBoard[1][8] = (TextView) findViewById(R.id.weekSum1);

        // Every outcome dismisses dialogDrooms first, so the spinner opened by droomsRefresh
        // always closes, whether the load succeeds, retries, fails parsing or finds the session
        // expired.
        droomsFunction = new Drooms.DroomsFunction() {

			@Override
			public void OnDroomsReturn() {
                if (dialogDrooms!=null) dialogDrooms.dismiss();
				OnDroomsReturnCatcher();
			}
			@Override
			public void OnDroomsErrorBeforeRetry() {
                if (dialogDrooms!=null) dialogDrooms.dismiss();
			}

			@Override
			public void OnDroomsErrorJSON() {
                if (dialogDrooms!=null) dialogDrooms.dismiss();
				JSONError();
			}

			@Override
			public void OnDroomsExpired() {
                if (dialogDrooms!=null) dialogDrooms.dismiss();
				expired();
			}
			
		};
		
        drooms = new Drooms(this,droomsFunction,lbs);
    		
		// The session and version are baked into the URL once here, so a later change of session.s
		// would not reach drooms.
		drooms.strUrl = urlShiritori+phpDRooms+"?ss="+session.s+"&ver="+version.getStringVersionCode();
		drooms.teamNames = getResources().getStringArray(R.array.arrayTeamNames);
		
		// Candidate words arrive through OnDorzReturn and are shown in MyDialogOptions; the choice
		// returns to onActivityResult under MY_INTENT_ORZ.
		dorzFunction = new Dorz.DorzFunction() {

			@Override
			public void OnDorzErrorBeforeRetry() {
                if (dialogDorz!=null) dialogDorz.dismiss();
			}

			@Override
			public void OnDorzClosed() {
                if (dialogDorz!=null) dialogDorz.dismiss();
				toastOut(getString(R.string.orzClosed),-2);
			}

			@Override
			public void OnDorzReturn() {
                if (dialogDorz!=null) dialogDorz.dismiss();
				
				//	Myダイアログ表示
				Intent intent = new Intent();
				
				// 候補が見つからない場合の処理
				int wordsCount = 0;
				int i;
				// Blank entries do not count, so a list holding only whitespace is treated as no
				// candidates.
				for(i=0;i<dorz.orz.nextWords.length;i++) {
					if( dorz.orz.nextWords[i].trim().length()>0 ) {
						wordsCount++;
					}
				}
				if( wordsCount == 0 ) {
					toastOut(getString(R.string.orzNotFound), -2);
				} else {
					// 接頭・接尾の強調部分のoffsetを設定
					int headerFrom,headerTo,footerFrom,footerTo;
					// Highlight ranges are string offsets: the header marks the Mid part right
					// after Pre, and the footer marks prevWord right after its Pre text.
					headerFrom = getString(R.string.orzHeaderPre).length();
					headerTo = headerFrom + getString(R.string.orzHeaderMid).length();
					footerFrom = getString(R.string.orzFooterPre).length();
					footerTo = footerFrom + dorz.orz.prevWord.length();
					intent.setClassName("com.velvito.Shiritori",
							        	 "com.velvito.Shiritori.MyDialogOptions");
					intent.putExtra("options",dorz.orz.nextWords);
					intent.putExtra("optionsStyle", MyDialogOptions.STYLE.BIG_WHITE_YELLOW);
					intent.putExtra("header",getString(R.string.orzHeaderPre)+getString(R.string.orzHeaderMid)+getString(R.string.orzHeaderPost));
					intent.putExtra("headerMarkupFrom",new int[]{headerFrom});
					intent.putExtra("headerMarkupTo",new int[]{headerTo});
					intent.putExtra("headerStyle", MyDialogOptions.STYLE.STD_WHITE_RED);
					intent.putExtra("footer",getString(R.string.orzFooterPre)+dorz.orz.prevWord+getString(R.string.orzFooterPost));
					intent.putExtra("footerMarkupFrom",new int[]{footerFrom});
					intent.putExtra("footerMarkupTo",new int[]{footerTo});
					intent.putExtra("footerStyle", MyDialogOptions.STYLE.STD_WHITE_RED);
					startActivityForResult(intent, MY_INTENT_ORZ);
				}
			}

			@Override
			public void OnDorzNoOrz() {
                if (dialogDorz!=null) dialogDorz.dismiss();
                // Offers two options with the whole header and footer caption highlighted (ranges
                // start at 0 and end at each length); choosing index 0 opens Ihashi through the
                // MY_INTENT_TAKAYAMAYA result.
                int headerTo = getString(R.string.orzNoOrz).length();
                int footerTo = getString(R.string.orzWaitForChargingCaption).length();
                String[] options = {
        			getString(R.string.orzGoToTakayamaya),
        			getString(R.string.orzWaitForCharging)
                	};
				//	Myダイアログ表示
				Intent intent = new Intent();
				intent.setClassName("com.velvito.Shiritori",
						        	 "com.velvito.Shiritori.MyDialogOptions");
				intent.putExtra("options",options);
				intent.putExtra("optionsStyle", MyDialogOptions.STYLE.BIG_WHITE_YELLOW);
				intent.putExtra("header",getString(R.string.orzNoOrz));
				intent.putExtra("headerMarkupFrom",new int[1]);
				intent.putExtra("headerMarkupTo",new int[]{headerTo});
				intent.putExtra("headerStyle", MyDialogOptions.STYLE.STD_WHITE_RED);
				intent.putExtra("footer",getString(R.string.orzWaitForChargingCaption));
				intent.putExtra("footerMarkupFrom",new int[1]);
				intent.putExtra("footerMarkupTo",new int[]{footerTo});
				intent.putExtra("footerStyle", MyDialogOptions.STYLE.STD_WHITE_RED);
				startActivityForResult(intent, MY_INTENT_TAKAYAMAYA);
			}

			@Override
			public void OnDorzExpired() {
                if (dialogDorz!=null) dialogDorz.dismiss();
				expired();
			}

			@Override
			public void OnDorzError() {
                if (dialogDorz!=null) dialogDorz.dismiss();
				JSONErrorDorz();
			}
			
		};
		
		// ss and version are copied into dorz here, so cmdOrz can later call refresh with only a
		// room id.
		dorz = new Dorz(this,dorzFunction);
		dorz.strUrl  = urlShiritori+phpDorz;
		dorz.version = version.getStringVersionCode();
		dorz.ss      = session.s;
	}
	
	/**
	 * Current room's type and ids, -1 until a room page or a dget reply sets them; dget sends them
	 * back to the server.
	 */
	public int	type=-1,cid=-1,wid=-1,cidNew=-1,widNew=-1;
    //最終的に終了する時
    @Override
    protected void onDestroy() {

  		// Removing queued message 0 stops the update loop, so no tick runs against a destroyed
  		// activity.
  		if (mRedrawHandler != null) {
  			mRedrawHandler.removeMessages(0);
  		}

    	if(version != null) version.close();
    	
    	webview.clearCache(true);
    	setResult(RESULT_OK);

    	adsManager.destroy();

    	if (physAnimView!=null) physAnimView.destroy();
    	System.gc();

        super.onDestroy();
    }

    /**
     * Values carried between requests: dget copies them into each DgetThread and runByMsg copies
     * the thread's values back, so each request continues from the previous reply.
     */
    public String	strChat="",strWord="",extraKeys="",trimKeys="",geoLat="",geoLng="",strAicode="",strSubkey="",strItems="",strWordNext="";
    private String	prevAccessUrl = "";		// 連打判定用
    private Date	prevAccessTime = new Date();	// 連打判定用
	private final long rendaThreshold = 1000; // 連打とみなす間隔(ミリ秒)
	/**
	 * Handles the main action button: with buttonMode 1, an empty box refreshes whatever is
	 * showing (board, rooms list or WebView) and text is sent as a word; noCheck is passed on to
	 * dgetPost.
	 */
	private void clickCmdDo(boolean noCheck) {
		vibrate(50);
		if( editText != null ) {
		switch(buttonMode){
		case 1:	//	すべてのボタンが押せる場合
			//----BBS転送用----
			strToPost = editText.getText().toString().trim();
			//	なにも書かれていなかったら更新
			if( strToPost.length() == 0 ){
				// The open board takes priority; in a WebView room the cache is cleared before
				// reload so the page is fetched fresh.
				if (bbsView.isShownBBS()) {
					// 新しいBBS取得
					bbsReload(0);
				} else if(webview.getVisibility()!=View.VISIBLE) {
					droomsRefresh();
				} else {
					// あらかじめキャッシュを消去しておく
					webview.clearCache(true);
					// WebViewを更新
					webview.reload();
				}
			} else {
				// Text typed while the board overlay is open is kept and the board reloaded; the
				// board's own post buttons do the sending.
				if (bbsView.isShownBBS()) {
					bbsReload(0);
				} else if(isBBS) {
					// 同意を示さなかったら送らない
					if( bbsContract.isAgreed() ) {
						// In a board-type room the text is cleared and sent only after the
						// contract is agreed; otherwise it stays in the box.
						editText.setText("");
						dgetPost(strToPost,noCheck);
					}
				} else {
					editText.setText("");
					dgetPost(strToPost,noCheck);
				}
			}
			
			break;
			
			// Modes 0 and 2 ignore the button.
			case 2:
			case 0:
			break;
		}
		}
	}

	// 保存領域
	public boolean vib = true;
	/**
	 * Set in readData as the inverse of the prefSexualh preference and sent in room URLs and rooms
	 * loads.
	 */
	public boolean sexh = false;
	public boolean blink = true;
	public boolean sinistration = false;
	public boolean speedhi = true;
	public boolean isAfterSuccessShiritori = false;
	private InputMethodManager manager;
	/**
	 * Captured from the focused view in the posted runnable of initEditText; null until then, and
	 * reused by dget and bbsPost to hide the soft keyboard.
	 */
	private IBinder windowToken;
	private FrameLayoutDetectableSoftKey frameLayoutTop;
	private FrameLayoutDetectableSoftKey.OnSoftKeyShownListener fldsListener;

	/**
	 * Attaches the button listeners and applies mode 1; cmdDo, cmdRecognizer and cmdOrz must
	 * already exist from initView.
	 */
	public boolean initButton(){
		//	メイン機能ボタンの登録
		cmdDo.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v){
				clickCmdDo(false);
			}
		});
		// A device without a speech recognizer raises ActivityNotFoundException, which becomes a
		// notice instead of a crash; the result returns under MY_INTENT_RECOGNIZER.
		cmdRecognizer.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				//	音声入力開始
			    try {
			        //音声認識Intentの作成
			        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.cmdRecognize));
			        //音声認識Intentの実行
			        startActivityForResult(intent, MY_INTENT_RECOGNIZER);
			    } catch (ActivityNotFoundException e) {
			    	toastOut(getString(R.string.strRecognizerError));
			    }
			}
		});
		// Orz only starts when a room is open, since dorz needs room.rid; the spinner is closed by
		// the dorz callbacks.
		cmdOrz.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				try {
					if( (dorz != null) && (room != null) ) {
						dorz.refresh(room.rid);
						dialogDorz = new ProgressDialog(context);
						dialogDorz.setIndeterminate(true);
						dialogDorz.setMessage(getString(R.string.strNowLoading));
						dialogDorz.show();
					}
				} catch (ActivityNotFoundException e) {}
			}
		});
    	setButtonMode(1);
		return true;
	}
	
	
	/**
	 * shouldBeChecked is the inverse of noCheck and becomes the sc parameter in dget's URL ("1"
	 * when checked, "2" when not).
	 */
	public void dgetPost(String post,boolean noCheck){
		shouldBeChecked = !noCheck;
		strWordNext = post;
		dget("word");
	}
	
	/**
	 * Last text sent to the board or as a word; the DPOSTBBS handler restores it into the box when
	 * a post fails.
	 */
	private	String	strToPost;

	/**
	 * Dispatches every returning activity by request code; any code not listed goes to the
	 * MyFacebook authorization check, routed to the page bridge or to the board by which one is
	 * showing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data ) {
		if (requestCode == MY_INTENT_SHARE) {
			//----時間測定----
			dateShareReturned = new Date();
			// A share counts only when the user stays away more than 10 seconds, e.g. returning
			// after 12 s sends dget("share") and after 5 s sends nothing.
			if (dateShareReturned.getTime() - dateShareStarted.getTime() > 10000) dget("share");
		} else if (requestCode == MY_INTENT_RECOGNIZER && resultCode == RESULT_OK) {
			//音声認識結果の取得
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Outside the board all recognition candidates go to Wchecker, which fills editText
			// through wchecker.et; on the board the top candidate is appended to the text.
			if( !isBBS ) {
				wchecker = new Wchecker(this);
				wchecker.shiritori = this;
				wchecker.strUrl = urlShiritori+getString(R.string.phpWChecker)+"?ss="+session.s+"&lg="+session.mlang+"&ver="+version.getStringVersionCode();
				wchecker.inputWords = new String[results.size()];
				for(int i=0;i<results.size();i++) wchecker.inputWords[i] = results.get(i);
				wchecker.et = editText;
				wchecker.check("r");
			} else {
				editText.setText(editText.getText() + results.get(0));
			}
			setButtonMode(1);
		} else if (requestCode == MY_INTENT_PREFERENCE) {
			// Settings may have changed language, layout side or blinking; readData(false) applies
			// only the parts that differ.
			readData(false);
		} else if (requestCode == MY_INTENT_ENTRANCE) {
	    	logger.v("SHI", "Called from the Intent, I will call droomsRefresh.");
    		droomsRefresh();
		} else if (requestCode == MY_INTENT_RELOAD_WEB_VIEW ) {
			toastOut(context.getString(R.string.crystalThanks),-2);
			webview.reload();
		} else if (requestCode == MY_INTENT_TAKAYAMAYA ) {
			if( data != null ) {
				int optionID = data.getIntExtra("optionID", -1);
				if( optionID == 0 ) {
					goToIhashi(Shiritori.this, session.s);
				}
			}
		} else if (requestCode == MY_INTENT_ORZ ) {
			if( data != null ) {
				int optionID = data.getIntExtra("optionID", -1);
				// Only an index inside nextWords is used; the MyDialogOptions.CANCEL result
				// reloads the room page instead.
				if( optionID>= 0 && optionID < dorz.orz.nextWords.length ) {

					//----ORZ入力プロセスここから----
					String strOrz = dorz.orz.nextWords[optionID];
					// The box slides up from one own-height below while cmdDo shrinks to nothing
					// after a 300 ms offset, so the choice appears to be typed and sent.
					TranslateAnimation animationOrzIn = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF,  0,
							Animation.RELATIVE_TO_SELF,  0,
							Animation.RELATIVE_TO_SELF,  1,
							Animation.RELATIVE_TO_SELF,  0);
					animationOrzIn.setDuration(300);
					animationOrzIn.setFillAfter(true);
					editText.startAnimation(animationOrzIn);

					//ボタン
					ScaleAnimation animationOrzIn2 = new ScaleAnimation(
									1.0f, 0f, 1.0f, 0f, 
									Animation.RELATIVE_TO_SELF, 0.5f,
									Animation.RELATIVE_TO_SELF, 0.5f);
					animationOrzIn2.setDuration(300);
					animationOrzIn2.setInterpolator(new DecelerateInterpolator());
					animationOrzIn2.setStartOffset(300);
					cmdDo.startAnimation(animationOrzIn2);
					//----ORZ入力プロセスはここまで----

					editText.setText(strOrz);
					// true skips the server-side check, so dget sends sc=2 for an orz word.
					clickCmdDo(true);
				} else if( optionID == MyDialogOptions.CANCEL ) {
					// リロード
					webview.reload();
				}
			}		
		} else if (requestCode == MY_INTENT_INSTALLER ) {
			// Option 0 opens the store details page for strPackageToInstall and waits for the user
			// to come back under MY_INTENT_INSTALLER_FINISHED.
			if(resultCode == RESULT_OK && data != null && data.getIntExtra("optionID", -1) == 0) {
				if( data != null ) {
					Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="+strPackageToInstall);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivityForResult(intent, MY_INTENT_INSTALLER_FINISHED);
				}
				toastOut(R.string.download_thanks);
			}
		} else if (requestCode == MY_INTENT_INSTALLER_FINISHED) {
			if( isInstalled(strPackageToInstall) ) {
				toastOut(R.string.download_thanks_great);
				// Reloading re-reads the page's title parameters, which rerun the install test in
				// onGetParamsByTitleCatcher.
				webview.reload();
			}
		} else if (requestCode == RC_IHASHI) {
			// はしとり終了時
        } else {
			// facebookログインの戻り
        	boolean byWeb = false;
			// Without a board view, or with it hidden, the login result belongs to the JavaScript
			// bridge; otherwise it belongs to the board.
			if( bbsView == null ) {
				byWeb = true;
			} else if( !bbsView.isShownBBS() ) {
				byWeb = true;
			}
        	if (byWeb) {
	        	if (javaScript != null) {
		        	if (requestCode == MyFacebook.DEFAULT_AUTH_ACTIVITY_CODE) {
		            	javaScript.facebook.authorizeCallback(requestCode, resultCode, data);
		            }
	        	}
        	} else {
        		if (bbsView.facebook != null) {
		        	if (requestCode == MyFacebook.DEFAULT_AUTH_ACTIVITY_CODE) {
		        		bbsView.facebook.authorizeCallback(requestCode, resultCode, data);
		            }
        		}
        	}
        }

 		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Opens the Score activity showing strUrl with an initial message; a missing activity is
	 * silently ignored.
	 */
	private void startWebPage(String strUrl,int requestCode,String firstMessage) {
		try {
            Intent intent = new Intent();
         	intent.setClassName("com.velvito.Shiritori",
         			            "com.velvito.Shiritori.Score");
            intent.putExtra("url",strUrl);
           	intent.putExtra("firstMessage",firstMessage);
          	startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
        }
	}
	
	public Version version;

	/**
	 * Reads language, preferences, column count and resource strings; bids must already be set,
	 * and sharedPreferences and session are created before readData uses them.
	 */
	public boolean initVars() {
		lang = Locale.getDefault().getLanguage();
		if( lang == null ) {
			lang = "";
		}
		langs = getResources().getStringArray(R.array.langCode);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// 言語が未設定なら、端末の言語が対応言語の場合だけ保存する
		boolean isLangProper = false;
		int i;
		// The device language is stored only when no language is saved and it matches one of
		// langCode's entries, so an unsupported language leaves readData's "ja" default in force.
		if( !sharedPreferences.contains("lang") ) {
			for(i=0;i<langs.length;i++) {
				isLangProper |= (langs[i].compareTo(lang) == 0);
			}
			if( isLangProper ) {
				sharedPreferences.edit().putString("lang", lang).commit();
			}
		}
		// roomColumnMax is stored as a string and must parse as an integer, or Integer.valueOf
		// throws here during startup.
		X_MAX = Integer.valueOf(sharedPreferences.getString("roomColumnMax", "5"));
		checkTime = new CheckTime(sharedPreferences);
		lids = new int[bids.length];
		for(i=0;i<lids.length;i++) {
			lids[i] = -1;
		}
		session = new S(this);
		// true skips changeLocale on the first read, so startup does not push a locale update
		// through Resources.
		readData(true);

		//	リソース読み出し
		urlShiritori   = getString(R.string.urlShiritori);
		phpMain        = getString(R.string.phpMain);
		phpRooms       = getString(R.string.phpRooms);
		phpDRooms      = getString(R.string.phpDRooms);
		phpDorz        = getString(R.string.phpDorz);
		phpScore       = getString(R.string.phpScore);
		phpTeam        = getString(R.string.phpTeam);
		phpGeneralRule = getString(R.string.phpGeneralRule);
		phpLocalRule   = getString(R.string.phpLocalRule);
		phpGameOver    = getString(R.string.phpGameOver);
		teamNames      = getResources().getStringArray(R.array.arrayTeamNames);
		strStatusTitle = getString(R.string.strTitle);
		strStatusScore = getString(R.string.strTodayScore);
		strStatusTeam  = getString(R.string.strTodayTeam);
		manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		return true;
	}

	private void initAnimations() {
		// ボタン（アニメーション）
		animationPop = new ScaleAnimation(
						1.0f,	1.2f,
						1.0f,	1.2f,
						20f,	78f);
		// Pivot (20, 78) is in absolute pixels; after a 5 s offset whatView pulses to 120% and
		// back forever, until aiueoViewShow clears it.
		animationPop.setDuration(300);
		animationPop.setInterpolator(new DecelerateInterpolator());
		animationPop.setRepeatCount(Animation.INFINITE);
		animationPop.setStartOffset(5000);

		// ボタン（アニメーション）
		animationClick = new ScaleAnimation(
						1.0f,	0.8f,
						1.0f,	0.8f,
						20f,	78f);
		animationClick.setDuration(100);
		animationClick.setInterpolator(new AccelerateInterpolator());

		// The three bar fades have no duration here; update() sets each from getAfterglowDuration
		// before starting them.
		animationFlashTeams0 = new AlphaAnimation(0, 1);
		animationFlashTeams0.setInterpolator(new DecelerateInterpolator());
		animationFlashTeams1 = new AlphaAnimation(0, 1);
		animationFlashTeams1.setInterpolator(new DecelerateInterpolator());
		animationFlashPersonal = new AlphaAnimation(0, 1);
		animationFlashPersonal.setInterpolator(new DecelerateInterpolator());
		
		// A 50 ms fade repeated forever makes the void bar blink; update() replaces the 10 s start
		// offset with getInterval's value.
		animationFlashPersonalVoid = new AlphaAnimation(1, 0);
		animationFlashPersonalVoid.setDuration(50);
		animationFlashPersonalVoid.setRepeatCount(Animation.INFINITE);
		animationFlashPersonalVoid.setStartOffset(10000);

		animationRoomsAppear = new AlphaAnimation(0, 1);
		animationRoomsAppear.setDuration(700);
		animationRoomsAppear.setFillAfter(true);

		animationRoomsDisappear = new AlphaAnimation(1, 0);
		animationRoomsDisappear.setDuration(700);
		animationRoomsDisappear.setFillAfter(true);
	}

	public ScaleAnimation animationPop;
	private ScaleAnimation animationClick;
	private AlphaAnimation animationFlashTeams0, animationFlashTeams1, animationFlashPersonal, animationFlashPersonalVoid;
	private AlphaAnimation animationRoomsAppear,animationRoomsDisappear;

	/**
	 * Showing restores two lines and starts the what-icon pulse only for scores in [15, 250) or
	 * [1000, 1250); hiding sets height 0 so the hint takes no space.
	 */
	private void aiueoViewShow(boolean visible) {
		if (visible) {
			aiueoView.setLines(2);
			aiueoView.setVisibility(View.VISIBLE);
			
			if( (drooms.iScore >= 15) && (drooms.iScore < 250) ||
				(drooms.iScore >= 1000) && (drooms.iScore < 1250)) {
				whatView.setVisibility(View.VISIBLE);
				whatView.startAnimation(animationPop);
			} else {
				whatView.setVisibility(View.INVISIBLE);
				whatView.clearAnimation();
			}
		} else {
			aiueoView.setHeight(0);
			aiueoView.setVisibility(View.INVISIBLE);
			whatView.setVisibility(View.INVISIBLE);
			whatView.clearAnimation();
		}		
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
		// Read once at creation, so a later rotation does not change these sizes.
		displayWidth = display.getWidth();		// deprecated
		displayHeight = display.getHeight();	// deprecated

		// While the soft keyboard is up, the status and bar views are removed from layout so the
		// input stays visible.
		fldsListener = new FrameLayoutDetectableSoftKey.OnSoftKeyShownListener() {
			@Override
			public void onSoftKeyShown(boolean isShown) {
				if( isShown ) {
					viewsForHideOfMain.setVisibility(View.GONE);
				} else {
					viewsForHideOfMain.setVisibility(View.VISIBLE);
				}
			}
		};
		frameLayoutTop = (FrameLayoutDetectableSoftKey) findViewById(R.id.ShiritoriFrameLayoutTop);
		frameLayoutTop.setListener(fldsListener);
		
        res = getResources();

    	//	リソース読み出し
		sanitizer = "[" + getString(R.string.sanitizer) + "]";
		
		// Must exist before initButton and refreshEditText, which ask it whether the room allows
		// orz, ads or writing.
		typeCheck = new TypeCheck();

		//----各ボタンのイニシャライズ----
        cmdRecognizer = new ImageButton(this);
        cmdRecognizer.setImageResource(R.drawable.recognizer);
        cmdOrz        = new ImageButton(this);
        cmdOrz.       setImageResource(R.drawable.orz);
        cmdDo         = new ImageButton(this);
        cmdDo.        setImageResource(R.drawable.refresh4);
        cmdDo.setScaleType(ImageView.ScaleType.FIT_CENTER);

        editText = new EditText(this);

        barLayoutCommand = (LinearLayout)findViewById(R.id.barLayoutBottom);
        
        barLayoutCommand.setBackgroundColor(Color.argb(0, 0, 0, 0));
        // Posting defers attaching the buttons and input box until onCreate has finished, by which
        // point editText's filters and listeners are set.
        barLayoutCommand.post(new Runnable() {
			public void run() {
				addCommandsOnBar(isBBS);
			}
		});
        
        topLayoutRoomsScroll = (ScrollView)findViewById(R.id.topLayoutRoomsScroll);
        // Records touch start and end into the same touchStart fields the WebView listener uses;
        // returning false leaves scrolling to the ScrollView.
        topLayoutRoomsScroll.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v,MotionEvent event){
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					touchStartX = event.getX();
					touchStartY = event.getY();
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					float dx = -touchStartX;
					float dy = -touchStartY;
					touchStartX = event.getX();
					touchStartY = event.getY();
					dx += touchStartX;
					dy += touchStartY;
		              if (webview.getScrollY() ==0) {
		                    if (dy > 400 ) {
		                    }
		            }
				}
				return false;
			}
		});
		
        topLayoutRooms   = (LinearLayout)findViewById(R.id.topLayoutRooms);
        topLinks         = new LinearLayout(this);
        topLayoutRooms.   addView(topLinks, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                                         LinearLayout.LayoutParams.WRAP_CONTENT));
        roomsTable       = new TableLayout(this);
        // Inserted at index 0 so the rooms grid sits above topLinks.
        topLayoutRooms.   addView(roomsTable,0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                																 LinearLayout.LayoutParams.WRAP_CONTENT));

		aiueoView = (TextView)findViewById(R.id.aiueo);
		aiueoView.setText("");
		whatView  = (ImageView)findViewById(R.id.ImageViewWaht1);
		aiueoViewShow(false);
		
		statusTitleViewContent    = (TextView) findViewById(R.id.statusTitleContent);
		statusScoreViewContent    = (TextView) findViewById(R.id.statusScoreContent);
		statusTeamViewContent     = (TextView) findViewById(R.id.statusTeamContent);

        statusTitleView    = (TextView) findViewById(R.id.statusTitle);
        statusScoreView    = (TextView) findViewById(R.id.statusScore);
        statusTeamView     = (TextView) findViewById(R.id.statusTeam);

        statusTitleView.setText   (strStatusTitle);
        statusScoreView.setText   (strStatusScore);
        statusTeamView.setText    (strStatusTeam);
        
        // Starting height 10 and void width 200 hold until the first drawn tick sizes the bars
        // from barWidth.
        int bh = 10,bw = 200;

		teamScoreBar0    = (TextView)findViewById(R.id.teamScore0);
		teamScoreBar0.   setText ("");
		teamScoreBar0.   setWidth(0);
		teamScoreBar0.   setHeight(bh);

		teamScoreBar0.setBackgroundDrawable(res.getDrawable(R.drawable.barvoid));

		teamScoreBarVoid = (TextView)findViewById(R.id.teamScoreVoid);
		teamScoreBarVoid.setText ("");
		teamScoreBarVoid.setHeight(bh);
		teamScoreBarVoid.setWidth(bw);

		teamScoreBar1    = (TextView)findViewById(R.id.teamScore1);
		teamScoreBar1.   setText ("");
		teamScoreBar1.   setWidth(0);
		teamScoreBar1.   setHeight(bh);
		teamScoreBar1.   setBackgroundDrawable(res.getDrawable(R.drawable.barvoid));
		
		personalScoreBar = (TextView)findViewById(R.id.personalScore);
		personalScoreBar.setText ("");
		personalScoreBar.setWidth(0);
		personalScoreBar.setHeight(bh);
		personalScoreBar.setBackgroundDrawable(res.getDrawable(R.drawable.barvoid));

		personalScoreBarVoid = (TextView)findViewById(R.id.personalScoreVoid);
		personalScoreBarVoid.setText ("");
		personalScoreBarVoid.setHeight(bh);
		personalScoreBarVoid.setWidth(bw);
		
		barCaptionTeams    = (TextView) findViewById(R.id.barCaptionTeams);
		barCaptionTeams.setHeight(bh);
		barCaptionPersonal = (TextView) findViewById(R.id.barCaptionPersonal);
		barCaptionPersonal.setHeight(bh);

		//	barWidth is set once the view has been laid out
		barLayoutTeams      = (LinearLayout) findViewById(R.id.barLayoutTeams);
		// Runs after layout, when getWidth returns a real value; drooms exists by then because
		// initRooms finished within the same onCreate.
		barLayoutTeams.post(new Runnable() {
			public void run() {
				barWidth = barLayoutTeams.getWidth();
				drooms.barWidth = barWidth;
			}
		});
		
		textViewFever = (TextView) findViewById(R.id.TextViewFever);
		textViewFever.setVisibility(View.INVISIBLE);

        // All refresh settings are 0 and the ad unit comes from the Intent's adId.
        adsManager = (AdsManager) findViewById(R.id.linearLayoutAd);
        adsManager.setForceRefreshCountMax(0);
        adsManager.setIntervalForchRefresh(0);
        adsManager.setIntervalRefresh(0);
		adsManager.createAd(adId);
		
		viewsForHideOfMain = (LinearLayout)findViewById(R.id.viewsForHideOfMain);
		
		//----BBSの初期化----
		bbsContract = new BBSContract(this);
		
		BBSView.BBSViewFunction func = new BBSView.BBSViewFunction() {

			@Override
			public void resetUI(boolean isShownBBS) {
				
				// Called by BBSView when the board opens or closes: rebuilds the command bar for
				// that mode, hides ads and main views while the board shows, and otherwise
				// restores ads and the kana hint for whichever screen is underneath.
				isBBS = isShownBBS;
				
				initEditType(isBBS);
				editText.requestFocus();
				setButtonMode(1);
				
				if( isShownBBS ) {
					setAdSDKVisibility(false);					
					viewsForHideOfMain.setVisibility(View.GONE);
					

					isAiueoMode = initAiueoMode();
					initAiueoView(isAiueoMode);
				} else {
					// A null or hidden WebView means the rooms list is underneath, so ads follow
					// showAdOnRooms from the last room.
					if( webview == null ) {
						setAdSDKVisibility(showAdOnRooms);
						viewsForHideOfMain.setVisibility(View.VISIBLE);
						
					} else if( webview.getVisibility() != View.VISIBLE ) {
						setAdSDKVisibility(showAdOnRooms);
						viewsForHideOfMain.setVisibility(View.VISIBLE);

					} else {
						// Board-type rooms turn the kana hint off even in Japanese.
						setAdSDKVisibility(true);
						viewsForHideOfMain.setVisibility(View.GONE);
						showAdOnRooms = !typeCheck.isNoAds(type);
						setAdSDKVisibility(showAdOnRooms);
						
						// BBSルームのときはOFF
						isAiueoMode = (initAiueoMode() && !typeCheck.isBBS(type));
						initAiueoView(isAiueoMode);
					}
				}

				isBBS = isShownBBS;
				
			}

			@Override
			public void OnRequestBBSUpdate() {
				// Both this and the latest button start from page 0, while prev and next reload
				// whatever page bbsView.bbsPage holds.
				bbsReload(0);
			}

			@Override
			public void OnClickButtonPrev() {
				bbsReload(bbsView.bbsPage);
			}

			@Override
			public void OnClickButtonLatest() {
				bbsReload(0);
			}

			@Override
			public void OnClickButtonNext() {
				bbsReload(bbsView.bbsPage);
			}

			
			@Override
			public void OnClickButtonPostAll() {
				// 同意を示さなかったら送らない
				if( bbsContract.isAgreed() ) {
					strToPost = editText.getText().toString().trim();
					editText.setText("");
					bbsPost(strToPost,3);
				} else {
					bbsView.resetButtons();
				}
			}

			@Override
			public void OnClickButtonPostFriend() {
				if( bbsContract.isAgreed() ) {
					strToPost = editText.getText().toString().trim();
					editText.setText("");
					// writeFilter 1, 2 or 3 selects blue, red or both; without a room the team
					// number decides, in a group room the parity of room.order decides (order 3
					// gives 2), otherwise the team number.
					int writeFilter = -1;
					// writefilter ... 1,2,3 => blue,red,both
					if( room == null ) {
						if( drooms.teamNumber == 0 ) {
							writeFilter = 1;
						} else {
							writeFilter = 2;
						}
					}
					if( writeFilter < 0 ) {
						if( room.isGroup ) {
							if (room.order%2==0) {
								writeFilter = 1;
							} else {
								writeFilter = 2;
							}
						} else if( drooms.teamNumber == 0 ) {
							writeFilter = 1;
						} else {
							writeFilter = 2;
						}
					}
					bbsPost(strToPost,writeFilter);
				} else {
					bbsView.resetButtons();
				}
			}

			@Override
			public void OnClickButtonEmoji() {
			}

			@Override
			public String sendString() {
				strToPost = editText.getText().toString().trim();
				return strToPost;
			}

			@Override
			public void OnSetEdit(String str) {
				editText.setText(str);
			}
		};
		
		avatar = (Avatar)findViewById(R.id.AvaterMain);
		frameShiritoriMain = (FrameLayout) findViewById(R.id.frameShiritoriMain);

		// The tab size argument is 14% of the shorter display side, the same rule addCommandsOnBar
		// uses.
		bbsView = new BBSView(this,
				getResources().getDrawable(R.drawable.tababbs4),
				getResources().getDrawable(R.drawable.tabthebbs4),
				getResources().getDrawable(R.drawable.tabright4),
				frameShiritoriMain,
				2,
				func,
				session,
				BBSView.BUTTON_DIRECTION.LEFT,
				viewsForHideOfMain,
				displayWidth<displayHeight?	(int)(displayWidth * BUTTON_RATIO):(int)(displayHeight * BUTTON_RATIO),
				displayWidth
				);
		// Sends the first board request at startup; roomId is still -2 here, so it takes the lobby
		// branch of bbsPost.
		initBBSVisibility();
	}

	
	/**
	 * The particleEffect preference defaults to on; when it is off physAnimView stays null and
	 * every particle call in this class is skipped.
	 */
	private void initPhysAnim(){
		if (sharedPreferences!=null) {
			boolean enableParticle = sharedPreferences.getBoolean("particleEffect", true);
			if (enableParticle) {
				physAnimView = new PhysAnimView(this.context, 150, 5, 5, 0, 1);
				frameLayoutTop.addView(physAnimView);
				// Surface size changes go to whichever testParticle is current, since it is
				// replaced as rooms change.
				physAnimView.setOnSurfaceChangedListener(new OnSurfaceChangedListener(){
					@Override
					public void onSurfaceChanged(int width, int height, int threadId) {
						if (testParticle!=null) {
							testParticle.onSurfaceChanged(width, height, threadId);
						}
					}
				});
				// Falling stars are the default effect outside room 80; touches on the WebView
				// feed particles only when a room turns isDetectableOnWebView on.
				testParticle = new TestParticleFallingStars(this, physAnimView.mainThread.physAnim);
				isDetectableOnWebView = false;
				System.gc();
			} else {
				physAnimView = null;
			}
		}
	}	

	
	//---------------------------------------------------
	//BBSの投稿と再読み込み
	//---------------------------------------------------
	public void bbsPost(String strPost,int writeFilter) {
		// Sends a board request on a worker thread: inside a room it uses the room's board and
		// filters, otherwise the main board bids[0] with both teams readable; the reply returns as
		// a "DPOSTBBS" message, and an empty strPost serves as a read request.
		manager.hideSoftInputFromWindow(windowToken, 0);
		
		String strUrlPostBBS = new StringBuilder()
		.append(getString(R.string.urlShiritori))
		.append(getString(R.string.phpDPostBBS)).toString();

		if( roomId >= 0 ) {
			int readFilter = decodeReadFilter(room.isGroup?room.order:drooms.teamNumber);
			
			int bid = room.bid;
			// A room without its own board id (0) falls back to the main board.
			if( bid == 0 ) {
				bid = bids[0];
			}

			dpostBBSThread = new DpostBBSThread(handler,
												strUrlPostBBS,
												version.getStringVersionCode(),
												session.s,
												lang,
												bid,
												strPost,
												writeFilter,
												BBSROWMAX,
												room.isGroup,
												readFilter,
												room.isGroup?(room.order%2):-1,
												room.rid,
												room.fid,
												-1,
												bbsView.bbsPage
												);
		} else {
			int readFilter = 3;
			
			dpostBBSThread = new DpostBBSThread(handler,
												strUrlPostBBS,
												version.getStringVersionCode(),
												session.s,
												lang,
												bids[0],
												strPost,
												writeFilter,
												BBSROWMAX,
												false,
												readFilter,
												-1,
												bids[0],
												0,
												-1,			//lid
												bbsView.bbsPage
												);
		}
		dpostBBSThread.start();
	}
	
	/**
	 * Sets the page first because bbsPost reads bbsView.bbsPage when building the thread.
	 */
	public void bbsReload(int page) {
		bbsView.bbsPage = page;
		bbsPost("",3);
	}

	private DpostBBSThread dpostBBSThread;
	private BBSContract bbsContract;
	/**
	 * Maps a team or group order to a read filter, e.g. 0 gives 1, 1 gives 2, and 5 gives 3
	 * (both).
	 */
	private int decodeReadFilter(int tgn) {
		switch( tgn ) {
		case 0:
			//青 -> 1(青)
			return 1;
		case 1:
			//赤 -> 2(赤)
			return 2;
		default:
			//その他 -> 3(両方)
			return 3;
		}
	}


	/**
	 * The chosen list item's text is appended to the input box and the dialog closes.
	 */
	private void showFormulasDialog() {
		listFormulas = new ListView(this);
		ArrayAdapter<CharSequence> adapter = 
			ArrayAdapter.createFromResource(this,
											R.array.formulas,
											R.layout.list);

		listFormulas.setAdapter(adapter);
		listFormulas.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			 public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				 editText.setText(editText.getText().toString() + ((TextView)view).getText().toString());
				 dialogFormula.dismiss();
			}
		});
		dialogFormula = new AlertDialog.Builder(this)
								.setIcon(R.drawable.icon)
								.setTitle(R.string.cmdPostFormula)
								.setView(listFormulas)
								.show();
	}
	
	/**
	 * Rebuilds the bottom bar: the board layout stacks recognizer over refresh beside a multi-line
	 * box, and the word layout places orz, box and send in a row; buttons are 14% of the shorter
	 * side, e.g. 720x1280 gives 100 pixels.
	 */
	private void addCommandsOnBar(boolean isBbs) {
		barLayoutCommand.removeAllViews();

		if( displayWidth<displayHeight ) {
			if( displayWidth >= 0 ) {
				buttonWidth=(int) (displayWidth * BUTTON_RATIO);
			}
		} else {
			if( displayHeight >= 0 ) {
				buttonWidth=(int) (displayHeight * BUTTON_RATIO);
			}
		}

		// 背景指定
        cmdDo.setBackgroundDrawable(res.getDrawable(R.drawable.rbk));
        cmdDo.setPadding(3,3,3,3);

        cmdRecognizer.setBackgroundDrawable(res.getDrawable(R.drawable.rbk));
        cmdRecognizer.setPadding(0,0,0,0);
        
        cmdOrz.setBackgroundDrawable(res.getDrawable(R.drawable.rbk));
        cmdOrz.setPadding(0,0,0,0);

		// cmdRecognizer and cmdDo may still sit in the old column; emptying it detaches them,
		// since Android will not add a view that already has a parent.
		if( barLayoutCommandForBBS != null ) {
			barLayoutCommandForBBS.removeAllViews();
		}
		barLayoutCommandForBBS = new LinearLayout(context);
		barLayoutCommandForBBS.setOrientation(LinearLayout.VERTICAL);
		if( isBbs ) {

			//BBS用
			cmdDo.setImageResource(R.drawable.refresh6);
			cmdDo.setScaleType(ImageView.ScaleType.FIT_CENTER);
			barLayoutCommandForBBS.addView(cmdRecognizer,createLinearLayoutParam(buttonWidth,buttonWidth,1));
			barLayoutCommandForBBS.addView(cmdDo,createLinearLayoutParam(buttonWidth,buttonWidth,1));
			barLayoutCommand.addView(barLayoutCommandForBBS,createLinearLayoutParam(LinearLayout.LayoutParams.WRAP_CONTENT,
																					LinearLayout.LayoutParams.WRAP_CONTENT,
																					1));
			barLayoutCommand.addView(editText,createLinearLayoutParam(LinearLayout.LayoutParams.WRAP_CONTENT,
																		  LinearLayout.LayoutParams.FILL_PARENT,
																		  50));
		} else {

			//普通の
			cmdDo.setImageResource(R.drawable.refresh4);
			cmdDo.setScaleType(ImageView.ScaleType.FIT_CENTER);
			barLayoutCommand.addView(cmdOrz,createLinearLayoutParam(buttonWidth,buttonWidth,1));
			barLayoutCommand.addView(editText,createLinearLayoutParam(LinearLayout.LayoutParams.WRAP_CONTENT,
																		  buttonWidth,
																		  50));
			barLayoutCommand.addView(cmdDo,createLinearLayoutParam(buttonWidth,buttonWidth,1));
		}
	}
	
	public LinearLayout.LayoutParams createLinearLayoutParam(int width,int height) {
		return new LinearLayout.LayoutParams(width,height);
	}

	public LinearLayout.LayoutParams createLinearLayoutParam(int width,int height,int weight) {
		return new LinearLayout.LayoutParams(width,height,weight);
	}

	public TableLayout.LayoutParams createTableLayoutParam(int width,int height) {
		return new TableLayout.LayoutParams(width,height);
	}

	public TableLayout.LayoutParams createTableLayoutParam(int width,int height,int weight) {
		return new TableLayout.LayoutParams(width,height,weight);
	}

	/**
	 * Does nothing while the rooms load has failed; teamnumber must be 0 or 1 to index teamNames.
	 */
	private boolean setStatus(String strTitle,int score,int teamnumber) {
		if (drooms.status!=-1) {
			statusTitleViewContent.setText   (strTitle);
			statusScoreViewContent.setText   (Integer.toString(score));
			statusTeamViewContent.setText   (teamNames[teamnumber]);
		}
		return true;
	}

	/**
	 * Caps input at 999 characters; the posted runnable runs after layout to store the box height
	 * and capture the window token used to hide the keyboard.
	 */
	public boolean initEditText(){
		//	EditText 設定
		InputFilter[] inputFilter = {new InputFilter.LengthFilter(999)};

		editText.setFilters(inputFilter);
		editText.setMaxWidth(200);
		editText.setBackgroundDrawable(res.getDrawable(R.drawable.myedittext));

		// Returning false lets Enter keep its normal behavior in the box.
		editText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)
						&& (editText != null) && (editText.length() != 0) && (roomId >= 0)) {
				}
				return false;
			}
		});
		editText.post(new Runnable() {
			public void run() {
				editTextHeight = editText.getHeight();
				View view = Shiritori.this.getCurrentFocus();
				if (view!=null) {
					windowToken = view.getWindowToken();
					manager.hideSoftInputFromWindow(windowToken, 0);
				}
			}
		});
		editText.setLines(1);
		editText.setSingleLine(true);
		return true;
	}

	/**
	 * Sets up the page callbacks, JavaScript bridge and touch handling; loading urlLoading first
	 * makes onStartPageCatcher treat startup as the rooms list.
	 */
	public boolean initWebView() {
    	//	Webviewのプロパティとコールバックの設定

        JavaScript.JavaScriptFunction javaScriptFunction = new JavaScript.JavaScriptFunction() {
			
			@Override
			public void OnRequestStartActivityForResult(Intent intent,
					String strRequestCode) {
				//	シェア実行時に時間記録
				dateShareStarted = new Date();
				// The start time is recorded for any request, but only MY_INTENT_SHARE actually
				// launches the Intent; onActivityResult uses the time to judge the share.
				if (strRequestCode.compareTo("MY_INTENT_SHARE") == 0) {
					startActivityForResult(intent, MY_INTENT_SHARE);
				}
			}
			
			@Override
			public void OnRequestReloadWebview() {
				webview.reload();
			}
			
			@Override
			public void OnRequestIntentForResultAndReload(Intent _intent) {
	           	startActivityForResult(_intent, MY_INTENT_RELOAD_WEB_VIEW);
			}
		};
		
        WebViewClientShiritori.WebViewClientFunction webViewClientFunction = new WebViewClientShiritori.WebViewClientFunction() {
			@Override
			public void onStartPage(String url) {
				onStartPageCatcher(url);
			}
			@Override
			public void onFinishPage(String url) {
				onFinishPageCatcher(url);
			}
        };

        WebChromeClientShiritori.WebChromeClientFunction webChromeClientFunction = new WebChromeClientShiritori.WebChromeClientFunction() {
			@Override
			public void onGetParamsByTitle() {
				onGetParamsByTitleCatcher();
			}
        };
    	webChromeClientShiritori = new WebChromeClientShiritori(webChromeClientFunction);
        
    	//WebViewの初期化
        webview = (WebView)findViewById(R.id.webview);

        //WebViewClientを設定
        webview.setWebViewClient(new WebViewClientShiritori(context, context.getString(R.string.strNowLoading), false, webViewClientFunction));
        webview.setWebChromeClient(webChromeClientShiritori);
        //JavaScriptを有効にする
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgent(2);
        
        webview.loadDataWithBaseURL(getString(R.string.urlLoading), "", "text/html", "utf-8", getString(R.string.urlLoading));
        //URLを設定
        webview.loadUrl(getString(R.string.urlLoading));
        
        //JavaScriptのインターフェースを追加
        javaScript = new JavaScript(this, javaScriptFunction, session);
        // Pages reach the app through the name "android"; onStartPageCatcher decides per URL
        // whether the bridge stays.
        webview.addJavascriptInterface(javaScript, "android");
        
        webview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchStartX = event.getX();
					touchStartY = event.getY();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					float dx = -touchStartX;
					float dy = -touchStartY;
					touchStartX = event.getX();
					touchStartY = event.getY();
					dx += touchStartX;
					dy += touchStartY;
		            // A downward swipe of more than 400 pixels that ends while the page is
		            // scrolled to the top goes back a step.
		            if (webview.getScrollY() ==0) {
		                // 先頭で下へ大きくスワイプしたら戻る
		                if (dy > 400 ) {
		                	goBackToPrevOrRooms();
		                }
		            }
				}
				// Touch points are shifted by the WebView's screen position so particles appear
				// under the finger.
				if (testParticle!=null) {
					if (isDetectableOnWebView) {
						v.getLocationOnScreen(location);
						testParticle.putParticle(event,location[0],location[1]);
					}
				}
				return false;
			}
		});


		return true;    
	}

	/**
	 * If a page is still loading when a dget reply arrives, runByMsg leaves the spinner up and
	 * this dismisses it when the page finishes.
	 */
	private void onFinishPageCatcher(String url) {
		isLoading = false;
		if( dialog != null ) {
			if( dialog.isShowing() ) {
				dialog.dismiss();
			}
		}
		editText.requestFocus();
	}

	/**
	 * Decides the mode as each page starts: about: and file: pages return to the rooms list, room
	 * URLs set roomId and language from the query, and any other page disables the buttons.
	 */
	private void onStartPageCatcher(String url) {
		version.outDebug("onPageStarted url",url);

		isLoading = true;
		// Saved before roomId changes so the other-URL branch can tell whether the user came from
		// a room.
		roomIdPrev = roomId;
		//JavaScriptの窓口はゲームサーバとアプリ内のページにだけ残す
		WebViewClientShiritori.keepBridgeOnOwnPages(webview, javaScript, url);
		if (editText != null) {
			/**
			 *	WEBが開きかけてからの挙動
			 *      */
			if( (url.startsWith("about")) || (url.startsWith("file")) ){
				// トップページ
				version.outDebug("isRooms");
				goBackToRooms();
			} else {
				if( url.startsWith(urlShiritori+phpMain) ){
					// Roomの場合
					version.outDebug("is Some Room");
					vibrate(50);
					setButtonMode(1);

					String strParam;
					// Splits on "&" only; getRingoUrl puts ss right after "?", so rd and lg land
					// in later pieces, e.g. "...&rd=12&lg=en" gives roomId 12 and mlang "en".
					String[] qs = url.split("&");
					for(int i=0; i < qs.length; i++) {
						if( qs[i].startsWith("rd=") ) {
							strParam = qs[i];
							String[] q = strParam.split("=");
							if(q.length == 2) {
								try {
									// A non-numeric rd makes roomId -1, which later code treats as
									// a non-room page.
									roomId = Integer.valueOf(q[1]);
								} catch ( Exception e ) {
									roomId = -1;
								}
							}
						} else if( qs[i].startsWith("lg=") ) {
							// 言語
							strParam = qs[i];
							String[] q = strParam.split("=");
							if(q.length == 2) {
								try {
									// Only "ja" and "en" change mlang; any other value leaves it
									// as it was.
									if(q[1].compareTo("ja")==0) {
										session.mlang = "ja";
									}
									if(q[1].compareTo("en")==0) {
										session.mlang = "en";
									}
								} catch ( Exception e ) {}
							}
						}
					}

					setButtonMode(1);
				} else  {
					// 他のURL
					version.outDebug("is other URL");
					try
					{
						// Asset pages and hosts listed in drooms.strAuthorizedDomains keep the
						// cache; any other host clears it and, when leaving the rooms list or a
						// room, reports "abosense" through dget.
						boolean re_sense = false;

						re_sense |= url.startsWith("file:///android_asset/");

						//	ホスト名が登録されたドメインと一致するならキャッシュをクリアしない
						for(int i=0; i<drooms.strAuthorizedDomains.length; i++){
							re_sense = (re_sense | drooms.strAuthorizedDomains[i].equals(Uri.parse(url).getHost()));
						}
						if( !re_sense ) {
							if( (roomId == -2) || (roomIdPrev >= 0) ){
								dget("abosense");
							}
							webview.clearCache(true);
						}
					}catch (Exception ex){
						webview.clearCache(true);
					}
					// Any outside page is mode -1 with buttons disabled, whether or not its domain
					// is listed.
					roomId = -1;
					setButtonMode(2);	//	ボタン使用禁止
				}
			}
			initMenuVisibility();
		}
	}
	/**
	 * Runs when the page title carries parameters; only shiritoringo 0 is handled, which sets the
	 * current room and its ids, then drives the orz button, board tag, particles, popups, ads,
	 * kana hint and the timed status broadcasts; any other value sets roomId to -1.
	 */
	private void onGetParamsByTitleCatcher() {
		if( webChromeClientShiritori.shiritoringo == 0 ) {

			//	RoomIDなどのプロパティ更新
			roomId = webChromeClientShiritori.rid;
			
			if (drooms!=null) {
				// room is looked up by the new roomId and is read directly afterwards, so
				// getRoomObject must find it.
				room = drooms.getRoomObject(roomId);
				initMenuVisibility();
				if( isSuperBeginner() ) {
					// 初心者にはメニューを開く
					openOptionsMenu();	
				}
			} else {
				logger.e("SHI", "roomId >= 0 but drooms == null ...orz");
			}
			
			room.cid = webChromeClientShiritori.cid;
			room.wid = webChromeClientShiritori.wid;
			room.bid = webChromeClientShiritori.bid;
			room.lid = webChromeClientShiritori.lid;

			// Previous values are kept so fever and bonus popups appear only when the value rises
			// from 0 or less.
			bonusTimePrev = bonusTime;
			feverTimePrev = feverTime;
			bonusTime = webChromeClientShiritori.bonusTime;
			feverTime = webChromeClientShiritori.feverTime;

			dorz.orz.orz = webChromeClientShiritori.orz;
			if( dorz.orz.orz > 0 ) {
				changeEnable(cmdOrz, typeCheck.isOrzable(room));
			} else {
				changeEnable(cmdOrz, typeCheck.isOrzable(room));
			}

			// 入室時の共通処理
			setAdSDKVisibility(true);

			// lidが更新されていればタグをつける
			if (sharedPreferences.getInt("lid"+String.valueOf(room.bid),-1)!=room.lid) {
				// The tag lights when the saved lid for this room's board differs from the page's
				// lid.
				bbsView.turnOnTag(true);
			} else {
				bbsView.turnOnTag(false);
			}
			if( room.bid == bids[0] ) {
				bbsView.setTabAsSpecial(false);
			} else {
				bbsView.setTabAsSpecial(true);
			}

			room.type = webChromeClientShiritori.type;
    		wid = room.wid;
    		cid = room.cid;
    		type = room.type;

    		// Room 80 uses seasonal particles chosen by the season letter and lets touches spawn
    		// them.
    		if( roomId == 80 ) {
    			isDetectableOnWebView = true;
    			if (webChromeClientShiritori.season.compareTo("a") == 0) {
    				// 桜の花びら
    				if(physAnimView!=null) testParticle = new TestParticleFallingSakura(this, physAnimView.mainThread.physAnim);
    			} else if (webChromeClientShiritori.season.compareTo("c") == 0) {
    				// 紅葉
    				if(physAnimView!=null) testParticle = new TestParticleFallingLeaves(this, physAnimView.mainThread.physAnim);
    			} else if (webChromeClientShiritori.season.compareTo("d") == 0) {
    				// 雪
    				if(physAnimView!=null) testParticle = new TestParticleFallingSnow(this, physAnimView.mainThread.physAnim);
    			} else if (webChromeClientShiritori.season.compareTo("f") == 0) {
    				// Season "f" needs either listed package; without both, the user is asked to
    				// install, and the result flows through MY_INTENT_INSTALLER.
    				if( !isInstalled("com.velvito.hotaru") && !isInstalled("com.velvito.hotarufree") ) {
    					pleaseInstall("com.velvito.hotarufree",R.string.download_hotaru_title,R.string.download_hotaru_comment,R.string.download_hotaru_ok,R.string.download_hotaru_no);
    				} else {
    					// 蛍
        				if(physAnimView!=null) testParticle = new TestParticleHotaru(this, physAnimView.mainThread.physAnim);
    				}
    			} else {
    				// それ以外は泡
    				if(physAnimView!=null) testParticle = new TestParticleBubble(this, physAnimView.mainThread.physAnim);
    			}

    			if(physAnimView!=null) physAnimView.wakeup();    				
    		} else {
    			// Each popup after the first starts 250 ms later and 0.1 lower, e.g. an orz charge
    			// plus a new fever give popups at 0 ms, y 0.1 and 250 ms, y 0.2.
    			String strPopupMsg = "";
    			int shiftTime=0;
    			int shiftTimeStep=250;
    			float yPosition=0.1f;
    			float yPositionStep=0.1f;
    			if( physAnimView!=null) {
    				// Leaving room 80 ends the seasonal effects and makes sure the stars effect is
    				// current before popups are queued.
    				if( testParticle != null ) {
    					if( testParticle instanceof TestParticleFallingSakura ||
    						testParticle instanceof TestParticleBubble ||
    						testParticle instanceof TestParticleFallingLeaves ||
    						testParticle instanceof TestParticleFallingSnow) {
    						testParticle.finishTesting();
    					}
    				}
    				isDetectableOnWebView = false;
    				if( !( testParticle instanceof TestParticleFallingStars )) {
    					testParticle = new TestParticleFallingStars(this, physAnimView.mainThread.physAnim);
    				}
    			}
    			// The casts below assume testParticle was just set to TestParticleFallingStars,
    			// which the branch above does whenever physAnimView exists.
    			if (webChromeClientShiritori.orza > 0) {
    				strPopupMsg += String.format(getString(R.string.orzCharged), webChromeClientShiritori.orza);
    				if(physAnimView!=null) {
    					((TestParticleFallingStars)testParticle).putParticle(24,shiftTime,yPosition);
    					((TestParticleFallingStars)testParticle).putParticle(String.format(getString(R.string.orzCharged), webChromeClientShiritori.orza),TestParticleFallingStars.PopType.Spark,shiftTime,yPosition);
    					physAnimView.wakeup();    				
    					shiftTime += shiftTimeStep;
    					yPosition += yPositionStep;
    				}
    			}

    			if (feverTime>0) {
    				if(physAnimView!=null) {
    					((TestParticleFallingStars)testParticle).putParticle(36,shiftTime,yPosition,10000);
    					physAnimView.wakeup();
    				}
    			}
    			
    			// Text popups are joined with the connecting strings so one message can list
    			// several events.
    			if ((feverTimePrev <= 0) && (feverTime > 0)) {
    				if (strPopupMsg.length()>0) strPopupMsg += "\n" + context.getString(R.string.feverTitleAnd) + "\n";
    				strPopupMsg += context.getString(R.string.feverTitle);

    				if(physAnimView!=null) {
    					((TestParticleFallingStars)testParticle).putParticle(24,shiftTime,yPosition);
    					((TestParticleFallingStars)testParticle).putParticle(context.getString(R.string.feverTitle),TestParticleFallingStars.PopType.Spark,shiftTime,yPosition);
    					physAnimView.wakeup();    				
    					shiftTime += shiftTimeStep;
    					yPosition += yPositionStep;
    				}
    			}
    			if ((bonusTimePrev <= 0) && (bonusTime > 0)) {
    				if (strPopupMsg.length()>0) strPopupMsg += "\n" + context.getString(R.string.bonusTitleAnd) + "\n";
    				strPopupMsg += context.getString(R.string.bonusTitle);

    				if(physAnimView!=null) {
    					((TestParticleFallingStars)testParticle).putParticle(24,shiftTime,yPosition);
    					((TestParticleFallingStars)testParticle).putParticle(context.getString(R.string.bonusTitle),TestParticleFallingStars.PopType.Spark,shiftTime,yPosition);
    					physAnimView.wakeup();    				
    					shiftTime += shiftTimeStep;
    					yPosition += yPositionStep;
    				}
    			}
    			
    			// With particles the text is drawn by them; the fever title view is used only when
    			// there is no particle view, and it is cleared when there is nothing to show.
    			if (strPopupMsg.length() > 0) {
    				if(physAnimView==null) feverTitle(strPopupMsg,true);
    			} else {
    				feverTitle("",false);
    			}
    		}
			showAdOnRooms = !typeCheck.isNoAds(type);
			setAdSDKVisibility(showAdOnRooms);
			
			isAiueoMode = (initAiueoMode() && !typeCheck.isBBS(type));
			initAiueoView(isAiueoMode);
			refreshEditText();
			
			// checkTime judges the page's status and tl; -1 is confirmed at once, while 1 may send
			// one of two broadcasts after remapping the status.
			int checkTimeResult = checkTime.update(webChromeClientShiritori.status, webChromeClientShiritori.tl);
			switch (checkTimeResult) {
				case -1:
					checkTime.checkOK(true);
				break;
				case 1:
					int statusFixed = webChromeClientShiritori.status;
					// A negative tl remaps the status (1 to 4, 2 to 1, 3 to 5, 4 to 3, others to
					// 0), so for example status 1 with tl -1 sends the action4 broadcast and
					// status 3 ends up confirmed.
					if( webChromeClientShiritori.tl < 0 ) {
						switch( statusFixed ) {
						case 1:
							statusFixed = 4;
							break;
						case 2:
							statusFixed = 1;
							break;
						case 3:
							statusFixed = 5;
							break;
						case 4:
							statusFixed = 3;
							break;
						default:
							statusFixed = 0;
							break;
						}
					}
					Intent broadcast = new Intent();
					switch( statusFixed ) {
					case 1:
					case 2:
						break;
					case 3:
						broadcast.setAction("com.velvito.Shiritori.action3.VIEW");
						sendBroadcast(broadcast);
						break;
					case 4:
						broadcast.setAction("com.velvito.Shiritori.action4.VIEW");
						sendBroadcast(broadcast);
						break;
					default:
						checkTime.checkOK(true);
						break;
					}
				break;
				default:
				break;
			}
			
		} else {
			roomId = -1;
		}
	}

	/**
	 * Shows str for 7.5 s as it fades out while growing from 75% to full size around the top
	 * center; fill-after keeps the faded end state.
	 */
	private void feverTitle(String str,boolean on){
		if( on ) {
			// アニメーションを設定、Fillにて結果状態の固定
			AlphaAnimation alphaFever = new AlphaAnimation(1, 0);
			alphaFever.setDuration(7500);
			ScaleAnimation scaleFever = new ScaleAnimation(0.75f, 1.0f, 0.75f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f);
			scaleFever.setDuration(7500);

			AnimationSet setFever = new AnimationSet(true);
			setFever.addAnimation(alphaFever);
			setFever.addAnimation(scaleFever);
			setFever.setFillAfter(true);

			RelativeSizeSpan relative = new RelativeSizeSpan(1.5f);
			
			MaskFilterSpan span = new MaskFilterSpan(new EmbossMaskFilter(
				       new float[] { 2.0f, 2.0f, 2.0f }
				  ,      0.5f  /*ambient light*/
				  ,      9     /*specular highlights*/
				  ,      3     /*blurRadius*/
				  ));
			
			ForegroundColorSpan spanColor = new ForegroundColorSpan(0xFFFFFF88);
			
			SpannableString spnRet = new SpannableString(str);
			
			int sl = str.length();
			// The size, emboss and color spans cover the whole string, so every line of a combined
			// message looks the same.
			spnRet.setSpan(relative, 0, sl, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spnRet.setSpan(span, 0, sl, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spnRet.setSpan(spanColor, 0, sl, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			textViewFever.setText(spnRet);
			textViewFever.setVisibility(View.VISIBLE);
			textViewFever.setAnimation(setFever);
		} else {
			textViewFever.setText("");
			textViewFever.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Uses the fact that getApplicationInfo throws NameNotFoundException for an unknown package.
	 */
	private boolean isInstalled(String str) {
		try {
			getPackageManager().getApplicationInfo(str, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}


	private String strPackageToInstall = "";
	private void pleaseInstall(String strPackage,int iTitle,int iComment,int iOK,int iCancel) {
		pleaseInstall(strPackage,getString(iTitle),getString(iComment),getString(iOK),getString(iCancel));
	}
	/**
	 * Remembers the package so the MY_INTENT_INSTALLER and MY_INTENT_INSTALLER_FINISHED results
	 * know what to open and check.
	 */
	private void pleaseInstall(String strPackage,String strTitle,String strComment,String strOK,String strCancel) {
		strPackageToInstall = strPackage;
		Intent intent = new Intent();
		intent.setClassName(getPackageName(),
				            getPackageName()+".MyDialogOptions");
		intent.putExtra("options",new String[]{strOK,strCancel});
		intent.putExtra("optionsStyle", MyDialogOptions.STYLE.BIG_WHITE_YELLOW);
		intent.putExtra("header",strTitle);
		intent.putExtra("headerStyle", MyDialogOptions.STYLE.SMALL_WHITE_RED);
		intent.putExtra("footer",strComment);
		intent.putExtra("footerStyle", MyDialogOptions.STYLE.SMALL_WHITE_RED);
		startActivityForResult(intent,MY_INTENT_INSTALLER);
	}

	/**
	 * Clears the current grid, then starts a rooms load with a spinner that the drooms callbacks
	 * dismiss; when a load is already running it returns after clearing, and that running load
	 * rebuilds the grid.
	 */
	private void droomsRefresh() {
        //----------------------------------------------------
        //----  ルーム取得処理
        //----------------------------------------------------

		//	前回引いてきたルームの消去
		topLinks.removeAllViews();
		
		if( roomsTableRows != null) {
			for(int i=0;i<roomsTableRows.length;i++) {
				roomsTableRows[i].removeAllViews();
			}
		}
		roomsTable.removeAllViews();

		// 二重コールを防ぐ
		if( drooms != null ) {
			if( drooms.isLoadingNow ) {
				logger.v("SHI", "drooms != null but drooms.isLoadingNow = true...");
				return;
			} else {
				logger.v("SHI", "drooms != null and drooms.isLoadingNow = false...");
			}
		}
		
		// sexh and the current language go with each load, so changes to either are applied on the
		// next refresh.
		drooms.refresh(sexh,session.mlang);

        dialogDrooms = new ProgressDialog(this);
        dialogDrooms.setIndeterminate(true);
        dialogDrooms.setMessage(getString(R.string.strNowLoading));
        dialogDrooms.show();

	}

	/**
	 * Sends a game command on a worker thread with the state carried from the last reply; the
	 * reply reaches runByMsg through the handler; the same command repeated within 1000 ms of the
	 * previous attempt is dropped.
	 */
	public void dget(String strCom){ 
		Date d = new Date();
		boolean isDDoS;
		long diff = 0;
		
		// 連打判定
		diff = d.getTime() - prevAccessTime.getTime();
		// The time is updated even for dropped calls, so repeated taps keep being dropped, e.g.
		// "word" at 0 ms is sent, at 800 ms dropped, and at 1700 ms dropped again because only 900
		// ms passed.
		isDDoS  = (diff < rendaThreshold);
		isDDoS &= (prevAccessUrl.compareTo(strCom)==0);	// 違うコマンドなら連打ではない
		
		prevAccessUrl = strCom;
		prevAccessTime = d;
		// Flinging by -10000 in both directions returns the page to its top-left before the new
		// content arrives.
		if( !isDDoS ) {
			// 先頭までスクロール
			webview.post(new Runnable() {
				public void run() {
					webview.flingScroll(-10000, -10000);
				}
			});

			//	初期化
			isReadyRoom = false;

			// The spinner is created for every command but shown only for "word" and "stat";
			// runByMsg dismisses it either way.
			dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			if( strCom.compareToIgnoreCase("word") == 0 ) {
				dialog.setMessage(getString(R.string.strNowLoading2));
				dialog.show();
			} else if( strCom.compareToIgnoreCase("stat") == 0 ) {
				dialog.setMessage(getString(R.string.strNowLoading3));
				dialog.show();
			}
			
			manager.hideSoftInputFromWindow(windowToken, 0);
			
			// スレッドの起動 handler 経由で runByMsg() をコールする
			dgetThread = new DgetThread(handler,this,dgetCallbackMessageKey);
			
			// The thread gets copies of the carried fields; runByMsg reads them back after the
			// request, so nothing here may be changed while the thread runs.
			dgetThread.iScore = drooms.iScore;
			dgetThread.type = type;
			dgetThread.cid = cid;
			dgetThread.wid = wid;
			dgetThread.strChat = strChat;
			dgetThread.strWord = strWord;
			dgetThread.extraKeys = extraKeys;
			dgetThread.trimKeys = trimKeys;
			dgetThread.geoLng = geoLng;
			dgetThread.geoLat = geoLat;
			dgetThread.strAicode = strAicode;
			dgetThread.strSubkey = strSubkey;
			dgetThread.strItems = strItems;

			dgetThread.strWordNext = dgetThread.safeString(strWordNext);
			dgetThread.strDefNext = strDefNext;
			
			dgetThread.strCom = strCom;

			dgetThread.urlWikipedia	   = getString((session.mlang.compareTo("en")==0)?R.string.urlWikipediaEn:R.string.urlWikipediaJa);
			dgetThread.fusemoji	       = getString(R.string.strFuse);
			dgetThread.lang            = session.mlang;

			dgetThread.versionCode	   = version.getVersionCode();
			dgetThread.strVersionCode   = version.getStringVersionCode();
			dgetThread.strNoWords	   = drooms.strNoWords;
			dgetThread.strSexual	   = drooms.strSexual;
			dgetThread.tpoint          = drooms.tpoint;
			dgetThread.orz	           = drooms.orz;
			
			dgetThread.strMsg = "";
			
			dgetThread.dlg = dialog;
			dgetThread.c = this;
			
			String strShouldBeCheck = shouldBeChecked?"1":"2";
			
			// rd is the current roomId (-1 or -2 outside rooms), dc=ref is added only when speedhi
			// is set, and sc comes from shouldBeChecked.
			String strUrl = urlShiritori + getString(R.string.phpGet) + "?ss="+session.s+"&cl=and" + "&ver=" + version.getStringVersionCode() + "&lg=" + session.mlang + "&rd=" + roomId +
			                (speedhi?"&dc=ref":"") +
							"&sc=" + strShouldBeCheck;
			
			dgetThread.strUrl = strUrl;
			
			dgetThread.start();
		}
	}

	private Drooms.DroomsFunction droomsFunction;
	public DgetThread dgetThread;

	/**
	 * Created in initRooms and read from many callbacks and the update loop.
	 */
	private Drooms drooms;
	private Dorz dorz;
	private Dreset dreset;
	private Dorz.DorzFunction dorzFunction;
	private TypeCheck typeCheck;
	public Resources res;
	private String sanitizer;
	public SharedPreferences sharedPreferences;
	/**
	 * Set by dgetPost before each word request and read only when dget builds its URL.
	 */
	public boolean shouldBeChecked = false;
	/**
	 * Shared by the rooms ScrollView and WebView touch listeners; each records the press position
	 * and computes the swipe on release.
	 */
	private float touchStartX = 0f,touchStartY = 0f;

	private LogSora logger;

	/**
	 * Disabled image buttons drop to alpha 64 and text buttons turn light gray, besides being
	 * disabled.
	 */
	@SuppressWarnings("deprecation")
	public void changeEnable(View v,boolean enabled) {
		if( v instanceof ImageButton ) {
			((ImageButton)v).setAlpha((enabled)?255:64);
		}
		if( v instanceof Button ) {
			((Button)v).setTextColor((enabled)?Color.BLACK:Color.LTGRAY);
		}
		v.setEnabled(enabled);
	}

	/**
	 * Stores the mode clickCmdDo checks and sets the three buttons; mode 1 enables orz only where
	 * typeCheck allows it for the current room; refreshEditText then adjusts per screen.
	 */
	public boolean setButtonMode(int i){
		this.buttonMode = i;

		// ボタンとテキストボックスへの制御
		switch(i) {
			case 2:
				if( cmdDo != null ) {
					changeEnable(cmdDo, false);
				}

				if( cmdRecognizer != null ) {
					changeEnable(cmdRecognizer, false);
				}
			if( cmdOrz != null ) {
				changeEnable(cmdOrz, false);
			}
			break;

			case 1:
				if( cmdDo != null ) {
					changeEnable(cmdDo, true);
				}
				if( cmdRecognizer != null ) {
					changeEnable(cmdRecognizer, true);
				}
				if( cmdOrz != null ) {
					changeEnable(cmdOrz, typeCheck.isOrzable(room));
				}
				break;
		}
		
		refreshEditText();
		return true;
	}

	private void refreshEditText() {
		boolean isShownBBS = (bbsView == null)?false:bbsView.isShownBBS();
		boolean isShownWV = (webview == null)?false:(webview.getVisibility()==View.VISIBLE);

		// BBSのみ音声認識
		if( isShownBBS ) {
			// Speech input is enabled only while the board is open.
			cmdRecognizer.setEnabled(true);
		} else {
			cmdRecognizer.setEnabled(false);
		}
		
		editText.       setEnabled(true);
		// Inside a room the box asks for the next word, or for a board post when the board is
		// open; write-protected room types lock the box, speech input and orz.
		if( roomId >= 0 ) {
			changeEnable(cmdOrz, typeCheck.isOrzable(room));
			if (isShownBBS) {
				editText.   setHint(R.string.entrancePlayingEnterBBS);
				// BBS画面の時はORZできない
				changeEnable(cmdOrz,false);
			} else {
				editText.   setHint(R.string.entrancePlayingEnterTheNextWord);
				if( typeCheck.isWriteProtected(type) ) {
					
					editText.   setHint(R.string.entrancePlayingEnterProtected);
					editText.   setEnabled(false);
					cmdRecognizer.setEnabled(false);
					changeEnable(cmdOrz,false);
				}
			}
		} else {
			// Outside rooms orz is off; the box stays usable only for the board, and otherwise its
			// hint says whether a page or the rooms list is showing.
			changeEnable(cmdOrz, false);
			if (isShownBBS) {
				editText.   setHint(R.string.entrancePlayingEnterBBS);
			} else if( isShownWV ) {
					editText.   setHint(R.string.entrancePlayingEnterProtected);
					editText.   setEnabled(false);
					cmdRecognizer.setEnabled(false);
				} else {
					editText.   setHint(R.string.entrancePlayingEnterProtectedSelectButton);
					editText.   setEnabled(false);
					cmdRecognizer.setEnabled(false);
				}
		
		}
	}
	
	// -- Dialog ---------------------------------------------------------------------------------------------------------------------//
	public void JSONError() {
        // Cannot be dismissed without a choice: retry clears the retry count and raises
        // isWaitingToCall, which loopAgain turns into droomsRefresh on the next tick, and the
        // other button ends the activity.
        new AlertDialog.Builder(this)
        .setIcon(R.drawable.icon)
        .setTitle(R.string.app_name)
        .setMessage(R.string.strJSONError)
        .setPositiveButton(
        		R.string.strJSONErrorRerty, 
        		new DialogInterface.OnClickListener() {
        			public void onClick(
        					DialogInterface dialog,
        					int whichButton) {
						if( drooms != null ) {
							drooms.retryCount = 0;
							drooms.isWaitingToCall = true;
						} else {
							finish();
						}
        			}
        		}
        	)
        .setNegativeButton(
            	R.string.strJSONErrorFinish,
            	new DialogInterface.OnClickListener() {
            		public void onClick(
            				DialogInterface dialog,
            				int whichButton) {
						finish();
            		}
            	}
            )
        .setCancelable(false)
        .show();		
	}

	/**
	 * Same choice for orz failures; retry clears dorz's retry count and sets its isCalling flag,
	 * and finish ends the activity.
	 */
	public void JSONErrorDorz() {
        new AlertDialog.Builder(this)
        .setIcon(R.drawable.icon)
        .setTitle(R.string.app_name)
        .setMessage(R.string.strJSONError)
        .setPositiveButton(
        		R.string.strJSONErrorRerty, 
        		new DialogInterface.OnClickListener() {
        			public void onClick(
        					DialogInterface dialog,
        					int whichButton) {
						if( dorz != null ) {
							dorz.retryCount = 0;
							dorz.isCalling = true;
						} else {
							finish();
						}
        			}
        		}
        	)
        .setNegativeButton(
            	R.string.strJSONErrorFinish,
            	new DialogInterface.OnClickListener() {
            		public void onClick(
            				DialogInterface dialog,
            				int whichButton) {
						finish();
            		}
            	}
            )
        .setCancelable(false)
        .show();		
	}
	
	private void connectError() {
        new AlertDialog.Builder(this)
        .setIcon(R.drawable.icon)
        .setTitle(R.string.app_name)
        .setMessage(R.string.strErrorWeb)
        .setPositiveButton(
        		R.string.strYes, 
        		new DialogInterface.OnClickListener() {
        			public void onClick(
        					DialogInterface dialog,
        					int whichButton) {
							finish();
        			}
        		}
        	)
            .show();		
	}
	
	/**
	 * The only button ends the activity.
	 */
	public void  expired() {
	       new AlertDialog.Builder(this)
           .setIcon(R.drawable.icon)
           .setTitle(R.string.app_name)
           .setMessage(R.string.topExpiredMsg)
           .setPositiveButton(
               R.string.strYes,
               new DialogInterface.OnClickListener() {
                   public void onClick(
                           DialogInterface dialog,
                           int whichButton) {
                	   finish();
                   }
               }
               )
           .show();
	}
	
	/**
	 * Passes the user's name from the launching Intent; a missing Credit activity is ignored.
	 */
	public void startCredit(){
		try {
			Intent intent = new Intent();
			intent.setClassName("com.velvito.Shiritori",
			        			 "com.velvito.Shiritori.Credit");
			intent.putExtra("name",name);
			startActivityForResult(intent,MY_INTENT_CREDIT);
		} catch ( ActivityNotFoundException e ){
		}
	}
	
	/**
	 * Returns to the rooms list: refreshes ads, hides the WebView (which reloads rooms), sets mode
	 * -2, lights the board tag when the last known main board lid differs from the saved one, and
	 * stops the current particle effect.
	 */
	public void goBackToRooms() {
		adsManager.countDown();
		adsManager.refresh();
		setWebViewVisibility(false);
		roomIdPrev = roomId;
		roomId = -2;
		// prefsのlidと比べてタグの点灯を決める
		bbsView.setTabAsSpecial(false);
		if( (sharedPreferences != null) && (bbsView != null) ) {
			// lids[0] of -1 means no board reply has reported a lid yet, so the tag stays off.
			if( (lids[0] != -1) && 
				(sharedPreferences.getInt("lid"+String.valueOf(bids[0]),-1)!=lids[0])
			) {
				bbsView.turnOnTag(true);
			} else {
				bbsView.turnOnTag(false);
			}
		}
		if (testParticle!=null) {
			testParticle.finishTesting();
		}
		isDetectableOnWebView = false;
	}

	
	/**
	 * Launches ActivityIhashi for result with the session string and this package name; a missing
	 * activity is only logged.
	 */
	static void goToIhashi(Activity activity, String ss) {
		try {
            Intent intent = new Intent();
     		intent.setClassName(activity, "com.velvito.ihashi.ActivityIhashi");
     		intent.putExtra("ss", ss);
     		intent.putExtra("packageName", "com.velvito.Shiritori");
         	activity.startActivityForResult(intent,RC_IHASHI);
       } catch (ActivityNotFoundException e) {
    		Log.v("TEST","ActivityNotFoundException");
       }
	}
	
	/**
	 * Opening the URL already loaded reloads it instead, so the page's title parameters are read
	 * again.
	 */
	public void goToRoom(String strUrl) {
		setWebViewVisibility(true);
		if( webview.getUrl() == null ) {
			webview.loadUrl(strUrl);
		} else {
			if( strUrl.compareTo(webview.getUrl()) == 0) {
				webview.reload();
			} else {
				webview.loadUrl(strUrl);
			}
		}
	}
	
	/**
	 * Opens RoomEntrance for a room, first asking for a passcode when both passcode and order are
	 * nonzero; a null room only shows a notice.
	 */
	public void goToRoomEntrance(Room room) {
		if( room == null ) {
			toastOut(getString(R.string.entranceReject));
		} else {
			// 入室画面
			Intent intent = new Intent();
         	intent.setClassName("com.velvito.Shiritori",
         			            "com.velvito.Shiritori.RoomEntrance");
            intent.putExtra("ss", session.s);
            intent.putExtra("lang", lang);
            intent.putExtra("versionCode", version.getStringVersionCode());
            intent.putExtra("room", room);
            if( drooms.ip != null ) {
            	intent.putExtra("ip", drooms.ip);	
            }
            if( (room.passcode != 0) && (room.order != 0) ) {
    			editTextKey = new EditTextWithPasscode(context,room.passcode,intent);
    			editTextKey.setInputType(InputType.TYPE_CLASS_PHONE);
    			editTextKey.setWidth(100);

    	    	new AlertDialog.Builder(this)
    	    		.setIcon(R.drawable.icon)
    	    		.setMessage(R.string.entrancePasscodeCaption)
    	    		.setView(editTextKey)
    	    		.setPositiveButton(
    	                			R.string.entrancePasscodeEnter, 
    	                			new DialogInterface.OnClickListener() {
    	            					public void onClick(
    	            							DialogInterface dialog, 
    	            							int whichButton) {
    	            						// Unparseable input leaves iInput at 0, which cannot
    	            						// match the nonzero passcode this branch requires,
    	            						// e.g. "abc" is rejected.
    	            						int iInput = 0;
    	            						try {
    	        	            				iInput = Integer.parseInt(editTextKey.getText().toString());
    	            						} catch(Exception e) {}
    	            						if( iInput == editTextKey.passcode ) {
    	            		            		try {
    	            		    		           	startActivityForResult(editTextKey.intent,MY_INTENT_ENTRANCE);
    	            		    		           	toastOut(getString(R.string.entrancePasscodeSame));
    	            		                    } catch (ActivityNotFoundException e) {}
    	            						} else {
    	            		    		           	toastOut(getString(R.string.entrancePasscodeNotSame));
    	            						}
    	            					}
    	            				}
    	            		 )
    	             .setNegativeButton(
    	                	R.string.entrancePasscodeCancel,
    	                	new DialogInterface.OnClickListener() {
    	                		public void onClick(
    	                				DialogInterface dialog,
    	                				int whichButton) {
    	                		}
    	                	}
    	                )
    	    		.show();
            } else {
	            try {
	           		startActivityForResult(intent,MY_INTENT_ENTRANCE);
	            } catch (ActivityNotFoundException e) {}
            }
		}
	}
	
	/**
	 * Switches between a room page and the rooms list; hiding clears the WebView history, reloads
	 * rooms, scrolls to the top, empties the remembered input and sets mode -2 with buttons
	 * enabled.
	 */
	public void setWebViewVisibility(boolean isWV) {
		if( isWV ) {
			webview.setVisibility(View.VISIBLE);
			
			// Showing a page turns the kana hint on until the page's title parameters decide the
			// real mode.
			initEditType(isBBS);
			isAiueoMode = true;
			initAiueoView(isAiueoMode);
			
			setAdSDKVisibility(true);
			viewsForHideOfMain.setVisibility(View.VISIBLE);
		} else {
			// Clearing history here means a later back step cannot return to pages from an earlier
			// visit.
			webview.clearHistory();
			webview.setVisibility(View.GONE);
			droomsRefresh();

			topLayoutRoomsScroll.setVisibility(View.VISIBLE);
			topLayoutRoomsScroll.scrollTo(-10000, -10000);
			
			vibrate(50);
			prevInput   = "";
			isBBS = false;

			initEditType(isBBS);
			
			isAiueoMode = false;
			initAiueoView(isAiueoMode);
			
			roomId = -2;
        	setButtonMode(1);

			setAdSDKVisibility(showAdOnRooms);
			viewsForHideOfMain.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Back closes the board when it is open; otherwise it goes back in the WebView or to the rooms
	 * list, and finishes only from the rooms list.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean ret = false;
		if( (keyCode == KeyEvent.KEYCODE_BACK) ) {
			if (bbsView.isShownBBS()) {
				bbsView.slideIn(false);
			} else {
				goBackToPrevOrRooms();
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode,event);
		}
		return ret;
	}
	
	/**
	 * From the rooms list (-2) the activity ends; from a room the WebView steps back and the rooms
	 * list shows; from any other page (-1) only the WebView steps back.
	 */
	public void goBackToPrevOrRooms() {
		if(roomId == -2) {
			finish();
		} else if(roomId >= 0) {
			webview.goBack();
			goBackToRooms();
		} else {
			webview.goBack();
		}
	}

	// Menu selectors
	private final static int MENU_ID_SEXY           = Menu.FIRST;
	private final static int MENU_ID_LANG2EN        = Menu.FIRST+1;
	private final static int MENU_ID_LANG2JA        = Menu.FIRST+2;
	private final static int MENU_ID_VERSION        = Menu.FIRST+3;
	private final static int MENU_ID_PREFERENCE     = Menu.FIRST+4;
	private final static int MENU_ID_GENERALRULE    = Menu.FIRST+5;
	private final static int MENU_ID_LOCALRULE      = Menu.FIRST+6;
	private final static int MENU_ID_PERSONALSCORE  = Menu.FIRST+7;
	private final static int MENU_ID_TEAMSCORE      = Menu.FIRST+8;
	
	private MenuItem item_sexy;
	private MenuItem item_lang2en;
	private MenuItem item_lang2ja;
	private MenuItem item_version;
	private MenuItem item_preference;
	private MenuItem item_generalrule;
	private MenuItem item_localrule;
	private MenuItem item_personalscore;
	private MenuItem item_teamscore;
	
	/**
	 * Items are created once and kept in fields; isReadyMenu is set only after all exist, because
	 * initMenuVisibility is also called from page callbacks that may run first.
	 */
	@Override
  	public boolean onCreateOptionsMenu(Menu menu) {
  	super.onCreateOptionsMenu(menu);
  	
  	item_sexy            = menu.add(Menu.NONE, MENU_ID_SEXY, Menu.NONE, R.string.cmdMenuSexy);
  	item_lang2en         = menu.add(Menu.NONE, MENU_ID_LANG2EN, Menu.NONE+1, R.string.cmdMenuLang2en);
  	item_lang2ja         = menu.add(Menu.NONE, MENU_ID_LANG2JA, Menu.NONE+2, R.string.cmdMenuLang2ja);
	item_version         = menu.add(Menu.NONE, MENU_ID_VERSION, Menu.NONE+3, R.string.strVersionInfo);
	item_preference      = menu.add(Menu.NONE, MENU_ID_PREFERENCE, Menu.NONE+4, R.string.preferenceTitle2);
  	item_generalrule     = menu.add(Menu.NONE, MENU_ID_GENERALRULE, Menu.NONE+5, R.string.cmdMenuGeneralRule);
  	item_localrule       = menu.add(Menu.NONE, MENU_ID_LOCALRULE, Menu.NONE+6, R.string.cmdMenuLocalRule);
  	item_personalscore   = menu.add(Menu.NONE, MENU_ID_PERSONALSCORE, Menu.NONE+7, R.string.cmdMenuPersonalScore);
  	item_teamscore       = menu.add(Menu.NONE, MENU_ID_TEAMSCORE, Menu.NONE+8, R.string.cmdMenuTeamScore);
  	
  	item_sexy.setIcon(R.drawable.beam);
  	item_lang2en.setIcon(R.drawable.beam);
  	item_lang2en.setIcon(R.drawable.lang2en);
  	item_lang2ja.setIcon(R.drawable.lang2ja);

  	item_version.setIcon(android.R.drawable.ic_menu_info_details);
  	item_preference.setIcon(android.R.drawable.ic_menu_preferences);
  	
  	item_generalrule.setIcon(android.R.drawable.ic_menu_help);
  	item_localrule.setIcon(android.R.drawable.ic_menu_help);

  	isReadyMenu = true;
  	initMenuVisibility();
  	
    return true;
	}
	
	/**
	 * Below 15 points a player counts as a beginner: score, version and settings items are hidden
	 * and the menu opens when a room page is entered.
	 */
	private boolean isSuperBeginner() {
		return ( (drooms != null) && (drooms.iScore < 15) );
	}
	
	private boolean isReadyMenu = false;
	/**
	 * Language switches show only on the rooms list, offering the language not in use; sexy and
	 * local rule show only inside a room (local rule only with a room object); general rule shows
	 * only on the rooms list.
	 */
	private void initMenuVisibility() {
        if (isReadyMenu) {
            // ルーム一覧
        	if(roomId == -2) {
        		item_lang2ja.        setVisible(session.mlang.compareTo("en")==0);
        		item_lang2en.        setVisible(session.mlang.compareTo("ja")==0);
        		item_localrule.      setVisible(false);
        		item_generalrule.    setVisible(true);
        		item_sexy.           setVisible(false);
        	} else {
        		item_lang2ja.        setVisible(false);
        		item_lang2en.        setVisible(false);
        		// 遷移後
        		if( roomId >= 0 ) {
        			item_localrule.      setVisible((room!=null));
        			item_generalrule.    setVisible(false);
        			item_sexy.           setVisible(true);
        		} else {
        			item_localrule.      setVisible(false);
        			item_generalrule.    setVisible(false);
        			item_sexy.           setVisible(false);
        		}
        	}
        	boolean isEnabled = !(isSuperBeginner());
        	
        	item_personalscore.  setVisible(isEnabled);
        	item_teamscore.      setVisible(isEnabled);
    	  	item_version.        setVisible(isEnabled);
    	  	item_preference.     setVisible(isEnabled);
        }
    }

    /**
     * Startup board read; its reply sets lids[0] when it concerns bids[0].
     */
    private void initBBSVisibility() {
    	bbsPost("",3);
    }

	/**
	 * Uses mlang as both language and country, e.g. "en" gives Locale("en","en"), and applies it
	 * to the base context's resources.
	 */
	@SuppressWarnings("deprecation")
	private void changeLocale() {
    	//	言語設定の変更
    	Locale locale = new Locale(session.mlang,session.mlang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID_SEXY:
			if( roomId < 0 ) {
                toastOut(getString(R.string.strSexyMustBeRoom));
			} else {
				// Requires a room and a drooms.i1 of at least 500 before asking for confirmation
				// and sending dget("sexy").
				if ( drooms.i1 < 500 ) {
	                toastOut(getString(R.string.strSexyNeedMoreScore));
				} else {
		    		new AlertDialog.Builder(this)
							.setIcon(R.drawable.icon)
							.setTitle(R.string.cmdMenuSexy)
							.setMessage(R.string.strSexySure)
							.setPositiveButton(
								R.string.strYes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dget("sexy");
									}
								}
						    )
				    .setNegativeButton(
						    R.string.strNo,
						    new DialogInterface.OnClickListener() {
				    			public void onClick(
				    					DialogInterface dialog,
				    					int whichButton) {
				    			}
						    }
			        )
				    .show();					
				}
			}
			break;
		case MENU_ID_LANG2EN:
			// The choice is saved as the lang preference so readData keeps it on the next start,
			// then the locale and menu change and rooms reload in the new language.
			session.mlang = "en";
        	// ++++ 保存 ++++
			if( sharedPreferences != null ){
				sharedPreferences.edit().putString("lang", session.mlang).commit();
			}
        	changeLocale();
        	initMenuVisibility();
        	logger.v("SHI", "Called from onOptionsItemSelected().");
    		droomsRefresh();
			topLayoutRoomsScroll.scrollTo(-10000, -10000);
			break;
		case MENU_ID_LANG2JA:
			session.mlang = "ja";
        	// ++++ 保存 ++++
			if( sharedPreferences != null ){
				sharedPreferences.edit().putString("lang", session.mlang).commit();
			}
			changeLocale();
			initMenuVisibility();
			logger.v("SHI", "Called from onOptionsItemSelected().");
			droomsRefresh();
			topLayoutRoomsScroll.scrollTo(-10000, -10000);
			break;
		case MENU_ID_VERSION:
			// Version Infoの表示
			String msg = "";
			msg += getString(R.string.strPackageName)+"\n\n";
			msg += getPackageName()+"\n\n\n";
			try {
				PackageManager pm = getPackageManager();
				PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
				msg += getString(R.string.strVersionName)+" : "+info.versionName+"\n\n";
				msg += getString(R.string.strVersionCode)+" : "+info.versionCode;
			} catch (Exception e) {}
			
			// The credit and contract buttons appear only once creditfinished has been recorded.
			boolean isAbleShowCredit = sharedPreferences.getBoolean("creditfinished", false);
			if (isAbleShowCredit) {
		    	new AlertDialog.Builder(this)
		    		.setIcon(R.drawable.icon)
		    		.setTitle(R.string.strVersionInfo)
		    		.setMessage(msg)
		    		.setPositiveButton(
		            			R.string.strOK, 
		            			new DialogInterface.OnClickListener() {
		        					public void onClick(
		        							DialogInterface dialog, 
		        							int whichButton) {}
		        				}
		        			)
		    			    .setNegativeButton(
		    			    		R.string.BBScontractTitle,
		    			    		new DialogInterface.OnClickListener() {
		    			    			public void onClick(
												DialogInterface dialog,
												int whichButton) {
		    			    		        	new AlertDialog.Builder(context)
		    			    		        		.setIcon(R.drawable.icon)
		    			    		        		.setTitle(
		    			    		        			context.getString(R.string.BBScontractTitle)+
		    			    		        			" ver."+
		    			    		        			context.getString(R.string.BBScontractVersion))
		    			    		        		.setMessage(R.string.BBScontractContent)
		    			    		        		.show();
		    									} 
		    			    					}
	    			    				  )
	    			    	.setNeutralButton(
    			    					R.string.creditStart,
    			    					new DialogInterface.OnClickListener() {
    			    						public void onClick(
    			    								DialogInterface dialog,
    			    								int whichButton) {
    			    							startCredit();
    			    						}
    			    					}
	    						   )
		        			.show();
			} else {
		    	new AlertDialog.Builder(this)
		    		.setIcon(R.drawable.icon)
		    		.setTitle(R.string.strVersionInfo)
		    		.setMessage(msg)
		    		.setPositiveButton(
		            			R.string.strOK, 
		            			new DialogInterface.OnClickListener() {
		        					public void onClick(
		        							DialogInterface dialog, 
		        							int whichButton) {
		        					}
		        				}
		        	)
		        	.show();
			}
			break;
			
		case MENU_ID_PREFERENCE:
        	// ++++ 設定 ++++
			try {
				Intent intent = new Intent();
				intent.setClassName("com.velvito.Shiritori","com.velvito.Shiritori.PreferenceActivityShiritori");
				startActivityForResult(intent,MY_INTENT_PREFERENCE);
			} catch (ActivityNotFoundException e) {}
			break;

		case MENU_ID_GENERALRULE:
	        String strUrlGeneralRule = urlShiritori + phpGeneralRule + "?lg=" + session.mlang + "&ver=" + version.getStringVersionCode();
	        goToRoom(strUrlGeneralRule);
			break;

		case MENU_ID_LOCALRULE:
	        String strUrlLocalRule = urlShiritori + phpLocalRule + "?lg=" + session.mlang + "&ver=" + version.getStringVersionCode();
	        // p carries room.manual, or -1 outside a room.
	        if (room != null) {
	        	strUrlLocalRule += "&p=" + Integer.toString(room.manual);
	        } else {
	        	strUrlLocalRule += "&p=-1";
	        }
	        goToRoom(strUrlLocalRule);
			break;

		case MENU_ID_PERSONALSCORE:
			startPersonalScore();
			break;

		case MENU_ID_TEAMSCORE:
			startTeamScore();
			break;
		}
		// Every menu choice ends with a short vibration, which vibrate skips when vib is off.
		vibrate(50);
		return true;
	}

	/**
	 * Opens the personal score page in the Score activity with session, language and version.
	 */
	private void startPersonalScore() {
		String strUrl = getString(R.string.urlShiritori)+getString(R.string.phpScore)+"?ss="+session.s+"&lg="+session.mlang+"&ver="+version.getStringVersionCode();
		startWebPage(strUrl,MY_INTENT_MENU_PERSONAL_SCORE,getString(R.string.topScoreSelectorLoadingPersonalScore));
	}

	private void startTeamScore() {
		String strUrl = getString(R.string.urlShiritori)+getString(R.string.phpTeam)+"?ss="+session.s+"&lg="+session.mlang+"&ver="+version.getStringVersionCode();
		startWebPage(strUrl,MY_INTENT_MENU_TEAM_SCORE,getString(R.string.topScoreSelectorLoadingTeamScore));
	}
	
	// -- オプション領域---------------------------------------------------------------------------

	public void	vibrate(int msec) {
		// vibrator must have been set by initVibrator; vib comes from the vibration preference.
		if (vib) vibrator.vibrate(msec);
	}
	
	//	メッセージ表示
	public void toastOut(int iStr) {
		toastOut(getString(iStr));
	}
	/**
	 * Shows the trimmed message in MyDialogLite; blank or whitespace-only text shows nothing.
	 */
	public void toastOut(String str) {
		if (str.trim().length()>0) {
			Intent intent = new Intent();
        	intent.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.MyDialogLite");
        	intent.putExtra("strMsg", str.trim());
        	context.startActivity(intent);
		}
	}
	/**
	 * Same as the one-argument form but also passes delete to MyDialogLite.
	 */
	public void toastOut(String str,int delete) {
		if (str.trim().length()>0) {
			Intent intent = new Intent();
        	intent.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.MyDialogLite");
        	intent.putExtra("strMsg", str.trim());
        	intent.putExtra("delete", delete);
        	context.startActivity(intent);
		}
	}

	// 設定の読み込み ------------------------------------------------------------------------------------------------//
	@SuppressWarnings("deprecation")
	private void readData(boolean isFirstRead){
		// Loads vibration, language, sexh, side and blink settings, then applies only what
		// changed: a new language reloads rooms when the rooms list shows, a new side rebuilds the
		// command bar, and a new blink setting starts or stops the void bar blink.
		boolean shouldReloadDrooms = false;
		boolean shouldResetCommandBar = false;
		boolean shouldResetBlinking = false;
		String mlangPrev = session.mlang;
		boolean sinistrationPrev = sinistration;
		boolean blinkPrev = blink;
		//----Sharedプリファレンスからのロード----
		vib = sharedPreferences.getBoolean("vibration", true);
        session.mlang = sharedPreferences.getString("lang", "ja");
        // sexh is the inverse of prefSexualh, so the default preference true gives false.
        sexh = !sharedPreferences.getBoolean("prefSexualh", true);

        sinistration = sharedPreferences.getBoolean("sinistration", false);
        blink = sharedPreferences.getBoolean("blink", true);

		shouldReloadDrooms |= (session.mlang.compareTo(mlangPrev)!=0);
		shouldResetCommandBar |= (sinistration ^ sinistrationPrev);
		shouldResetBlinking |= (blink ^ blinkPrev);
		// On the first read changeLocale is skipped, and the rooms refresh is skipped while drooms
		// does not exist yet.
		if( shouldReloadDrooms ) {
			if( (drooms != null) && (roomId == -2) ) {
				logger.v("SHI", "Called from readData().");
				droomsRefresh();
				topLayoutRoomsScroll.scrollTo(-10000, -10000);
			}
        	//	言語設定の変更
			if( !isFirstRead) {
				changeLocale();
			}

		}
		if( shouldResetCommandBar ) {
			resetCommandBar(isBBS);
		}
		if( shouldResetBlinking ) {
			if( (personalScoreBarVoid != null) && (animationFlashPersonalVoid != null) ) {
				if( blink ) {
					personalScoreBarVoid.startAnimation(animationFlashPersonalVoid);
				} else {
					personalScoreBarVoid.clearAnimation();
				}
			}
		}
	}
	
	/**
	 * Does nothing before initView has found barLayoutCommand.
	 */
	public void resetCommandBar(boolean isBbs) {
		if( barLayoutCommand != null ) {
			addCommandsOnBar(isBbs);
		}
	}
	
	/**
	 * The kana hint needs Japanese and a room type that typeCheck allows.
	 */
	private boolean initAiueoMode(){
		return ( (session.mlang.compareTo("ja")==0) && typeCheck.isAiueoVisible(type) );
	} 
	
	
	/**
	 * Picks the what1 or what2 icon by whether the score is below 1000, and tapping it opens the
	 * matching manual page and hides the hint; the listener is replaced on every call.
	 */
	private void initAiueoView(boolean isAiueoModeNow){
		if( drooms.iScore < 1000 ) {
			whatView.setImageDrawable(res.getDrawable(R.drawable.what1));
		} else {
			whatView.setImageDrawable(res.getDrawable(R.drawable.what2));
		}
		whatView.setOnClickListener(new View.OnClickListener(){
	    		public void onClick(View v) {
	    			whatView.startAnimation(animationClick);
	    			if( drooms.iScore < 1000 ) {
	    				goToRoom(getString(R.string.strManMiniKana));
	    			} else {
	    				goToRoom(getString(R.string.strManHonKana));
	    			}
	    			isAiueoMode = false;
	    			initAiueoView(isAiueoMode);
			}
		});		
		if (isAiueoModeNow) {
			aiueoView.setText(drooms.aiueo.getAiueo());
			aiueoViewShow(true);
		} else {
			aiueoViewShow(false);
		}
	}
	
	/**
	 * The board uses a multi-line box sized by bbsInputTextSize (default 6 pt) and word play a
	 * single line sized by shiritoriTextSize (default 8 pt); both preferences must parse as
	 * integers.
	 */
	public void initEditType(boolean isBbs){
		resetCommandBar(isBbs);
		if( isBbs ) {
	    	editText.setSingleLine(false);
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PT, Integer.valueOf(sharedPreferences.getString("bbsInputTextSize","6")));
		} else {
	    	editText.setSingleLine(true);
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PT, Integer.valueOf(sharedPreferences.getString("shiritoriTextSize","8")));
		}
		refreshEditText();
	}

	/**
	 * Fade-in length grows with the score gap: 0 or less gives 0, above 10000 gives 3000, and
	 * between uses 500 + 3000*gap/10000, e.g. 2000 gives 1100 ms.
	 */
	public long getAfterglowDuration(int gap){
		float maxGap = 10000f;
		long maxDuration = 3000;
		long result;
		if( gap > maxGap ) {
			result = maxDuration;
		} else if( gap <= 0 ) {
			// アニメーションさせない
			result = 0;
		} else {
			result = (long) (500f + (float) maxDuration * gap/maxGap);
		}
		return result;
	}
	
	/**
	 * Clamps leftover to [0, fullrange] and scales it to 20000 ms, e.g. 30 of 120 gives 5000; a
	 * fullrange of 0 gives NaN, which the long cast turns into 0.
	 */
	public long getInterval(int fullrange,int leftover) {
		float maxInterval = 20000f;
		long gap;
		if( leftover > fullrange ) {
			leftover = fullrange;
		}
		if( leftover < 0 ) {
			leftover = 0;
		}
		gap = (long) (leftover*maxInterval/fullrange);
		return gap;
	}

	//	DgetThreadのCallback
	public void runByMsg() {
		// Applies a DgetThread reply: copies scores and titles into drooms and preferences, takes
		// back the carried request state, restarts the bar animation, resets input modes and shows
		// the result for a word, cheat, sexy or share command.
		isAfterSuccessShiritori = false;

		editText.setText(prevInput);
		if (prevInput.length() != 0) setButtonMode(1);

		//	ステータスの更新
		drooms.iScoreOld = drooms.iScore;
		// Old values are saved before overwriting so update() can size each fade by how much the
		// score moved.
		drooms.teamScoresOld[0] = drooms.teamScores[0];
		drooms.teamScoresOld[1] = drooms.teamScores[1];
		// Scores are replaced only for a successful reply; the team sum is recomputed either way
		// so the bar ratios use current values.
		if( dgetThread.status ) {
			drooms.todayScore   = dgetThread.todayScore;
			drooms.iScore       = dgetThread.iScore;
			drooms.strTitle0    = dgetThread.strTitle0p;
			drooms.strTitle0Next= dgetThread.strTitle0n;
			drooms.strTitle0Future = dgetThread.strTitle0f;
			drooms.nextStepScore0 = dgetThread.nextStepScore0;
			drooms.strTitle1    = dgetThread.strTitle1p;
			drooms.strTitle1Next= dgetThread.strTitle1n;
			drooms.strTitle1Future = dgetThread.strTitle1f;
			drooms.nextStepScore1 = dgetThread.nextStepScore1;
			drooms.teamNumber   = dgetThread.teamNumber;
			drooms.teamScores[0]= dgetThread.teamScores[0];
			drooms.teamScores[1]= dgetThread.teamScores[1];
			drooms.tmrSec       = dgetThread.tmrSec;
			drooms.tpoint		= dgetThread.tpoint;
			drooms.orz			= dgetThread.orz;
			// Each value is committed separately, and the saved score and titles are what later
			// sessions start from.
			if (sharedPreferences != null) {
				sharedPreferences.edit().putInt("score", drooms.iScore)
										.commit();
				sharedPreferences.edit().putString("aiueoTrimed", drooms.aiueo.getAiueoTrimed())
		  								.commit();
				sharedPreferences.edit().putString("title0OfFuture", drooms.strTitle0Future)
										.commit();
				sharedPreferences.edit().putInt("nextStepScore0", drooms.nextStepScore0)
										.commit();
				sharedPreferences.edit().putInt("tpoint", drooms.tpoint)
	              						.commit();
				sharedPreferences.edit().putInt("orz", drooms.orz)
										.commit();
			}
		}

		// チーム点数は計算値
		drooms.teamScoresSum = drooms.teamScores[0] + drooms.teamScores[1];

		//	初期化
		strChat 	= dgetThread.strChat;
		strWord 	= dgetThread.strWord;
		extraKeys	= dgetThread.extraKeys;
		trimKeys 	= dgetThread.trimKeys;
		geoLng		= dgetThread.geoLng;
		geoLat		= dgetThread.geoLat;
		strAicode	= dgetThread.strAicode;
		strSubkey	= dgetThread.strSubkey;
		strWordNext = dgetThread.strWordNext;
		strDefNext  = dgetThread.strDefNext;
		// isReadyRoom takes the reply's success flag and decides below whether the word counted.
		isReadyRoom = dgetThread.status;
		
		// Room identity and orz counts are kept from before when the request raised an exception,
		// while the level and score-add fields are always copied.
		if( !dgetThread.gotException ) {
			cid		= dgetThread.cid;
			wid		= dgetThread.wid;
			type	= dgetThread.type;
			tpoint  = dgetThread.tpoint;
			tpointAdd = dgetThread.tpointA;
			orz     = dgetThread.orz;
			orzAdd	= dgetThread.orzA;
		}
		overlapLevel  	  = dgetThread.overlapLevel;
		scoreClass		  = dgetThread.scoreClass;
		minikanaLevel     = dgetThread.minikanaLevel;
		scorePersonalAdd     = dgetThread.scorePersonalAdd;
		scorePersonalAddBase = dgetThread.scorePersonalAddBase;
		sexualPersonalAdd = dgetThread.sexualPersonalAdd;
		scoreTeamAdd 	  = dgetThread.scoreTeamAdd;

		
		// Clearing both flags makes the next ticks fade the bars in again and resume the fast loop
		// until the new values settle.
		flashed = false;
		
		finishedRising = false;	// アニメーションを再表示
		finishedRising = finishedRising | isFinishedRising();
		

		// While a page is loading, onFinishPageCatcher closes the spinner instead.
		if( !isLoading ) {
			dialog.dismiss();
		}
		// A non-empty aicode that Aiueo cannot decode shows a general error.
		if( strAicode.length() > 0 ) {
			if( !drooms.aiueo.decodeAicode(strAicode) ) {
				toastOut(getString(R.string.strErrorGeneral));
			}
		}

		// A type of -1 means no room type, so board mode is off; write-protected types are never
		// board mode either.
		isBBS = (type==-1)?false:typeCheck.isBBS(type);
		if( typeCheck.isWriteProtected(type) ) {
			isBBS = false;
		}
		isAiueoMode = initAiueoMode();
		initAiueoView(isAiueoMode);
		initEditType(isBBS);

		// A word result always shows the result dialog (with a default message on failure) and
		// reloads the room page.
		if( dgetThread.isWord ) {

			if( isReadyRoom ) {
				vibrate(150);
				new OpenMyDialog(context,dgetThread,session,null,0,false);

				isAfterSuccessShiritori = true;
			} else {
				if( dgetThread.strMsg.trim().length() == 0 ) {
					dgetThread.strMsg = getString(R.string.strGetUnsuccess);
				}
				new OpenMyDialog(context,dgetThread,session,null,0,false);
			}
			dgetThread.isWord = false;
			webview.reload();
			
			// 音声入力の場合、入力結果と違う結果が返ってきているかもしれない
			boolean reEdit = true;
			// A recognized word that came back unchanged stays in the box and is remembered as
			// prevInput.
			if( wchecker != null && wchecker.outputWords != null ) {
				if( wchecker.outputWords[0].compareTo(strWordNext) == 0 ) {
					editText.setText(strWordNext);
					reEdit = false;
					prevInput = wchecker.outputWords[0];
				}
			}
			// Success clears the box, board rooms put strDefNext back, and a failed word is
			// returned to the box for editing.
			if( reEdit ) {
				if( isReadyRoom ) {
					// 成功
					prevInput = "";
					editText.setText(prevInput);
				} else if( isBBS ) {
					prevInput = strDefNext;
					editText.setText(prevInput);
				} else {
					//	失敗したら同じ入力を戻す
					editText.setText(strWordNext);
					prevInput = "";
				}
			}
		} else if( dgetThread.strCom.compareTo("cheat") == 0 ) {
			// For a cheat reply, the previous words are listed one per line above the success
			// text.
			String msg = "";
			if( dgetThread.status ) {
				String[] ws = dgetThread.getPrevWords(strWord);
				for(int i=0;i<ws.length;i++) {
					msg += ws[i] + "\n";
				}
				msg += getString(R.string.strGetSecret);
			} else {
				msg += getString(R.string.strGetSecretUnsuccess);
			}
            toastOut(msg);
		} else if( dgetThread.strCom.compareTo("sexy") == 0 ) {
			// A successful sexy reply also reloads the room page so the change shows.
			String msg = "";
			if( dgetThread.status ) {
				msg += getString(R.string.strGetSexy);
				webview.reload();
            } else {
            	msg += getString(R.string.strGetSexyUnsuccess);
            }
            toastOut(msg);
		} else if( dgetThread.strCom.compareTo("share") == 0 ) {
			// A share reply shows its message and reloads only on success; failures show nothing.
			if( dgetThread.status ) {
				toastOut(dgetThread.strMsg);
            	webview.reload();
            }
		}
		// Keeps the update loop alive after the reply, picking up any retry flag set meanwhile.
		loopAgain();
	}

}
