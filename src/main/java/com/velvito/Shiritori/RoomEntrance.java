/*
 * Runs the screen for one game room. It asks the server for the room's state through
 * DentranceThread requests, then rebuilds its content by room.status: a lobby, a room-making form,
 * a web game page hosted by Ringo, a ready notice or an animated result table. Each request thread
 * reports back by posting a Message whose obj names the request to handler, which sends entrance
 * replies to runByMsg and board replies to bbsView. The countdown bar's end and each
 * RefreshHandler tick call update(), which asks again with dentrance(false). Replies in statuses 1
 * and 4, and failed replies, schedule the next tick. Each new request replaces its thread field,
 * so only the latest request's fields are read.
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
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * Started with a serialized Room in the "room" extra, plus optional lang, versionCode, passcode,
 * ip, strAuthorizedDomains and adId extras. exitEntrance closes it with RESULT_OK.
 */
public class RoomEntrance extends Activity {

    private LogSora L;

    /**
     * Hides viewsForHideOfRoomEntrance while the soft keyboard is up and shows it again when the
     * keyboard goes, leaving the screen to the input bar.
     */
    private FrameLayoutDetectableSoftKey.OnSoftKeyShownListener fldsListener;
    private FrameLayoutDetectableSoftKey frameLayoutTop;

    /**
     * Hidden by the keyboard listener and by resetUI while the board is open, and passed to the
     * BBSView constructor.
     */
    private LinearLayout viewsForHideOfRoomEntrance;
    /**
     * Emptied and refilled by entranceMain on each redraw with the content of the current status.
     */
    private LinearLayout linearLayoutScroll;
    /**
     * Holds the input bar. addCommandsOnBar clears it and lays out cmdRecognizer, editText and
     * cmdDo again each time the board mode changes.
     */
    private LinearLayout linearLayoutCommand;
    private LinearLayout linearLayoutHeadStatus;
    /**
     * Receives the PlayersView built by entranceMain in statuses 1, 3, 4 and 8, and is cleared on
     * each redraw.
     */
    private LinearLayout linearLayoutPlayers;

    /**
     * Countdown bar. setTimeLimit loads the room's time limit into it, and when it reaches its
     * target OnLevelingEnd calls update(), which asks the server for the room again.
     */
    private LevelView lvTime;
    private ImageView imageIcon;
    /**
     * Shows the status text and color taken from makeStatusToDoText and makeStatusColor, both
     * indexed by room.status.
     */
    private TextView textStatus;
    /**
     * Starts speech recognition; its result is appended to editText in onActivityResult.
     */
    private ImageButton cmdRecognizer;
    /**
     * The one action button. Depending on buttonMode it reloads, sends a word or asks the entrance
     * again.
     */
    private ImageButton cmdDo;

    /**
     * Vertical column holding both buttons in the board layout. Each addCommandsOnBar call builds
     * it anew.
     */
    private LinearLayout barLayoutCommandForBBS;

    /**
     * One input box shared by game words and board posts. It is made in code rather than found in
     * the layout, and addCommandsOnBar moves it between the two bar layouts.
     */
    public EditText editText;

    /**
     * Rebuilt by entranceMain on each redraw; releaseAll releases it and sets it to null.
     */
    private PlayersView playersView;
    private PlayersView.PlayersViewFunction playersViewFunction;

    /**
     * Current room state read by nearly every method. It is replaced by clones of the room from a
     * good DentranceThread reply or from ringo; besides those clones, only tl is written here, by
     * the clamp and by setTimeLimit.
     */
    private Room room;

    private S deviceIdentity;

    /**
     * isAgreed() gates both post buttons. Without agreement the board buttons are only reset.
     */
    private BBSContract bbsContract;

    /**
     * Board panel. Its isShownBBS() decides whether cmdDo, Back and activity results act on the
     * board or on the game.
     */
    private BBSView bbsView;
    private FrameLayout frameRoomMakerBBS;
    private AdsManager adsManager;
    /**
     * Game page view, created on the first redraw in status 3 or 8 and kept for the life of the
     * screen. Each such redraw removes it from frameRoomMakerBBS and adds it back at index 1.
     */
    private Ringo ringo = null;

    /**
     * Rule values from makeTypeValue. An index into it is also an index into makeTypeManuals and
     * makeTypeManualsShort, which is how typeId finds a manual.
     */
    private int[] types;

    private String[] makeTypeManualsShort;
    private String[] makeTypeManuals;

    //ROBOT LEVEL
    private int[] aiLevles;
    /**
     * Indexed by the robot-level spinner position. aiLevles gives the value sent as rb; aiNames
     * and aiComments give the title and text of the dialog shown when the level changes.
     */
    private String[] aiNames, aiComments;
    private int aiDrawableID;
    private String aiClassName, aiComment;

    /**
     * The activity itself, kept for the inner classes that build dialogs and views.
     */
    private Context context;

    public Vibrator vibrator;
    /**
     * Copy of the "vibration" preference (default true), read once in readData. vibrate() does
     * nothing when it is false.
     */
    private boolean vib;
    public ProgressDialog dialog;
    /**
     * Own score, read once from the "score" preference (-1 when absent). It is used to check the
     * min and max score of a new room, to pick a preset max score and for the room summary in
     * standby.
     */
    private int score;
    public SharedPreferences sharedPreferences;
    private TextView textHintInDialogBox;
    private TextView textHint;
    private IBinder windowToken;
    private InputMethodManager manager;
    private Random random;
    /**
     * Inverse of the "prefSexualh" preference, so it is false when the preference is missing. It
     * is sent as sh=1 or sh=0 in the game page URL.
     */
    private boolean sexh;
    private AlertDialog alertDialogHint;
    private Resources res;

    /**
     * Latest entrance request. Every dentrance method replaces it, and runByMsg reads only this
     * one, whichever thread posted the message.
     */
    private DentranceThread dentranceThread;

    private Avatar avatar;
    /**
     * Screen size in pixels, -1 until initViews reads it. addCommandsOnBar keeps buttonWidth at 50
     * while the shorter side is still negative.
     */
    public int displayWidth = -1;
    public int displayHeight = -1;
    private CheckTime checkTime;
    private String strUrlEntrance;
    private String strUrlDget;
    private String strUrlRingo;
    private String strUrlPostBBS;
    private String lang;
    private String strVersionCode;
    private Handler handler;
    private Ringo.RingoFunction ringoFunction;
    /**
     * Current mode from setButtonMode: 0 enables only cmdDo, 1 enables both buttons, 2 enables
     * neither. It is -1 until initButton sets 2.
     */
    private int buttonMode = -1;
    private int editTextHeight = -1;
    private Spinner[] spinnersMaking;
    private final int noTimeReloadCounter=0;
    /**
     * Status drawn by the last full redraw; -1 forces the first one. entranceMain compares against
     * it to skip rebuilding the screen when the status is unchanged.
     */
    private int roomStatPrev = -1;
    private TableLayout tableLayoutMaking;
    /**
     * MAKING_ROWS_MAX + 2 rows. Indexes 0 to 10 hold one setting each, 11 the passcode check box
     * and 12 the passcode entry.
     */
    private TableRow[] tableRowsMaking;
    private TableRow.LayoutParams tableLayoutParamsL;
    private TableRow.LayoutParams tableLayoutParamsS;
    private TableRow.LayoutParams tableLayoutParamsEqt;
    /**
     * Number of room settings in the making form. Each index names the same setting in
     * makingSelectedIndexes, spinnersMaking, the caption list and the value arrays read by
     * dentrance_make_commit.
     */
    private final int MAKING_ROWS_MAX = 11;
    /**
     * Selected position per setting, all 0 at start. dentrance_make_commit turns each into a value
     * through its resource array, so each position must lie inside that array.
     */
    private int[] makingSelectedIndexes;
    private ButtonsView makeHead;
    private ButtonsView makeBottom;
    /**
     * 0 while the making screen shows the preset buttons, 1 after a preset has opened the settings
     * table. Back at 1 returns to the presets; Back at 0 rolls the room back.
     */
    private int makeStepDepth;
    /**
     * Numeric room passcode typed in the making form, 0 when the text is not a number. It is sent
     * as pc only while passcodeIsEnable is set.
     */
    private int passcode = 0;
    /**
     * Taken from the "passcode" intent extra and handed to every DentranceThread.
     */
    private int passcodeAttack = 0;
    private boolean passcodeIsEnable = false;
    /**
     * Drives the periodic refresh; RefreshHandler.sleep keeps at most one tick pending.
     */
    private RefreshHandler mRedrawHandler = null;
    /**
     * Index into types for the current rule, -1 when room.type matches none. The rule spinner also
     * sets it.
     */
    int typeId = -1;

    int buttonWidth = 50;
    /**
     * True while the board layout of the input bar is in use. resetUI sets it, and the deferred
     * first addCommandsOnBar reads it.
     */
    private boolean isBBS = false;
    /**
     * Board filters used by the requests: 3 means everyone, while 1 and 2 are chosen by room.order
     * parity (even gives 1, odd gives 2) in statuses 3 and 4. Robot posts use this write filter;
     * user posts pass their own.
     */
    private int writeFilter = 3;
    private int readFilter = 3;
    /**
     * Board id for requests. 0 means no board yet, and bbsPost then only resets the board buttons.
     * Most statuses set it to -room.rid; the making status sets it to room.bid.
     */
    private int bid = 0;
    /**
     * True from the start of a board request until its last due reply arrives; cmdDo's empty-box
     * reload is skipped meanwhile.
     */
    private boolean isReloadingBBS = false;
    /**
     * Number of board requests whose replies are not yet handled. bbsPost and bbsPostRobot each
     * add one.
     */
    private int bbsRepliesDue = 0;
    /**
     * Latest board request. The handler reads its status, board data and flags when the last due
     * reply arrives.
     */
    private DpostBBSThread dpostBBSThread;
    /**
     * Rows per board page asked from the server.
     */
    private final int BBSROWMAX = 50;
    /**
     * Button side as a share of the shorter screen side: on a 720 by 1280 screen, 720 × 0.14 =
     * 100.8, which the cast makes 100 pixels.
     */
    private final float BUTTON_RATIO = 0.14f;
    /**
     * Text taken from editText for the latest post or word. A failed board post puts it back into
     * the box, or shows it as a message for robot posts.
     */
    private String strToPost;
    /**
     * Sent as the ra parameter of the game page URL.
     */
    private String ip = "";
    private String[] strAuthorizedDomains = new String[]{""};
    private int adId = 0;
    /**
     * True while an entrance request is out. Every dentrance method returns it, and a failed
     * making check resets it without sending anything.
     */
    private boolean isReloadingMain = false;
    /**
     * Base length of the result animations. Slides and zooms last DURATION / 3 = 500 ms, and most
     * personal score lines start 1500 ms apart.
     */
    private final int DURATION = 1500;
    /**
     * Delay in ms before each player's score starts counting in the result table.
     */
    private final int TEAM_RISE = 2000;
    /**
     * Fade time of the medals in ms.
     */
    private final int MEDAL_DURATION = 500;
    private final int MEDAL_WAIT = 2000;
    private final int TEAM_BEFORE_START = 500;
    /**
     * Request codes 1 to 5 for startActivityForResult. onActivityResult checks
     * MY_INTENT_RECOGNIZER (2), and the preference screen is started with 3.
     */
    private static final int MY_INTENT_SHARE = 1;
    private static final int MY_INTENT_RECOGNIZER = MY_INTENT_SHARE + 1;
    private static final int MY_INTENT_PREFERENCE = MY_INTENT_RECOGNIZER + 1;
    private static final int MY_INTENT_CREDIT = MY_INTENT_PREFERENCE + 1;
    private static final int MY_INTENT_ENTRANCE = MY_INTENT_CREDIT + 1;
    /**
     * The congratulation row plus the two medals, which share one zoom-and-fade sequence in the
     * result table.
     */
    private final int SCORING_ANIMATION_ELEMENTS_COUNT = 3;
    private final boolean showAdOnRooms = false;
    private MenuItem item_sexy;
    private MenuItem item_preference;

    /**
     * Failed entrance replies in a row. askRetry raises it, a good reply sets 0, and the retry
     * button of the give-up dialog sets 1.
     */
    private int stateErrorCounter=0;

    /**
     * Toasted retries allowed before askRetry asks the user what to do.
     */
    private final int stateErrorCounterMax=5;
    private int goBackToRoomsCounter=0;
    private TextView tv;
    private Date prevClickedTime=new Date();
    private final boolean hiSpeedMode = false;
    /**
     * Same values as the platform's LayoutParams.MATCH_PARENT (-1) and WRAP_CONTENT (-2).
     */
    public final int FP = -1;
    public final int WC = -2;
    /**
     * Own total after the game, from dentranceThread.user.score, and the total before it; both are
     * set in the result table.
     */
    private int userScoreAfterGame;
    private int userScoreBeforeGame;
    /**
     * Set by onStop and releaseAll, cleared by onResume. While it is set, no refresh tick is
     * scheduled and runByMsg does not redraw.
     */
    private boolean isHalt = false;
    /**
     * Ten flags, all false after scenarioInit.
     */
    private boolean[] scenarioFlags;
    private static final int scenarioFlagsMax = 10;
    /**
     * The five personal lines of the result table: game score, won-team bonus, most-post bonus,
     * their sum, and the running total.
     */
    ScoreView[] scoreViewsPersonal;
    /**
     * Taken from room.bscores for the user's own order; sum adds the own game score to both
     * bonuses.
     */
    private int wonTeamBonus;
    private int mostPostBonus;
    private int sum;
    private int usps;
    private int statusPrevious = -1;


