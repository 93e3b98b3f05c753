/*
 * Shows the game's room lobby: it loads room data through a Drooms object, lays out one button per
 * room in a table, and animates team and personal score bars above it. onCreate reads the intent
 * extras, then runs the init methods in a fixed order, because later steps use fields that earlier
 * ones set, such as session, res, the buttons and drooms. A RefreshHandler keeps calling update()
 * as a redraw loop, every 50 ms while the bars are still moving and every 500 ms after that.
 * Background results arrive in two ways: the BBS post and reset threads send "DPOSTBBS" or
 * "DRESET" messages to the handler, and Drooms calls back through DroomsFunction. One bottom bar,
 * holding an edit box, a refresh button and a voice button, serves both the lobby and the BBS
 * panel that BBSView slides over it.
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
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ShiritoriGroup extends Activity {

	/**
	 * Request codes passed to startActivityForResult. onActivityResult only acts on the
	 * recognizer, preference and entrance codes (and the authorization code); results for the
	 * other codes still restart the redraw tick there.
	 */
	private static final int MY_INTENT_SHARE = 1;
	private static final int MY_INTENT_RECOGNIZER = 2;
	private static final int MY_INTENT_PREFERENCE = 3;
	private static final int MY_INTENT_CREDIT = 4;
	private static final int MY_INTENT_ENTRANCE = 5;
	private static final int MY_INTENT_MENU_PERSONAL_SCORE = 104;
	private static final int MY_INTENT_MENU_TEAM_SCORE = 105;

	/**
	 * Ids for the options menu items that onCreateOptionsMenu adds and onOptionsItemSelected
	 * switches on; the values only need to differ from each other.
	 */
	private static final int MENU_ID_LANG2EN = 2;
	private static final int MENU_ID_LANG2JA = 3;
	private static final int MENU_ID_VERSION = 4;
	private static final int MENU_ID_PREFERENCE = 5;
	private static final int MENU_ID_BUTTONSIZELARGE = 6;
	private static final int MENU_ID_BUTTONSIZESMALL = 7;
	private static final int MENU_ID_PERSONALSCORE = 8;
	private static final int MENU_ID_TEAMSCORE = 9;

	/**
	 * The activity itself as a Context, so anonymous listeners and callbacks can hand it to
	 * dialogs and views.
	 */
	private final Context context = this;
	/**
	 * Built in onCreate, so its messages run on the main thread. The BBS post thread and the
	 * Dreset thread receive it and report back with a String tag in msg.obj.
	 */
	private Handler handler;
	/**
	 * Room buttons and their click callbacks for the current room list. Both are sized to
	 * drooms.roomsmax and rebuilt each time room data returns while the activity is in front.
	 */
	private RoomButtonView[] roomButtonViews;
	private RoomButtonView.RoomButtonViewFunction[] roomButtonViewFunctions;
	/**
	 * The room about to be entered. It is set when a door dialog opens or when the pending room is
	 * cloned, and the dialog's Open button reads it later.
	 */
	private Room roomOfDoor;
	/**
	 * Last value given to setButtonMode. The refresh button's click handler only acts in modes 0
	 * and 1.
	 */
	private int buttonMode = 1;
	private final boolean isReadyRoom = false;
	private final String strTeoast = "";
	private EditTextWithPasscode editTextKey;
	/**
	 * Height of the edit box, recorded after its first layout pass; -1 until then.
	 */
	private int editTextHeight = -1;
	/**
	 * Screen size in pixels, read in initView. addCommandsOnBar keeps the default buttonWidth of
	 * 50 while the relevant side is still negative.
	 */
	public int displayWidth = -1;
	public int displayHeight = -1;
	/**
	 * Width of the team bar layout, measured in a runnable posted from initView. While it is
	 * negative, update() draws no bars.
	 */
	private int barWidth = -1;
	/**
	 * Row limit sent with every BBS request.
	 */
	private final int BBSROWMAX = 50;
	/**
	 * True while the bottom bar is laid out for BBS input. BBSView's resetUI callback sets it, and
	 * readData uses it when a preference change rebuilds the bar.
	 */
	private boolean isBBS = false;
	private final boolean isAiueoMode = false;
	private final boolean isGuest = false;
	private final String nomd5 = "NOMD5";
	private final boolean isLoading = false;
	/**
	 * Passed unchanged to the Drooms constructor in initRooms.
	 */
	private final int[] lbs = { 2, 3 };
	/**
	 * Player name from the launching intent's "name" extra; startCredit forwards it.
	 */
	private String name = "";
	private ProgressDialog dialog;
	private AlertDialog dialogToRoomEntrance;
	private ProgressDialog dialogDrooms;
	private ProgressDialog dialogBBS;
	private AlertDialog dialogFormula;
	public ScaleAnimation animationPop;
	private AlphaAnimation animationRoomsAppear;
	private AlphaAnimation animationRoomsDisappear;
	public Resources res;
	/**
	 * Drives the update() loop. Only one tick is kept queued, because sleep removes any pending
	 * message first.
	 */
	private RefreshHandler mRedrawHandler = null;
	/**
	 * Current delay between ticks. loopAgain switches it to loopSleepHi (50 ms) while the counters
	 * rise and to loopSleepLow (500 ms) once they have finished.
	 */
	private int loopSleep = 50;
	private final int loopSleepHi = 50;
	private final int loopSleepLow = 500;
	/**
	 * Running total of delays between ticks, wrapped with % 60000. For example 59950 + 50 gives 0.
	 */
	private int loopPileup = 0;
	/**
	 * Captions indexed by room.status, reloaded each time a door dialog opens. A status outside
	 * the array would throw.
	 */
	private String[] strMakeStatusOnDoors;

	/**
	 * Rooms per table row: one with the large button size, two with the small size.
	 */
	private final int COLUMN_FULL = 1;
	private final int COLUMN_LARGE = 1;
	private final int COLUMN_SMALL = 2;

	/**
	 * "adId" extra from the launching intent, forwarded to the entrance and score screens.
	 */
	private int adId = 0;

	private TextView aiueoView;
	private ImageView whatView;
	private TextView popScoreView;
	private TextView statusTitleView;
	private TextView statusScoreView;
	private TextView statusTeamView;
	public TextView statusTitleViewContent;
	public TextView statusScoreViewContent;
	public TextView statusTeamViewContent;
	public TextView teamScoreBar0;
	public TextView teamScoreBar1;
	public TextView teamScoreBarVoid;
	public TextView personalScoreBar;
	public TextView personalScoreBarVoid;
	private ImageButton cmdDo;
	private ImageButton cmdRecognizer;

	/**
	 * Fade-in animations for the bars. update() sets their durations from the score gains through
	 * getAfterglowDuration before starting them.
	 */
	private AlphaAnimation animationFlashTeams0;
	private AlphaAnimation animationFlashTeams1;
	private AlphaAnimation animationFlashPersonal;
	private AlphaAnimation animationFlashPersonalVoid;
	private ScaleAnimation animationClick;

	/**
	 * Set after update() first starts the flash animations. The shown code never clears it, so
	 * they start once per activity instance.
	 */
	private boolean flashed = false;
	/**
	 * Latches true once every displayed counter equals its target. After that update() skips bar
	 * drawing and loopAgain slows the loop.
	 */
	private boolean finishedRising = false;
	/**
	 * Values actually drawn on the bars and labels. Each tick they move half of the remaining gap
	 * toward the values held by drooms.
	 */
	private final int[] teamScoresRising = new int[2];
	private int iScoreRising = 0;
	private int todayScoreRising = 0;
	/**
	 * Counts the isFinishedRising calls that found every counter at its target. It keeps growing
	 * after the latch, because update() calls the check on every tick.
	 */
	int finishedRisingCount = 0;

	private final Date dateShareStarted = new Date();
	private final Date dateShareReturned = new Date();

	/**
	 * One edit box shared by both bar layouts. addCommandsOnBar moves it between containers.
	 */
	private EditText editText;
	private LinearLayout barLayoutCommand;
	private LinearLayout barLayoutCommandForBBS;

	private LinearLayout barLayoutTeams;
	private TextView barCaptionTeams;
	private TextView barCaptionPersonal;

	/**
	 * Device locale language, sent with BBS requests and to the entrance screen. initVars replaces
	 * a null value with "".
	 */
	private String lang;
	private String[] langs;
	/**
	 * Indexed by drooms.teamNumber (0 or 1) for the team label. initVars replaces it with the
	 * resource array.
	 */
	private String[] teamNames = { "blue", "red" };
	private ListView listFormulas;
	private LinearLayout bottomLinks;

	private LinearLayout topLayoutRooms;
	private LinearLayout topLinks;
	private TableLayout roomsTable;

	private String strStatusTitle = "";
	private String strStatusScore = "";
	private String strStatusTeam = "";

	private InputMethodManager manager;
	private BBSView bbsView;
	private BBSContract bbsContract;
	/**
	 * Board ids from the launching intent's "bids" extra. bbsPost reads bids[0] twice, so the
	 * array must be present with at least one element before the first BBS request.
	 */
	private int[] bids;

	/**
	 * Its token s goes into the ss parameter of every server URL and intent built here.
	 */
	private S session;
	private TableRow[] roomsTableRows;
	/**
	 * Share of the shorter screen side used for square buttons. For example a 720 x 1280 portrait
	 * screen gives (int)(720 * 0.14) = 100 px.
	 */
	private final float BUTTON_RATIO = 0.14f;

	private String sanitizer;

	private String strDefNext;
	/**
	 * Window token of the view that had focus after the first layout; bbsPost uses it to hide the
	 * soft keyboard.
	 */
	private IBinder windowToken;

	/**
	 * Text last taken from the edit box. If a post fails, the handler puts it back into the box.
	 */
	private String strToPost;

	int buttonWidth = 50;

	/**
	 * True after onResume or onActivityResult and false after onPause. The room buttons are only
	 * built while it is true.
	 */
	public boolean isForeground = false;

	/**
	 * Cell parameters shared by every room button. Each cell gets the same width (1000) and weight
	 * (1), so the cells in a row come out equal.
	 */
	private TableRow.LayoutParams tableLayoutParamsEqt;
	public final int FP = ViewGroup.LayoutParams.FILL_PARENT;
	public final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

	/**
	 * Server base URL and script names, read from string resources in initVars. URLs are built by
	 * joining base + script + query.
	 */
	private String urlShiritori;
	private String phpMain;
	private String phpRooms;
	private String phpDRooms;
	private String phpScore;
	private String phpTeam;
	private String phpGeneralRule;
	private String phpLocalRule;
	private String phpGameOver;

	/**
	 * Default preferences. This class reads lang, roomButtonSize, vibration, prefSexualh,
	 * sinistration, blink, the two text sizes and creditfinished, and writes "lid<rid>" entries.
	 */
	public SharedPreferences sharedPreferences;

	private final float fx0 = 0;
	private final float fy0 = 0;

	public boolean hasNeverBeenCheckedMeechanDevice = true;
	public boolean isMeechanDevice = false;

	private MenuItem item_lang2en;
	private MenuItem item_lang2ja;
	private MenuItem item_preference;

	private MenuItem item_version;
	private MenuItem item_buttonsizelarge;
	private MenuItem item_buttonsizesmall;
	private MenuItem item_personalscore;
	private MenuItem item_teamscore;

	private boolean isReadyMenu = false;

	private Dreset dreset;
	private DpostBBSThread dpostBBSThread;

	private FrameLayout frameShiritoriMain;
	private LinearLayout viewsForHideOfMainGroup;

	public Version version;
	private Drooms.DroomsFunction droomsFunction;
	private Drooms drooms;

	private Wchecker wchecker;

	/**
	 * Flags filled by readData. vib gates vibrate(). sexh is the inverse of "prefSexualh" and is
	 * passed to drooms.refresh and into getRingoUrl. mlang is the content language sent to the
	 * server. blink controls the blinking of the personal void bar.
	 */
	public boolean vib = true;
	public Vibrator vibrator;

	public boolean sexh = false;

	public String mlang = new String();
	public boolean speedhi = true;

	public boolean sinistration = false;
	public boolean blink = true;

	public boolean isAfterSuccessShiritori = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extras are read before the init calls, because bbsPost (reached from initView) needs
		// bids and startCredit needs name.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maingroup);
		// msg.obj must be non-null, since its toString() result picks the branch.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String strMsg = msg.obj.toString();
				// Statuses 1 and 5 show the returned page in bbsView. Any other status puts unsent
				// text back and re-enables the panel buttons.
				if (strMsg.compareTo("DPOSTBBS") == 0) {
					if (dialogBBS != null && dialogBBS.isShowing())
						dialogBBS.dismiss();
					if (dpostBBSThread.bbs.status == 1 || dpostBBSThread.bbs.status == 5) {
						// The returned lid is stored under "lid" plus the room id (for example rid
						// 12 gives key "lid12"). This only happens when lid is not -1 and the
						// panel is open.
						if (dpostBBSThread.bbs.lid != -1)
							if (bbsView.isShownBBS())
								sharedPreferences.edit().putInt("lid" + String.valueOf(dpostBBSThread.rid), dpostBBSThread.bbs.lid).commit();

						bbsView.setTabAsSpecial(false);
						bbsView.update(dpostBBSThread.bbs);
					} else {
						// Only when the thread's isCalledForPost flag is set is strToPost
						// restored, so a reload does not overwrite what the user is typing.
						if (dpostBBSThread.isCalledForPost)
							editText.setText(strToPost);
						bbsView.resetButtons();
					}

				} else if (strMsg.compareTo("DRESET") == 0) {
					droomsRefresh();
				}
				super.handleMessage(msg);
			}
		};
		mRedrawHandler = new RefreshHandler();
		// Each extra is optional. A missing key keeps the field default, so bids stays null.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("bids"))
				bids = extras.getIntArray("bids");
			if (extras.containsKey("name"))
				name = extras.getString("name");
			if (extras.containsKey("adId"))
				adId = extras.getInt("adId");
		}
		// The order matters. initVars creates preferences, session and the URLs. initView sets res
		// and creates the views and buttons, and its first BBS request needs version, session and
		// manager. initRooms needs session and the URLs. initButton needs cmdDo. update() needs
		// drooms.
		version = new Version(this);
		initVars();
		initAnimations();
		initView();
		initVibrator();
		initEditText();
		initRooms();
		initButton();
		// The first update() call schedules all later ticks through loopAgain. droomsRefresh
		// starts the first room load.
		update();
		droomsRefresh();
	}

	/**
	 * Typing is allowed only while the BBS panel is open, where both buttons work (mode 1).
	 * Otherwise the box is disabled, shows the select-a-button hint, and only refresh stays active
	 * (mode 0).
	 */
	private void refreshEditText() {
		editText.setEnabled(true);
		if (bbsView != null) {
			if (bbsView.isShownBBS()) {
				editText.setHint(R.string.entrancePlayingEnterBBS);
				setButtonMode(1);
			} else {
				editText.setHint(R.string.entrancePlayingEnterProtectedSelectButton);
				editText.setEnabled(false);
				setButtonMode(0);
			}
		} else {
			editText.setHint(R.string.entrancePlayingEnterProtectedSelectButton);
			editText.setEnabled(false);
			setButtonMode(0);
		}
	}

	private void update() {
		// Runs on every RefreshHandler tick. The bar section below is skipped while both team
		// scores are 0, room data has status -1, the bar width is unknown, or the counters have
		// finished.
		loopPileup = (loopPileup + loopSleep) % 60000;
		boolean invalidateRising = false;
		invalidateRising |= drooms.teamScores[0] == 0 && drooms.teamScores[1] == 0;
		invalidateRising |= drooms.status == -1;
		invalidateRising |= barWidth < 0;
		invalidateRising |= finishedRising;

		// The status labels are refreshed even when bar drawing is skipped; setStatus itself
		// returns early while status is -1.
		setStatus(drooms.strTitle0Next, drooms.todayScore, drooms.teamNumber);

		if (!invalidateRising) {
			// On a drawn tick the neutral barvoid backgrounds set in initView are replaced with
			// team colors; the personal bar takes the player's team color.
			personalScoreBar.setBackgroundDrawable(drooms.teamNumber == 0 ? res.getDrawable(R.drawable.bar0) : res.getDrawable(R.drawable.bar1));
			teamScoreBar0.setBackgroundDrawable(res.getDrawable(R.drawable.bar0));
			teamScoreBar1.setBackgroundDrawable(res.getDrawable(R.drawable.bar1));
			personalScoreBar.setTextColor(drooms.teamNumber == 0 ? res.getColor(R.color.teamblue) : res.getColor(R.color.teamred));
			personalScoreBarVoid.setTextColor(res.getColor(R.color.teamdeepneutral));
			teamScoreBar0.setTextColor(res.getColor(R.color.teamblue));
			teamScoreBar1.setTextColor(res.getColor(R.color.teamred));
			// The first drawn tick sets flash lengths from score gains. For example a team gain of
			// 2000 gives 500 + 3000 * 2000 / 10000 = 1100 ms, and no gain gives 0.
			if (!flashed) {
				animationFlashTeams0.setDuration(getAfterglowDuration(drooms.teamScores[0] - drooms.teamScoresOld[0]));
				animationFlashTeams1.setDuration(getAfterglowDuration(drooms.teamScores[1] - drooms.teamScoresOld[1]));
				animationFlashPersonal.setDuration(getAfterglowDuration(drooms.iScore - drooms.iScoreOld));
				// The void bar starts blinking after a delay scaled by the points left. With
				// nextStepScore0 30 and iScore 70, getInterval(100, 30) gives 30 * 20000 / 100 =
				// 6000 ms.
				animationFlashPersonalVoid.setStartOffset(getInterval(drooms.nextStepScore0 + drooms.iScore, drooms.nextStepScore0));

				teamScoreBar0.startAnimation(animationFlashTeams0);
				teamScoreBar1.startAnimation(animationFlashTeams1);
				personalScoreBar.startAnimation(animationFlashPersonal);
				if (blink)
					personalScoreBarVoid.startAnimation(animationFlashPersonalVoid);
				flashed = true;
			}
			// Integer halving toward the target snaps once the value is within 2. Rising from 0 to
			// 100 gives 50, 75, 87, 93, 96, then 98 snaps to 100. A lower target passes the check
			// at once and is applied immediately.
			teamScoresRising[0] += (drooms.teamScores[0] - teamScoresRising[0]) / 2;
			if (teamScoresRising[0] + 2 >= drooms.teamScores[0]) {
				teamScoresRising[0] = drooms.teamScores[0];
			}
			teamScoresRising[1] += (drooms.teamScores[1] - teamScoresRising[1]) / 2;
			if (teamScoresRising[1] + 2 >= drooms.teamScores[1]) {
				teamScoresRising[1] = drooms.teamScores[1];
			}
			iScoreRising += (drooms.iScore - iScoreRising) / 2;
			if (iScoreRising + 2 >= drooms.iScore) {
				iScoreRising = drooms.iScore;
			}
			todayScoreRising += (drooms.todayScore - todayScoreRising) / 2;
			if (todayScoreRising + 2 >= drooms.todayScore) {
				todayScoreRising = drooms.todayScore;
			}

			// A sum of 0 would divide by zero, so 1 is used instead.
			int divTeamScores;
			if (drooms.teamScoresSum == 0) {
				divTeamScores = 1;
			} else {
				divTeamScores = drooms.teamScoresSum;
			}

			// 86400 is the seconds in a day. The void share is (86400 - tmrSec) / 86400, and the
			// two team bars split the rest by score share. With tmrSec 21600 and scores 30 and 10,
			// the void gets 0.75 and the teams get 0.1875 and 0.0625.
			float fBarRateV = (86400 - drooms.tmrSec) / 86400.0f;

			float fBarRate0 = (1 - fBarRateV) * teamScoresRising[0] / divTeamScores;
			float fBarRate1 = (1 - fBarRateV) * teamScoresRising[1] / divTeamScores;
			teamScoreBar0.setWidth((int) (barWidth * fBarRate0));
			// Segments under 10% of the width get 8-size text instead of 13. Under 20%, the
			// padding space beside the number is dropped.
			teamScoreBar0.setTextSize(fBarRate0<0.1?8:13);
			teamScoreBar1.setWidth((int) (barWidth * fBarRate1));
			teamScoreBar1.setTextSize(fBarRate1<0.1?8:13);
			teamScoreBarVoid.setWidth((int) (barWidth * fBarRateV));

			teamScoreBar0.setText(Integer.toString(teamScoresRising[0])+(fBarRate0<0.2?"":" "));
			teamScoreBar1.setText((fBarRate1<0.2?"":" ")+Integer.toString(teamScoresRising[1]));

			// The personal bar splits the width between points earned and points still needed. For
			// example 60 earned and 40 needed give 0.6 and 0.4. A total of 0 uses divisor 1.
			int divPersonalScore;
			if (drooms.nextStepScore0 + iScoreRising == 0) {
				divPersonalScore = 1;
			} else {
				divPersonalScore = drooms.nextStepScore0 + iScoreRising;
			}
			fBarRateV = (float) (drooms.nextStepScore0) / divPersonalScore;
			fBarRate0 = (float) (iScoreRising) / divPersonalScore;
			personalScoreBar.setWidth((int) (barWidth * fBarRate0));
			personalScoreBarVoid.setWidth((int) (barWidth * fBarRateV));
			personalScoreBarVoid.setTextSize(fBarRateV<0.1?8:13);
			personalScoreBar.setText((fBarRate0<0.2?"":" ")+Integer.toString(iScoreRising));
			personalScoreBarVoid.setText(Integer.toString(drooms.nextStepScore0)+(fBarRateV<0.2?"":" "));

			statusScoreViewContent.setText(Integer.toString(todayScoreRising));
		}

		// Non-short-circuit |= on booleans evaluates both sides, so isFinishedRising runs on every
		// tick even after the latch is set.
		finishedRising |= isFinishedRising();
		loopAgain();
	}

	/**
	 * A retry requested in JSONError only sets isWaitingToCall. This check turns that flag into a
	 * reload on the next tick. The next tick is queued unless one is already pending.
	 */
	private void loopAgain() {
		if (drooms != null) {
			if (drooms.isWaitingToCall) {
				drooms.isWaitingToCall = false;
				droomsRefresh();
			}
		}
		loopSleep = finishedRising ? loopSleepLow : loopSleepHi;
		if (!mRedrawHandler.hasMessages(0))
			mRedrawHandler.sleep(loopSleep);
	}

	private void droomsRefresh() {
		// Old buttons are cleared before requesting, so stale rooms never stay on screen.
		// OnDroomsReturnCatcher adds the new ones.
		topLinks.removeAllViews();
		if (roomsTable.getChildCount() > 0)
			roomsTable.removeAllViews();
		// While a load is running, nothing is requested and no second progress dialog opens. Every
		// DroomsFunction callback dismisses the dialog shown here.
		if (drooms == null || !drooms.isLoadingNow) {
			drooms.refresh(sexh, mlang);
			dialogDrooms = new ProgressDialog(this);
			dialogDrooms.setIndeterminate(true);
			dialogDrooms.setMessage(getString(R.string.strNowLoading));
			dialogDrooms.show();
		}
	}

	/**
	 * True only when room data is valid (status not -1) and all four drawn counters equal their
	 * targets.
	 */
	private boolean isFinishedRising() {
		boolean ret = false;
		if (drooms.status != -1) {
			ret |= (teamScoresRising[0] == drooms.teamScores[0] && teamScoresRising[1] == drooms.teamScores[1] && iScoreRising == drooms.iScore && todayScoreRising == drooms.todayScore);
			if (ret)
				finishedRisingCount++;
		}
		return ret;
	}

	/**
	 * Builds the main script URL from the session, sexh as 1 or 0, mlang, client "and", the
	 * version code and ad=Y. The ip from drooms is added as "ra" when drooms exists, and the room
	 * id as "rd", so rid 7 ends with "&rd=7".
	 */
	public String getRingoUrl(int rid) {
		String ret = urlShiritori + phpMain + "?ss=" + session.s + "&sh=" + (sexh ? "1" : "0") + "&lg=" + mlang + "&cl=and" + "&ver=" + version.getStringVersionCode() + "&ad=Y";
		if (drooms != null) {
			ret += "&ra=" + drooms.ip;
		}
		ret += "&rd=" + Integer.toString(rid);
		return ret;
	}

	public void initVibrator() {
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrate(100);
	}

	private void showDialogToRoomEntrance(Room room) {
		// Rooms with order 0 or above open the entrance directly. Otherwise a dialog opens only if
		// drooms.pgid is 0 or below or equals this room's rid; any other room only shows a toast.
		roomOfDoor = room;
		strMakeStatusOnDoors = res.getStringArray(R.array.makeStatusOnDoor);
		if (room.order >= 0) {
			goToRoomEntrance(roomOfDoor);
		} else if (drooms.pgid <= 0 || drooms.pgid == room.rid) {
			// Statuses other than 0 and 1 get a dialog with only Close, and tapping the room view
			// just dismisses it. Statuses 0 and 1 add an Open button, and tapping the view enters
			// the room.
			if (room.status != 1 && room.status != 0) {
				RoomButtonView.RoomButtonViewFunction roomButtonViewFunctionToEntrance = new RoomButtonView.RoomButtonViewFunction() {
					public void OnClick(Room roomClicked) {
						if (dialogToRoomEntrance != null) {
							dialogToRoomEntrance.dismiss();
						}
					}

					public void OnToast(String message) {
						toastOut(message);
					}

					public void OnToast(int resId) {
						toastOut(resId);
					}
				};
				RoomButtonView roomButtonViewToEntrance = new RoomButtonView(context, room, roomButtonViewFunctionToEntrance, RoomButtonView.DETAIL_LEVEL.FULL, drooms.iScore);
				dialogToRoomEntrance = new AlertDialog.Builder(context).setView(roomButtonViewToEntrance).setMessage(strMakeStatusOnDoors[room.status]).setNegativeButton(R.string.entranceCloseDoor, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).setInverseBackgroundForced(true).create();
				dialogToRoomEntrance.show();
			} else {
				RoomButtonView.RoomButtonViewFunction roomButtonViewFunctionToEntrance = new RoomButtonView.RoomButtonViewFunction() {
					public void OnClick(Room roomClicked) {
						goToRoomEntrance(roomClicked);
						if (dialogToRoomEntrance != null) {
							dialogToRoomEntrance.dismiss();
						}
					}

					public void OnToast(String message) {
						toastOut(message);
					}

					public void OnToast(int resId) {
						toastOut(resId);
					}
				};
				RoomButtonView roomButtonViewToEntrance = new RoomButtonView(context, room, roomButtonViewFunctionToEntrance, RoomButtonView.DETAIL_LEVEL.FULL, drooms.iScore);
				dialogToRoomEntrance = new AlertDialog.Builder(context).setView(roomButtonViewToEntrance).setMessage(strMakeStatusOnDoors[room.status]).setPositiveButton(R.string.entranceOpenDoor, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						goToRoomEntrance(roomOfDoor);
					}
				}).setNegativeButton(R.string.entranceCloseDoor, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).setInverseBackgroundForced(true).create();
				dialogToRoomEntrance.show();
			}
		} else {
			toastOut(getString(R.string.entranceNotYourRoom));
		}
	}

	/**
	 * Handles fresh room data. Status 1 builds the table, but only while the activity is in front;
	 * any other status shows the retry dialog.
	 */
	private void OnDroomsReturnCatcher() {
		int i;
		if (drooms.status == 1) {
			if (isForeground) {
				statusTitleViewContent.setText(drooms.strTitle0);
				statusScoreViewContent.setText(Integer.toString(drooms.todayScore));
				statusTeamViewContent.setText(teamNames[drooms.teamNumber]);
				roomButtonViews = new RoomButtonView[drooms.roomsmax];
				roomButtonViewFunctions = new RoomButtonView.RoomButtonViewFunction[drooms.roomsmax];
				RoomButtonView.DETAIL_LEVEL detailLevel;
				int columnMax;
				if (sharedPreferences != null) {
					// A stored roomButtonSize of "2" (also the default) selects large buttons in
					// one column. Any other number selects small buttons in two columns, and so
					// does a missing preference object.
					if (Integer.parseInt(sharedPreferences.getString("roomButtonSize", "2")) == 2) {
						detailLevel = RoomButtonView.DETAIL_LEVEL.LARGE;
						columnMax = COLUMN_LARGE;
					} else {
						detailLevel = RoomButtonView.DETAIL_LEVEL.SMALL;
						columnMax = COLUMN_SMALL;
					}
				} else {
					detailLevel = RoomButtonView.DETAIL_LEVEL.SMALL;
					columnMax = COLUMN_SMALL;
				}
				for (i = 0; i < drooms.roomsmax; i++) {
					roomButtonViewFunctions[i] = new RoomButtonView.RoomButtonViewFunction() {
						public void OnClick(Room roomClicked) {
							// A room whose fid equals Drooms.EXTRA_LOCAL_ROOM_TAKAYAMAYA_FID opens
							// Shiritori.goToIhashi with the session instead of the door dialog.
							if (roomClicked.fid == Drooms.EXTRA_LOCAL_ROOM_TAKAYAMAYA_FID)
								Shiritori.goToIhashi(ShiritoriGroup.this, session.s);
							else
								showDialogToRoomEntrance(roomClicked);
						}

						public void OnToast(String message) {
							toastOut(message);
						}

						public void OnToast(int resId) {
							toastOut(resId);
						}
					};
					roomButtonViews[i] = new RoomButtonView(context, drooms.rooms[i], roomButtonViewFunctions[i], detailLevel, drooms.iScore);
				}
				// Rounds the row count up. For example 5 rooms in 2 columns gives 2 + 1 = 3 rows,
				// and the last row holds one button.
				int rowMax = (drooms.roomsmax / columnMax) + (drooms.roomsmax % columnMax > 0 ? 1 : 0);
				roomsTableRows = new TableRow[rowMax];
				int j;
				int k = 0;
				for (i = 0; i < rowMax; i++) {
					roomsTableRows[i] = new TableRow(context);
					for (j = 0; j < columnMax; j++) {
						if (k < drooms.roomsmax) {
							roomsTableRows[i].addView(roomButtonViews[k++], tableLayoutParamsEqt);
						}
					}
					roomsTable.addView(roomsTableRows[i]);
				}

				// A positive pgid names a room the player is tied to. Its cloned copy decides the
				// action. Statuses 0, 6 and 7, or a negative order, start a reset request whose
				// DRESET message reloads the list. Statuses 1, 4 and 5 ask before entering. Every
				// other status enters directly.
				if (drooms.pgid > 0) {
					try {
						roomOfDoor = drooms.getRoomObject(drooms.pgid).clone();
						if (roomOfDoor.status == 0 || roomOfDoor.status == 6 || roomOfDoor.status == 7 || roomOfDoor.order < 0) {
							dreset = new Dreset(handler, getString(R.string.urlShiritori) + getString(R.string.phpDreset) + "?ss=" + session.s);
						} else if (roomOfDoor.status == 1 || roomOfDoor.status == 4 || roomOfDoor.status == 5) {
							new AlertDialog.Builder(context).setIcon(R.drawable.icon).setTitle(R.string.app_name).setMessage(R.string.entranceDontYouEnter).setPositiveButton(R.string.strYes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									goToRoomEntrance(roomOfDoor);
								}
							}).setNeutralButton(R.string.strNo, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).show();

						} else {
							goToRoomEntrance(roomOfDoor);
						}
					} catch (CloneNotSupportedException e) {
						JSONError();
					}
				}

			}
		} else {
			JSONError();
		}
	}

	public void initRooms() {
		// Every callback first dismisses the loading dialog. Only a JSON error shows the retry
		// dialog, and only success builds the room table.
		droomsFunction = new Drooms.DroomsFunction() {
			public void OnDroomsReturn() {
				if (dialogDrooms != null)
					dialogDrooms.dismiss();
				OnDroomsReturnCatcher();
			}

			public void OnDroomsErrorBeforeRetry() {
				if (dialogDrooms != null)
					dialogDrooms.dismiss();
			}

			public void OnDroomsErrorJSON() {
				if (dialogDrooms != null)
					dialogDrooms.dismiss();
				JSONError();
			}
			public void OnDroomsExpired(){
				if (dialogDrooms != null)
					dialogDrooms.dismiss();
			}
		};
		drooms = new Drooms(this, droomsFunction, lbs);
		// Room data URL: base + phpDRooms + ss session token + ver version code.
		drooms.strUrl = urlShiritori + phpDRooms + "?ss=" + session.s + "&ver=" + version.getStringVersionCode();
		drooms.teamNames = getResources().getStringArray(R.array.arrayTeamNames);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending tick stops update() from touching views after the activity is gone.
		if (mRedrawHandler != null) {
			mRedrawHandler.removeMessages(0);
		}

		if (version != null)
			version.close();

		super.onDestroy();
		// Runs after super.onDestroy, when the activity is already finishing.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Both buttons exist from initView. cmdDo stores the trimmed text in strToPost, then reloads
	 * the BBS if its panel is open, or else the room list.
	 */
	public boolean initButton() {
		cmdDo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vibrate(50);

				if (editText != null) {
					switch (buttonMode) {
						case 0:
						case 1:
							strToPost = editText.getText().toString().trim();
							if (bbsView.isShownBBS()) {
								bbsReload();
							} else {
								droomsRefresh();
							}
							break;
					}
				}
			}
		});
		// Free-form speech recognition. If no recognizer activity is installed, a message is shown
		// instead.
		cmdRecognizer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.cmdRecognize));
					startActivityForResult(intent, MY_INTENT_RECOGNIZER);
				} catch (ActivityNotFoundException e) {
					toastOut(getString(R.string.strRecognizerError));
				}
			}
		});
		// Starts in mode 1, with both buttons active.
		setButtonMode(1);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The redraw tick removed by startActivityForResultWithRemoveMessage is queued again here,
		// whatever the request code.
		isForeground = true;
		mRedrawHandler.sleep(loopSleep);
		if (requestCode == MY_INTENT_RECOGNIZER && resultCode == RESULT_OK) {
			// The first entry in EXTRA_RESULTS is appended to the text already in the box.
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			editText.setText(editText.getText() + results.get(0));
			setButtonMode(1);
		} else if (requestCode == MY_INTENT_PREFERENCE) {
			// Preferences may have changed, so they are re-read and the room list reloaded. The
			// entrance screen also triggers a reload on return.
			readData();
			droomsRefresh();
		} else if (requestCode == MY_INTENT_ENTRANCE) {
			droomsRefresh();
		} else if (bbsView != null && bbsView.facebook != null) {
			// result of the Facebook authorization activity
			if (requestCode == MyFacebook.DEFAULT_AUTH_ACTIVITY_CODE) {
				bbsView.facebook.authorizeCallback(requestCode, resultCode, data);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public boolean initVars() {
		// When no "lang" preference exists yet, the device language is stored only if it appears
		// in R.array.langCode. Otherwise readData falls back to "ja".
		lang = Locale.getDefault().getLanguage();
		if (lang == null)
			lang = "";

		langs = getResources().getStringArray(R.array.langCode);

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isLangProper = false;
		if (!sharedPreferences.contains("lang")) {
			for (int i = 0; i < langs.length; i++) {
				isLangProper |= (langs[i].compareTo(lang) == 0);
			}
			if (isLangProper) {
				sharedPreferences.edit().putString("lang", lang).commit();
			}
		}
		// readData runs here before drooms and the views exist, so its reload, bar-reset and blink
		// steps find nothing to act on.
		readData();

		urlShiritori = getString(R.string.urlShiritori);
		phpMain = getString(R.string.phpMain);
		phpRooms = getString(R.string.phpRooms);
		phpDRooms = getString(R.string.phpDRooms);

		phpScore = getString(R.string.phpScore);
		phpTeam = getString(R.string.phpTeam);
		phpGeneralRule = getString(R.string.phpGeneralRule);
		phpLocalRule = getString(R.string.phpLocalRule);
		phpGameOver = getString(R.string.phpGameOver);

		session = new S(this);

		teamNames = getResources().getStringArray(R.array.arrayTeamNames);
		strStatusTitle = getString(R.string.strTitle);
		strStatusScore = getString(R.string.strTodayScore);
		strStatusTeam = getString(R.string.strTodayTeam);

		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Width 1000 with weight 1 for every room cell; see the field comment.
		tableLayoutParamsEqt = new TableRow.LayoutParams(1000, WC);
		tableLayoutParamsEqt.weight = 1f;
		return true;
	}

	private void initAnimations() {
		// The 6-argument ScaleAnimation uses absolute pivot pixels (20, 78). The pop grows to 1.2x
		// in 300 ms and repeats forever after a 5 s delay.
		animationPop = new ScaleAnimation(1, 1.2f, 1, 1.2f, 20, 78);
		animationPop.setDuration(300);
		animationPop.setInterpolator(new DecelerateInterpolator());
		animationPop.setRepeatCount(Animation.INFINITE);
		animationPop.setStartOffset(5000);

		animationClick = new ScaleAnimation(1, 0.8f, 1, 0.8f, 20, 78);
		animationClick.setDuration(100);
		animationClick.setInterpolator(new AccelerateInterpolator());

		animationFlashTeams0 = new AlphaAnimation(0.0f, 1.0f);
		animationFlashTeams0.setInterpolator(new DecelerateInterpolator());
		animationFlashTeams1 = new AlphaAnimation(0.0f, 1.0f);
		animationFlashTeams1.setInterpolator(new DecelerateInterpolator());
		animationFlashPersonal = new AlphaAnimation(0.0f, 1.0f);
		animationFlashPersonal.setInterpolator(new DecelerateInterpolator());
		// Blink from opaque to clear in 50 ms, repeated forever. update() replaces the 10 s start
		// offset through getInterval.
		animationFlashPersonalVoid = new AlphaAnimation(1.0f, 0.0f);
		animationFlashPersonalVoid.setDuration(50);
		animationFlashPersonalVoid.setRepeatCount(Animation.INFINITE);
		animationFlashPersonalVoid.setStartOffset(10000);

		animationRoomsAppear = new AlphaAnimation(0.0f, 1.0f);
		animationRoomsAppear.setDuration(700);
		animationRoomsAppear.setFillAfter(true);

		animationRoomsDisappear = new AlphaAnimation(1.0f, 0.0f);
		animationRoomsDisappear.setDuration(700);
		animationRoomsDisappear.setFillAfter(true);

	}

	/**
	 * Shows or hides the hint line. whatView pulses only for iScore in [15, 250) or [1000, 1250),
	 * so 240 shows it and 250 hides it.
	 */
	private void aiueoViewShow(boolean on) {
		if (on) {
			aiueoView.setLines(2);
			aiueoView.setVisibility(View.VISIBLE);
			if ((drooms.iScore >= 15 && drooms.iScore < 250) || (drooms.iScore >= 1000 && drooms.iScore < 1250)) {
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

	private void initView() {
		// Pixel size of the default display, used for button sizes and passed to BBSView.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();

		res = getResources();

		sanitizer = "[" + getString(R.string.sanitizer) + "]";

		cmdRecognizer = new ImageButton(this);
		cmdRecognizer.setImageDrawable(res.getDrawable(R.drawable.recognizer));

		cmdDo = new ImageButton(this);
		cmdDo.setImageResource(R.drawable.refresh6);
		cmdDo.setScaleType(ImageView.ScaleType.FIT_CENTER);

		editText = new EditText(this);
		barLayoutCommand = (LinearLayout) findViewById(R.id.barLayoutBottom);
		barLayoutCommand.setBackgroundColor(Color.argb(0, 0, 0, 0));
		// Posted so the bar is filled after onCreate returns. addCommandsOnBar uses isBBS as it is
		// when the runnable runs.
		barLayoutCommand.post(new Runnable() {
			public void run() {
				addCommandsOnBar(isBBS);
			}
		});

		topLayoutRooms = (LinearLayout) findViewById(R.id.topLayoutRooms);
		topLinks = new LinearLayout(this);
		topLayoutRooms.addView(topLinks, new LinearLayout.LayoutParams(FP, WC));
		bottomLinks = (LinearLayout) findViewById(R.id.bottomLinks);
		roomsTable = new TableLayout(context);
		// Index 0 puts the room table above topLinks.
		topLayoutRooms.addView(roomsTable, 0, new LinearLayout.LayoutParams(FP, WC));

		aiueoView = (TextView) findViewById(R.id.aiueo);
		aiueoView.setText("");
		whatView = (ImageView) findViewById(R.id.ImageViewWaht1);
		aiueoViewShow(false);
		statusTitleView = (TextView) findViewById(R.id.statusTitle);
		statusScoreView = (TextView) findViewById(R.id.statusScore);
		statusTeamView = (TextView) findViewById(R.id.statusTeam);
		statusTitleView.setText(strStatusTitle);
		statusScoreView.setText(strStatusScore);
		statusTeamView.setText(strStatusTeam);
		statusTitleViewContent = (TextView) findViewById(R.id.statusTitleContent);
		statusScoreViewContent = (TextView) findViewById(R.id.statusScoreContent);
		statusTeamViewContent = (TextView) findViewById(R.id.statusTeamContent);
		// All bars are 10 px high. The void bars start 200 px wide, and the colored bars start 0
		// wide with a neutral background until update() sizes them.
		int barHeight = 10;
		int voidBarWidth = 200;

		teamScoreBar0 = (TextView) findViewById(R.id.teamScore0);
		teamScoreBar0.setText("");
		teamScoreBar0.setWidth(0);
		teamScoreBar0.setHeight(barHeight);
		teamScoreBar0.setBackgroundDrawable(res.getDrawable(R.drawable.barvoid));

		teamScoreBarVoid = (TextView) findViewById(R.id.teamScoreVoid);
		teamScoreBarVoid.setText("");
		teamScoreBarVoid.setHeight(barHeight);
		teamScoreBarVoid.setWidth(voidBarWidth);

		teamScoreBar1 = (TextView) findViewById(R.id.teamScore1);
		teamScoreBar1.setText("");
		teamScoreBar1.setWidth(0);
		teamScoreBar1.setHeight(barHeight);
		teamScoreBar1.setBackgroundDrawable(res.getDrawable(R.drawable.barvoid));

		personalScoreBar = (TextView) findViewById(R.id.personalScore);
		personalScoreBar.setText("");
		personalScoreBar.setWidth(0);
		personalScoreBar.setHeight(barHeight);
		personalScoreBar.setBackgroundDrawable(res.getDrawable(R.drawable.barvoid));

		personalScoreBarVoid = (TextView) findViewById(R.id.personalScoreVoid);
		personalScoreBarVoid.setText("");
		personalScoreBarVoid.setHeight(barHeight);
		personalScoreBarVoid.setWidth(voidBarWidth);

		barCaptionTeams = (TextView) findViewById(R.id.barCaptionTeams);
		barCaptionTeams.setHeight(barHeight);

		barCaptionPersonal = (TextView) findViewById(R.id.barCaptionPersonal);
		barCaptionPersonal.setHeight(barHeight);

		barLayoutTeams = (LinearLayout) findViewById(R.id.barLayoutTeams);
		// getWidth is 0 before layout, so the width is read in a posted runnable. drooms already
		// exists by then, because initRooms runs later in onCreate.
		barLayoutTeams.post(new Runnable() {
			public void run() {
				barWidth = barLayoutTeams.getWidth();
				drooms.barWidth = barWidth;
			}
		});

		viewsForHideOfMainGroup = (LinearLayout) findViewById(R.id.viewsForHideOfMainGroup);
		bbsContract = new BBSContract(this);

		// Callbacks from the BBS panel. Posting only goes ahead after the contract is agreed;
		// otherwise the buttons are reset and the text stays in the box.
		BBSView.BBSViewFunction func = new BBSView.BBSViewFunction() {
			public void resetUI(boolean forBBS) {
				isBBS = forBBS;
				initEditType(forBBS);
				setButtonMode(0);
				refreshEditText();
			}

			public void OnRequestBBSUpdate() {
				bbsReload();
			}

			public void OnClickButtonPrev() {
				bbsReload();
			}

			public void OnClickButtonLatest() {
				bbsReload();
			}

			public void OnClickButtonNext() {
				bbsReload();
			}

			public void OnClickButtonPostAll() {
				if (bbsContract.isAgreed()) {
					strToPost = editText.getText().toString().trim();
					editText.setText("");
					bbsPost(strToPost, 3);
				} else {
					bbsView.resetButtons();
				}
			}

			// Friend posts use write filter 1 for team 0 and 2 for team 1. Post-to-all uses 3.
			public void OnClickButtonPostFriend() {
				if (bbsContract.isAgreed()) {
					strToPost = editText.getText().toString().trim();
					editText.setText("");
					int writeFilter;
					if (drooms.teamNumber == 0) {
						writeFilter = 1;
					} else {
						writeFilter = 2;
					}
					bbsPost(strToPost, writeFilter);
				} else {
					bbsView.resetButtons();
				}
			}

			public void OnClickButtonEmoji() {
			}

			public String sendString() {
				strToPost = editText.getText().toString().trim();
				return strToPost;
			}

			public void OnSetEdit(String text) {
				editText.setText(text);
			}
		};
		frameShiritoriMain = (FrameLayout) findViewById(R.id.frameShiritoriMain);

		// The button size passed here uses the same shorter-side rule as addCommandsOnBar.
		bbsView = new BBSView(this,
				getResources().getDrawable(R.drawable.tababbs4),
				getResources().getDrawable(R.drawable.tabthebbs4),
				getResources().getDrawable(R.drawable.tabright4),
				frameShiritoriMain,
				2, func, session, BBSView.BUTTON_DIRECTION.LEFT, viewsForHideOfMainGroup,
				displayWidth < displayHeight ? (int) (displayWidth * BUTTON_RATIO) : (int) (displayHeight * BUTTON_RATIO),
				displayWidth);

		// Issues the first BBS load, which needs version, session, manager and bids to be set
		// already.
		initBBSVisibility();
	}

	@Override
	protected void onResume() {
		isForeground = true;
		super.onResume();
		// When BBSView holds an authorized session, its access token is extended on every resume.
		if (bbsView != null && bbsView.facebook != null) {
			bbsView.facebook.extendAccessTokenIfNeeded();
		}

	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}

	/**
	 * Hides the keyboard and starts a new DpostBBSThread. Its result comes back as a "DPOSTBBS"
	 * message. An empty strPost with filter 3 acts as a reload. The field is replaced on each
	 * call, so the handler reads the most recent thread.
	 */
	public void bbsPost(String strPost, int writeFilter) {
		manager.hideSoftInputFromWindow(windowToken, 0);
		int readFilter = 3;
		boolean isPostedShiritori = false;
		int offset = 0, teamNumber = -1, sid = 0;
		String strUrlPostBBS = getString(R.string.urlShiritori) + getString(R.string.phpDPostBBS);
		int bbsPage = -1;
		dpostBBSThread = new DpostBBSThread(handler, strUrlPostBBS, version.getStringVersionCode(), session.s, lang, bids[0], strPost, writeFilter, BBSROWMAX, isPostedShiritori, readFilter, teamNumber, bids[0], offset, bbsPage, bbsView.bbsPage);
		dpostBBSThread.start();
	}

	public void bbsReload() {
		bbsPost("", 3);
	}

	/**
	 * Maps 0 to 1, 1 to 2, and every other value to 3.
	 */
	private int decodeReadFilter(int value) {
		if (value == 0) {
			return 1;
		} else if (value == 1) {
			return 2;
		} else {
			return 3;
		}
	}

	/**
	 * Lists the R.array.formulas items. Tapping one appends its text to the edit box and closes
	 * the dialog.
	 */
	private void showFormulasDialog() {
		listFormulas = new ListView(this);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.formulas, R.layout.list);
		listFormulas.setAdapter(adapter);
		listFormulas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editText.setText(editText.getText().toString() + ((TextView) view).getText().toString());
				dialogFormula.dismiss();
			}
		});
		dialogFormula = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.cmdPostFormula).setView(listFormulas).show();
	}

	private void addCommandsOnBar(boolean isBbs) {
		// Both containers are emptied before views are re-added, because addView throws if a child
		// still has a parent.
		barLayoutCommand.removeAllViews();

		// The button side comes from the shorter screen side, as with BUTTON_RATIO.
		if (displayWidth < displayHeight) {
			if (displayWidth >= 0)
				buttonWidth = (int) (displayWidth * BUTTON_RATIO);
		} else {
			if (displayHeight >= 0)
				buttonWidth = (int) (displayHeight * BUTTON_RATIO);
		}

		cmdDo.setBackgroundDrawable(res.getDrawable(R.drawable.rbk));
		cmdDo.setPadding(3, 3, 3, 3);

		cmdRecognizer.setBackgroundDrawable(res.getDrawable(R.drawable.rbk));
		cmdRecognizer.setPadding(0, 0, 0, 0);


		if (barLayoutCommandForBBS != null)
			barLayoutCommandForBBS.removeAllViews();
		barLayoutCommandForBBS = new LinearLayout(context);
		barLayoutCommandForBBS.setOrientation(LinearLayout.VERTICAL);

		// BBS mode stacks the voice and refresh buttons in a column left of a full-height edit
		// box. Lobby mode puts voice, edit box and refresh in one row of button height. The edit
		// box's weight of 50 against 1 gives it most of the spare width.
		if (isBbs) {
			cmdDo.setImageResource(R.drawable.refresh6);
			cmdDo.setScaleType(ImageView.ScaleType.FIT_CENTER);
			barLayoutCommandForBBS.addView(cmdRecognizer, createLinearLayoutParam(buttonWidth, buttonWidth, 1));
			barLayoutCommandForBBS.addView(cmdDo, createLinearLayoutParam(buttonWidth, buttonWidth, 1));
			barLayoutCommand.addView(barLayoutCommandForBBS, createLinearLayoutParam(WC, WC, 1));
			barLayoutCommand.addView(editText, createLinearLayoutParam(WC, FP, 50));
		} else {
			cmdDo.setImageResource(R.drawable.refresh6);
			cmdDo.setScaleType(ImageView.ScaleType.FIT_CENTER);
			barLayoutCommand.addView(cmdRecognizer, createLinearLayoutParam(buttonWidth, buttonWidth, 1));
			barLayoutCommand.addView(editText, createLinearLayoutParam(WC, buttonWidth, 50));
			barLayoutCommand.addView(cmdDo, createLinearLayoutParam(buttonWidth, buttonWidth, 1));
		}

	}

	/**
	 * Shorthand factories for layout parameters; the three-argument forms add a weight.
	 */
	public LinearLayout.LayoutParams createLinearLayoutParam(int width, int height) {
		return new LinearLayout.LayoutParams(width, height);
	}

	public LinearLayout.LayoutParams createLinearLayoutParam(int width, int height, int weight) {
		return new LinearLayout.LayoutParams(width, height, weight);
	}

	public TableLayout.LayoutParams createTableLayoutParam(int width, int height) {
		return new TableLayout.LayoutParams(width, height);
	}

	public TableLayout.LayoutParams createTableLayoutParam(int width, int height, int weight) {
		return new TableLayout.LayoutParams(width, height, weight);
	}

	/**
	 * Does nothing while room data has status -1. teamnumber indexes teamNames, so only 0 and 1
	 * are valid.
	 */
	private boolean setStatus(String strTitle, int score, int teamnumber) {
		if (drooms.status == -1)
			return true;
		statusTitleViewContent.setText(strTitle);
		statusScoreViewContent.setText(Integer.toString(score));
		statusTeamViewContent.setText(teamNames[teamnumber]);
		return true;
	}

	public boolean initEditText() {
		// Input is limited to 999 characters.
		InputFilter[] inputFilter = { new InputFilter.LengthFilter(999) };
		editText.setFilters(inputFilter);
		editText.setMaxWidth(200);

		editText.setBackgroundDrawable(res.getDrawable(R.drawable.myedittext));
		// Returning false leaves every key, Enter included, to the box's normal handling.
		editText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						if (editText != null && editText.length() != 0) {
						}
					}
				}
				return false;
			}
		});
		// Runs after the first layout. It records the box height, keeps the focused view's window
		// token for later keyboard hiding, and hides the keyboard now.
		editText.post(new Runnable() {
			public void run() {
				editTextHeight = editText.getHeight();
				View v = getCurrentFocus();
				if (v != null) {
					windowToken = v.getWindowToken();
					manager.hideSoftInputFromWindow(windowToken, 0);
				}
			}
		});
		editText.setLines(1);
		editText.setSingleLine(true);
		return true;
	}

	/**
	 * Disabled image buttons are drawn at alpha 64 of 255, and disabled text buttons in light
	 * gray. Enabled ones return to full alpha or black text.
	 */
	public void changeEnable(View v, boolean enabled) {
		if (v instanceof ImageButton)
			((ImageButton) v).setAlpha(enabled ? 255 : 64);
		if (v instanceof Button)
			((Button) v).setTextColor(enabled ? Color.BLACK : Color.LTGRAY);
		v.setEnabled(enabled);
	}

	/**
	 * Mode 0 enables only cmdDo, mode 1 enables both buttons, and mode 2 disables both. cmdDo's
	 * click acts in modes 0 and 1. The null checks cover calls made before the buttons exist.
	 */
	public boolean setButtonMode(int mode) {
		buttonMode = mode;
		switch (mode) {
			case 0:
				if (cmdDo != null)
					changeEnable(cmdDo, true);
				if (cmdRecognizer != null)
					changeEnable(cmdRecognizer, false);
				break;
			case 1:
				if (cmdDo != null)
					changeEnable(cmdDo, true);
				if (cmdRecognizer != null)
					changeEnable(cmdRecognizer, true);
				break;
			case 2:
				if (cmdDo != null)
					changeEnable(cmdDo, false);
				if (cmdRecognizer != null)
					changeEnable(cmdRecognizer, false);
				break;
		}
		return true;
	}

	/**
	 * Retry does not reload at once. It clears the retry count and sets isWaitingToCall, which
	 * loopAgain turns into a reload on the next tick. If drooms is missing, retry closes the
	 * activity, as Finish does.
	 */
	public void JSONError() {
		new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.app_name).setMessage(R.string.strJSONError).setPositiveButton(R.string.strJSONErrorRerty, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (drooms != null) {
					drooms.retryCount = 0;
					drooms.isWaitingToCall = true;
				} else {
					finish();
				}
			}
		}).setNegativeButton(R.string.strJSONErrorFinish, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		}).show();
	}

	/**
	 * Its only button closes the activity.
	 */
	private void connectError() {
		new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.app_name).setMessage(R.string.strErrorWeb).setPositiveButton(R.string.strYes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		}).show();
	}

	/**
	 * Its only button closes the activity.
	 */
	public void expired() {
		new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.app_name).setMessage(R.string.topExpiredMsg).setPositiveButton(R.string.strYes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		}).show();
	}

	/**
	 * Opens the credit screen with the player name. A missing activity is ignored.
	 */
	public void startCredit() {
		try {
			Intent intent = new Intent();
			intent.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.Credit");
			intent.putExtra("name", name);
			startActivityForResultWithRemoveMessage(intent, MY_INTENT_CREDIT);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Removes the pending redraw tick so update() stops while the other activity is in front.
	 * onActivityResult posts the tick again.
	 */
	private void startActivityForResultWithRemoveMessage(Intent intent, int requestCode) {
		if (mRedrawHandler.hasMessages(0))
			mRedrawHandler.removeMessages(0);
		startActivityForResult(intent, requestCode);
	}

	public void goToRoomEntrance(Room room) {
		// A null room only shows the reject message.
		if (room == null) {
			toastOut(getString(R.string.entranceReject));
		} else {
			Intent intent = new Intent();
			intent.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.RoomEntrance");
			intent.putExtra("ss", session.s);
			intent.putExtra("lang", lang);
			intent.putExtra("versionCode", version.getStringVersionCode());
			intent.putExtra("room", room);
			intent.putExtra("strAuthorizedDomains", drooms.strAuthorizedDomains);
			intent.putExtra("adId", adId);
			if (drooms.ip != null)
				intent.putExtra("ip", drooms.ip);

			// A room with a nonzero passcode and nonzero order asks for the code first. Unparsable
			// input stays 0, which never matches a nonzero code. For example code 1234 and input
			// "1234" enters with a "passcode" extra.
			if (room.passcode != 0 && room.order != 0) {
				editTextKey = new EditTextWithPasscode(context, room.passcode, intent);
				editTextKey.setInputType(InputType.TYPE_CLASS_PHONE);
				editTextKey.setWidth(100);
				new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage(R.string.entrancePasscodeCaption).setView(editTextKey).setPositiveButton(R.string.entrancePasscodeEnter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						int iInput = 0;
						try {
							iInput = Integer.parseInt(editTextKey.getText().toString());
						} catch (Exception e) {

						}
						if (iInput == editTextKey.passcode) {
							try {
								editTextKey.intent.putExtra("passcode", iInput);
								startActivityForResultWithRemoveMessage(editTextKey.intent, MY_INTENT_ENTRANCE);
								toastOut(getString(R.string.entrancePasscodeSame));
							} catch (ActivityNotFoundException e) {
							}
						} else {
							toastOut(getString(R.string.entrancePasscodeNotSame));
						}

					}
				}).setNegativeButton(R.string.entrancePasscodeCancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
			} else {
				try {
					startActivityForResultWithRemoveMessage(intent, MY_INTENT_ENTRANCE);
				} catch (ActivityNotFoundException e) {
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key except back goes to the default handling.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open BBS panel. Otherwise it finishes the activity with
			// RESULT_OK. Returning true keeps the system from also handling back.
			if (bbsView.isShownBBS()) {
				bbsView.slideIn(false);
			} else {
				setResult(RESULT_OK);
				finish();
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// isReadyMenu is set here, so initMenuVisibility can touch the items from then on.
		super.onCreateOptionsMenu(menu);
		item_lang2en = menu.add(0, MENU_ID_LANG2EN, 1, R.string.cmdMenuLang2en);
		item_lang2ja = menu.add(0, MENU_ID_LANG2JA, 2, R.string.cmdMenuLang2ja);
		item_version = menu.add(0, MENU_ID_VERSION, 3, R.string.strVersionInfo);
		item_preference = menu.add(0, MENU_ID_PREFERENCE, 4, R.string.preferenceTitle2);
		item_buttonsizelarge = menu.add(0, MENU_ID_BUTTONSIZELARGE, 5, R.string.cmdButtonSizeLarge);
		item_buttonsizesmall = menu.add(0, MENU_ID_BUTTONSIZESMALL, 6, R.string.cmdButtonSizeSmall);
		item_personalscore = menu.add(0, MENU_ID_PERSONALSCORE, 7, R.string.cmdMenuPersonalScore);
		item_teamscore = menu.add(0, MENU_ID_TEAMSCORE, 8, R.string.cmdMenuTeamScore);

		item_lang2en.setIcon(R.drawable.beam);
		item_lang2en.setIcon(R.drawable.lang2en);
		item_lang2ja.setIcon(R.drawable.lang2ja);
		item_version.setIcon(android.R.drawable.ic_menu_info_details);
		item_preference.setIcon(android.R.drawable.ic_menu_preferences);
		item_buttonsizelarge.setIcon(R.drawable.buttonsize1);
		item_buttonsizesmall.setIcon(R.drawable.buttonsize2);

		isReadyMenu = true;
		initMenuVisibility();
		return true;
	}

	/**
	 * Below 15 points the menu hides scores, version and preferences.
	 */
	private boolean isSuperBeginner() {
		return drooms != null && drooms.iScore < 15;
	}

	/**
	 * Does nothing until onCreateOptionsMenu has created the items. Language items are always
	 * hidden. Players under 15 points do not see scores, version or preferences. Only the button
	 * size not in use is offered, and with no stored value the small-size item is offered.
	 */
	private void initMenuVisibility() {
		if (isReadyMenu) {

			item_lang2ja.setVisible(false);
			item_lang2en.setVisible(false);

			boolean withoutLimitation = !isSuperBeginner();

			item_personalscore.setVisible(withoutLimitation);
			item_teamscore.setVisible(withoutLimitation);
			item_version.setVisible(withoutLimitation);
			item_preference.setVisible(withoutLimitation);
			if (sharedPreferences != null) {
				if (Integer.parseInt(sharedPreferences.getString("roomButtonSize", "2")) == 2) {
					item_buttonsizelarge.setVisible(false);
					item_buttonsizesmall.setVisible(true);
				} else {
					item_buttonsizelarge.setVisible(true);
					item_buttonsizesmall.setVisible(false);
				}
			}
		}
	}

	/**
	 * An empty post with filter 3 loads the current BBS page.
	 */
	private void initBBSVisibility() {
		bbsPost("", 3);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// The language and size items save their preference, update the menu and reload the
			// rooms. Size "2" means large and "1" small, and the table is rebuilt with the new
			// column count.
			case MENU_ID_LANG2EN:
				mlang = "en";
				if (sharedPreferences != null)
					sharedPreferences.edit().putString("lang", mlang).commit();
				initMenuVisibility();
				droomsRefresh();
				break;
			case MENU_ID_LANG2JA:
				mlang = "ja";
				if (sharedPreferences != null)
					sharedPreferences.edit().putString("lang", mlang).commit();
				initMenuVisibility();
				droomsRefresh();
				break;
			case MENU_ID_VERSION:
				// The version dialog shows the package name, then versionName and versionCode. If
				// the package lookup fails, only the name is shown.
				String msg = "";
				msg += getString(R.string.strPackageName) + "\n\n" + getPackageName() + "\n\n\n";
				try {
					PackageManager pm = this.getPackageManager();
					PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);
					msg += (getString(R.string.strVersionName) + " : " + info.versionName + "\n\n");
					msg += (getString(R.string.strVersionCode) + " : " + info.versionCode);
				} catch (Exception e) {
				}

				// Once "creditfinished" is true, the dialog also offers the BBS contract text and
				// the credit screen.
				boolean isAbleShowCredit = sharedPreferences.getBoolean("creditfinished", false);
				if (isAbleShowCredit) {
					new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.strVersionInfo).setMessage(msg).setPositiveButton(R.string.strOK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).setNegativeButton(R.string.BBScontractTitle, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface popupdialog, int whichButton) {
							new AlertDialog.Builder(ShiritoriGroup.this.context).setIcon(R.drawable.icon).setTitle(ShiritoriGroup.this.context.getString(R.string.BBScontractTitle) + " ver." + ShiritoriGroup.this.context.getString(R.string.BBScontractVersion)).setMessage(R.string.BBScontractContent).show();
						}
					}).setNeutralButton(R.string.creditStart, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							startCredit();
						}
					}).show();
				} else {
					new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.strVersionInfo).setMessage(msg).setPositiveButton(R.string.strOK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
				}
				break;
			case MENU_ID_PREFERENCE:
				try {
					Intent intent = new Intent();
					intent.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.PreferenceActivityShiritori");
					startActivityForResult(intent, MY_INTENT_PREFERENCE);
				} catch (ActivityNotFoundException e) {
				}
				break;
			case MENU_ID_BUTTONSIZELARGE:
				if (sharedPreferences != null)
					sharedPreferences.edit().putString("roomButtonSize", "2").commit();
				initMenuVisibility();
				droomsRefresh();
				break;
			case MENU_ID_BUTTONSIZESMALL:
				if (sharedPreferences != null)
					sharedPreferences.edit().putString("roomButtonSize", "1").commit();
				initMenuVisibility();
				droomsRefresh();
				break;
			case MENU_ID_PERSONALSCORE:
				startPersonalScore();
				break;
			case MENU_ID_TEAMSCORE:
				startTeamScore();
				break;
		}
		// Every item selection vibrates and is reported as handled.
		vibrate(50);
		return true;
	}

	/**
	 * Opens the Score screen with the page URL, a loading message and adId.
	 */
	private void startWebPage(String strUrl, int requestCode, String firstMessage) {
		try {
			Intent intent = new Intent();
			intent.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.Score");
			intent.putExtra("url", strUrl);
			intent.putExtra("firstMessage", firstMessage);
			intent.putExtra("adId", adId);
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
		}
	}

	private void startPersonalScore() {
		// URL: base + script + ss session token + lg content language + ver version code.
		String strUrl = getString(R.string.urlShiritori) + getString(R.string.phpScore) + "?ss=" + session.s + "&lg=" + mlang + "&ver=" + version.getStringVersionCode();
		startWebPage(strUrl, MY_INTENT_MENU_PERSONAL_SCORE, getString(R.string.topScoreSelectorLoadingPersonalScore));
	}

	private void startTeamScore() {
		String strUrl = getString(R.string.urlShiritori) + getString(R.string.phpTeam) + "?ss=" + session.s + "&lg=" + mlang + "&ver=" + version.getStringVersionCode();
		startWebPage(strUrl, MY_INTENT_MENU_TEAM_SCORE, getString(R.string.topScoreSelectorLoadingTeamScore));
	}

	/**
	 * Vibrates only while the vibration preference is on.
	 */
	public void vibrate(int msec) {
		if (vib)
			vibrator.vibrate(msec);
	}

	public void toastOut(String message) {
		// Shows the message through the MyDialogLite activity rather than a Toast. Blank or
		// whitespace-only messages are dropped.
		if (message.trim().length() > 0) {
			Intent intent = new Intent();
			intent.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.MyDialogLite");
			intent.putExtra("strMsg", message.trim());
			context.startActivity(intent);
		}
	}

	public void toastOut(int resId) {
		toastOut(context.getString(resId));
	}

	/**
	 * Re-reads the preferences and acts only on changes. A changed mlang reloads rooms, a changed
	 * sinistration rebuilds the bar, and a changed blink starts or stops the blinking. On the
	 * first call mlang is still "", so the language always counts as changed, but drooms is null
	 * then.
	 */
	private void readData() {
		boolean shouldReloadDrooms = false;
		boolean shouldResetCommandBar = false;
		boolean shouldResetBlinking = false;

		String mlangPrev = mlang;
		boolean sinistrationPrev = sinistration;
		boolean blinkPrev = blink;

		vib = sharedPreferences.getBoolean("vibration", true);
		mlang = sharedPreferences.getString("lang", "ja");
		sexh = !sharedPreferences.getBoolean("prefSexualh", true);
		sinistration = sharedPreferences.getBoolean("sinistration", false);
		blink = sharedPreferences.getBoolean("blink", true);

		shouldReloadDrooms |= (mlang.compareTo(mlangPrev) != 0);
		shouldResetCommandBar |= (sinistration ^ sinistrationPrev);
		shouldResetBlinking |= (blink ^ blinkPrev);

		if (shouldReloadDrooms && drooms != null) {
			droomsRefresh();
		}
		if (shouldResetCommandBar) {
			resetCommandBar(isBBS);
		}
		if (shouldResetBlinking && personalScoreBarVoid != null && animationFlashPersonalVoid != null) {
			if (blink) {
				personalScoreBarVoid.startAnimation(animationFlashPersonalVoid);
			} else {
				personalScoreBarVoid.clearAnimation();
			}
		}
	}

	/**
	 * Skipped until initView has found the bar layout.
	 */
	public void resetCommandBar(boolean isBbs) {
		if (barLayoutCommand != null) {
			addCommandsOnBar(isBbs);
		}
	}

	/**
	 * BBS input is multi-line with "bbsInputTextSize" (default 6 pt). Lobby input is single-line
	 * with "shiritoriTextSize" (default 8 pt). Both stored values must parse as integers.
	 */
	public void initEditType(boolean isBbs) {
		resetCommandBar(isBbs);
		if (isBbs) {
			editText.setSingleLine(false);
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PT, Integer.valueOf(sharedPreferences.getString("bbsInputTextSize", "6")));
		} else {
			editText.setSingleLine(true);
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PT, Integer.valueOf(sharedPreferences.getString("shiritoriTextSize", "8")));
		}
	}

	/**
	 * A gap of 0 or less gives 0 ms. A gap from 1 to 10000 gives 500 + 3000 * gap / 10000, so 5000
	 * gives 2000 ms. A gap over 10000 gives a flat 3000 ms.
	 */
	public long getAfterglowDuration(int gap) {
		float maxGap = 10000;
		long maxDuration = 3000;
		if (gap <= 0) {
			maxDuration = 0;
		} else if (gap <= maxGap) {
			maxDuration = 500 + (long) (maxDuration * gap / maxGap);
		}
		return maxDuration;
	}

	/**
	 * leftover is clamped to [0, fullrange] and scaled to 20000 ms. With fullrange 0 the float
	 * division yields NaN, and the long cast turns it into 0.
	 */
	public long getInterval(int fullrange, int leftover) {
		float maxInterval = 20000;
		if (leftover > fullrange) {
			leftover = fullrange;
		}
		if (leftover < 0) {
			leftover = 0;
		}
		return (long) (leftover * maxInterval / fullrange);
	}

	/**
	 * Each tick runs update(), which queues the next tick through loopAgain. sleep drops any
	 * pending tick first, so only one stays queued.
	 */
	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			update();
		}

		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}

}