    /**
     * Builds the screen in a fixed order: the reply handler, the intent extras, the Ringo
     * callbacks, the fields and views, the loading dialog and the request URLs. The first entrance
     * request and the first refresh tick come last. The room extra is required, since the URLs
     * read room.rid right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView; the platform throws once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.roomentrance);
        context = this;

        L = new LogSora(context);
        deviceIdentity = new S(this);

        // Created on the UI thread, so messages posted by request threads are handled on that
        // thread and may touch views.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                L.v("SHI", "Recieved messages: " + msg);
                // Each request thread's message obj carries its name: DPOSTBBS for board requests,
                // DENTRANCE or one of its variants for entrance requests.
                String strMsg = msg.obj.toString();
                if (strMsg.compareTo("DPOSTBBS") == 0) {
                    // Each board thread replies once, and the fields read below are those of the
                    // latest thread, so only the last reply due is handled.
                    bbsRepliesDue--;
                    if (bbsRepliesDue > 0) {
                        return;
                    }
                    isReloadingBBS = false;

                    // Board status 1 or 5 counts as success and anything else as failure. On
                    // failure a robot's text is shown as a message, while a user's post is put
                    // back in the box so it is not lost.
                    if (dpostBBSThread.bbs.status != 1 && dpostBBSThread.bbs.status != 5) {

                        if (dpostBBSThread.isCalledByRobot) {
                            dpostBBSThread.isCalledByRobot = false;

                            toastOut(strToPost);

                        } else {
                            if (dpostBBSThread.isCalledForPost) {
                                editText.setText(strToPost);
                            }

                            // Resets the board buttons so the user can try again.
                            bbsView.resetButtons();
                        }

                    } else {
                        // lid -1 means the reply has no latest post id. The last seen id is stored
                        // per room under "lid" plus the thread's rid. With the board open, a new
                        // id is stored as seen; with it closed, avatar.autoSpeak is called and the
                        // tag is lit. Since nothing is stored in that case, this repeats on each
                        // reply until the board is opened.
                        if (dpostBBSThread.bbs.lid != -1) {

                            String lidKey = "lid" + String.valueOf(dpostBBSThread.rid);
                            if (sharedPreferences.getInt(lidKey, -1) != dpostBBSThread.bbs.lid) {

                                if (bbsView.isShownBBS()) {
                                    sharedPreferences.edit().putInt(lidKey, dpostBBSThread.bbs.lid).commit();
                                } else {
                                    avatar.autoSpeak(sharedPreferences, dpostBBSThread);
                                    bbsView.turnOnTag(true);
                                }

                            }

                        }

                        // Every good reply refreshes the board content, whether or not there is a
                        // new post.
                        bbsView.update(dpostBBSThread.bbs);
                    }

                } else if (strMsg.compareTo("DENTRANCE") == 0) {
                    // The five entrance replies share runByMsg, which checks the thread status
                    // first.
                    runByMsg(strMsg);

                } else if (strMsg.compareTo("DENTRANCE_MAKE_COMMIT") == 0) {
                    runByMsg(strMsg);

                } else if (strMsg.compareTo("DENTRANCE_MAKE_ROLLBACK") == 0) {
                    runByMsg(strMsg);

                } else if (strMsg.compareTo("DENTRANCE_MAKE_REGIST") == 0) {
                    runByMsg(strMsg);

                } else if (strMsg.compareTo("DENTRANCE_MAKE_STARTNOW") == 0) {
                    runByMsg(strMsg);

                } else if (strMsg.compareTo("DENTRANCE_PLAYING_QUIT") == 0) {
                    // The quit reply closes the screen straight away, without a status check.
                    exitEntrance();

                }

                // Runs after every message, so the hint and button mode follow the new room and
                // reload flags.
                refreshReloadCaption();

                super.handleMessage(msg);
            }

        };

        // Refresh timer; it must exist before the first dentrance call, whose reply may schedule
        // on it.
        mRedrawHandler = new RefreshHandler();

        Intent valueIntent = getIntent();
        // Required extra; a missing room makes the URL building below fail at room.rid.
        room = (Room) valueIntent.getSerializableExtra("room");
        Bundle bundle = getIntent().getExtras();
        // Extras are optional. A missing lang or versionCode leaves the field null, which string
        // concatenation writes as "null" into the URLs.
        if (bundle != null) {

            if (bundle.containsKey("lang")) {
                lang = bundle.getString("lang");

            }
            if (bundle.containsKey("versionCode")) {
                strVersionCode = bundle.getString("versionCode");

            }
            if (bundle.containsKey("passcode")) {
                passcodeAttack = bundle.getInt("passcode");

            }
            if (bundle.containsKey("ip")) {
                ip = bundle.getString("ip");

            }
            if (bundle.containsKey("strAuthorizedDomains")) {
                strAuthorizedDomains = bundle.getStringArray("strAuthorizedDomains");
            }
            if (bundle.containsKey("adId")) {
                adId = bundle.getInt("adId");
            }
        }

        // Callbacks from the game page that keep room, the board and the timer in step with it.
        ringoFunction = new Ringo.RingoFunction() {

            @Override
            public void onSlideToRight() {
                // Opens the board panel.
                bbsView.slideIn(true);
            }

            @Override
            public void onUpdateLid() {
                // Compares the last seen board id for this room, stored under "lid" followed by
                // -room.rid, with ringo's latest id. A new id reloads the first page; an unchanged
                // one turns the tag off.
                if (sharedPreferences.getInt("lid" + String.valueOf(-room.rid), -1) != ringo.room.lid) {
                    bbsReload(0);
                } else {
                    bbsView.turnOnTag(false);
                }
            }

            @Override
            public void onUpdateRoomStatus() {

            }

            @Override
            public void onUpdateTl() {
                if (ringo != null) {

                    // A positive limit under 5 s is raised to 5, so 3 becomes 5 while 12 stays 12.
                    // A negative limit asks the entrance again, and 0 does nothing.
                    if (ringo.room.tl > 0) {

                        if (ringo.room.tl <= 5) {
                            ringo.room.tl = 5;
                        }
                        setTimeLimit(ringo.room.tl);
                        L.v("SHI", "setTimeLimit(ringo.room.tl as " + String.valueOf(ringo.room.tl) + ")");

                    } else if (ringo.room.tl < 0) {
                        L.v("SHI", "ringo.room.tl < 0 then goto dentrance(false);");
                        dentrance(false);

                    }

                }

            }

            @Override
            public void onUpdateParams() {

                try {
                    // room becomes a clone of ringo's room, so the player bars and a possible
                    // redraw work from the same values.
                    room = ringo.room.clone();

                    setAdSDKVisibility(true);

                    if (playersView != null) {
                        playersView.setPscores(ringo.room);
                        playersView.updateLevel();
                    }

                    // Statuses 8, 5 and 0 ask for a redraw. entranceMain rebuilds only when the
                    // status differs from roomStatPrev, so repeated calls in the same status
                    // change nothing there.
                    if (ringo.room.status == 8 || ringo.room.status == 5 || ringo.room.status == 0) {
                        entranceMain();
                    }

                } catch (CloneNotSupportedException e) {
                    // A failed clone falls back to a fresh entrance request.
                    dentrance(false);
                }

            }

            @Override
            public void onDgetReturn(String strReturn) {

                // A set broken flag means the command failed and only an error message is shown.
                // Otherwise any command except "abosense" shows its reply in a dialog, the
                // returned score is stored as the "score" preference, and the room is copied into
                // room and the player bars.
                if (ringo.dgetThread.broken == false) {

                    if (ringo.dgetThread.strCom.compareTo("abosense") != 0) {
                        new OpenMyDialog(context, ringo.dgetThread, deviceIdentity, null, 0, true);
                    }
                    try {

                        if (sharedPreferences != null) {

                            sharedPreferences.edit().putInt("score", ringo.dgetThread.iScore).commit();
                        }

                        room = ringo.room.clone();

                        if (playersView != null) {
                            playersView.setPscores(room);
                            playersView.updateLevel();
                        }

                        if (ringo.dgetThread.status) {
                            editText.setText("");
                        }


                    } catch (CloneNotSupportedException e) {

                        dentrance(false);
                    }


                } else {

                    toastOut(context.getString(R.string.strGetUnsuccess));

                }
            }

        };

        // The order is required: initVars sets res and sharedPreferences for initViews, and
        // initViews creates cmdDo, cmdRecognizer and editText, which initButton and initEditText
        // then set up.
        initVars();

        initViews();
        initButton();
        initEditText();
        initVibrator();

        // Loading dialog; it stays up until a good entrance reply, or a failed making check,
        // dismisses it.
        showDialog();

        // Game page URL. It is built after initVars, so sexh already holds the preference, and it
        // carries the room id as rd.
        strUrlRingo = getString(R.string.urlShiritori) + getString(R.string.phpMain)
                + "?ss=" + deviceIdentity.s + "&sh=" + (sexh ? "1" : "0")
                + "&lg=" + lang + "&cl=and" + "&ver=" + strVersionCode
                + "&ad=Y"
                + "&ra=" + ip
                + "&rd=" + Integer.toString(room.rid)
        ;

        // URL for game commands sent through ringo.dget, with dc=ref and the room id.
        strUrlDget = getString(R.string.urlShiritori) + getString(R.string.phpGet)
                + "?ss=" + deviceIdentity.s
                + "&lg=" + lang
                + "&cl=and" + "&ver=" + strVersionCode
                + "&dc=ref"
                + "&rd=" + Integer.toString(room.rid)
        ;

        avatar = (Avatar) findViewById(R.id.AvatarRoomEntrance);

        // bbsView exists now, so the hint and buttons follow room.status: status 3 enables input,
        // the others lock it.
        refreshEditText();

        // Manual first request. For a room in status 0 seen by a user with a negative order it
        // sends &com=addnew.
        dentrance(true);

        // First refresh tick 30 s out, unless a reply has already scheduled one.
        if (!isHalt) {
            if (mRedrawHandler.hasMessages(RefreshHandler.REFRESH) == false) {
                mRedrawHandler.sleep(RefreshHandler.LOOPSLEEP);
            }
        }

    }

    /**
     * Loads a limit of sec seconds into room.tl and the bar, which then runs down over sec × 1000
     * ms (12 gives 12000 ms) and calls update() at the end. It does nothing once releaseAll has
     * cleared lvTime.
     */
    private void setTimeLimit(int sec) {
        if (lvTime != null) {
            room.tl = sec;
            lvTime.setCurrentLevel(sec);
            lvTime.setDurationToLeveling(sec * 1000);
        }
    }

    /**
     * Handles the reply to an entrance request named DENTRANCE, DENTRANCE_MAKE_COMMIT,
     * DENTRANCE_MAKE_ROLLBACK, DENTRANCE_MAKE_REGIST or DENTRANCE_MAKE_STARTNOW. The thread's
     * status picks the path: 1 copies the room and redraws, 3 closes the screen, and any other
     * value goes to askRetry.
     */
    private void runByMsg(String strMsg) {

        L.v("SHI", "Finished dentrance.");
        L.v("SHI", "dentranceThread.status: " + String.valueOf(dentranceThread.status));

        // The reply of an earlier request is passed over while the latest request is still out;
        // the latest one's reply follows.
        if (dentranceThread.status == -1) {
            return;
        }

        if (dentranceThread.status == 1) {

            try {

                // The new room is cloned into ringo as well, so both sides hold the same state.
                // Any limit up to 5 becomes 5; for example, 2 becomes 5.
                room = dentranceThread.room.clone();
                if (ringo != null) {
                    ringo.room = room.clone();
                }
                if (room.tl <= 5) {
                    room.tl = 5;
                }
                setTimeLimit(room.tl);
                L.v("SHI", "setTimeLimit(room.tl as " + String.valueOf(room.tl) + ")");

            } catch (CloneNotSupportedException e) {

                // A failed clone is turned into status 2 so it takes the failure path below.
                dentranceThread.status = 2;
                L.e("SHI", "Fail to room = dentranceThread.room.clone();");
            }

        }

        if (dentranceThread.status == 3) {

            // An expired session is told and the screen closes; retrying cannot help.
            toastOut(context.getString(R.string.topExpiredMsg));
            exitEntrance();

        } else if (dentranceThread.status != 1) {

            L.v("SHI", "I will ask, from runByMsg");
            askRetry();

        } else {

            stateErrorCounter = 0;

            // Cleared only on success; after a failure the extras stay, and dentrance(false)
            // carries them into the next request, so a command such as &com=make is sent again.
            dentranceThread.strExtras = "";

            if (strMsg.compareTo("DENTRANCE") == 0 || strMsg.compareTo("DENTRANCE_MAKE_COMMIT") == 0
                    || strMsg.compareTo("DENTRANCE_MAKE_ROLLBACK") == 0 || strMsg.compareTo("DENTRANCE_MAKE_REGIST") == 0
                    || strMsg.compareTo("DENTRANCE_MAKE_STARTNOW") == 0
                    ) {

                isReloadingMain = false;


                // The first good reply after showDialog removes the loading dialog.
                if (dialog != null && dialog.isShowing()) {

                    dialog.dismiss();

                }

                // A positive out is a server error code for the room; its text is shown and the
                // screen closes.
                if (room.out > 0) {

                    toastOut(getMakingErrorTextByServer(room.out));
                    exitEntrance();
                    return;

                } else {
                    // The reply to &com=exit closes the screen once it has come back good.
                    if (strMsg.compareTo("DENTRANCE_MAKE_ROLLBACK") == 0) {
                        L.w("SHI", "I will exit from Entrance due to rolling back by " + strMsg);
                        exitEntrance();
                        return;
                    }
                }

                if (statusPrevious != -1 && statusPrevious != room.status) {

                    statusPrevious = room.status;

                    if (room.status == 0 || room.status == 6) {

                        L.w("SHI", "I will exit from Entrance due to previous status is 0 or 6 by " + strMsg);
                        exitEntrance();

                    } else {

                        L.w("SHI", "Status changed. But it is not 0 or 6. so,....");
                        // No redraw while stopped; onResume asks again when the screen returns.
                        if (!isHalt) {
                            entranceMain();
                        }

                    }

                } else {

                    L.v("SHI", "No status has been changed. isHalt = " + (isHalt ? "true" : "false") + ".");
                    if (!isHalt) {
                        entranceMain();
                    }

                }

            } else {

                L.w("SHI", "unsupported message");

            }

        }

    }

    /**
     * Decides what follows a failed entrance reply. The test uses the count before it is raised:
     * with 0 to 4 failures behind, a message for that attempt is shown and the retry comes 5 s
     * later. At 5 a modal dialog offers leaving or retrying.
     */
    private void askRetry() {

        if (stateErrorCounter++ < stateErrorCounterMax) {

            L.v("SHI", "I will go to entranceMain();");

            int waitTextId;
            String strMsg = "";
            switch (stateErrorCounter) {
                case 1:
                // default shares the first case so waitTextId is always assigned before use.
                default:
                    waitTextId = R.string.entranceStateFourWaitPlease;
                    break;
                case 2:
                    waitTextId = R.string.entranceStateFourWaitPleaseSecond;
                    break;
                case 3:
                    waitTextId = R.string.entranceStateFourWaitPleaseThird;
                    break;
                case 4:
                    waitTextId = R.string.entranceStateFourWaitPleaseFourth;
                    break;
                case 5:
                    waitTextId = R.string.entranceStateFourWaitPleaseFifth;
                    break;
            }

            // The first failure shows only the wait text. Later ones add the count of tries left,
            // 5 − count + 1: the third failure shows 3, and the fifth shows 1 with the last-try
            // ending.
            if (stateErrorCounter == 1) {

                strMsg += context.getString(waitTextId);

            } else {

                strMsg += context.getString(waitTextId);
                strMsg += context.getString(R.string.entranceStateFourWaitPreSecond);
                strMsg += String.valueOf(stateErrorCounterMax - stateErrorCounter + 1);
                if (stateErrorCounter == stateErrorCounterMax) {
                    strMsg += context.getString(R.string.entranceStateFourWaitPostLast);
                } else {
                    strMsg += context.getString(R.string.entranceStateFourWaitPost);
                }

            }

            toastOut(strMsg);
            if (!isHalt) {
                // sleep replaces any pending 30 s tick, so the retry comes after 5 s.
                mRedrawHandler.sleep(RefreshHandler.LOOPSLEEP_RETRY);
            }

        } else {

            L.v("SHI", "Danger!! We have to judge in manually.");
            // Not cancelable, so the user must pick one of the two buttons.
            new AlertDialog.Builder(context)
                    .setIcon(R.drawable.icon)
                    .setTitle(R.string.entranceStateFour)
                    .setMessage(R.string.entranceStateFourCaption)

                    .setPositiveButton(R.string.entranceStateFourEscape, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {

                                    L.w("SHI", "I will go to exit Entrance by user order.");
                                    exitEntrance();

                                }
                            }
                    )

                    .setNeutralButton(R.string.entranceStateFourRetry, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {

                                    L.w("SHI", "I will retry.");
                                    // A count of 1 makes the next failure the second, leaving four
                                    // toasted retries before this dialog returns.
                                    stateErrorCounter = 1;

                                    if (!isHalt) {
                                        mRedrawHandler.sleep(RefreshHandler.LOOPSLEEP_RETRY);
                                    }

                                }
                            }
                    )

                    .setCancelable(false)
                    .show();

        }

    }

    /**
     * Loads preferences, resources and fixed URLs before any view is built.
     */
    private void initVars() {

        res = getResources();

        // Entrance URL with only ss and ver. The rest of each request goes to DentranceThread as
        // the room, passcodeAttack and strExtras.
        strUrlEntrance = getString(R.string.urlShiritori) + getString(R.string.phpDEntrance)
                + "?ss=" + deviceIdentity.s
                + "&ver=" + strVersionCode
        ;

        strUrlPostBBS = getString(R.string.urlShiritori) + getString(R.string.phpDPostBBS);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        checkTime = new CheckTime(sharedPreferences);

        readData();

        makingSelectedIndexes = new int[MAKING_ROWS_MAX];
        for (int i = 0; i < MAKING_ROWS_MAX; i++) {
            makingSelectedIndexes[i] = 0;
        }

        tableLayoutParamsL = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        tableLayoutParamsL.weight = 3;
        tableLayoutParamsS = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        tableLayoutParamsS.weight = 1;
        // Used for both cells of every two-column scoring row; the equal weights put the two teams
        // side by side in matching columns.
        tableLayoutParamsEqt = new TableRow.LayoutParams(
                1000,
                TableRow.LayoutParams.WRAP_CONTENT);
        tableLayoutParamsEqt.weight = 1;
        random = new Random();

        aiNames = res.getStringArray(R.array.makeRobotLevelText);
        aiComments = res.getStringArray(R.array.makeRobotCommentText);
        aiLevles = getResources().getIntArray(R.array.makeRobotLevelValue);
        makeTypeManuals = res.getStringArray(R.array.makeTypeManual);
        makeTypeManualsShort = res.getStringArray(R.array.makeTypeManualShort);
        types = getResources().getIntArray(R.array.makeTypeValue);

        scenarioInit();

        // Entering the screen clears the standby flag that standby() sets when leaving.
        sharedPreferences.edit().putBoolean("standby", false).commit();

    }


    /**
     * Turns a server error code into "(code)\n" plus its text. It finds the code in
     * makeErrorByServerValue and takes the text at the same index of makeErrorByServerText, so eid
     * 3 gives "(3)\n" followed by the entry whose value is 3. An unknown code gets the default
     * text.
     */
    private String getMakingErrorTextByServer(int eid) {

        String text;
        String[] makingErrorTexts = res.getStringArray(R.array.makeErrorByServerText);
        int[] makingErrorValues = res.getIntArray(R.array.makeErrorByServerValue);
        String strHead = "(" + String.valueOf(eid) + ")\n";

        // The first match wins; the text array must be at least as long as the value array.
        for (int i = 0; i < makingErrorValues.length; i++) {
            if (makingErrorValues[i] == eid) {
                text = strHead + makingErrorTexts[i];
                return text;
            }
        }

        text = strHead + getString(R.string.makeErrorByServerTextDefault);
        return text;

    }

    /**
     * Same lookup for errors found on the device, with its own arrays and default text.
     * entranceMain uses codes 1, 2, 4, 6 and 8.
     */
    private String getMakingErrorTextByClient(int eid) {

        String text;
        String[] makingErrorTexts = res.getStringArray(R.array.makeErrorByClientText);
        int[] makingErrorValues = res.getIntArray(R.array.makeErrorByClientValue);
        String strHead = "(" + String.valueOf(eid) + ")\n";

        for (int i = 0; i < makingErrorValues.length; i++) {
            if (makingErrorValues[i] == eid) {
                text = strHead + makingErrorTexts[i];
                return text;
            }
        }

        text = strHead + getString(R.string.makeErrorByClientTextDefault);
        return text;

    }

    /**
     * Creates or finds every view the screen keeps, and wires up the board, the ads and the
     * keyboard listener.
     */
    private void initViews() {

        //DISPLAY SIZE
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Size of the default display in pixels, used for button sizes.
        Display display = wm.getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();

        fldsListener = new FrameLayoutDetectableSoftKey.OnSoftKeyShownListener() {
            public void onSoftKeyShown(boolean ifShown) {

                if (ifShown) {

                    viewsForHideOfRoomEntrance.setVisibility(View.GONE);

                } else {

                    viewsForHideOfRoomEntrance.setVisibility(View.VISIBLE);

                }

            }
        };
        frameLayoutTop = (FrameLayoutDetectableSoftKey) findViewById(R.id.RoomEntranceFrameLayoutTop);
        frameLayoutTop.setListener(fldsListener);

        linearLayoutScroll = (LinearLayout) findViewById(R.id.RoomEntranceLinearLayoutScroll);

        linearLayoutCommand = (LinearLayout) findViewById(R.id.RoomEntranceLinearLayoutCommand);

        linearLayoutHeadStatus = (LinearLayout) findViewById(R.id.RoomEntranceLinearLayoutHeadStatus);

        linearLayoutPlayers = (LinearLayout) findViewById(R.id.RoomEntranceLinearLayoutPlayers);

        // Made in code and placed into the bar later by addCommandsOnBar, which moves it between
        // two layouts.
        editText = new EditText(this);

        // When the bar reaches its target, the room is fetched again, so a running time limit ends
        // in a fresh entrance request.
        LevelView.LevelViewFunction lvTimeFunction = new LevelView.LevelViewFunction() {
            @Override
            public void OnLevelingEnd(LevelView v) {

                L.v("SHI", "Called back from Level View.");
                update();

            }
        };
        lvTime = new LevelView(this, lvTimeFunction);
        lvTime.strFormats[1] = "%.0f\u79d2 ";
        lvTime.setCooperation(LevelView.COOPERATION.SINGLE);
        lvTime.setMajor(LevelView.MAJOR.LEFT);
        lvTime.setLevelDrawable(LevelView.WHICH.CENTER, res.getDrawable(R.drawable.bar4));
        lvTime.setLevelDrawable(LevelView.WHICH.MAJOR, res.getDrawable(R.drawable.bar1));
        // Starts at 100 and runs to 0 over 100 s until setTimeLimit loads the room's limit.
        lvTime.setMaxLevel(100);
        lvTime.setCurrentLevel(100);
        lvTime.setTargetLevel(0);
        lvTime.setDurationToLeveling(100000);
        lvTime.isAuto = true;
        lvTime.startLeveling();
        // Placed at index 1 among the head status row's children.
        linearLayoutHeadStatus.addView(lvTime, 1, new FrameLayout.LayoutParams(FP, WC, Gravity.CENTER));

        imageIcon = (ImageView) findViewById(R.id.RoomEntranceImageIcon);

        textStatus = (TextView) findViewById(R.id.RoomEntranceTextStatus);

        cmdRecognizer = new ImageButton(this);
        cmdRecognizer.setImageDrawable(res.getDrawable(R.drawable.recognizer));

        cmdDo = new ImageButton(this);
        cmdDo.setImageResource(R.drawable.refresh4);
        cmdDo.setScaleType(ImageView.ScaleType.FIT_CENTER);

        linearLayoutCommand = (LinearLayout) findViewById(R.id.RoomEntranceLinearLayoutCommand);
        linearLayoutCommand.setBackgroundColor(Color.argb(0, 0, 0, 0));
        // Deferred to the UI message queue, so the bar is built after onCreate returns, using
        // isBBS as it stands then.
        linearLayoutCommand.post(new Runnable() {
            public void run() {

                addCommandsOnBar(isBBS);

            }
        });

        adsManager = (AdsManager) findViewById(R.id.RoomMakerLinearLayoutAd);
        // Ads refresh every 60 s; forced refreshes are off.
        adsManager.setForceRefreshCountMax(0);
        adsManager.setIntervalForchRefresh(0);
        adsManager.setIntervalRefresh(60*1000);
        adsManager.createAd(adId);

        viewsForHideOfRoomEntrance = (LinearLayout) findViewById(R.id.viewsForHideOfRoomEntrance);

        bbsContract = new BBSContract(this);

        frameRoomMakerBBS = (FrameLayout) findViewById(R.id.RoomMakerBBS);

        // Board panel whose buttons share the bar's size, 0.14 of the shorter screen side. The
        // callbacks below connect its buttons to editText and to the board requests.
        bbsView = new BBSView(this,
                getResources().getDrawable(R.drawable.tababbs4),
                getResources().getDrawable(R.drawable.tabthebbs4),
                getResources().getDrawable(R.drawable.tabright4),
                frameRoomMakerBBS,
                1,
                new BBSView.BBSViewFunction() {

                    @Override
                    public String sendString() {
                        // Hands the trimmed box text to the board and keeps it in strToPost.
                        strToPost = editText.getText().toString().trim();
                        return strToPost;
                    }

                    @Override
                    public void OnSetEdit(String str) {
                        editText.setText(str);
                    }

                    @Override
                    public void OnClickButtonPostFriend() {

                        // Posting needs the board rules agreed; without that, the buttons are only
                        // reset. The box is emptied at once, and a failed post puts strToPost
                        // back.
                        if (bbsContract.isAgreed()) {

                            strToPost = editText.getText().toString().trim();
                            editText.setText("");

                            // Team post with write filter 1 for even orders and 2 for odd ones;
                            // order 3 gives 2.
                            bbsPost(strToPost, room.order % 2 == 0 ? 1 : 2);

                        } else {
                            bbsView.resetButtons();
                        }

                    }

                    @Override
                    public void OnClickButtonPostAll() {

                        if (bbsContract.isAgreed()) {

                            strToPost = editText.getText().toString().trim();
                            editText.setText("");

                            // Post for all readers, write filter 3.
                            bbsPost(strToPost, 3);

                        } else {
                            bbsView.resetButtons();
                        }

                    }

                    @Override
                    public void OnClickButtonNext() {
                        // Next and Prev both reload the page number bbsView currently holds in
                        // bbsPage.
                        bbsReload(bbsView.bbsPage);
                    }

                    @Override
                    public void OnClickButtonLatest() {
                        bbsReload(0);
                    }

                    @Override
                    public void OnClickButtonPrev() {
                        bbsReload(bbsView.bbsPage);
                    }

                    @Override
                    public void OnRequestBBSUpdate() {
                        bbsReload(0);
                    }

                    @Override
                    public void resetUI(boolean forBBS) {
                        // Opening the board hides the ads and the room views. Closing it shows the
                        // ads, but shows the room views only when the game page is visible.
                        isBBS = forBBS;
                        initEditType(forBBS);
                        if (forBBS) {
                            setAdSDKVisibility(false);
                            viewsForHideOfRoomEntrance.setVisibility(View.GONE);
                        } else {
                            setAdSDKVisibility(true);
                            if (ringo != null && ringo.webview != null) {
                                if (ringo.webview.getVisibility() == View.VISIBLE) {
                                    viewsForHideOfRoomEntrance.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                    }

					@Override
					public void OnClickButtonEmoji() {
					}

                },
                deviceIdentity,
                BBSView.BUTTON_DIRECTION.LEFT,
                viewsForHideOfRoomEntrance,
                (displayWidth < displayHeight) ? (int) (displayWidth * BUTTON_RATIO) : (int) (displayHeight * BUTTON_RATIO),
                displayWidth
        );

        // One hint view reused across statuses; each redraw adds it back to linearLayoutScroll.
        textHint = new TextView(this);
        textHint.setTextColor(Color.BLACK);
        textHint.setPadding(35, 45, 35, 0);

        textHintInDialogBox = new TextView(this);
        textHintInDialogBox.setTextColor(Color.WHITE);
        alertDialogHint = new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.app_name)
                .setView(textHintInDialogBox)
                .create();

        playersViewFunction = new PlayersView.PlayersViewFunction() {

            @Override
            public void OnLevelingsEnd() {
            }

        };

    }

    /**
     * Rebuilds the bar for the chosen mode, then sets up the box. The board gets multiple lines
     * and the "bbsInputTextSize" preference (default 6 pt); the game gets a single line and
     * "shiritoriTextSize" (default 8 pt). A preference string that is not a whole number makes
     * Integer.valueOf throw.
     */
    private void initEditType(boolean isBbs) {

        resetCommandBar(isBbs);
        if (isBbs) {
            editText.setSingleLine(false);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PT,
                    Integer.valueOf(sharedPreferences.getString("bbsInputTextSize", "6")));
        } else {
            editText.setSingleLine(true);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PT,
                    Integer.valueOf(sharedPreferences.getString("shiritoriTextSize", "8")));
        }
        refreshEditText();

    }

    /**
     * Picks the hint, whether the box takes input, and the button mode. The open board and status
     * 3 enable typing with mode 1. Every other case, including the time before bbsView exists,
     * locks the box with mode 0, where cmdDo only asks the entrance again.
     */
    private void refreshEditText() {

        editText.setEnabled(true);

        if (bbsView != null) {
            if (bbsView.isShownBBS()) {
                editText.setHint(R.string.entrancePlayingEnterBBS);
                setButtonMode(1);
            } else {
                if (room.status == 3) {
                    editText.setHint(R.string.entrancePlayingEnterTheNextWord);
                    setButtonMode(1);
                } else {
                    editText.setHint(R.string.entrancePlayingEnterProtected);
                    editText.setEnabled(false);
                    setButtonMode(0);
                }
            }
        } else {
            editText.setHint(R.string.entrancePlayingEnterProtected);
            editText.setEnabled(false);
            setButtonMode(0);
        }

    }

    /**
     * Skips while the bar layout has not been found.
     */
    public void resetCommandBar(boolean isBbs) {

        if (linearLayoutCommand != null) {

            addCommandsOnBar(isBbs);

        }

    }

    /**
     * Wires both bar buttons and starts in mode 2; the refreshEditText call later in onCreate sets
     * the real mode.
     */
    public boolean initButton() {

        cmdDo.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {

                        prevClickedTime = new Date();

                        // A short 50 ms buzz as click feedback, when vibration is on.
                        vibrate(50);

                        if (editText != null) {

                            // In mode 1 an empty box means reload. That reloads the board when no
                            // board reload is in flight, the game page for statuses 3, 8 and 5, or
                            // the entrance otherwise. With text on the board, this button only
                            // reloads page 0; posting is done by the board's own buttons. With
                            // text in the game, the word is sent; onDgetReturn clears the box when
                            // the server takes it. In mode 0 it asks the entrance again.
                            switch (buttonMode) {
                                case 1:

                                    strToPost = editText.getText().toString().trim();

                                    if (strToPost.length() == 0) {

                                        if (bbsView.isShownBBS()) {

                                            if (!isReloadingBBS) {
                                                bbsReload(0);
                                            }

                                        } else {

                                            if (room.status == 3 || room.status == 8 || room.status == 5) {
                                                if (ringo != null) {
                                                	// Clears the page cache before reloading, so the
                                                	// game page is fetched fresh.
                                                	ringo.webview.clearCache(true);
                                                	ringo.reload();
                                                }
                                            } else {
                                                dentrance(false);
                                            }

                                        }
                                    } else {

                                        if (bbsView.isShownBBS()) {

                                            bbsReload(0);

                                        } else {
                                            dgetPost(strToPost);
                                        }
                                    }


                                    break;
                                case 0:
                                    dentrance(false);
                                    break;
                                default:
                                    break;
                            }

                        }

                    }
                }
        );

        cmdRecognizer.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // Free-form speech prompt. The platform picks the recognizer, and a
                            // device without one gets an error message.
                            Intent intentRecog = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                            intentRecog.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                            intentRecog.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.cmdRecognize));
                            startActivityForResult(intentRecog, MY_INTENT_RECOGNIZER);
                        } catch (ActivityNotFoundException e) {
                            toastOut(getString(R.string.strRecognizerError));
                        }
                    }
                }
        );

        // Both buttons stay disabled until a mode is chosen.
        setButtonMode(2);

        return true;

    }

    /**
     * Stores the mode that cmdDo's click acts on and shows it: 0 enables only cmdDo, 1 enables
     * both, 2 disables both. Any other value is stored with no visual change and makes cmdDo do
     * nothing.
     */
    public boolean setButtonMode(int i) {

        buttonMode = i;

        switch (buttonMode) {
            case 0:

                if (cmdDo != null) {
                    changeEnable(cmdDo, true);
                }

                if (cmdRecognizer != null) {
                    changeEnable(cmdRecognizer, false);
                }

                break;

            case 1:

                if (cmdDo != null) {
                    changeEnable(cmdDo, true);
                }

                if (cmdRecognizer != null) {
                    changeEnable(cmdRecognizer, true);
                }

                break;

            case 2:

                if (cmdDo != null) {
                    changeEnable(cmdDo, false);
                }

                if (cmdRecognizer != null) {
                    changeEnable(cmdRecognizer, false);
                }

                break;

            default:
                break;
        }

        return true;

    }

    /**
     * Dims disabled image buttons to alpha 64 of 255 and greys text buttons, then sets the enabled
     * state itself.
     */
    public void changeEnable(View v, boolean enabled) {

        if (v instanceof ImageButton) {
            ((ImageButton) v).setAlpha(enabled ? 255 : 64);
        }

        if (v instanceof Button) {
            ((Button) v).setTextColor(enabled ? Color.BLACK : Color.LTGRAY);
        }

        v.setEnabled(enabled);

    }

    public void initVibrator() {

        // Vibrator service, followed by a 100 ms buzz on entry when vibration is on.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        vibrate(100);

    }

    /**
     * Sets the box's limits and its default single-line state; initEditType later changes lines
     * and text size per mode.
     */
    public boolean initEditText() {

        InputFilter[] inputFilter = new InputFilter[1];
        // At most 999 characters.
        inputFilter[0] = new InputFilter.LengthFilter(999);
        editText.setFilters(inputFilter);
        editText.setMaxWidth(200);
        editText.setText("");

        editText.setBackgroundDrawable(res.getDrawable(R.drawable.myedittext));

        editText.setOnKeyListener(new EditText.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_UP)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)
                        ) {

                    if (editText != null && editText.length() != 0) {
                        bbsView.isShownBBS();
                    }

                }

                // Returning false leaves every key, Enter included, to the box's normal handling.
                return false;
            }
        });

        // Runs after layout, when the box has a height, and hides the keyboard that focus may have
        // opened. The token kept here is reused in status 5.
        editText.post(new Runnable() {

            public void run() {

                editTextHeight = editText.getHeight();

                manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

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
     * GONE rather than INVISIBLE, so the hidden ad gives its space to the rest of the layout.
     */
    private void setAdSDKVisibility(boolean bool) {

        if (adsManager != null) {

            if (bool) {
                adsManager.setVisibility(View.VISIBLE);
            } else {
                adsManager.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Routes activity results. ringo sees every request code first, and a good speech result is
     * appended to the box. Any other result goes to an authorizeCallback: the game page's when the
     * board is closed, the board's when it is open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // ringo gets the request code even for speech results.
        if (ringo != null) ringo.onActivityResult(requestCode);

        if (
                (requestCode == MY_INTENT_RECOGNIZER) &&
                        (resultCode == RESULT_OK)
                ) {
            // The platform lists results best guess first, so the first one is taken; a box
            // holding "ab" and a result "cd" give "abcd".
            ArrayList<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            editText.setText(editText.getText() + results.get(0));
            refreshEditText();

        } else {

            // With no board panel, or with it closed, the result belongs to the game page.
            boolean fromWeb = false;
            if (bbsView == null) {
                fromWeb = true;
            } else if (!bbsView.isShownBBS()) {
                fromWeb = true;
            }

            if (fromWeb) {

                if (ringo != null && ringo.javaScript != null) {
                    //Facebook's default authorization request code
                    if (requestCode == MyFacebook.DEFAULT_AUTH_ACTIVITY_CODE) {
                        ringo.javaScript.facebook.authorizeCallback(requestCode, resultCode, data);
                    }
                }

            } else if (bbsView.facebook != null) {
                if (requestCode == MyFacebook.DEFAULT_AUTH_ACTIVITY_CODE) {
                    bbsView.facebook.authorizeCallback(requestCode, resultCode, data);
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Sends the word as the game page's "word" command. Without ringo, that is before the first
     * redraw in status 3 or 8, nothing is sent.
     */
    public void dgetPost(String post) {

        if (ringo != null) {
            ringo.dget("word", post, true);
        }

    }

    /**
     * Starts a board request that posts strPost, or only reloads when it is empty, for board bid
     * on page bbsView.bbsPage. The team comes from order parity.
     */
    public void bbsPost(String strPost, int writeFilter) {

        // bid 0 means no board is chosen yet; nothing is sent and the board buttons are reset.
        if (bid == 0) {

            bbsView.resetButtons();

        } else {

            int gidHere;
            // gid is -1 in statuses 2, 0 and 6, and room.gid otherwise.
            if (room.status == 2 || room.status == 0 || room.status == 6) {
                gidHere = -1;
            } else {
                gidHere = room.gid;
            }

            dpostBBSThread = new DpostBBSThread(handler, strUrlPostBBS, strVersionCode, deviceIdentity.s, lang, bid, strPost,
                    writeFilter, BBSROWMAX, room.isGroup, readFilter, room.order % 2, room.rid, room.fid, gidHere, bbsView.bbsPage);
            dpostBBSThread.start();
            // Each request adds one due reply; the handler acts only when the count falls back to
            // 0.
            bbsRepliesDue++;
            isReloadingBBS = true;
            refreshReloadCaption();

        }

    }

    /**
     * Posts text under another ss value, only in statuses other than 2, 0 and 6. isCalledByRobot
     * makes a failed reply show the text as a message instead of putting it in the user's box.
     */
    public void bbsPostRobot(String strPost, String ssOfRobot) {

        if (room.status != 2 && room.status != 0 && room.status != 6) {
            dpostBBSThread = new DpostBBSThread(handler, strUrlPostBBS, strVersionCode, ssOfRobot, lang, bid, strPost,
                    writeFilter, BBSROWMAX, room.isGroup, readFilter, room.order % 2, room.rid, room.fid, room.gid, bbsView.bbsPage);
            dpostBBSThread.isCalledByRobot = true;
            dpostBBSThread.start();
            bbsRepliesDue++;
            strToPost = strPost;
            isReloadingBBS = true;
            refreshReloadCaption();

        }

    }

    /**
     * Maps 0 to 1, 1 to 2 and every other value to 3.
     */
    private int decodeReadFilter(int tgn) {

        int r;
        switch (tgn) {
            case 0:
                r = 1;
                break;
            case 1:
                r = 2;
                break;
            default:
                r = 3;
                break;
        }

        return r;

    }

    /**
     * A reload is an empty post with write filter 3 on the given page, so, like any post, it needs
     * a non-zero bid.
     */
    public void bbsReload(int page) {

        bbsView.bbsPage = page;
        bbsPost("", 3);

    }

    public void refreshReloadCaption() {

        refreshEditText();
    }

    /**
     * Ten flags, all false.
     */
    private void scenarioInit() {

        scenarioFlags = new boolean[scenarioFlagsMax];
        for (int i = 0; i < scenarioFlagsMax; i++) {
            scenarioFlags[i] = false;
        }

    }

    /**
     * Picks a fixed 32-character string by rlv and chr. rlv 7 and 8 each have their own string for
     * chr 1 to 3; every other combination falls back to one shared string.
     */
    private String scenarioSs(int rlv, int chr) {

        String strSs;
        switch (rlv) {

            case 7://SINGLE MODE
                switch (chr) {
                    case 1:
                        strSs = "0000000000000000000000000000001b";
                        break;
                    case 2:
                        strSs = "0000000000000000000000000000001c";
                        break;
                    case 3:
                        strSs = "0000000000000000000000000000001d";
                        break;
                    default:
                        strSs = "00000000000000000000000000000015";
                        break;
                }
                break;

            case 8:
                switch (chr) {
                    case 1:
                        strSs = "0000000000000000000000000000001e";
                        break;
                    case 2:
                        strSs = "0000000000000000000000000000001f";
                        break;
                    case 3:
                        strSs = "00000000000000000000000000000020";
                        break;
                    default:
                        strSs = "00000000000000000000000000000015";
                        break;
                }
                break;

            default:

                strSs = "00000000000000000000000000000015";

                break;
        }

        return strSs;

    }

    /**
     * Shared target of the countdown bar's end and the refresh tick: a non-manual entrance
     * request.
     */
    private void update() {

        dentrance(false);

    }

    /**
     * Handles Back in order of priority: close the open board, go back in the game page's history,
     * step back or roll back in the making form, then apply per-status rules for a user with an
     * order in a live room. Returning true means the key was used and the screen stays.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean fRet = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (bbsView != null && bbsView.isShownBBS()) {

                bbsView.slideIn(false);

            } else if (ringo != null && ringo.webview.canGoBack()) {

                ringo.webview.goBack();

            } else if (room.order >= 0 && room.status == 2) {//MAKING

                // At depth 1 the rows hidden by the presets (max score, opponent kind, theme and
                // both passcode rows) are shown again, and the preset buttons return.
                if (makeStepDepth == 1) {

                    tableRowsMaking[6].setVisibility(View.VISIBLE);

                    tableRowsMaking[9].setVisibility(View.VISIBLE);
                    tableRowsMaking[10].setVisibility(View.VISIBLE);
                    tableRowsMaking[11].setVisibility(View.VISIBLE);
                    tableRowsMaking[12].setVisibility(View.VISIBLE);


                    makeStepDepth = 0;
                    makeHead.setVisibility(View.VISIBLE);
                    makeBottom.setVisibility(View.GONE);

                    tableLayoutMaking.setVisibility(View.GONE);
                    textHint.setText(R.string.entranceMakeHint);

                } else {

                    // At depth 0, Back abandons the room: the loading dialog, then &com=exit,
                    // whose good reply closes the screen.
                    showDialog();
                    dentrance_make_rollback();

                }

            } else if (room.order >= 0 && room.status != 0 && room.status != 6 && room.status != 7) {

                int backErrorTextId = R.string.entranceBackError;

                switch (room.status) {

                    case 1://STANDBY

                        // In standby the host and the others get the same two choices with
                        // different texts: wait outside with standby(), or leave with &com=exit.
                        if (room.order == 0) {

                            new AlertDialog.Builder(context)
                                    .setIcon(R.drawable.icon)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.entranceWantedBackErrorHost)

                                    .setPositiveButton(R.string.entranceWantedBackErrorHostTemp, new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                    standby();

                                                }
                                            }
                                    )

                                    .setNeutralButton(R.string.entranceWantedBackErrorHostExit, new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                    dentrance_make_rollback();

                                                }
                                            }
                                    )

                                    .setCancelable(true)
                                    .show();

                            fRet = true;

                            return fRet;

                        } else {

                            new AlertDialog.Builder(context)
                                    .setIcon(R.drawable.icon)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.entranceWantedBackErrorNotHost)

                                    .setPositiveButton(R.string.entranceWantedBackErrorNotHostTemp, new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                    standby();

                                                }
                                            }
                                    )

                                    .setNeutralButton(R.string.entranceWantedBackErrorNotHostExit, new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                    dentrance_make_rollback();

                                                }
                                            }
                                    )

                                    .setCancelable(true)
                                    .show();

                            fRet = true;

                            return fRet;

                        }

                    case 2://MAKING

                        if (room.order == 0) {
                            backErrorTextId = R.string.entranceMakeBackErrorHost;
                        }

                        break;

                    case 3://PLAYING
                        // When room.human is 1, the host is asked whether to quit the game; anyone
                        // else in status 3 gets the default Back handling.
                        if (room.human == 1 && room.order == 0) {
                            backErrorTextId = 0;
                            break;
                        }
                        return super.onKeyDown(keyCode, event);
                    case 4://READY
                        backErrorTextId = R.string.entranceReadyBackError;
                        break;
                    case 5://TALK
                        backErrorTextId = R.string.entranceTalkBackError;
                        break;
                    case 8://SCORING
                        backErrorTextId = R.string.entranceScoringBackError;
                        break;
                    default:
                        break;
                }

                // Statuses 4, 5 and 8 only show a message and keep the screen. The playing host
                // gets no message, only the dialog below.
                if (backErrorTextId != 0) {
                    toastOut(res.getString(backErrorTextId));
                }

                if (room.status == 3 && room.human == 1 && room.order == 0) {

                    new AlertDialog.Builder(context)
                            .setIcon(R.drawable.icon)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.entrancePlayingExitCaption)

                            .setPositiveButton(R.string.entrancePlayingExitYes, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            // Sends &com=quit; its reply closes the screen in the
                                            // handler.
                                            dentrance_playing_quit();

                                        }
                                    }
                            )

                            .setNeutralButton(R.string.entrancePlayingExitRet, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            // Leaves without sending anything to the server.
                                            exitEntrance();

                                        }
                                    }
                            )

                            .setCancelable(true)

                            .show();

                }

            } else {

                // No order, or a room in status 0, 6 or 7: default Back handling.
                fRet = super.onKeyDown(keyCode, event);

            }


        } else {

            fRet = super.onKeyDown(keyCode, event);
        }

        return fRet;

    }

    /**
     * Leaves the screen while keeping the place in a standby room; ShiritoriService then watches
     * the room and tells when it is ready or playing.
     */
    private void standby() {
        // Set before the service starts; initVars clears it the next time this screen opens.
        sharedPreferences.edit().putBoolean("standby", true).commit();
        checkTime.checkOK(false);

        Intent intent = new Intent(this, ShiritoriService.class);
        startService(intent);
        exitEntrance();
    }

    /**
     * Reads the three preferences; readData runs once from initVars.
     */
    private void readData() {

        vib = sharedPreferences.getBoolean("vibration", true);
        // A missing preference counts as true, so sexh becomes false.
        sexh = !sharedPreferences.getBoolean("prefSexualh", true);
        score = sharedPreferences.getInt("score", -1);

    }

    public void vibrate(int msec) {

        if (vib) {
            vibrator.vibrate(msec);
        }

    }

    /**
     * Shows a message by starting the MyDialogLite activity with the trimmed text. Empty or blank
     * text, such as "  ", shows nothing.
     */
    public void toastOut(String str) {

        if (str.trim().length() > 0) {

            Intent i = new Intent();
            i.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.MyDialogLite");
            i.putExtra("strMsg", str.trim());
            context.startActivity(i);

        }

    }

    /**
     * Adds two items. The preference item gets order MENU_ID_PREFERENCE + 2 = 4, so it sorts after
     * the first. Visibility follows the room status through initMenuVisibility.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        item_sexy = menu.add(0, MENU_ID_SEXY, 0, R.string.cmdMenuSexy);
        item_preference = menu.add(0, MENU_ID_PREFERENCE, MENU_ID_PREFERENCE + 2, R.string.preferenceTitle2);

        item_sexy.setIcon(R.drawable.beam);
        item_preference.setIcon(android.R.drawable.ic_menu_preferences);

        initMenuVisibility();

        return true;
    }

    /**
     * Menu.FIRST is 1, so the ids are 1 and 2.
     */
    private static final int MENU_ID_SEXY = Menu.FIRST;
    private static final int MENU_ID_PREFERENCE = MENU_ID_SEXY + 1;

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case MENU_ID_SEXY:

                // Works only in status 3; after confirmation the command goes through ringo.dget
                // with the name "sexy".
                if (room.status != 3) {
                    toastOut(getString(R.string.strSexyMustBeRoom));
                } else {

                    new AlertDialog.Builder(this)
                            .setIcon(R.drawable.icon)
                            .setTitle(R.string.cmdMenuSexy)
                            .setMessage(R.string.strSexySure)

                            .setPositiveButton(R.string.strYes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ringo.dget("sexy", "", true);
                                        }
                                    }
                            )

                            .setNegativeButton(R.string.strNo, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    }
                            )

                            .show();
                }

                break;
            case MENU_ID_PREFERENCE:

                try {
                    Intent intent = new Intent();
                    intent.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.PreferenceActivityShiritori");
                    // Started for a result; a missing activity is silently ignored.
                    startActivityForResult(intent, MY_INTENT_PREFERENCE);
                } catch (ActivityNotFoundException e) {
                }

                break;

        }
        return true;
    }

    /**
     * Menu items exist only after onCreateOptionsMenu. The first item shows only in status 3, the
     * preference item in every status; entranceMain calls this on each full redraw.
     */
    private void initMenuVisibility() {

        if (item_sexy == null) {
            L.v("SHI", "items are not created.");
        } else {
            item_sexy.setVisible(false);
            item_preference.setVisible(true);
            if (room != null) {

                item_sexy.setVisible(room.status == 3);
            }
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        isHalt = false;
        // This runs right after the dentrance(true) in onCreate, whose request, while still out,
        // is not repeated. isHalt is cleared first so the reply may schedule the refresh loop again.
        dentrance(false);
        adsManager.onResume();
        if (bbsView != null && bbsView.facebook != null) {
            bbsView.facebook.extendAccessTokenIfNeeded();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Drops the pending refresh tick; onResume's request starts the cycle again.
        if (mRedrawHandler.hasMessages(RefreshHandler.REFRESH) == true) {
            mRedrawHandler.removeMessages(RefreshHandler.REFRESH);
        }
        adsManager.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // From here on, replies neither redraw nor schedule ticks until onResume clears the flag.
        isHalt = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // releaseAll sets isHalt and drops the tick before the ads are destroyed.
        releaseAll();
        adsManager.destroy();

        super.onDestroy();
    }

    /**
     * Starts a plain entrance request named DENTRANCE, so its reply goes through runByMsg, and
     * returns whether a request is out.
     */
    private boolean dentrance(boolean callByManual) {

        L.v("SHI", "Start dentrance.");

        String strExtras = "";
        // A non-manual call reuses the previous request's extras.
        if (dentranceThread != null && !callByManual) {
            strExtras = dentranceThread.strExtras;
        }
        // While the latest request is still out, none is added: its reply is handled and keeps
        // the refresh going.
        if (dentranceThread != null && dentranceThread.status == -1) {
            return isReloadingMain;
        }

        dentranceThread = new DentranceThread(handler, room, strUrlEntrance, passcodeAttack);
        dentranceThread.strMsg = "DENTRANCE";

        if (callByManual) {
            // A manual call for a room in status 0 by a user with a negative order sends
            // &com=addnew; other manual calls send no command.
            if (room.order < 0 && room.status == 0) {
                dentranceThread.strExtras = "&com=addnew";
            }
        } else {
            if (strExtras.compareTo("") != 0) {
                dentranceThread.strExtras = strExtras;
            }
        }

        dentranceThread.start();
        isReloadingMain = true;

        refreshReloadCaption();

        return isReloadingMain;

    }

    /**
     * Turns the eleven selected positions into values through their resource arrays, checks the
     * score range, and sends everything as a &com=make request. On a failed check nothing is sent,
     * the loading dialog goes away, and all reasons are shown together. Unlike dentrance(), it
     * starts even while another request is out.
     */
    private boolean dentrance_make_commit() {

        L.v("SHI", "Start dentrance commit.");

        int[] uidsmaxs = getResources().getIntArray(R.array.makeUidsMaxValue);
        int[] terms = getResources().getIntArray(R.array.makeTermValue);
        int[] timeouts = getResources().getIntArray(R.array.makeTimeoutValue);
        int[] useitems = getResources().getIntArray(R.array.makeItemValue);
        int[] minScores = getResources().getIntArray(R.array.makeMinScoreValue);
        int[] maxScores = getResources().getIntArray(R.array.makeMaxScoreValue);
        int[] useBBSs = getResources().getIntArray(R.array.makeBBSValue);
        int[] comOrHumans = getResources().getIntArray(R.array.makeComOrHumanValue);
        int[] themes = getResources().getIntArray(R.array.makeThemeValue);

        // Slot i of makingSelectedIndexes is setting i; position 2 in slot 5 sends the third entry
        // of makeMinScoreValue as ls.
        int uidsmax = uidsmaxs[makingSelectedIndexes[0]];
        int type = types[makingSelectedIndexes[1]];
        int tmax = terms[makingSelectedIndexes[2]];
        int timeout = timeouts[makingSelectedIndexes[3]];
        int useitem = useitems[makingSelectedIndexes[4]];
        int minScore = minScores[makingSelectedIndexes[5]];
        int maxScore = maxScores[makingSelectedIndexes[6]];
        int aiLevel = aiLevles[makingSelectedIndexes[7]];
        int useBBS = useBBSs[makingSelectedIndexes[8]];
        int comOrHuman = comOrHumans[makingSelectedIndexes[9]];
        int theme = themes[makingSelectedIndexes[10]];

        int passcodeSend;
        // The passcode is sent only while its check box is on; otherwise 0 goes out.
        if (passcodeIsEnable) {
            passcodeSend = passcode;
        } else {
            passcodeSend = 0;
        }

        boolean isContinued = true;
        String strErrMsg = "";

        // The range must be non-empty and hold the user's own score. Min 100, max 500 and score 50
        // fail the second check; a missing score (-1) fails whenever the minimum is above -1.
        if (minScore >= maxScore) {
            strErrMsg += getString(R.string.entranceMakeScoreErrorRange) + "\n";
            isContinued = false;
        }

        if (score < minScore || maxScore < score) {
            strErrMsg += getString(R.string.entranceMakeScoreErrorNotIn) + "\n";
            isContinued = false;
        }

        if (!isContinued) {

            if (dialog != null && dialog.isShowing()) {

                dialog.dismiss();

            }

            toastOut(strErrMsg);
            isReloadingMain = false;//FAIL AND AWAITING USER ORDER

        } else {

            dentranceThread = new DentranceThread(handler, room, strUrlEntrance, passcodeAttack);
            dentranceThread.strMsg = "DENTRANCE_MAKE_COMMIT";
            // Parameters: rl rule, pn places, tm term, pc passcode, to timeout, ui items, ls and
            // ms the score range, rb robot level, ub board use, ch opponent kind, th theme.
            dentranceThread.strExtras = "&com=make"
                    + "&rl=" + String.valueOf(type)
                    + "&pn=" + String.valueOf(uidsmax)
                    + "&tm=" + String.valueOf(tmax)
                    + "&pc=" + String.valueOf(passcodeSend)
                    + "&to=" + String.valueOf(timeout)
                    + "&ui=" + String.valueOf(useitem)
                    + "&ls=" + String.valueOf(minScore)
                    + "&ms=" + String.valueOf(maxScore)
                    + "&rb=" + String.valueOf(aiLevel)//ROBOT AI'S LEVEL
                    + "&ub=" + String.valueOf(useBBS)
                    + "&ch=" + String.valueOf(comOrHuman)
                    + "&th=" + String.valueOf(theme)//THEME
            ;
            dentranceThread.start();
            isReloadingMain = true;

            refreshReloadCaption();

        }

        return isReloadingMain;

    }

    /**
     * Sends &com=regist, the register button for a user without an order in standby; the reply
     * redraws through runByMsg.
     */
    private boolean dentrance_make_regist() {

        L.v("SHI", "Start dentrance regist.");

        dentranceThread = new DentranceThread(handler, room, strUrlEntrance, passcodeAttack);
        dentranceThread.strMsg = "DENTRANCE_MAKE_REGIST";
        dentranceThread.strExtras = "&com=regist";
        dentranceThread.start();
        isReloadingMain = true;

        refreshReloadCaption();

        return isReloadingMain;

    }

    /**
     * Sends &com=exit; runByMsg closes the screen when the reply is good.
     */
    private boolean dentrance_make_rollback() {

        L.v("SHI", "Start dentrance rollback.");

        dentranceThread = new DentranceThread(handler, room, strUrlEntrance, passcodeAttack);
        dentranceThread.strMsg = "DENTRANCE_MAKE_ROLLBACK";
        dentranceThread.strExtras = "&com=exit";
        dentranceThread.start();
        isReloadingMain = true;

        refreshReloadCaption();

        return isReloadingMain;

    }

    /**
     * Sends &com=start for the host's start button in standby.
     */
    private boolean dentrance_make_startnow() {

        L.v("SHI", "Start dentrance startnow.");

        dentranceThread = new DentranceThread(handler, room, strUrlEntrance, passcodeAttack);
        dentranceThread.strMsg = "DENTRANCE_MAKE_STARTNOW";
        dentranceThread.strExtras = "&com=start";
        dentranceThread.start();
        isReloadingMain = true;

        refreshReloadCaption();

        return isReloadingMain;

    }

    /**
     * Sends &com=quit; the handler closes the screen on its reply.
     */
    private boolean dentrance_playing_quit() {

        L.v("SHI", "Start dentrance quit.");

        dentranceThread = new DentranceThread(handler, room, strUrlEntrance, passcodeAttack);
        dentranceThread.strMsg = "DENTRANCE_PLAYING_QUIT";
        dentranceThread.strExtras = "&com=quit";
        dentranceThread.start();
        isReloadingMain = true;

        refreshReloadCaption();

        return isReloadingMain;

    }

    /**
     * Keeps at most one loading dialog: an earlier one is dismissed before a new indeterminate one
     * is shown.
     */
    private void showDialog() {

        if (dialog != null && dialog.isShowing()) {

            dialog.dismiss();

        }

        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.strNowLoading));

        dialog.show();

    }

    /**
     * Lays out the bar again. In board mode, a column with the mic above cmdDo sits left of a tall
     * editText; in game mode, the row is mic, editText, cmdDo. The buttons are squares of side
     * buttonWidth.
     */
    private void addCommandsOnBar(boolean isBbs) {

        linearLayoutCommand.removeAllViews();

        // buttonWidth is 0.14 of the shorter side, so 1080 by 1920 gives 151; with no size known
        // yet it stays 50.
        if (displayWidth < displayHeight) {
            if (displayWidth >= 0) {
                buttonWidth = (int) (displayWidth * BUTTON_RATIO);
            }
        } else {
            if (displayHeight >= 0) {
                buttonWidth = (int) (displayHeight * BUTTON_RATIO);
            }
        }

        cmdDo.setBackgroundDrawable(res.getDrawable(R.drawable.rbk));
        cmdDo.setPadding(3, 3, 3, 3);
        cmdRecognizer.setBackgroundDrawable(res.getDrawable(R.drawable.rbk));
        cmdRecognizer.setPadding(0, 0, 0, 0);

        // Empties the old column so both buttons lose their parent; a view still inside another
        // layout cannot be added to a new one.
        if (barLayoutCommandForBBS != null) {
            barLayoutCommandForBBS.removeAllViews();
        }

        barLayoutCommandForBBS = new LinearLayout(this);
        barLayoutCommandForBBS.setOrientation(LinearLayout.VERTICAL);

        if (isBbs) {

            cmdDo.setImageResource(R.drawable.refresh6);
            cmdDo.setScaleType(ImageView.ScaleType.FIT_CENTER);

            barLayoutCommandForBBS.addView(cmdRecognizer, createLinearLayoutParam(buttonWidth, buttonWidth, 1));
            barLayoutCommandForBBS.addView(cmdDo, createLinearLayoutParam(buttonWidth, buttonWidth, 1));
            linearLayoutCommand.addView(barLayoutCommandForBBS, createLinearLayoutParam(WC, WC, 1));
            // Weight 50 against 1 for the button column, so nearly all leftover width goes to the
            // box.
            linearLayoutCommand.addView(editText, createLinearLayoutParam(WC, FP, 50));

        } else {

            cmdDo.setImageResource(R.drawable.refresh4);
            cmdDo.setScaleType(ImageView.ScaleType.FIT_CENTER);

            linearLayoutCommand.addView(cmdRecognizer, createLinearLayoutParam(buttonWidth, buttonWidth, 1));
            // Weight 50 against 1 for each button, so nearly all leftover width goes to the box,
            // which is as tall as a button.
            linearLayoutCommand.addView(editText, createLinearLayoutParam(WC, buttonWidth, 50));
            linearLayoutCommand.addView(cmdDo, createLinearLayoutParam(buttonWidth, buttonWidth, 1));

        }

    }

    public LinearLayout.LayoutParams createLinearLayoutParam(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    public LinearLayout.LayoutParams createLinearLayoutParam(int width, int height, int weight) {
        return new LinearLayout.LayoutParams(width, height, weight);
    }

    /**
     * Closes the screen, reporting RESULT_OK to the caller.
     */
    private void exitEntrance() {

        setResult(RESULT_OK);
        finish();

    }

    /**
     * Stops the refresh loop and releases both animated views; setting them to null makes
     * setTimeLimit and the player updates skip them afterwards.
     */
    private void releaseAll() {

        L.v("SHI", "RoomEntrance has been released.");
        isHalt = true;

        if (mRedrawHandler.hasMessages(RefreshHandler.REFRESH) == true) {
            mRedrawHandler.removeMessages(RefreshHandler.REFRESH);
        }

        if (lvTime != null) {
            lvTime.release();
            lvTime = null;
        }

        if (playersView != null) {
            playersView.release();
            playersView = null;
        }

        L.v("SHI", "RoomEntrance was released.");

    }

    /**
     * Rebuilds the screen for room.status. With a negative time limit, statuses 0, 6 and 7 close
     * the screen and the others retry. Otherwise the screen is rebuilt on the first draw, when the
     * status differs from the last one drawn, or in statuses 1 and 4, which also keep the 30 s
     * tick going. Statuses 3 and 8 rely on the game page callbacks and the countdown instead.
     */
    private void entranceMain() {

        L.v("SHI", "ENTRANCE LOOP ENTERED");

        final int errorId;
        String strManual;
        ButtonsView wantedCommands;

        if (room.tl < 0) {

            //POSSIBLE ERROR
            L.w("SHI", "I will exit from Entrance due to room.tl<=0");
            L.w("SHI", "but, wait... should I have to go?");
            L.w("SHI", "status: " + String.valueOf(room.status));
            L.w("SHI", "tl: " + String.valueOf(room.tl));
            switch (room.status) {

                case 0:
                case 6:
                case 7:
                    L.w("SHI", "ok. I think I have to go. bye...(1)");
                    toastOut(getString(R.string.entranceReject));
                    exitEntrance();
                    break;
                default:
                    L.v("SHI", "I will ask, from entranceMain");
                    askRetry();
                    break;
            }

        } else {

            // A repeated status 3, 5 or 8 skips this block, so an open game page or result table
            // is left as it is.
            if (roomStatPrev == -1 || roomStatPrev != room.status || room.status == 1 || room.status == 4) {

                roomStatPrev = room.status;

                // Icon picked by room.fid through ResourceDecoder.
                imageIcon.setImageResource(new ResourceDecoder(context).getDrawableIconId(room.fid));
                String[] statusTexts = getResources().getStringArray(R.array.makeStatusToDoText);
                String[] statusColors = getResources().getStringArray(R.array.makeStatusColor);

                // The text and color arrays are indexed by status, so they need an entry for every
                // status that reaches here.
                textStatus.setText(statusTexts[room.status]);
                textStatus.setTextColor(Color.parseColor(statusColors[room.status]));

                // The bar's maximum comes from room.tstatmax and its target is 0; setTimeLimit
                // sets the current value.
                lvTime.setMaxLevel(room.tstatmax);
                lvTime.setTargetLevel(0);
                L.v("SHI", "room.tl: " + String.valueOf(room.tl));
                L.v("SHI", "dentranceThread.room.tl: " + String.valueOf(dentranceThread.room.tl));
                initMenuVisibility();

                refreshEditText();

                // A new player view for each redraw; the old one goes with the cleared layouts.
                playersView = new PlayersView(
                        this,
                        room,
                        playersViewFunction
                );
                playersView.setLayoutParams(new LinearLayout.LayoutParams(FP, WC));

                // ringo is detached here so that adding it back at index 1 in status 3 or 8 does
                // not fail on an existing parent.
                if (ringo != null) {
                    frameRoomMakerBBS.removeView(ringo);
                }
                linearLayoutScroll.removeAllViews();
                linearLayoutPlayers.removeAllViews();

                L.v("SHI", "room.staus=" + String.valueOf(room.status));

                switch (room.status) {
                    case 0:

                        exitEntrance();

                        break;

                    case 1://STANDBY

                        // A full room seen by a user with order -1 only shows client error 1;
                        // nothing is drawn and no tick is scheduled.
                        if (room.currentusermax == room.uidsmax && room.order == -1) {
                            errorId = 1;
                            toastOut(getMakingErrorTextByClient(errorId));
                        } else {

                            checkTime.checkOK(false);

                            // The room's own board is -rid, read by everyone (filter 3) and shown
                            // as the special tab.
                            bid = -room.rid;
                            writeFilter = 3;
                            readFilter = 3;
                            bbsReload(0);
                            bbsView.setTabAsSpecial(true);

                            linearLayoutPlayers.addView(playersView);

                            typeId = -1;
                            // Finds the manual for the room's rule; if types holds the value more
                            // than once, the last index wins.
                            for (int i = 0; i < types.length; i++) {

                                if (types[i] == room.type) {
                                    typeId = i;
                                }

                            }

                            if (typeId == -1) {
                                strManual = res.getString(R.string.entranceWantedNoManuals);
                            } else {
                                strManual = makeTypeManuals[typeId];
                            }
                            // Stops a pulse left over from a playing redraw.
                            cmdDo.clearAnimation();
                            // Buttons by role: the host (order 0) can leave or start now, a member
                            // (order above 0) can leave, and anyone else can register or go back.
                            if (room.order == 0) {

                                textHint.setText(
                                        res.getString(R.string.entranceWantedHintHost) + "\n\n\n" + strManual);
                                wantedCommands = new ButtonsView(this, res.getStringArray(R.array.entranceWantedCommandsHost));

                                wantedCommands.buttons[0].setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        showDialog();
                                        dentrance_make_rollback();
                                    }
                                });

                                wantedCommands.buttons[1].setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        showDialog();
                                        dentrance_make_startnow();
                                    }
                                });

                            } else {

                                if (room.order > 0) {

                                    textHint.setText(
                                            res.getString(R.string.entranceWantedHintMember) + "\n\n\n" + strManual);
                                    wantedCommands = new ButtonsView(this, res.getStringArray(R.array.entranceWantedCommandsMember));

                                    wantedCommands.buttons[0].setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            showDialog();
                                            dentrance_make_rollback();
                                        }
                                    });

                                } else {

                                    textHint.setText(
                                            res.getString(R.string.entranceWantedHintNotMember) + "\n\n\n" + strManual);
                                    wantedCommands = new ButtonsView(this, res.getStringArray(R.array.entranceWantedCommandsNotMember));

                                    wantedCommands.buttons[0].setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            showDialog();
                                            dentrance_make_regist();
                                        }
                                    });

                                    // Shows the loading dialog and closes at once, without a
                                    // request.
                                    wantedCommands.buttons[1].setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            showDialog();
                                            exitEntrance();
                                        }
                                    });

                                }

                            }

                            wantedCommands.setPadding(0, 30, 0, 0);

                            // Room summary built with the user's score; its OnClick does nothing
                            // here.
                            RoomButtonView roomButtonView =
                                    new RoomButtonView(context, room, new RoomButtonView.RoomButtonViewFunction() {
                                        public void OnClick(Room room) {
                                        }

                                        public void OnToast(int messageID) {
                                            toastOut(getString(messageID));
                                        }

                                        public void OnToast(String message) {
                                            toastOut(message);
                                        }
                                    }, RoomButtonView.DETAIL_LEVEL.TABLE, score);

                            linearLayoutScroll.addView(roomButtonView);
                            linearLayoutScroll.addView(wantedCommands);
                            linearLayoutScroll.addView(textHint);

                            playersView.startLeveling();

                            // Standby keeps asking every 30 s.
                            if (!isHalt) {
                                if (mRedrawHandler.hasMessages(RefreshHandler.REFRESH) == false) {
                                    mRedrawHandler.sleep(RefreshHandler.LOOPSLEEP);
                                }
                            }
                        }

                        break;

                    case 2://MAKING

                        // Only the host (order 0) gets the form; anyone else sees server error 3.
                        if (room.order != 0) {

                            errorId = 3;
                            toastOut(getMakingErrorTextByServer(errorId));

                        } else {

                            checkTime.checkOK(false);

                            makeStepDepth = 0;
                            cmdDo.clearAnimation();
                            textHint.setText(R.string.entranceMakeHint);

                            // While making, the board is the room's bid rather than -rid.
                            bid = room.bid;
                            writeFilter = 3;
                            readFilter = 3;
                            bbsReload(0);
                            bbsView.setTabAsSpecial(false);

                            tableLayoutMaking = new TableLayout(this);
                            TextView[] textCaptionsMaking = new TextView[MAKING_ROWS_MAX];
                            // Eleven setting rows plus the two passcode rows.
                            tableRowsMaking = new TableRow[MAKING_ROWS_MAX + 2];

                            TextView textCheckPassCodeUse = new TextView(this);
                            textCheckPassCodeUse.setText(getString(R.string.entranceMakePassCodeUse));
                            textCheckPassCodeUse.setTextColor(Color.BLACK);
                            textCheckPassCodeUse.setPadding(20, 10, 10, 10);

                            // Its state survives redraws through passcodeIsEnable.
                            CheckBox checkBoxPassCode = new CheckBox(this);
                            checkBoxPassCode.setChecked(passcodeIsEnable);
                            checkBoxPassCode.setOnClickListener(new CheckBox.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    passcodeIsEnable = ((CheckBox) v).isChecked();
                                }

                            });


                            TextView textCheckPassCode = new TextView(this);
                            textCheckPassCode.setText(getString(R.string.entranceMakePassCode));
                            textCheckPassCode.setTextColor(Color.BLACK);
                            textCheckPassCode.setPadding(20, 10, 10, 10);

                            EditText editTextPassCode = new EditText(this);
                            editTextPassCode.addTextChangedListener(new TextWatcher() {

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        // "0123" gives 123; an empty box or a number beyond int
                                        // range throws and gives 0.
                                        passcode = Integer.valueOf(s.toString());
                                    } catch (Exception e) {
                                        passcode = 0;
                                    }
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }

                            });
                            editTextPassCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                            editTextPassCode.setText(String.valueOf(passcode));


                            spinnersMaking = new Spinner[MAKING_ROWS_MAX];
                            for (int i = 0; i < MAKING_ROWS_MAX; i++) {
                                tableRowsMaking[i] = new TableRow(this);
                                textCaptionsMaking[i] = new TextView(this);
                                spinnersMaking[i] = new Spinner(this);
                            }

                            // A change to position 0 shows a notice before the choice is stored.
                            spinnersMaking[0].setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    if (makingSelectedIndexes[0] != position) {
                                        if (position == 0) {
                                            new AlertDialog.Builder(context)
                                                    .setIcon(R.drawable.icon)
                                                    .setTitle(R.string.app_name)
                                                    .setMessage(R.string.entranceMakeFutariAlert)

                                                    .setPositiveButton(R.string.strOK, new DialogInterface.OnClickListener() {

                                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                                }
                                                            }
                                                    )

                                                    .setCancelable(true)
                                                    .show();
                                        }
                                        makingSelectedIndexes[0] = position;
                                    }
                                }

                                public void onNothingSelected(AdapterView<?> parent) {

                                }

                            });

                            spinnersMaking[1].setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // A new rule shows its manual from makeTypeManuals, so that
                                    // array must be as long as the rule list.
                                    if (makingSelectedIndexes[1] != position) {
                                        makingSelectedIndexes[1] = position;
                                        typeId = position;

                                        new AlertDialog.Builder(context)
                                                .setIcon(R.drawable.icon)
                                                .setTitle(R.string.app_name)
                                                .setMessage(makeTypeManuals[typeId])

                                                .setPositiveButton(R.string.strOK, new DialogInterface.OnClickListener() {

                                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                            }
                                                        }
                                                )

                                                .setCancelable(false)
                                                .show();

                                        // Positions 0 to 4 map to ai1 to ai5, and any other to
                                        // ai0.
                                        switch (position) {
                                            case 0:
                                                aiDrawableID = R.drawable.ai1;
                                                break;
                                            case 1:
                                                aiDrawableID = R.drawable.ai2;
                                                break;
                                            case 2:
                                                aiDrawableID = R.drawable.ai3;
                                                break;
                                            case 3:
                                                aiDrawableID = R.drawable.ai4;
                                                break;
                                            case 4:
                                                aiDrawableID = R.drawable.ai5;
                                                break;
                                            default:
                                                aiDrawableID = R.drawable.ai0;
                                                break;
                                        }

                                    }

                                }

                                public void onNothingSelected(AdapterView<?> parent) {

                                }

                            });

                            spinnersMaking[2].setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    makingSelectedIndexes[2] = position;

                                }

                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                            spinnersMaking[3].setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    makingSelectedIndexes[3] = position;

                                }

                                public void onNothingSelected(AdapterView<?> parent) {

                                }

                            });

                            spinnersMaking[4].setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    makingSelectedIndexes[4] = position;

                                }

                                public void onNothingSelected(AdapterView<?> parent) {

                                }

                            });

                            spinnersMaking[5].setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    makingSelectedIndexes[5] = position;

                                }

                                public void onNothingSelected(AdapterView<?> parent) {

                                }

                            });

                            spinnersMaking[6].setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    makingSelectedIndexes[6] = position;

                                }

                                public void onNothingSelected(AdapterView<?> parent) {

                                }

                            });

                            spinnersMaking[7].setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    // A new robot level shows a dialog with that level's name,
                                    // comment and picture.
                                    if (makingSelectedIndexes[7] != position) {

                                        makingSelectedIndexes[7] = position;
                                        aiComment = aiComments[position];
                                        aiClassName = aiNames[position];

                                        switch (position) {
                                            case 0:
                                                aiDrawableID = R.drawable.ai1;
                                                break;
                                            case 1:
                                                aiDrawableID = R.drawable.ai2;
                                                break;
                                            case 2:
                                                aiDrawableID = R.drawable.ai3;
                                                break;
                                            case 3:
                                                aiDrawableID = R.drawable.ai4;
                                                break;
                                            case 4:
                                                aiDrawableID = R.drawable.ai5;
                                                break;
                                            default:
                                                aiDrawableID = R.drawable.ai0;
                                                break;
                                        }
                                        new AlertDialog.Builder(context)
                                                .setIcon(aiDrawableID)
                                                .setTitle(aiClassName)
                                                .setMessage(aiComment)

                                                .setPositiveButton(R.string.strOK, new DialogInterface.OnClickListener() {

                                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                            }
                                                        }
                                                )

                                                .setCancelable(true)
                                                .show();

                                    }

                                }

                                public void onNothingSelected(AdapterView<?> parent) {

                                }

                            });

                            spinnersMaking[8].setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    makingSelectedIndexes[8] = position;

                                }

                                public void onNothingSelected(AdapterView<?> parent) {

                                }

                            });

                            spinnersMaking[9].setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    makingSelectedIndexes[9] = position;

                                }

                                public void onNothingSelected(AdapterView<?> parent) {

                                }

                            });

                            spinnersMaking[10].setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    makingSelectedIndexes[10] = position;

                                }

                                public void onNothingSelected(AdapterView<?> parent) {

                                }

                            });

                            // Captions in setting order; strItemsLists, defaultSelections and
                            // dentrance_make_commit use the same indexes.
                            textCaptionsMaking[0].setText(R.string.entranceMakeNumber);
                            textCaptionsMaking[1].setText(R.string.entranceMakeRule);
                            textCaptionsMaking[2].setText(R.string.entranceMakeTime);
                            textCaptionsMaking[3].setText(R.string.entranceMakeTimeout);
                            textCaptionsMaking[4].setText(R.string.entranceMakeItem);
                            textCaptionsMaking[5].setText(R.string.entranceMakeMinScore);
                            textCaptionsMaking[6].setText(R.string.entranceMakeMaxScore);
                            textCaptionsMaking[7].setText(R.string.entranceMakeRobotLevel);
                            textCaptionsMaking[8].setText(R.string.entranceMakeBBS);
                            textCaptionsMaking[9].setText(R.string.entranceMakeComOrHuman);
                            textCaptionsMaking[10].setText(R.string.entranceMakeTheme);

                            String[][] strItemsLists =
                                    new String[MAKING_ROWS_MAX][];

                            strItemsLists[0] = res.getStringArray(R.array.makeUidsMaxText);
                            strItemsLists[1] = res.getStringArray(R.array.makeTypeText);
                            strItemsLists[2] = res.getStringArray(R.array.makeTermText);
                            strItemsLists[3] = res.getStringArray(R.array.makeTimeoutText);
                            strItemsLists[4] = res.getStringArray(R.array.makeItemText);
                            strItemsLists[5] = res.getStringArray(R.array.makeMinScoreText);
                            strItemsLists[6] = res.getStringArray(R.array.makeMaxScoreText);
                            strItemsLists[7] = res.getStringArray(R.array.makeRobotLevelText);
                            strItemsLists[8] = res.getStringArray(R.array.makeBBSText);
                            strItemsLists[9] = res.getStringArray(R.array.makeComOrHumanText);
                            strItemsLists[10] = res.getStringArray(R.array.makeThemeText);

                            int[] defaultSelections = new int[MAKING_ROWS_MAX];

                            // Default positions come from string resources; a non-numeric one
                            // makes Integer.valueOf throw.
                            defaultSelections[0] = Integer.valueOf(res.getString(R.string.entranceMakeNumberDefault));
                            defaultSelections[1] = Integer.valueOf(res.getString(R.string.entranceMakeRuleDefault));
                            defaultSelections[2] = Integer.valueOf(res.getString(R.string.entranceMakeTimeDefault));
                            defaultSelections[3] = Integer.valueOf(res.getString(R.string.entranceMakeTimeoutDefault));
                            defaultSelections[4] = Integer.valueOf(res.getString(R.string.entranceMakeItemDefault));
                            defaultSelections[5] = Integer.valueOf(res.getString(R.string.entranceMakeMinScoreDefault));
                            defaultSelections[6] = Integer.valueOf(res.getString(R.string.entranceMakeMaxScoreDefault));
                            defaultSelections[7] = Integer.valueOf(res.getString(R.string.entranceMakeRobotLevelDefault));
                            defaultSelections[8] = Integer.valueOf(res.getString(R.string.entranceMakeBBSDefault));
                            defaultSelections[9] = Integer.valueOf(res.getString(R.string.entranceMakeComOrHumanDefault));
                            defaultSelections[10] = Integer.valueOf(res.getString(R.string.entranceMakeThemeDefault));

                            int[] orderOfSpinners = new int[MAKING_ROWS_MAX];

                            // Display order of the settings: j is the row position and i the
                            // setting, so setting 10 comes first, then 0, 9, and 1 to 8. For
                            // example, j = 2 adds setting 9.
                            orderOfSpinners[0] = 10;
                            orderOfSpinners[1] = 0;
                            orderOfSpinners[2] = 9;
                            orderOfSpinners[3] = 1;
                            orderOfSpinners[4] = 2;
                            orderOfSpinners[5] = 3;
                            orderOfSpinners[6] = 4;
                            orderOfSpinners[7] = 5;
                            orderOfSpinners[8] = 6;
                            orderOfSpinners[9] = 7;
                            orderOfSpinners[10] = 8;

                            ArrayAdapter[] adapters = new ArrayAdapter[MAKING_ROWS_MAX];

                            for (int j = 0; j < MAKING_ROWS_MAX; j++) {

                                int i = orderOfSpinners[j];
                                adapters[i] = new ArrayAdapter<String>(this, R.layout.spinner_item, strItemsLists[i]);
                                adapters[i].setDropDownViewResource(R.layout.dropdown);

                                textCaptionsMaking[i].setTextColor(Color.BLACK);
                                textCaptionsMaking[i].setPadding(20, 10, 10, 10);
                                spinnersMaking[i].setAdapter(adapters[i]);
                                // The spinner ends on the default position from resources.
                                spinnersMaking[i].setSelection(makingSelectedIndexes[i]);
                                spinnersMaking[i].setSelection(defaultSelections[i]);

                                tableRowsMaking[i].addView(textCaptionsMaking[i]);
                                tableRowsMaking[i].addView(spinnersMaking[i]);

                                // Rows are added in display order, while every array keeps setting
                                // order.
                                tableLayoutMaking.addView(tableRowsMaking[i]);

                            }

                            // Rows 11 and 12 hold the passcode check box and entry, after the
                            // eleven settings.
                            tableRowsMaking[MAKING_ROWS_MAX] = new TableRow(this);
                            tableRowsMaking[MAKING_ROWS_MAX].addView(textCheckPassCodeUse);
                            tableRowsMaking[MAKING_ROWS_MAX].addView(checkBoxPassCode);
                            tableLayoutMaking.addView(tableRowsMaking[MAKING_ROWS_MAX]);

                            tableRowsMaking[MAKING_ROWS_MAX + 1] = new TableRow(this);
                            tableRowsMaking[MAKING_ROWS_MAX + 1].addView(textCheckPassCode);
                            tableRowsMaking[MAKING_ROWS_MAX + 1].addView(editTextPassCode);
                            tableLayoutMaking.addView(tableRowsMaking[MAKING_ROWS_MAX + 1]);


                            tableLayoutMaking.setPadding(10, 30, 10, 10);

                            // Settings 4, 5 and 8 stay hidden, but their selections are still sent
                            // on commit.
                            tableRowsMaking[4].setVisibility(View.GONE);
                            tableRowsMaking[5].setVisibility(View.GONE);
                            tableRowsMaking[8].setVisibility(View.GONE);

                            // Three presets fill every spinner. The first two open the table for
                            // changes, the first hiding more rows than the second; the third
                            // commits at once.
                            makeHead = new ButtonsView(this, res.getStringArray(R.array.entranceMakeCommandsHead));
                            makeHead.buttons[0].setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    spinnersMaking[0].setSelection(1);
                                    spinnersMaking[1].setSelection(0);
                                    spinnersMaking[2].setSelection(1);
                                    spinnersMaking[3].setSelection(2);
                                    spinnersMaking[4].setSelection(0);
                                    spinnersMaking[5].setSelection(0);
                                    // Picks a max score position near the user's own score through
                                    // autoMakeMaxScore.
                                    spinnersMaking[6].setSelection(autoMakeMaxScore(score));
                                    spinnersMaking[7].setSelection(5);
                                    spinnersMaking[8].setSelection(0);
                                    spinnersMaking[9].setSelection(1);
                                    spinnersMaking[10].setSelection(1);

                                    // Copies the positions at once, so makingSelectedIndexes
                                    // matches the preset without waiting for the spinner
                                    // listeners.
                                    for (int i = 0; i < MAKING_ROWS_MAX; i++) {
                                        makingSelectedIndexes[i] = spinnersMaking[i].getSelectedItemPosition();
                                    }

                                    // Hides max score, opponent kind, theme and both passcode
                                    // rows; Back at depth 1 shows them again.
                                    tableRowsMaking[6].setVisibility(View.GONE);
                                    tableRowsMaking[9].setVisibility(View.GONE);
                                    tableRowsMaking[10].setVisibility(View.GONE);
                                    tableRowsMaking[11].setVisibility(View.GONE);
                                    tableRowsMaking[12].setVisibility(View.GONE);

                                    makeStepDepth = 1;
                                    makeHead.setVisibility(View.GONE);
                                    makeBottom.setVisibility(View.VISIBLE);

                                    tableLayoutMaking.setVisibility(View.VISIBLE);
                                    textHint.setText(R.string.entranceMakeHintYouVsCom);

                                }
                            });

                            // Same as the first preset, except setting 9 is at position 0 and only
                            // its row is hidden.
                            makeHead.buttons[1].setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    spinnersMaking[0].setSelection(1);
                                    spinnersMaking[1].setSelection(0);
                                    spinnersMaking[2].setSelection(1);
                                    spinnersMaking[3].setSelection(2);
                                    spinnersMaking[4].setSelection(0);
                                    spinnersMaking[5].setSelection(0);
                                    spinnersMaking[6].setSelection(autoMakeMaxScore(score));
                                    spinnersMaking[7].setSelection(5);
                                    spinnersMaking[8].setSelection(0);
                                    spinnersMaking[9].setSelection(0);
                                    spinnersMaking[10].setSelection(1);

                                    for (int i = 0; i < MAKING_ROWS_MAX; i++) {
                                        makingSelectedIndexes[i] = spinnersMaking[i].getSelectedItemPosition();
                                    }

                                    tableRowsMaking[9].setVisibility(View.GONE);

                                    makeStepDepth = 1;
                                    makeHead.setVisibility(View.GONE);
                                    makeBottom.setVisibility(View.VISIBLE);

                                    tableLayoutMaking.setVisibility(View.VISIBLE);
                                    textHint.setText(R.string.entranceMakeHintYouVsHuman);

                                }
                            });

                            makeHead.buttons[2].setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    spinnersMaking[0].setSelection(1);
                                    spinnersMaking[1].setSelection(0);
                                    spinnersMaking[2].setSelection(1);
                                    spinnersMaking[3].setSelection(0);
                                    spinnersMaking[4].setSelection(0);
                                    spinnersMaking[5].setSelection(0);
                                    spinnersMaking[6].setSelection(7);
                                    spinnersMaking[7].setSelection(0);
                                    spinnersMaking[8].setSelection(0);
                                    spinnersMaking[9].setSelection(1);
                                    spinnersMaking[10].setSelection(1);

                                    for (int i = 0; i < MAKING_ROWS_MAX; i++) {
                                        makingSelectedIndexes[i] = spinnersMaking[i].getSelectedItemPosition();
                                    }

                                    // The third preset sends at once, with settings the user does
                                    // not see.
                                    showDialog();
                                    dentrance_make_commit();

                                }
                            });

                            // Content order: hint, preset buttons, then the hidden table and the
                            // hidden commit button, which a preset shows.
                            linearLayoutScroll.addView(textHint);
                            linearLayoutScroll.addView(makeHead);
                            linearLayoutScroll.addView(tableLayoutMaking);

                            // The commit button sends the table's current selections.
                            makeBottom = new ButtonsView(this, res.getStringArray(R.array.entranceMakeCommands));
                            makeBottom.buttons[0].setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    showDialog();
                                    dentrance_make_commit();
                                }
                            });

                            makeBottom.setVisibility(View.GONE);

                            linearLayoutScroll.addView(makeBottom);

                            tableLayoutMaking.setVisibility(View.GONE);

                        }

                        break;

                    case 3://PLAYING

                        // A user with order -1 gets client error 2, and the screen closes.
                        if (room.order == -1) {
                            errorId = 2;
                            toastOut(getMakingErrorTextByClient(errorId));
                            exitEntrance();
                        } else {

                            checkTime.checkOK(false);

                            bid = -room.rid;
                            // Team board: even orders read and write with filter 1, odd ones with
                            // 2.
                            writeFilter = room.order % 2 == 0 ? 1 : 2;
                            readFilter = room.order % 2 == 0 ? 1 : 2;
                            bbsReload(0);
                            bbsView.setTabAsSpecial(true);

                            linearLayoutPlayers.addView(playersView);

                            playersView.startLeveling();

                            // For these lb or rlv values cmdDo pulses: after 2 s it shrinks to 70%
                            // over 500 ms, repeating without end around a pivot 35 pixels in from
                            // its top left. When room.wids is null, the box gets a default first
                            // word.
                            if (room.lb == 1 || room.lb == 5 || room.rlv == 1 || room.rlv == 2) {

                                ScaleAnimation animationPopMinor = new ScaleAnimation(
                                        1.0f, 0.7f,
                                        1.0f, 0.7f,
                                        35.f, 35.f
                                );
                                animationPopMinor.setDuration(500);
                                animationPopMinor.setInterpolator(new DecelerateInterpolator());
                                animationPopMinor.setRepeatCount(ScaleAnimation.INFINITE);
                                animationPopMinor.setStartOffset(2000);
                                cmdDo.startAnimation(animationPopMinor);

                                if (room.wids == null) {
                                    editText.setText(R.string.entrancePlayingDefaultWord);
                                }

                            } else {

                                cmdDo.clearAnimation();

                            }

                            textHint.setText(R.string.entrancePlayingHint);

                            // Created once and kept; each redraw only adds it back at index 1.
                            if (ringo == null) {
                                ringo = new Ringo(this, strUrlRingo, strUrlDget,
                                        ringoFunction, room, strAuthorizedDomains, deviceIdentity);
                            }
                            frameRoomMakerBBS.addView(ringo, 1);

                        }

                        break;

                    case 4://READY

                        // In status 4, a user with order -1 sees client error 2, but the screen
                        // stays.
                        if (room.order == -1) {
                            errorId = 2;
                            toastOut(getMakingErrorTextByClient(errorId));
                        } else {

                            checkTime.checkOK(false);

                            cmdDo.clearAnimation();

                            // rlv 7 gets its own ready text.
                            if (room.rlv == 7) {
                                textHint.setText(R.string.entranceReadyHintSingle);
                            } else {
                                textHint.setText(R.string.entranceReadyHint);
                            }

                            linearLayoutScroll.addView(textHint);

                            bid = -room.rid;
                            writeFilter = room.order % 2 == 0 ? 1 : 2;
                            readFilter = room.order % 2 == 0 ? 1 : 2;
                            bbsReload(0);
                            bbsView.setTabAsSpecial(true);

                            linearLayoutPlayers.addView(playersView);

                            playersView.startLeveling();

                            // Ready keeps asking every 30 s, like standby.
                            if (!isHalt) {
                                if (mRedrawHandler.hasMessages(RefreshHandler.REFRESH) == false) {
                                    mRedrawHandler.sleep(RefreshHandler.LOOPSLEEP);
                                }
                            }

                        }

                        break;

                    // The result table is drawn in the status labelled TALK (5). Team 0 sits on
                    // the left with even orders and team 1 on the right. Rows, medals and score
                    // lines appear in a timed sequence over about 14 s.
                    case 5://TALK

                        if (room.order == -1) {

                            exitEntrance();

                        } else {

                            checkTime.checkOK(false);

                            bid = -room.rid;
                            writeFilter = 3;
                            readFilter = 3;
                            bbsReload(0);
                            bbsView.setTabAsSpecial(true);
                            bbsView.turnOnTag(true);

                            cmdDo.clearAnimation();
                            textHint.setText(R.string.entranceTalkHint);

                            // Hides the keyboard with the token kept by initEditText's deferred
                            // run, when it got one.
                            if (manager != null) {
                                manager.hideSoftInputFromWindow(windowToken, 0);
                            }

                            // The own team's colors: green for even orders, orange for odd.
                            int myColor = getResources().getColor((room.order % 2 == 0 ? R.color.groupdeepgreen : R.color.groupdeeporange));
                            int myColorLightTranslucent = getResources().getColor((room.order % 2 == 0 ? R.color.grouplightgreentranslucent : R.color.grouplightorangetranslucent));
                            int tnMe = room.order % 2;
                            int tnYou = tnMe == 0 ? 1 : 0;
                            // A tie counts as won, so 30 to 30 shows the won text.
                            boolean isWon = ((room.scores[tnMe] >= room.scores[tnYou]));

                            // Rows needed: team names, one per pair of players, a divider, the
                            // totals, the congratulation, the personal header, three personal
                            // lines, a divider, the sum, the running total and the win record.
                            // That adds up to usersOfTeam + 12, so 4 players need 14 rows.
                            final int usersOfTeam = room.uidsmax / 2;
                            final int SCORING_ROW_MAX = usersOfTeam + 12;
                            // The frame holds the table, with the medals laid over its top
                            // corners.
                            FrameLayout frameLayoutScoring = new FrameLayout(context);
                            TableLayout tableLayoutScoring = new TableLayout(context);
                            frameLayoutScoring.addView(tableLayoutScoring);

                            TableRow[] tableRows = new TableRow[SCORING_ROW_MAX];
                            for (int ri = 0; ri < SCORING_ROW_MAX; ri++) {
                                tableRows[ri] = new TableRow(context);
                            }
                            // One slide per row of the team part (the names, each pair and the
                            // totals), so usersOfTeam + 2. The left column comes from two widths
                            // to the right and the right column from two widths to the left, 200
                            // ms apart, each slide taking 500 ms.
                            final int TRANSLATE_TEAM_ELEMENTE_HALF = usersOfTeam + 2;
                            TranslateAnimation[] scoringTeamAnimationsLeft = new TranslateAnimation[TRANSLATE_TEAM_ELEMENTE_HALF];
                            TranslateAnimation[] scoringTeamAnimationsRight = new TranslateAnimation[TRANSLATE_TEAM_ELEMENTE_HALF];
                            for (int i = 0; i < TRANSLATE_TEAM_ELEMENTE_HALF; i++) {
                                scoringTeamAnimationsLeft[i] = new TranslateAnimation(
                                        Animation.RELATIVE_TO_SELF, 2.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
                                );
                                scoringTeamAnimationsLeft[i].setDuration(DURATION / 3);
                                scoringTeamAnimationsLeft[i].setStartOffset(i * 200);
                                scoringTeamAnimationsLeft[i].setInterpolator(new LinearInterpolator());
                                scoringTeamAnimationsLeft[i].setFillAfter(true);

                                scoringTeamAnimationsRight[i] = new TranslateAnimation(
                                        Animation.RELATIVE_TO_SELF, -2.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
                                );
                                scoringTeamAnimationsRight[i].setDuration(DURATION / 3);
                                scoringTeamAnimationsRight[i].setStartOffset(i * 200);
                                scoringTeamAnimationsRight[i].setInterpolator(new LinearInterpolator());
                                scoringTeamAnimationsRight[i].setFillAfter(true);
                            }

                            // A medal goes to each team with the higher or equal score: the left
                            // one for team 0, the right one for team 1, so a tie shows both. With
                            // own order 1 and scores 20 and 35, only the right medal shows.
                            boolean myTeamWon = (room.scores[tnMe] >= room.scores[tnYou]);
                            boolean otherTeamWon = (room.scores[tnMe] <= room.scores[tnYou]);
                            final boolean willBeShownMedalL = (room.order % 2 == 0 ? myTeamWon : otherTeamWon);
                            final boolean willBeShownMedalR = (room.order % 2 == 0 ? otherTeamWon : myTeamWon);
                            ImageView imageViewMedalL = new ImageView(context);
                            ImageView imageViewMedalR = new ImageView(context);
                            imageViewMedalL.setImageResource(R.drawable.medal001);
                            imageViewMedalR.setImageResource(R.drawable.medal001);
                            if (willBeShownMedalL) {
                                frameLayoutScoring.addView(imageViewMedalL, new FrameLayout.LayoutParams(WC, WC, Gravity.LEFT | Gravity.TOP));
                            }
                            if (willBeShownMedalR) {
                                frameLayoutScoring.addView(imageViewMedalR, new FrameLayout.LayoutParams(WC, WC, Gravity.RIGHT | Gravity.TOP));
                            }

                            //GROUP CAPTIONS
                            TextView textTeamName0 = new TextView(context);
                            // Team names from arrayGroupNamesLong, in the team colors, on row 0
                            // with slide 0.
                            TextView textTeamName1 = new TextView(context);
                            String[] teamNames = getResources().getStringArray(R.array.arrayGroupNamesLong);
                            textTeamName0.setText(teamNames[0]);
                            textTeamName1.setText(teamNames[1]);
                            textTeamName0.setBackgroundColor(getResources().getColor(R.color.grouplightgreentranslucent));
                            textTeamName1.setBackgroundColor(getResources().getColor(R.color.grouplightorangetranslucent));
                            textTeamName0.setTextColor(getResources().getColor(R.color.groupdeepgreen));
                            textTeamName1.setTextColor(getResources().getColor(R.color.groupdeeporange));
                            textTeamName0.setGravity(Gravity.CENTER_HORIZONTAL);
                            textTeamName1.setGravity(Gravity.CENTER_HORIZONTAL);
                            textTeamName0.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);//STATIC NUMBER SETTING
                            textTeamName1.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);//STATIC NUMBER SETTING
                            textTeamName0.setPadding(5, 15, 5, 25);
                            textTeamName1.setPadding(5, 15, 5, 25);
                            textTeamName0.startAnimation(scoringTeamAnimationsLeft[0]);
                            textTeamName1.startAnimation(scoringTeamAnimationsRight[0]);
                            tableRows[0].addView(textTeamName0, tableLayoutParamsEqt);
                            tableRows[0].addView(textTeamName1, tableLayoutParamsEqt);
                            int ri = 1;

                            //USERS SCORES

                            String scoreUnit = getResources().getString(R.string.strPointUnit);
                            // Player i sits in column i % 2: even indexes green on the left, odd
                            // orange on the right. Each counts from 0 to its pscore, starting
                            // after 2 s.
                            ScoreView[] scoreViewUsers = new ScoreView[room.uidsmax];

                            for (int i = 0; i < room.uidsmax; i++) {
                                scoreViewUsers[i] = new ScoreView(context, null);

                                scoreViewUsers[i].setParams(0, room.pscores[i], room.unames[i], scoreUnit, DURATION, 7, Color.BLACK);
                                scoreViewUsers[i].startScoring(TEAM_RISE);
                                scoreViewUsers[i].setBackgroundColor(
                                        getResources().getColor((i % 2 == 0 ?
                                                R.color.grouplightgreentranslucent : R.color.grouplightorangetranslucent)));
                            }

                            // Pair j fills row j + 1 with players 2j and 2j + 1 and uses slide j +
                            // 1, after the names' slide 0.
                            for (int j = 0; j < usersOfTeam; j++) {

                                scoreViewUsers[j * 2].startAnimation(scoringTeamAnimationsLeft[j + 1]);
                                scoreViewUsers[j * 2 + 1].startAnimation(scoringTeamAnimationsRight[j + 1]);
                                tableRows[ri].addView(scoreViewUsers[j * 2], tableLayoutParamsEqt);
                                tableRows[ri].addView(scoreViewUsers[j * 2 + 1], tableLayoutParamsEqt);
                                ri++;

                            }

                            //TEAM SCOREVIEW
                            ImageView divider0 = (ImageView) View.inflate(context, R.layout.line, null);
                            // ri moves past the divider, so the totals row is next.
                            tableRows[ri++].addView(divider0);

                            // Team totals count up from 3.5 s and take the last team slide,
                            // usersOfTeam + 1.
                            ScoreView[] scoreViewUsersTotal = new ScoreView[2];
                            for (int j = 0; j < 2; j++) {

                                scoreViewUsersTotal[j] = new ScoreView(context, null);
                                scoreViewUsersTotal[j].setParams(0, room.scores[j],
                                        getString(R.string.entranceScoringTotal), scoreUnit,
                                        DURATION, 7, Color.BLACK);
                                scoreViewUsersTotal[j].startScoring(3500);

                                scoreViewUsersTotal[j].setBackgroundColor(
                                        getResources().getColor((j % 2 == 0 ?
                                                R.color.grouplightgreentranslucent : R.color.grouplightorangetranslucent)));

                                tableRows[ri].addView(scoreViewUsersTotal[j], tableLayoutParamsEqt);

                            }

                            scoreViewUsersTotal[0].startAnimation(scoringTeamAnimationsLeft[usersOfTeam + 1]);
                            scoreViewUsersTotal[1].startAnimation(scoringTeamAnimationsRight[usersOfTeam + 1]);
                            // Won or lost text in the own team's color, on the row after the
                            // totals.
                            TextView textCongrats = new TextView(context);
                            textCongrats.setText(isWon ? R.string.entranceScoringWon : R.string.entranceScoringLost);
                            textCongrats.setTextSize(TypedValue.COMPLEX_UNIT_PT, 13);//STATIC NUMBER SETTING
                            textCongrats.setGravity(Gravity.LEFT);
                            textCongrats.setPadding(25, 20, 5, 20);
                            textCongrats.setTextColor(myColor);

                            ri++;

                            //CONGRATS ANIMATION
                            tableRows[ri].addView(textCongrats);

                            // The congratulation row always appears; a medal fades to full only
                            // when its team won or tied.
                            boolean[] willBeShown = new boolean[SCORING_ANIMATION_ELEMENTS_COUNT];
                            willBeShown[0] = true;
                            willBeShown[1] = willBeShownMedalL;
                            willBeShown[2] = willBeShownMedalR;

                            ScaleAnimation[] scoringTeamScaleAnimations = new ScaleAnimation[SCORING_ANIMATION_ELEMENTS_COUNT];
                            AlphaAnimation[] scoringTeamAlphaAnimations = new AlphaAnimation[SCORING_ANIMATION_ELEMENTS_COUNT];
                            AnimationSet[] scoringTeamAnimations = new AnimationSet[SCORING_ANIMATION_ELEMENTS_COUNT];

                            // All three zoom from 16 times their size to normal and fade in,
                            // starting at 5 s.
                            for (int i = 0; i < SCORING_ANIMATION_ELEMENTS_COUNT; i++) {

                                scoringTeamScaleAnimations[i] = new ScaleAnimation(
                                        16.0f, 1.0f,
                                        16.0f, 1.0f,
                                        Animation.RELATIVE_TO_SELF, 0.5f,
                                        Animation.RELATIVE_TO_SELF, 0.5f
                                );
                                scoringTeamScaleAnimations[i].setInterpolator(new AccelerateInterpolator());
                                scoringTeamScaleAnimations[i].setDuration(DURATION / 3);
                                scoringTeamScaleAnimations[i].setStartOffset(5000);
                                scoringTeamScaleAnimations[i].setFillAfter(true);

                                //MEDAL
                                scoringTeamAlphaAnimations[i] = new AlphaAnimation(0.0f, willBeShown[i] ? 1.0f : 0.0f);
                                scoringTeamAlphaAnimations[i].setDuration(MEDAL_DURATION);
                                scoringTeamAlphaAnimations[i].setStartOffset(5000);
                                scoringTeamAlphaAnimations[i].setFillAfter(true);

                                scoringTeamAnimations[i] = new AnimationSet(true);
                                scoringTeamAnimations[i].addAnimation(scoringTeamScaleAnimations[i]);
                                scoringTeamAnimations[i].addAnimation(scoringTeamAlphaAnimations[i]);
                                scoringTeamAnimations[i].setFillAfter(true);

                            }

                            // ri moves past the congratulation row here.
                            tableRows[ri++].startAnimation(scoringTeamAnimations[0]);
                            imageViewMedalL.startAnimation(scoringTeamAnimations[1]);
                            imageViewMedalR.startAnimation(scoringTeamAnimations[2]);

                            //PERSONAL SECTION

                            final int TRANSLATE_PERSONAL_ELEMENTE_HALF = 3;
                            TranslateAnimation[] scoringPersonalAnimationsLeft = new TranslateAnimation[TRANSLATE_PERSONAL_ELEMENTE_HALF];
                            TranslateAnimation[] scoringPersonalAnimationsRight = new TranslateAnimation[TRANSLATE_PERSONAL_ELEMENTE_HALF];
                            // Personal rows slide in from one width away, starting at 6 s and 200
                            // ms apart per index.
                            for (int i = 0; i < TRANSLATE_PERSONAL_ELEMENTE_HALF; i++) {

                                scoringPersonalAnimationsLeft[i] = new TranslateAnimation(
                                        Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
                                );
                                scoringPersonalAnimationsLeft[i].setDuration(DURATION / 3);
                                scoringPersonalAnimationsLeft[i].setStartOffset(i * 200 + 6000);
                                scoringPersonalAnimationsLeft[i].setInterpolator(new LinearInterpolator());
                                scoringPersonalAnimationsLeft[i].setFillAfter(true);

                                scoringPersonalAnimationsRight[i] = new TranslateAnimation(
                                        Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
                                );
                                scoringPersonalAnimationsRight[i].setDuration(DURATION / 3);
                                scoringPersonalAnimationsRight[i].setStartOffset(i * 200 + 6000);
                                scoringPersonalAnimationsRight[i].setInterpolator(new LinearInterpolator());
                                scoringPersonalAnimationsRight[i].setFillAfter(true);

                            }

                            // Header of the personal part, in neutral colors.
                            TextView textPersonalBonus = new TextView(context);
                            textPersonalBonus.setText(R.string.entranceScoringPersonalScoreOfThis);
                            textPersonalBonus.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);//STATIC NUMBER SETTING
                            textPersonalBonus.setGravity(Gravity.LEFT);
                            textPersonalBonus.setPadding(25, 5, 5, 5);
                            textPersonalBonus.setBackgroundColor(getResources().getColor(R.color.groupneutraltranslucent));
                            textPersonalBonus.setTextColor(getResources().getColor(R.color.groupdeepneutral));
                            tableRows[ri].startAnimation(scoringPersonalAnimationsLeft[0]);
                            tableRows[ri++].addView(textPersonalBonus);

                            scoreViewsPersonal = new ScoreView[5];

                            // Bonuses of the user's own order: index 2 is the won-team bonus and
                            // index 1 the most-post bonus.
                            wonTeamBonus = room.bscores[room.order][2];
                            mostPostBonus = room.bscores[room.order][1];
                            sum = (wonTeamBonus + mostPostBonus + room.pscores[room.order]);
                            userScoreAfterGame = dentranceThread.user.score;
                            // userScoreBeforeGame is the score before this game: the user's score afterwards
                            // minus what this game added. Example: pscore 30, team bonus 10 and
                            // post bonus 5 give sum 45. With userScoreAfterGame 1045 the running line counts up
                            // from 1000 to 1045.
                            userScoreBeforeGame = userScoreAfterGame - sum;
                            usps = userScoreBeforeGame - room.pscores[room.order];

                            // The personal lines count up at 7.5, 9, 10.5 and 12 s, and the
                            // running total also at 12 s.
                            scoreViewsPersonal[0] = new ScoreView(context, null);
                            scoreViewsPersonal[0].setParams(0, room.pscores[room.order],
                                    getString(R.string.entranceScoringPersonalScoreByShiritori), scoreUnit,
                                    DURATION, 7, Color.BLACK);
                            scoreViewsPersonal[0].startScoring(7500);

                            tableRows[ri].setBackgroundColor(myColorLightTranslucent);
                            tableRows[ri].setPadding(45, 5, 5, 5);
                            tableRows[ri].setBackgroundColor(myColorLightTranslucent);
                            tableRows[ri].startAnimation(scoringPersonalAnimationsRight[0]);
                            tableRows[ri++].addView(scoreViewsPersonal[0], tableLayoutParamsEqt);

                            scoreViewsPersonal[1] = new ScoreView(context, null);
                            scoreViewsPersonal[1].setParams(0, wonTeamBonus,
                                    getString(R.string.entranceScoringWonTeamBonus),
                                    scoreUnit, DURATION, 7, Color.BLACK);
                            scoreViewsPersonal[1].startScoring(9000);

                            tableRows[ri].setPadding(45, 5, 5, 5);
                            tableRows[ri].setBackgroundColor(myColorLightTranslucent);
                            tableRows[ri].startAnimation(scoringPersonalAnimationsRight[0]);
                            tableRows[ri++].addView(scoreViewsPersonal[1], tableLayoutParamsEqt);

                            scoreViewsPersonal[2] = new ScoreView(context, null);
                            scoreViewsPersonal[2].setParams(0, mostPostBonus,
                                    getString(R.string.entranceScoringMostPostBonus),
                                    scoreUnit, DURATION, 7, Color.BLACK);
                            scoreViewsPersonal[2].startScoring(10500);

                            tableRows[ri].setPadding(45, 5, 5, 5);
                            tableRows[ri].setBackgroundColor(myColorLightTranslucent);
                            tableRows[ri].startAnimation(scoringPersonalAnimationsLeft[1]);
                            tableRows[ri++].addView(scoreViewsPersonal[2], tableLayoutParamsEqt);

                            //TOTAL
                            ImageView divider1 = (ImageView) View.inflate(context, R.layout.line, null);
                            // Divider row before the personal sum.
                            tableRows[ri].setPadding(5, 5, 5, 5);
                            tableRows[ri].setBackgroundColor(myColorLightTranslucent);
                            tableRows[ri++].addView(divider1);

                            scoreViewsPersonal[3] = new ScoreView(context, null);
                            scoreViewsPersonal[3].setParams(0,
                                    sum,
                                    getString(R.string.entranceScoringTotal), scoreUnit,
                                    DURATION, 7, Color.BLACK);
                            scoreViewsPersonal[3].startScoring(12000);

                            tableRows[ri].setPadding(45, 5, 5, 5);
                            tableRows[ri].setBackgroundColor(myColorLightTranslucent);
                            tableRows[ri].startAnimation(scoringPersonalAnimationsRight[1]);
                            tableRows[ri++].addView(scoreViewsPersonal[3], tableLayoutParamsEqt);

                            scoreViewsPersonal[4] = new ScoreView(context, null);
                            scoreViewsPersonal[4].setParams(
                                    userScoreBeforeGame,
                                    userScoreAfterGame,
                                    getString(R.string.entranceScoringPersonalScore), scoreUnit,
                                    DURATION, 7, Color.BLACK);
                            scoreViewsPersonal[4].startScoring(12000);

                            tableRows[ri].setPadding(25, 5, 5, 5);
                            tableRows[ri].setBackgroundColor(getResources().getColor(R.color.groupneutraltranslucent));
                            tableRows[ri].startAnimation(scoringPersonalAnimationsLeft[2]);
                            tableRows[ri++].addView(scoreViewsPersonal[4], tableLayoutParamsEqt);

                            TextView textWinsLoses = new TextView(context);
                            // Win rate is wins × 100 / games, so 3 wins and 1 loss give 75.00; no
                            // games gives 0.00 instead of dividing by zero.
                            int wins = dentranceThread.user.gwins;
                            int loses = dentranceThread.user.gloses;
                            int winsloses = wins + loses;
                            textWinsLoses.setText(
                                    String.valueOf(wins) + getString(R.string.entranceScoringPersonalRecordWon)
                                            + String.valueOf(loses) + getString(R.string.entranceScoringPersonalRecordLost)
                                            + "( " + getString(R.string.entranceScoringPersonalRecordRate) + ": "
                                            + String.format("%3.2f", (winsloses == 0 ? 0.0f : wins * 100.0f / winsloses))
                                            + " %" + ")"
                            );
                            textWinsLoses.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);//STATIC NUMBER SETTING
                            textWinsLoses.setGravity(Gravity.LEFT);
                            textWinsLoses.setPadding(25, 20, 5, 20);
                            textWinsLoses.setTextColor(myColor);
                            tableRows[ri].addView(textWinsLoses);

                            // The win record zooms and fades in at 13.5 s, the last step of the
                            // sequence.
                            ScaleAnimation[] scoringPersonalScaleAnimations = new ScaleAnimation[3];
                            AlphaAnimation[] scoringPersonalAlphaAnimations = new AlphaAnimation[3];
                            AnimationSet[] scoringPersonalAnimations = new AnimationSet[3];

                            scoringPersonalScaleAnimations[0] = new ScaleAnimation(
                                    16.0f, 1.0f,
                                    16.0f, 1.0f,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f
                            );
                            scoringPersonalScaleAnimations[0].setInterpolator(new AccelerateInterpolator());
                            scoringPersonalScaleAnimations[0].setDuration(DURATION / 3);
                            scoringPersonalScaleAnimations[0].setStartOffset(13500);
                            scoringPersonalScaleAnimations[0].setFillAfter(true);

                            scoringPersonalAlphaAnimations[0] = new AlphaAnimation(0.0f, 1.0f);
                            scoringPersonalAlphaAnimations[0].setDuration(DURATION / 3);
                            scoringPersonalAlphaAnimations[0].setStartOffset(13500);
                            scoringPersonalAlphaAnimations[0].setFillAfter(true);

                            scoringPersonalAnimations[0] = new AnimationSet(true);
                            scoringPersonalAnimations[0].addAnimation(scoringPersonalScaleAnimations[0]);
                            scoringPersonalAnimations[0].addAnimation(scoringPersonalAlphaAnimations[0]);
                            scoringPersonalAnimations[0].setFillAfter(true);

                            tableRows[ri++].startAnimation(scoringPersonalAnimations[0]);
                            // Rows are added only after all are filled, in index order.
                            for (int i = 0; i < SCORING_ROW_MAX; i++) {
                                tableLayoutScoring.addView(tableRows[i]);
                            }
                            linearLayoutScroll.addView(frameLayoutScoring);

                            // The finish button asks first, then sends &com=exit; the good reply
                            // closes the screen.
                            ButtonsView finishCommands = new ButtonsView(this, res.getStringArray(R.array.entranceFinishCommands));
                            finishCommands.buttons[0].setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    new AlertDialog.Builder(context)
                                            .setIcon(R.drawable.icon)
                                            .setTitle(R.string.app_name)
                                            .setMessage(R.string.entranceTalkBackReally)

                                            .setPositiveButton(R.string.strYes, new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int whichButton) {

                                                            showDialog();
                                                            dentrance_make_rollback();

                                                        }
                                                    }
                                            )

                                            .setNeutralButton(R.string.strNo, new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                        }
                                                    }
                                            )

                                            .setCancelable(true)

                                            .show();
                                }
                            });
                            linearLayoutScroll.addView(finishCommands);
                        }

                        break;

                    case 6:

                        // Status 6 shows client error 4 and closes.
                        errorId = 4;
                        toastOut(getMakingErrorTextByClient(errorId));
                        exitEntrance();

                        break;


                    case 7:

                        // Status 7 shows client error 6 and closes.
                        errorId = 6;
                        toastOut(getMakingErrorTextByClient(errorId));
                        exitEntrance();

                        break;

                    case 8://SCORING

                        // In status 8, a user with order -1 sees client error 2 and stays.
                        if (room.order == -1) {
                            errorId = 2;
                            toastOut(getMakingErrorTextByClient(errorId));
                        } else {

                            checkTime.checkOK(false);

                            // The room's board, open to everyone.
                            bid = -room.rid;
                            writeFilter = 3;
                            readFilter = 3;
                            bbsReload(0);

                            linearLayoutPlayers.addView(playersView);
                            playersView.startLeveling();

                            cmdDo.clearAnimation();

                            cmdDo.clearAnimation();

                            textHint.setText(R.string.entranceScoringHint);

                            // Reuses the game page from status 3 if there was one.
                            if (ringo == null) {
                                ringo = new Ringo(this, strUrlRingo, strUrlDget,
                                        ringoFunction, room, strAuthorizedDomains, deviceIdentity);
                            }
                            frameRoomMakerBBS.addView(ringo, 1);
                        }
                        break;

                    default:

                        // Any other status shows client error 8 and closes.
                        errorId = 8;
                        toastOut(getMakingErrorTextByClient(errorId));
                        exitEntrance();

                        break;
                }

            }

        }

    }

    /**
     * Returns a spinner position for the number of places, not a value: under 50 points 0, under
     * 200 a random 0 or 1, otherwise a random 0 to 2.
     */
    private int autoMakeUidsMax(int score) {

        int uidsmax = 0;

        if (score < 50) {

            uidsmax = 0;

        } else if (score < 200) {

            uidsmax = random.nextInt(2);

        } else {

            uidsmax = random.nextInt(3);

        }

        return uidsmax;

    }

    /**
     * Position for the rule: 0 under 200 points, otherwise a random 0 or 1.
     */
    private int autoMakeType(int score) {

        int type = 0;

        if (score < 200) {

            type = 0;

        } else {

            type = random.nextInt(2);

        }

        return type;

    }

    /**
     * Timeout position by score: 0 under 50, a random 0 or 1 under 200, 1 under 1000, a random 1
     * or 2 under 6000, otherwise 2.
     */
    private int autoMakeTimeout(int score) {

        int timeout = 0;

        if (score < 50) {

            timeout = 0;

        } else if (score < 200) {

            timeout = random.nextInt(2);

        } else if (score < 1000) {

            timeout = 1;

        } else if (score < 6000) {

            timeout = random.nextInt(2) + 1;

        } else {

            timeout = 2;

        }

        return timeout;

    }

    /**
     * Position 5, whatever the score.
     */
    private int autoMakeTerm(int score) {

        return 5;

    }

    /**
     * Finds the first position whose minimum is at least the score, then steps two back, not below
     * 0. With values 0, 100, 200, 500, 1000 and score 300 it finds 3 and returns 1; a score above
     * all values gives length − 2.
     */
    private int autoMakeMinScore(int score) {

        int minScore = 0;
        int[] minScores = getResources().getIntArray(R.array.makeMinScoreValue);

        for (minScore = 0; minScore < minScores.length; minScore++) {

            if (minScores[minScore] >= score) {
                break;
            }

        }
        minScore -= 2;
        if (minScore < 0) {
            minScore = 0;
        }

        return minScore;

    }

    /**
     * Finds the last position whose maximum is at most the score, then steps two up, not past the
     * end. With values 0, 100, 200, 500, 1000 and score 300 it finds 2 and returns 4; a score
     * below every value ends the search at -1 and gives 1.
     */
    private int autoMakeMaxScore(int score) {

        int maxScore = 0;
        int[] maxScores = getResources().getIntArray(R.array.makeMaxScoreValue);

        for (maxScore = maxScores.length - 1; maxScore >= 0; maxScore--) {

            if (maxScores[maxScore] <= score) {
                break;
            }

        }
        maxScore += 2;

        if (maxScore >= maxScores.length) {

            maxScore = maxScores.length - 1;

        }

        return maxScore;

    }

    /**
     * Timer for the entrance loop, created on the UI thread in onCreate. Each message calls
     * update(), and the handler does not reschedule itself. The next tick comes from onCreate,
     * from entranceMain in statuses 1 and 4, or from askRetry.
     */
    private class RefreshHandler extends Handler {

        /**
         * Message id of the tick; sleep and the lifecycle methods remove the tick by this id.
         */
        static final int REFRESH = 0;
        /**
         * 30 s between normal ticks, 5 s after a failed reply.
         */
        static final int LOOPSLEEP = 30000;
        static final int LOOPSLEEP_RETRY = 5000;
        static final int LOOPSLEEP_RETRY_LATER = 5000;

        public void handleMessage(Message msg) {

            update();

        }

        /**
         * Removes any pending tick first, so at most one is queued and a retry delay replaces a
         * longer normal one.
         */
        public void sleep(long delayMillis) {

            this.removeMessages(REFRESH);

            Message msg = obtainMessage(REFRESH);

            sendMessageDelayed(msg, delayMillis);

        }

    }

}
