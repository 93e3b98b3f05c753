/*
 * Runs the game's title screen: it animates the title letters, a column of menu entries and two
 * scrolling billboards, plays looping music, and routes menu choices to game, rename, tutorial and
 * score activities. On create it reads preferences and sets the locale, builds a Handler, then
 * initVars fires the Dtop request and initViews builds the views; the Handler later applies Dtop
 * and Dsingle replies by enabling menus, storing score and name, and rebuilding the tutorial
 * selector dialog. The activity state is shared through fields: isCalling blocks a second game
 * launch until onActivityResult clears it, and stopUpdating pauses music and billboards before
 * each dialog or activity. The back key plays a reverse animation, and the activity finishes only
 * when the frame fade ends.
 */
package com.velvito.Shiritori;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velvito.Shiritori.Billboard.BillboardFunction;
import com.velvito.Shiritori.MyDialogOptions.STYLE;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers itself as the AnimationListener for the menu, star and frame animations, so
 * onAnimationEnd has to work out which animation ended by comparing it against the stored arrays.
 */
public class Top extends Activity implements OnClickListener, AnimationListener {

  /**
   * Becomes true once the back key starts the exit animation; from then on onAnimationEnd only
   * watches for the frame fade, and onKeyDown ignores further back presses.
   */
  private boolean willBeFinished = false;
  
  /**
   * Chooses which set of message, colour and threshold arrays getMessage reads from resources; any
   * value other than GOODBY or OMIKUJI falls through to the welcome arrays.
   */
  enum MessageType { WELCOME, GOODBY, OMIKUJI }
  /**
   * Each constant's name is used as a literal token inside message texts; replaceSpecialStrings
   * swaps every occurrence for the text decodeSpecialString builds for it.
   */
  enum SpecialStrings { OMIKUJI, SCORETOKANA, LETTERSTOKANA, NEXTTITLEMSG }

  private BGM       bgm;
  private Avatar    avatar;
  private S         session;
  private Random    random;
  private FrameLayout   layoutTopFrame;
  private TextView[]    txtTitles;
  private MenuTextView[]   txtMenus;
  private ImageView[]   imageStars;
  /**
   * Index 0 first shows the loading message and later the server's shiMessage; index 1 shows the
   * welcome message and, after returning from a game or score page, the goodbye message.
   */
  public  Billboard[] billboards;
  private LinearLayout  billboardsLayout;
  private int           billboardsLength;
  private TranslateAnimation[]  titleAnimations;
  private TranslateAnimation[]  menuAnimations;
  private TranslateAnimation[]  starTranslateAnimations;
  private ScaleAnimation[]      billboardScaleAnimations;
  private AlphaAnimation[]      billboardAlphaAnimations;
  private AnimationSet[]        billboardAnimations;
  private AlphaAnimation        frameAnimation;
  private LayoutParams          layoutParams;
  private LayoutParams          layoutParamsFPWC;

  private String[]      strMenus;
  private String        strTitle;
  private int titleLength;
  private int menusLength;
  /**
   * Stays -1 until the Runnable posted in initViews runs after the first layout and stores the top
   * edge of the visible display frame.
   */
  private int nortificationHeight = -1;

  private float[]       menuXs;
  private float[]       menuYs;
  private float         titleWidth;
  /**
   * Horizontal gap placed on each side of every title letter so that the letters plus their gaps
   * span the full screen width; see the worked numbers in initVars.
   */
  private int titleMarginX;
  private int titleMarginTop;
  private float[]       titleXs;
  private float[]       titleYs;
  /**
   * One entry per menu, in the same order as txtMenus; initMenus enables a menu only when its
   * entry is exactly 1, and the Dtop reply handler overwrites entries 0 through 4.
   */
  public  int[]         menuEnables;

  private int[]         countBRs;           // n番目より前のメニューに含まれる改行文字の数の累計
  /**
   * These shadow arrays and the two colour arrays below each hold four entries, one per menu
   * state, in the order default, focused, clicked, disabled, and are handed unchanged to every
   * MenuTextView.
   */
  private float[]       menuShadowRadiuses;
  private float[]       menuShadowDxs;
  private float[]       menuShadowDys;
  private int[]         menuTextColors;
  private int[]         menuShadowColors;

  private int       screenWidth;
  private int       screenHeight;
  /**
   * Sizes the star arrays and bounds the star loops in initViews and onAnimationEnd.
   */
  final int         STARS_MAX=0;
  public Vibrator   vibrator;
  public boolean    vib=true;
  public boolean    sexh=false;
  public String     mlang=new String();
  public boolean    speedhi=true;
  public boolean    sinistration=false;
  public boolean    blink=true;
  private Dsingle   dsingle;
  private Dtop      dtop;
  /**
   * Number of extra Dtop requests allowed when a reply comes back with status 2; the Handler
   * decrements it on each such reply.
   */
  private int       dtopRefreshCounter;
  private Resources res;
  private Button[]  buttonsSingleSelector;
  private AlertDialog alertDialogSingleSelector;
  private ScrollView scrollViewSingleSelector;
  private LinearLayout linearLayoutSingleSelector;
  private AlertDialog alertDialogRename;
  private EditText    editTextRename;
  private SharedPreferences sharedPreferences;
  private Context     context;
  /**
   * Set after a game or room activity is started and cleared in onActivityResult for those request
   * codes, so doCommand ignores menu taps while a game is running.
   */
  private boolean     isCalling;
  private DgetThread dgetThread;

  private Handler         handler;
  /**
   * renameMaxLength caps the rename field through an InputFilter; sanitizer lists characters that
   * the rename dialog rejects.
   */
  private int         renameMaxLength;
  private String      sanitizer;
  private Version     version;
  private MediaPlayer mp;
  /**
   * adId is the index chosen by refreshAdId and passed to the game activities. sumOfAdRatios stays
   * -1 until the first good Dtop reply, and refreshAdId treats that -1 as "no ratios yet".
   */
  int adId;
  int sumOfAdRatios=-1;

  /**
   * Item ids for the options menu that onOptionsItemSelected switches on.
   */
  private static final int MENU_ID_VERSION    = Menu.FIRST;
  private static final int MENU_ID_PREFERENCE = Menu.FIRST + 1;
  private MenuItem item_version;
  private MenuItem item_preference;

  /**
   * Request codes passed to startActivityForResult; onActivityResult uses them to decide whether
   * to reload preferences, refresh the billboards, clear isCalling or run a score selection.
   */
  private static final int MY_INTENT_PREFERENCE                 = 10;
  private static final int MY_INTENT_CREDIT                     = 11;
  private static final int MY_INTENT_BILLBOARD                  = 20;
  private static final int MY_INTENT_DEBUG                      = 30;
  private static final int MY_INTENT_MENU_TEAM_GAME             = 101;
  private static final int MY_INTENT_MENU_GROUP_GAME            = 102;
  private static final int MY_INTENT_MENU_SINGLE_GAME           = 106;
  private static final int MY_INTENT_MENU_PERSONAL_GAME         = 103;
  private static final int MY_INTENT_MENU_PERSONAL_SCORE        = 104;
  private static final int MY_INTENT_MENU_TEAM_SCORE            = 105;
  private static final int MY_INTENT_MENU_RANKING               = 107;
  private static final int MY_INTENT_SCORE_SELECTION            = 300;

  /**
   * Set once onCreateOptionsMenu has created item_version and item_preference, since
   * initMenuVisibility dereferences both.
   */
  private boolean   isReadyMenu = false;

  @Override
  protected void onResume() {
    // The ad index is drawn again on every resume; before any Dtop reply this gives the fixed
    // fallback of 3. Music, title drop and billboard scrolling then restart through
    // resumeProcedure.
    refreshAdId();
    this.resumeProcedure();
    if (avatar != null) {
      avatar.onStart();
    }
    super.onResume();
  }

  /**
   * Loads the user settings and forces the app locale. It runs before setContentView and again
   * after returning from games or preferences, so strings read later use the chosen language.
   */
  private void readPreferences() {
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    vib = sharedPreferences.getBoolean("vibration", true);
    mlang = sharedPreferences.getString("lang", "ja");
    // The stored flag is inverted, so sexh is true only when prefSexualh is explicitly false.
    sexh = !sharedPreferences.getBoolean("prefSexualh", true);
    sinistration = sharedPreferences.getBoolean("sinistration", false);
    blink = sharedPreferences.getBoolean("blink", true);
    // The language code is also used as the country code, and the result becomes the JVM default
    // and the base context's configuration.
    Locale locale = new Locale(mlang, mlang);
    Locale.setDefault(locale);
    Configuration config = new Configuration();
    config.locale = locale;
    getBaseContext().getResources().updateConfiguration(config,null);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);    // タイトルを消す
    // Preferences and locale must be applied before setContentView so the inflated layout picks up
    // strings in the selected language.
    this.readPreferences();
    setContentView(R.layout.top);
    System.gc();              // 最初にメモリを節約
    context = this;
    
    Intent callerIntent = getIntent();
    Bundle extras = callerIntent.getExtras();
    if (extras != null) {
    }
    // Allows three retries: status-2 replies see the counter at 3, 2 and 1 and refresh again, and
    // the fourth such reply, at 0, calls finish.
    dtopRefreshCounter = 3;
    
    // Receives the reply notices that Dsingle and Dtop send through this Handler; it dispatches on
    // msg.obj's string form, so every message must carry a non-null obj.
    handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        String strMsg = msg.obj.toString();
        if (strMsg.compareTo("DSINGLE") == 0) {
          // Status 1 or 5 opens the room, and the other listed statuses each show a specific
          // message; in every case the tutorial selector is dismissed afterwards.
          switch (dsingle.status) {
            case 1:
            case 5:
              try {
                Intent it = new Intent();
                it.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.RoomEntrance");
                it.putExtra("ss", session.s);
                it.putExtra("lang", mlang);
                it.putExtra("versionCode", version.getStringVersionCode());
                it.putExtra("room", dsingle.room);
                it.putExtra("passcode", 0);
                it.putExtra("ip", dsingle.ip);
                // The comma-separated domain list is sent to RoomEntrance as a String array; for
                // example "a,b" becomes {"a","b"}.
                it.putExtra("strAuthorizedDomains", dsingle.strAuthorizedDomains.split(","));
                it.putExtra("adId", adId);
                startActivityForResult(it, MY_INTENT_MENU_SINGLE_GAME);
                // Blocks further doCommand launches until onActivityResult for
                // MY_INTENT_MENU_SINGLE_GAME clears the flag.
                isCalling = true;
              } catch (ActivityNotFoundException e) {
              }
              break;
            case -1:
              toastOut(getString(R.string.strErrorServer));
              break;
            case 3:
              // The expiry notice is the only message sent with delete set to -2; the Dtop branch
              // below uses the same call before finishing.
              toastOut(getString(R.string.topExpiredMsg), -2);
              break;
            default:
              break;
            case 4:
              toastOut(getString(R.string.topSingleSelectorNoRooms));
              break;
            case 6:
              toastOut(getString(R.string.topSingleSelectorOtherRoom));
              break;
          }
          if (alertDialogSingleSelector != null) {
            alertDialogSingleSelector.dismiss();
          }
        }
        if (strMsg.compareTo("DTOP_RELOAD") == 0) {
        }
        if (strMsg.compareTo("DTOP_RENAME") == 0) {
        }
        if (strMsg.startsWith("DGET")) {
        }
        // Any message whose text starts with DTOP_ is handled here, so the empty DTOP_RELOAD and
        // DTOP_RENAME branches above still reach this block.
        if (strMsg.startsWith("DTOP_")) {
          // Status 3 closes the screen and status 2 retries; any other status is treated as a
          // usable reply.
          if (dtop.status == 3) {
            toastOut(getString(R.string.topExpiredMsg), -2);
            finish();
          } else if (dtop.status != 2) {
            sharedPreferences.edit().putInt("score", dtop.user.score).commit();
            sharedPreferences.edit().putString("name", dtop.user.name).commit();
            // Totals the per-ad weights so refreshAdId can make a weighted random choice; for
            // example, weights {2,3,5} give 10.
            sumOfAdRatios = 0;
            for(int i=0; i<dtop.user.adRatios.length; i++) {
              sumOfAdRatios += dtop.user.adRatios[i];
            }
            refreshAdId();
            // areAllFinished is ANDed over every chapter, so a single unfinished chapter adds the
            // 48x48 badge to menu 0; menu 0 is enabled only when the reply includes tutorials.
            if (dtop.tutorials != null) {
              boolean areAllFinished = true;
              for (int i=0; i<dtop.tutorials.data.length; i++) {
                areAllFinished &= dtop.user.isFinished(dtop.tutorials.data[i].chapterOfTutorials);
              }
              if (!areAllFinished) {
                Drawable d = context.getResources().getDrawable(R.drawable.menunew2);
                d.setBounds(0, 0, 48, 48);
                txtMenus[0].setCompoundDrawables(d, null, null, null);
              }
              menuEnables[0] = 1;
            } else {
              menuEnables[0] = 0;
            }
            menuEnables[1] = 1;
            menuEnables[2] = 1;
            menuEnables[3] = 1;
            menuEnables[4] = 1;
            // Pushes the new menuEnables values into the menu views, enabling menus 1 to 4 and
            // menu 0 as decided above.
            initMenus();

            // When pgrid is positive, the screen jumps straight into a game: lb 1 or 5 asks
            // Dsingle for a room, and any other lb starts the group game through doCommand(2).
            // Otherwise a non-empty shiMessage is queued on billboard 0 with the value 2000.
            if (dtop.shiMessage != null) {
              if (dtop.user.pgrid > 0) {
                if (dtop.user.lb == 1 || dtop.user.lb == 5) {
                  dsingle.refresh();
                } else {
                  doCommand(2);
                }
              } else {
                if (dtop.shiMessage.data != null && dtop.shiMessage.data.length > 0) {
                  billboards[0].setMessagePrepare(dtop.shiMessage, 2000);
                }
              }
            }
            // Throws away any previous selector views and rebuilds the dialog for each reply, so
            // the clear marks and locks follow the latest user progress.
            if (dtop.tutorials != null) {
              if (linearLayoutSingleSelector != null) {
                linearLayoutSingleSelector.removeAllViews();
              }
              if (scrollViewSingleSelector != null) {
                scrollViewSingleSelector.removeAllViews();
              }
              scrollViewSingleSelector = new ScrollView(context);
              linearLayoutSingleSelector = new LinearLayout(context);
              linearLayoutSingleSelector.setOrientation(LinearLayout.VERTICAL);
              
              buttonsSingleSelector = new Button[dtop.tutorials.data.length];
              boolean isAbleToGo = true;
              for (int i=0; i<dtop.tutorials.data.length; i++) {
                buttonsSingleSelector[i] = new Button(context);
                // The button id is its chapter index, which the shared click listener uses to look
                // up chapterOfTutorials.
                buttonsSingleSelector[i].setId(i);
                buttonsSingleSelector[i].setText(  context.getString(dtop.user.isFinished(dtop.tutorials.data[i].chapterOfTutorials) ? R.string.topSingleSelectorClear : R.string.topSingleSelectorNotClear)
                                                  + dtop.tutorials.data[i].title);
                // isAbleToGo is updated only after the button is added, so chapter i opens only
                // when chapters 0 to i-1 are all finished. With finished flags {true,false,false},
                // buttons 0 and 1 open and button 2 shows the "finish previous first" message.
                if (isAbleToGo) {
                  buttonsSingleSelector[i].setOnClickListener(
                    new OnClickListener() {
                      @Override
                      public void onClick(View v) {
                        if (alertDialogSingleSelector != null) {
                          alertDialogSingleSelector.dismiss();
                        }
                        // The chosen chapter is set on Dsingle before refresh, and the resulting
                        // DSINGLE reply opens RoomEntrance.
                        dsingle.chapterOfTutorials = dtop.tutorials.data[v.getId()].chapterOfTutorials;
                        dsingle.refresh();
                      }
                    }
                  );
                } else {
                  buttonsSingleSelector[i].setOnClickListener(
                    new OnClickListener() {
                      @Override
                      public void onClick(View v) {
                        toastOut(getString(R.string.topSingleSelectorNotYetFinishedPrevious));
                      }
                    }
                  );
                }
                linearLayoutSingleSelector.addView(buttonsSingleSelector[i], layoutParamsFPWC);
                isAbleToGo &= dtop.user.isFinished(dtop.tutorials.data[i].chapterOfTutorials);
              }
              scrollViewSingleSelector.addView(linearLayoutSingleSelector);
              // Built with the scroll view as its content; doCommand(0) shows it, and the DSINGLE
              // branch or a chapter button dismisses it.
              alertDialogSingleSelector =
                new AlertDialog.Builder(context)
                  .setIcon(R.drawable.icon)
                  .setTitle(R.string.app_name)
                  .setMessage(R.string.topSingleSelector)
                  .setCancelable(true)
                  .setView(scrollViewSingleSelector)
                  .create();
            }
          } else {
            if (dtopRefreshCounter-- <= 0) {
              finish();
            }
            dtop.refresh();
          }
        }
        
        super.handleMessage(msg);
      }
    };

    // The order matters: initVars computes positions, counts and billboardsLength and starts Dtop,
    // initViews then builds views from those values, and initVibrator comes last because it
    // vibrates immediately.
    this.initVars();
    this.initViews();
    this.initVibrator();

    System.gc();
  }

  /**
   * Weighted pick of adId. A random value below the sum is reduced by each weight in turn until it
   * goes negative. With weights {2,3,5} and a draw of 4: 4-2=2, then 2-3=-1, so adId=1. If the
   * loop runs past the end, adId falls back to 0.
   */
  private void refreshAdId() {
    
    if (sumOfAdRatios >= 0) {
      int ixOfAdRations = random.nextInt(sumOfAdRatios);
      for(adId=0; adId<dtop.user.adRatios.length; adId++) {
        ixOfAdRations -= dtop.user.adRatios[adId];
        if (ixOfAdRations < 0) {
          break;
        }
      }
      if (adId >= dtop.user.adRatios.length) {
        adId = 0;
      }
    } else {
      // No weights received yet (sumOfAdRatios is still -1), so the fixed index 3 is used.
      adId = 3;
    }
  }
  
  private void initVars() {
    boolean testMode = false;
    session = new S(this);
    version = new Version(this);
    res = getResources();

    // When testMode is true, the switch value picks one sample setup, and MyDialog or
    // MyDialogOptions is launched with fixed extras under MY_INTENT_DEBUG; onActivityResult echoes
    // the chosen optionID.
    if (testMode) {
      Intent it = new Intent();
      switch (5) {
        case 1:
          it.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.MyDialog");
          it.putExtra("sns", "facebook,twitter");
          it.putExtra("mode", 0);
          it.putExtra("s", session);
          it.putExtra("scorePersonalAdd", 5025);
          it.putExtra("scorePersonalAddBase", 5);
          it.putExtra("scoreTeamAdd", 30);
          it.putExtra("scoreSexualAdd", 5);
          it.putExtra("scoreTpointAdd", 0);
          it.putExtra("scoreTpoint", 22);
          it.putExtra("scorePersonal", 123456);
          it.putExtra("scoreSexual", 3456);
          it.putExtra("scoreTeams", new int[]{8888, 9999});
          it.putExtra("teamNumber", 0);
          it.putExtra("scoreClass", 10);
          it.putExtra("overlapLevel", 3);
          it.putExtra("bonusCode", new int[]{0, 2, 11});
          it.putExtra("bonusValue", new int[]{5, 20, 5000});
          it.putExtra("promoteTitles0", new String[]{"小学生", "小学生", "中学生"});
          it.putExtra("promoteTitles1", new String[]{"おませさん", "バカ殿様", "バカ殿様"});
          it.putExtra("promoteNextStep0", 100);
          it.putExtra("promoteNextStep1", 50);
          it.putExtra("aiueoCountWeek", 25);
          it.putExtra("strUname", "すずらん");
          startActivityForResult(it, MY_INTENT_DEBUG);
          break;
        case 2:
          it.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.MyDialog");
          it.putExtra("sns", "facebook,twitter");
          it.putExtra("mode", 0);
          it.putExtra("s", session);
          it.putExtra("scorePersonalAdd", 5025);
          it.putExtra("scorePersonalAddBase", 5);
          it.putExtra("scoreTeamAdd", 30);
          it.putExtra("scoreSexualAdd", 5);
          it.putExtra("scoreTpointAdd", 0);
          it.putExtra("scoreTpoint", 22);
          it.putExtra("scorePersonal", 123456);
          it.putExtra("scoreSexual", 3456);
          it.putExtra("scoreTeams", new int[]{8888, 9999});
          it.putExtra("teamNumber", 0);
          it.putExtra("scoreClass", 10);
          it.putExtra("overlapLevel", 3);
          it.putExtra("bonusCode", new int[]{0, 2, 11});
          it.putExtra("bonusValue", new int[]{5, 20, 5000});
          it.putExtra("promoteTitles0", new String[]{"小学生", "小学生", "中学生"});
          it.putExtra("promoteTitles1", new String[]{"おませさん", "バカ殿様", "バカ殿様"});
          it.putExtra("promoteNextStep0", 100);
          it.putExtra("promoteNextStep1", 50);
          it.putExtra("aiueoCountWeek", 25);
          it.putExtra("strUname", "すずらん");
          startActivityForResult(it, MY_INTENT_DEBUG);
          break;
        case 3:
          it.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.MyDialog");
          it.putExtra("sns", "facebook,twitter");
          it.putExtra("mode", 0);
          it.putExtra("s", session);
          it.putExtra("scorePersonalAdd", 0);
          it.putExtra("scorePersonalAddBase", 0);
          it.putExtra("scoreTeamAdd", 0);
          it.putExtra("scoreSexualAdd", 0);
          it.putExtra("scoreTpointAdd", 5000);
          it.putExtra("scoreTpoint", 32441);
          it.putExtra("scorePersonal", 123456);
          it.putExtra("scoreSexual", 3422);
          it.putExtra("scoreTeams", new int[]{8888, 9999});
          it.putExtra("teamNumber", 0);
          it.putExtra("scoreClass", 8192);
          it.putExtra("overlapLevel", 0);
          it.putExtra("bonusCode", new int[]{12});
          it.putExtra("bonusValue", new int[]{0});
          it.putExtra("promoteTitles0", new String[]{"小学生", "小学生", "中学生"});
          it.putExtra("promoteTitles1", new String[]{"おませさん", "おませさん", "バカ殿様"});
          it.putExtra("promoteNextStep0", 100);
          it.putExtra("promoteNextStep1", 50);
          it.putExtra("aiueoCountWeek", 25);
          it.putExtra("strUname", "すずらん");
          startActivityForResult(it, MY_INTENT_DEBUG);
          break;
        case 4:
          it.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.MyDialog");
          it.putExtra("sns", "facebook,twitter");
          it.putExtra("mode", 0);
          it.putExtra("s", session);
          it.putExtra("scorePersonalAdd", 5);
          it.putExtra("scorePersonalAddBase", 5);
          it.putExtra("scoreTeamAdd", 5);
          it.putExtra("scoreSexualAdd", 0);
          it.putExtra("scoreTpointAdd", 0);
          it.putExtra("scoreTpoint", 22);
          it.putExtra("scorePersonal", 123456);
          it.putExtra("scoreSexual", 3456);
          it.putExtra("scoreTeams", new int[]{8888, 9999});
          it.putExtra("teamNumber", 0);
          it.putExtra("scoreClass", 2);
          it.putExtra("overlapLevel", 2);
          it.putExtra("bonusCode", new int[]{0, 2});
          it.putExtra("bonusValue", new int[]{3, 2});
          it.putExtra("promoteTitles0", new String[]{"小学生", "小学生", "中学生"});
          it.putExtra("promoteTitles1", new String[]{"おませさん", "おませさん", "バカ殿様"});
          it.putExtra("promoteNextStep0", 100);
          it.putExtra("promoteNextStep1", 50);
          it.putExtra("aiueoCountWeek", 25);
          it.putExtra("strUname", "すずらん");
          startActivityForResult(it, MY_INTENT_DEBUG);
          break;
        case 5:
          String strPrevWord = "あいうえお";
          // The markup ranges are character offsets into the joined text. If orzHeaderPre had 3
          // characters and orzHeaderMid 4, the header range would be 3 to 7, exactly covering the
          // middle part; the footer range likewise covers only strPrevWord.
          int headerFrom = getString(R.string.orzHeaderPre).length();
          int headerTo = headerFrom + getString(R.string.orzHeaderMid).length();
          int footerFrom = getString(R.string.orzFooterPre).length();
          int footerTo = footerFrom + strPrevWord.length();
          it.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.MyDialogOptions");
          it.putExtra("options", new String[]{"ABC", "DEFGH", "IJK"});
          it.putExtra("optionsStyle", STYLE.BIG_WHITE_YELLOW);
          it.putExtra(
            "header", 
            getString(R.string.orzHeaderPre)
              + getString(R.string.orzHeaderMid)
              + getString(R.string.orzHeaderPost)
          );
          it.putExtra("headerMarkupFrom",  new int[]{headerFrom});
          it.putExtra("headerMarkupTo",  new int[]{headerTo});
          it.putExtra("headerStyle", STYLE.STD_WHITE_RED);
          it.putExtra("footer", 
            getString(R.string.orzFooterPre)
              + strPrevWord
              + getString(R.string.orzFooterPost)
          );
          it.putExtra("footerMarkupFrom",  new int[]{footerFrom});
          it.putExtra("footerMarkupTo",  new int[]{footerTo});
          it.putExtra("footerStyle", STYLE.STD_WHITE_RED);
          startActivityForResult(it, MY_INTENT_DEBUG);
          break;
      }
    }
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    screenWidth     = display.getWidth();
    screenHeight    = display.getHeight();

    random = new Random(System.currentTimeMillis());
    strTitle = getString(R.string.app_name);
    titleLength = strTitle.length();
    // The letters share 70% of the width, and the remaining 30% is split into two margins per
    // letter. For width 480 and 4 letters: titleWidth=84, titleMarginX=(480-336)/8=18, and the x
    // positions come out as 18, 120, 222, 324.
    titleWidth = (float)(0.7 * screenWidth / titleLength);
    titleMarginX = (int)((screenWidth - (titleWidth * titleLength)) / (titleLength * 2));
    titleMarginTop = (int)(screenHeight * 0.12);

    titleXs = new float[titleLength];
    titleYs = new float[titleLength];
    for (int i=0;i<titleLength;i++) {
      titleXs[i] = i * titleWidth + titleMarginX * ((i+1)*2-1);
      titleYs[i] = titleMarginTop;
    }
    isCalling = false;

    menuEnables = res.getIntArray(R.array.topMenuEnable);
    // Without a ready session every menu is disabled, whatever the resource array says.
    if (!session.isReady) {
      for (int i=0;i<menuEnables.length;i++) {
        menuEnables[i] = 0;
      }
    }
    strMenus = res.getStringArray(R.array.topMenuText);
    menusLength = strMenus.length;
    
    // Holds menusLength+1 running totals, so entry i can be read for every menu. For the texts
    // "A", "B\nC", "D" the array becomes {0,0,1,1}, and positionY pushes each menu down by the
    // line breaks of the entries above it.
    countBRs = new int[menusLength+1];
    Pattern regPattern = Pattern.compile("\n");
    for (int i=0;i<menusLength;i++) {
      Matcher m = regPattern.matcher(strMenus[i]);
      countBRs[i+1] = (i==0 ? 0 : countBRs[i]);
      while (m.find()) {
        countBRs[i+1]++;
      }
    }
    
    menuXs = new float[menusLength];
    menuYs = new float[menusLength];
    for (int i=0;i<menusLength;i++) {
      menuXs[i] = positionX(i);
      menuYs[i] = positionY(i);
    }
    
    menuShadowRadiuses = new float[] {3,3,3,3};
    menuShadowDxs = new float[] {1.5f,1.5f,1.5f,1.5f};
    menuShadowDys = new float[] {1.5f,1.5f,1.5f,1.5f};
    menuShadowColors = new int[4];
    menuTextColors = new int[4];

    // The colour arrays are replaced here, so the earlier new int[4] allocations only matter if
    // this code changes; the clicked shadow reuses the focused colour.
    menuShadowColors = new int[]{
      res.getColor(R.color.menuShadowDefault),
      res.getColor(R.color.menuShadowFocused),
      res.getColor(R.color.menuShadowFocused),
      res.getColor(R.color.menuShadowDisabled)
    };
    menuTextColors = new int[]{
      res.getColor(R.color.menuTextDefault),
      res.getColor(R.color.menuTextFocused),
      res.getColor(R.color.menuTextClicked),
      res.getColor(R.color.menuTextDisabled),
    };
    
    // Dsingle is created even when the network check below fails; its URL carries the session
    // value, version code and language as query parameters.
    dsingle = new Dsingle(handler);
    dsingle.strUrl = getString(R.string.urlShiritori) + getString(R.string.phpDsingle)
      + "?ss=" + session.s
      + "&ver=" + version.getStringVersionCode()
      + "&lg="  + mlang;

    billboardsLength = 2;

    // With no active or no connected network, the user is told and the activity finishes. In that
    // case dtop and the rename dialog are never created, so later code that reaches them depends
    // on the screen closing first.
    ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo nInfo = cm.getActiveNetworkInfo();
    if (nInfo == null) {
      toastOut(getString(R.string.strErrorWeb));
      finish();
    } else if (!nInfo.isConnected()) {
      toastOut(getString(R.string.strErrorWeb));
      finish();
    } else {
      // Dtop gets both this activity and the Handler; refresh starts the request whose reply
      // arrives as a DTOP_ message in the Handler.
      dtop = new Dtop(this, handler);
      dtop.top = this;
      dtop.strUrl = getString(R.string.urlShiritori) + getString(R.string.phpDtop)
        + "?ss=" + session.s
        + "&ver=" + version.getStringVersionCode()
        + "&lg="  + mlang;
      dtop.refresh();
      
      // The limit is parsed from a string resource, so a non-numeric value throws
      // NumberFormatException here.
      renameMaxLength = Integer.valueOf(getString(R.string.renameMaxLength));
      sanitizer     = getString(R.string.sanitizer);
      InputFilter[] inputFilter = new InputFilter[1];
      inputFilter[0] = new InputFilter.LengthFilter(renameMaxLength);
      editTextRename = new EditText(this);
      editTextRename.setFilters(inputFilter);
      editTextRename.setInputType(InputType.TYPE_CLASS_TEXT);
      alertDialogRename =
        new AlertDialog.Builder(this)
          .setIcon(R.drawable.icon)
          .setTitle(R.string.app_name)
          .setView(editTextRename)
          .setPositiveButton(R.string.topRenameCaptionCommit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              String nameEnter = editTextRename.getEditableText().toString().trim();
              // The sanitizer string is placed inside a regex character class, so its characters
              // are read with class syntax. If any listed character is removed, the name differs
              // from what was entered and is rejected rather than silently cleaned. With sanitizer
              // "<>" the input "a<b" becomes "ab" and is refused.
              String nameNext = nameEnter.replaceAll("[" + sanitizer + "]", "").trim();
              if (nameNext.compareTo(nameEnter) != 0) {
                toastOut(
                    getString(R.string.topRenameCaptionProhibitPre) 
                    + sanitizer 
                    + getString(R.string.topRenameCaptionProhibitPost)
                );
                // Every branch replays the menu slide-in, because doCommand(3) hid the menus
                // before the dialog opened.
                OnRequestLayoutEndTop(false);
              } else if (nameNext.length() == 0) {
                toastOut(getString(R.string.topRenameCaptionTooShort));
                OnRequestLayoutEndTop(false);
              } else {
                // Only a name that passed both checks is sent, as the argument to dtop.refresh.
                dtop.refresh(nameNext);
                OnRequestLayoutEndTop(false);
              }
              // The billboards and the music that doCommand(3) stopped start again.
              for(Billboard billboard : billboards) {
                billboard.startScrolling();
              }
              bgm.startByFading();
            }
          }).setNeutralButton(R.string.topRenameCaptionRollback, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Passing true restarts the billboards that stopUpdating had stopped; the music
              // comes back here.
              OnRequestLayoutEndTop(true);
              bgm.startByFading();
            }
          }).setCancelable(false)
            .create();
      
    }

  }

  /**
   * Hides every menu while a billboard rearranges the layout; OnRequestLayoutEndTop brings them
   * back.
   */
  public void OnRequestLayoutStartTop() {
    for (int i=0; i<menusLength; i++) {
      txtMenus[i].setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Re-applies enable states and shows the menus again. With false, each menu replays its slide-in
   * animation. With true, the menus reappear in place and both billboards resume scrolling
   * instead.
   */
  public void OnRequestLayoutEndTop(boolean withTriggerOfBillboardStarting) {
    initMenus();
    for (int i=0; i<menusLength; i++) {
      txtMenus[i].setVisibility(View.VISIBLE);
      if (!withTriggerOfBillboardStarting) {
        txtMenus[i].startAnimation(menuAnimations[i]);
      }
    }
    if (withTriggerOfBillboardStarting) {
      for(int i=0; i<billboards.length; i++) {
        billboards[i].startScrolling();
      }
    }
  }

  private void initViews() {

    // The looping music is created here but only starts in resumeProcedure, which onResume calls.
    bgm = new BGM(this, R.raw.shiritoringob, true);
    bgm.setLooping(true);
    
    layoutTopFrame = (FrameLayout)findViewById(R.id.TopLayoutFrame);
    layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    layoutParamsFPWC = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    // Posted to the frame so it runs after the first layout, when the decor view can report its
    // visible frame; before that, nortificationHeight is still -1.
    layoutTopFrame.post(new Runnable() {
      public void run() {
        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        nortificationHeight = rect.top;
      }
    });

    avatar = (Avatar)findViewById(R.id.AvaterTop);
    
    txtTitles = new TextView[titleLength];
    titleAnimations = new TranslateAnimation[titleLength];
    for (int i=0;i<titleLength;i++) {
      txtTitles[i] = new TextView(this);
      txtTitles[i].setText(strTitle.subSequence(i, i+1));
      txtTitles[i].setTextSize(titleWidth);
      txtTitles[i].setTextColor(Color.argb(248, 255, 255, 255));
      txtTitles[i].setShadowLayer(4.0f, 2, 2, Color.argb(222,  0,  0,  0));
      // Each letter drops from -titleY to titleY with a bounce over 1500 ms and stays in its final
      // place; resumeProcedure replays it on every resume.
      titleAnimations[i] = new TranslateAnimation(titleXs[i], titleXs[i], -titleYs[i], titleYs[i]);
      titleAnimations[i].setDuration(1500);
      // Java's % keeps the sign of nextLong(), so each letter's start offset falls between -299
      // and 299 ms.
      titleAnimations[i].setStartOffset(random.nextLong() % 300);
      titleAnimations[i].setInterpolator(new BounceInterpolator());
      titleAnimations[i].setFillAfter(true);
      // Index 0 puts each new view at the front of the child list, so it is drawn beneath the
      // views already in the frame, including those from the XML layout.
      layoutTopFrame.addView(txtTitles[i], 0, layoutParams);
    }

    txtMenus = new MenuTextView[menusLength];
    menuAnimations = new TranslateAnimation[menusLength];
    for (int i=0;i<menusLength;i++) {
      txtMenus[i] = new MenuTextView(this, menuShadowRadiuses, menuShadowDxs, menuShadowDys, menuShadowColors, menuTextColors);
      txtMenus[i].setText(strMenus[i]);
      txtMenus[i].setTextSize(24);
      txtMenus[i].setClickable(true);
      txtMenus[i].setFocusable(true);
      // One shared listener finds the tapped view's index by comparing it with every menu and
      // passes that index to doCommand, so menu order in the resource array decides the command.
      txtMenus[i].setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          for (int i=0;i<menusLength;i++) {
            if (v.equals(txtMenus[i])) {
              doCommand(i);
            }
          }
        }
      });
      txtMenus[i].layout((int)menuXs[i], (int)menuYs[i], (int)menuXs[i] + txtMenus[i].getWidth(), (int)menuYs[i] + txtMenus[i].getHeight());
      txtMenus[i].invalidate();
      // Menus slide in from the right edge to their x position, staggered 100 ms apart. The
      // listener is this activity, so onAnimationEnd lays each menu out at its final spot once its
      // animation ends.
      menuAnimations[i] = new TranslateAnimation(screenWidth, menuXs[i], menuYs[i], menuYs[i]);
      menuAnimations[i].setDuration(500);
      menuAnimations[i].setStartOffset(i*100);
      menuAnimations[i].setInterpolator(new AccelerateInterpolator());
      menuAnimations[i].setFillAfter(true);
      menuAnimations[i].setFillBefore(true);
      menuAnimations[i].setFillEnabled(true);
      menuAnimations[i].setAnimationListener((AnimationListener) context);
      layoutTopFrame.addView(txtMenus[i], 0, layoutParams);
    }

    this.initMenus();
    
    imageStars = new ImageView[STARS_MAX];
    starTranslateAnimations = new TranslateAnimation[STARS_MAX];
    for (int i=0;i<STARS_MAX;i++) {
      imageStars[i] = new ImageView(this);
      imageStars[i].setImageResource(R.drawable.star);
      this.resetStar(i);
      layoutTopFrame.addView(imageStars[i], 0, layoutParams);
    }
    
    // Each billboard hides the menus while it relayouts, restores them with the slide-in
    // afterwards, and turns link taps into score screens or a web page after pausing music and
    // scrolling.
    BillboardFunction[] billboardFunctions = new BillboardFunction[billboardsLength];
    for (int i=0; i<billboardsLength; i++) {
      billboardFunctions[i] = new BillboardFunction() {
        @Override
        public void OnRequestLayoutStart() {
          OnRequestLayoutStartTop();
        }
        @Override
        public void OnRequestLayoutEnd() {
          OnRequestLayoutEndTop(false);
        }
        @Override
        public void OnClickLink(String strUrl, View v) {
          stopUpdating();
          // These three link keywords open the built-in score pages; any other text is treated as
          // a URL and shown in the Score activity under MY_INTENT_BILLBOARD.
          if (strUrl.compareTo("PERSONAL_SCORE") == 0) {
            startPersonalScore();
          } else
          if (strUrl.compareTo("TEAM_SCORE") == 0) {
            startTeamScore();
          } else
          if (strUrl.compareTo("RANKING") == 0) {
            startRanking();
          } else {
            startWebPage(strUrl, MY_INTENT_BILLBOARD, getString(R.string.topScoreSelectorLoadingOthers));
          }
        }
      };
    }

    billboardsLayout = (LinearLayout)findViewById(R.id.billboardsLayout);
    billboards                = new Billboard   [billboardsLength];
    billboardAnimations       = new AnimationSet[billboardsLength];
    billboardScaleAnimations  = new ScaleAnimation[billboardsLength];
    billboardAlphaAnimations  = new AlphaAnimation[billboardsLength];
    for (int i=0; i<billboardsLength; i++) {
      billboards[i] = new Billboard(this, billboardFunctions[i]);
      billboardsLayout.addView(billboards[i]);
    }
    
    // Billboard 0 gets speed 1000 and billboard 1 gets 3000, each with 18 dip text; the first
    // shows the loading message until the Dtop reply replaces it.
    billboards[0].txtBillboard.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
    billboards[0].setScrollingSpeed(1000.0f);
    billboards[0].setStringWithColor(getLoadingMessage());

    billboards[1].txtBillboard.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
    billboards[1].setScrollingSpeed(3000.0f);
    billboards[1].setStringWithColor(getWelcomeMessage());

    for (int i=0; i<billboardsLength; i++) {
      // The entry effect shrinks each billboard from 15x to normal size while fading it in, both
      // over 1500 ms, and it stays in the final state.
      billboardScaleAnimations[i] = new ScaleAnimation(15, 1, 15, 1);
      billboardScaleAnimations[i].setInterpolator(new DecelerateInterpolator());
      billboardScaleAnimations[i].setDuration(1500);
      billboardScaleAnimations[i].setFillAfter(true);
      billboardAlphaAnimations[i] = new AlphaAnimation(0.0f, 1.0f);
      billboardAlphaAnimations[i].setDuration(1500);
      billboardAlphaAnimations[i].setFillAfter(true);
      billboardAnimations[i] = new AnimationSet(true);
        billboardAnimations[i].addAnimation(billboardScaleAnimations[i]);
        billboardAnimations[i].addAnimation(billboardAlphaAnimations[i]);
      billboardAnimations[i].setFillAfter(true);
      billboards[i].startAnimation(billboardAnimations[i]);
    }
    
  }
  
  /**
   * Menus whose menuEnables entry is not 1 are disabled; callers change menuEnables first and then
   * call this.
   */
  public void initMenus() {
    for (int i=0; i<menusLength; i++) {
      txtMenus[i].setEnabled(menuEnables[i] == 1);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    item_version = menu.add(Menu.NONE, MENU_ID_VERSION, 3, R.string.strVersionInfo);
    item_preference = menu.add(Menu.NONE, MENU_ID_PREFERENCE, 4, R.string.preferenceTitle2);
    item_version.setIcon(android.R.drawable.ic_menu_info_details);
    item_preference.setIcon(android.R.drawable.ic_menu_preferences);
    isReadyMenu =true;
    initMenuVisibility();
    return true;
  }
  
  private void initMenuVisibility() {
    item_version.setVisible(true);
    item_preference.setVisible(true);
  }

  /**
   * The version item builds a text with package name and version details; if the package lookup
   * throws, the version lines are simply left out. Any item selection ends with a 50 ms vibration.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_ID_VERSION:
        String msg = new String();
        msg += getString(R.string.strPackageName) + "\n\n";
        msg += getPackageName() + "\n\n\n";
        try {
          PackageManager pm = getPackageManager();
          PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
          msg += getString(R.string.strVersionName) + " : " + info.versionName + "\n\n";
          msg += getString(R.string.strVersionCode) + " : " + info.versionCode;
        } catch (Exception e) {
        }
        // Only after the credits have been watched (creditfinished) does the version dialog offer
        // the contract text and a button to replay the credits.
        boolean isAbleShowCredit = this.sharedPreferences.getBoolean("creditfinished", false);
        if (isAbleShowCredit) {
          new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon)
            .setTitle(R.string.strVersionInfo)
            .setMessage(msg)
            .setPositiveButton(R.string.strOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
          }).setNegativeButton(R.string.BBScontractTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              new AlertDialog.Builder(context)
                .setIcon(R.drawable.icon)
                .setTitle(context.getString(R.string.BBScontractTitle) + " ver." + context.getString(R.string.BBScontractVersion))
                .setMessage(R.string.BBScontractContent)
                .show();
            }
          }).setNeutralButton(R.string.creditStart, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              startCredit();
            }
          }).show();
          
        } else {
        new AlertDialog.Builder(this)
          .setIcon(R.drawable.icon)
          .setTitle(R.string.strVersionInfo)
          .setMessage(msg)
          .setPositiveButton(R.string.strOK, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          }
        }).show();
          
        }
        break;
      case MENU_ID_PREFERENCE:
        try {
          Intent it = new Intent();
          it.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.PreferenceActivityShiritori");
          startActivityForResult(it, MY_INTENT_PREFERENCE);
        } catch (ActivityNotFoundException e) {
        }
        break;
    }
    this.vibrate(50);
    return true;
  }

  /**
   * Vibrates only when the vibration preference is on; vibrator must already be set by
   * initVibrator.
   */
  public void vibrate(int msec) {
    if (vib == true) vibrator.vibrate(msec);
  }
  public void initVibrator() {
    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    this.vibrate(100);
  }

  /**
   * Fixed orange text shown on billboard 0 until server data arrives.
   */
  private StringWithColor getLoadingMessage() {
    return new StringWithColor(getString(R.string.topLoadingMsg), Color.rgb(0xff, 0xc0, 0x80));
  }

  private StringWithColor getWelcomeMessage() {
    return getMessage(MessageType.WELCOME, getCurrentScore());
  }

  private StringWithColor getGoodbyMessage() {
    return getMessage(MessageType.GOODBY, getCurrentScore());
  }

  /**
   * Returns the score stored by the Dtop reply, or 0 when preferences are not yet loaded or no
   * score is stored.
   */
  private int getCurrentScore() {
    int iScorePrev = 0;
    if (sharedPreferences != null) {
      iScorePrev = sharedPreferences.getInt("score", 0);
    }
    return iScorePrev;
  }
  
  /**
   * Picks the first index whose threshold is greater than level; if level is at or above every
   * threshold, the index equals the number of thresholds. So each message and colour array needs
   * one more entry than the threshold array. With thresholds {100,500}: level 50 gives 0, 300
   * gives 1, and 800 gives 2.
   */
  private StringWithColor getMessage(MessageType type, int level) {
    StringWithColor ret = null;
    if (this.session.isReady) {
      String[] strMessages;
      String[] strColors;
      int[] iThresholds;
      switch (type) {
        case GOODBY:
          strMessages = res.getStringArray(R.array.goodbyMsg);
          strColors = res.getStringArray(R.array.goodbyMsgColor);
          iThresholds = res.getIntArray(R.array.goodbyMsgMin);
          break;
        case OMIKUJI:
          strMessages = res.getStringArray(R.array.omikujiMsg);
          strColors = res.getStringArray(R.array.omikujiMsgColor);
          iThresholds = res.getIntArray(R.array.omikujiMsgMin);
          break;
        default:
          strMessages = res.getStringArray(R.array.welcomeMsg);
          strColors = res.getStringArray(R.array.welcomeMsgColor);
          iThresholds = res.getIntArray(R.array.welcomeMsgMin);
          break;
      }
      int messageIndex;
      for (
        messageIndex=0;
        messageIndex < iThresholds.length;
        messageIndex++
      ) {
        if (level < iThresholds[messageIndex]) break;
      }
      // The chosen text has its special tokens expanded before it is paired with its parsed
      // colour.
      ret = new StringWithColor(
        replaceSpecialStrings(strMessages[messageIndex]),
        Color.parseColor(strColors[messageIndex])
      );
    } else {
      // Without a ready session, a fixed red error text replaces any greeting.
      ret = new StringWithColor(getString(R.string.strErrorServerSIM), Color.parseColor("#ff0000"));
    }
    return ret;
  }
  
  /**
   * Replaces every token named in SpecialStrings. The token name is used as a regex, which matches
   * literally because the names are plain letters. OMIKUJI expansion calls getMessage, which calls
   * back into this method for the fortune text.
   */
  private String replaceSpecialStrings(String str) {
    for (SpecialStrings specialString : SpecialStrings.values()) {
      while(str.indexOf(specialString.toString()) != -1) {
        str = str.replaceAll(specialString.toString(), decodeSpecialString(specialString.toString()));
      }
    }
    return str;
  }

  /**
   * Upper bound for the daily fortune draw: normally 1007, and 700 on the three month-day values
   * listed, so the drawn level never exceeds 699 on those days.
   */
  private int getOmikujiMax() {
    int omikujiMax = 1007;
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
    String MMdd = sdf.format(new Date());
    if (MMdd.compareTo("01/01") == 0) {
      omikujiMax =  700;
    }
    if (MMdd.compareTo("01/02") == 0) {
      omikujiMax =  700;
    }
    if (MMdd.compareTo("01/03") == 0) {
      omikujiMax =  700;
    }
    return omikujiMax;
  }
  
  private String decodeSpecialString(String str) {
    String ret = "";
    if (str.compareTo(SpecialStrings.OMIKUJI.toString()) == 0) {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
      // The seed is today's yyyyMMdd number plus session.s65536, so the fortune stays the same all
      // day for the same value and changes from day to day.
      Random randomOmikuji = new Random(Long.valueOf(sdf.format(new Date())) + session.s65536);
      ret = "今日の運勢・・・                                  " + getMessage(MessageType.OMIKUJI, randomOmikuji.nextInt(getOmikujiMax())).string + " !";
    }
    if (str.compareTo(SpecialStrings.SCORETOKANA.toString()) == 0) {
      // Shows how far the stored score is from 1000; a score of 250 gives "750", and a score above
      // 1000 gives a negative number.
      ret = Integer.toString(1000 - getCurrentScore());
    }
    if (str.compareTo(SpecialStrings.LETTERSTOKANA.toString()) == 0) {
      int iRestAiueo = 0;
      if (sharedPreferences != null) {
        // The count is the length of the stored aiueoTrimed string; an empty or missing value
        // shows "?".
        iRestAiueo = sharedPreferences.getString("aiueoTrimed", "").length();
      }
      if (iRestAiueo == 0) {
        ret = "?";
      } else {
        ret = String.valueOf(iRestAiueo);
      }
    }
    if (str.compareTo(SpecialStrings.NEXTTITLEMSG.toString()) == 0) {
      String title0OfFuture = "";
      int nextStepScore0 = 0;
      if (sharedPreferences != null) {
        title0OfFuture = sharedPreferences.getString("title0OfFuture", "");
        nextStepScore0 = sharedPreferences.getInt("nextStepScore0", 0);
      }
      // The promotion hint is left empty unless both a future title and a non-zero remaining score
      // are stored.
      if (title0OfFuture.length() == 0 || nextStepScore0 == 0) {
        ret = "";
      } else {
        ret = "次の称号「" + title0OfFuture + "」に昇進まで、あと "+ Integer.toString(nextStepScore0) + "点！";
      }
    }
    return ret;
  }
  
  /**
   * Menus start at 30% of the height and share the remaining 70% in menusLength+2 slots, with each
   * earlier line break adding 0.4 of a slot. For height 800, 5 menus, i=2 and countBRs[2]=1: 240 +
   * 560*2.4/7 = 432.
   */
  private float positionY(int i) {
    return (float)(
        (screenHeight * 0.3 + screenHeight * 0.7 * (i+countBRs[i]*0.4) / (menusLength+2))
      );
  }
  
  /**
   * Every menu is placed at 10% of the screen width.
   */
  private float positionX(int i) {
    return (float)(
      screenWidth * 0.1
    );
  }

  
  @Override
  public void onStart() {
    super.onStart();
  }

  /**
   * Called from onResume, so returning from any activity fades the music back in, drops the title
   * letters again and restarts both billboards.
   */
  public void resumeProcedure() {
    if (bgm != null) {
      bgm.startByFading();
    }
    for(int i=0;i<titleLength;i++) {
      txtTitles[i].startAnimation(titleAnimations[i]);
    }
    for(int i=0;i<billboardsLength;i++) {
      billboards[i].startScrolling();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Pauses the screen before a dialog or another activity: the music is faded to zero volume
   * rather than stopped, and both billboards stop scrolling.
   */
  private void stopUpdating() {
    if (bgm != null) {
      bgm.setVolumeByFading(0);
    }
    for(Billboard billboard : billboards) {
      billboard.stopScrolling();
    }
  }

  @Override
  protected void onPause() {
    this.stopUpdating();
    if (avatar != null) {
      avatar.onStop();
    }
    super.onPause();
  }

  /**
   * Sends star i across the screen from right to left at a random height, after a random delay of
   * 200 to 1199 ms; onAnimationEnd calls this again, so each star keeps looping.
   */
  private void resetStar(int i) {
    float y = screenHeight * random.nextFloat();
    starTranslateAnimations[i] = new TranslateAnimation(screenWidth, -screenWidth, y, y);
    starTranslateAnimations[i].setDuration(1000);
    starTranslateAnimations[i].setStartOffset(random.nextInt(1000) + 200);
    starTranslateAnimations[i].setAnimationListener(this);
    starTranslateAnimations[i].setInterpolator(new LinearInterpolator());
    starTranslateAnimations[i].setFillAfter(true);
    imageStars[i].startAnimation(starTranslateAnimations[i]);
  }

  /**
   * Runs menu command i, matching menu order; nothing happens while isCalling is set. Commands 0,
   * 3 and 5 open dialogs, 1 and 2 start game activities, and 4 opens the team score page.
   */
  private void doCommand(int command) {
    if (!isCalling) {
      switch (command) {
        // The selector dialog is created only by a Dtop reply that carries tutorials, and menu 0
        // is enabled only in that case.
        case 0:
          this.stopUpdating();
          this.alertDialogSingleSelector.show();
          break;
        case 1:
          this.stopUpdating();
          try {
            Intent it = new Intent();
            it.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.Shiritori");
            // Both game launches pass the user's bids, name and current adId, then set isCalling
            // until onActivityResult clears it.
            it.putExtra("bids", dtop.user.bids);
            it.putExtra("name", dtop.user.name);
            it.putExtra("adId", adId);
            startActivityForResult(it, MY_INTENT_MENU_TEAM_GAME);
            isCalling = true;
          } catch (ActivityNotFoundException e) {
          }
          break;
        case 2:
          this.stopUpdating();
          try {
            Intent it = new Intent();
            it.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.ShiritoriGroup");
            it.putExtra("bids", dtop.user.bids);
            it.putExtra("name", dtop.user.name);
            it.putExtra("adId", adId);
            startActivityForResult(it, MY_INTENT_MENU_GROUP_GAME);
            isCalling = true;
          } catch (ActivityNotFoundException e) {
          }
          break;
        case 3:
          // Hides the menus and prefills the field with the current name; the dialog's buttons
          // restore the menus and the music.
          this.stopUpdating();
          this.OnRequestLayoutStartTop();
          String msg =
            getString(R.string.topRenameCaptionPre)
              + dtop.user.name
              + getString(R.string.topRenameCaptionPost)
              + "\n\n"
              + getString(R.string.topRenameCaptionOrder);
          editTextRename.setText(dtop.user.name);
          alertDialogRename.setMessage(msg);
          alertDialogRename.show();
          break;
        case 4:
          this.startTeamScore();
          break;
        case 5:            
          this.stopUpdating();
          this.OnRequestLayoutStartTop();
          Intent it = new Intent();
          int headerFrom = 0;
          // The markup ranges span each whole string, so the entire header and footer get the red
          // style.
          int headerTo = getString(R.string.topScoreSelector).length();
          int footerFrom = 0;
          int footerTo = getString(R.string.topScoreSelectorFooter).length();
          it.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.MyDialogOptions");
          it.putExtra("options", new String[]{
            context.getString(R.string.cmdMenuPersonalScore),
            context.getString(R.string.cmdMenuTeamScore),
            context.getString(R.string.cmdMenuRanking)
          });
          it.putExtra("optionsStyle", STYLE.BIG_WHITE_YELLOW);
          it.putExtra("header", 
            getString(R.string.topScoreSelector)
          );
          it.putExtra("headerMarkupFrom",  new int[]{headerFrom});
          it.putExtra("headerMarkupTo",  new int[]{headerTo});
          it.putExtra("headerStyle", STYLE.STD_WHITE_RED);
          it.putExtra("footer", 
            getString(R.string.topScoreSelectorFooter)
          );
          it.putExtra("footerMarkupFrom",  new int[]{footerFrom});
          it.putExtra("footerMarkupTo",  new int[]{footerTo});
          it.putExtra("footerStyle", STYLE.STD_WHITE_RED);
          // onActivityResult for MY_INTENT_SCORE_SELECTION brings the menus back and maps optionID
          // 0, 1 and 2 to the three options listed here, in that order.
          startActivityForResult(it, MY_INTENT_SCORE_SELECTION);
          break;
        default:
          break;
      }
    }
  }
  
  /**
   * Opens the credits screen, which the version dialog offers once the creditfinished preference
   * is set.
   */
  public void startCredit() {
    try {
      Intent it = new Intent();
      it.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.Credit");
      it.putExtra("name", "");
      startActivityForResult(it, MY_INTENT_CREDIT);
    } catch (ActivityNotFoundException e) {
    }
  }

  /**
   * Every score page and billboard link goes through the Score activity, which receives the URL
   * and a first message to show; if the activity cannot be found, nothing happens.
   */
  private void startWebPage(String strUrl, int requestCode, String firstMessage) {
    try {
      Intent it = new Intent();
      it.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.Score");
      it.putExtra("url", strUrl);
      it.putExtra("firstMessage", firstMessage);
      startActivityForResult(it, requestCode);
    } catch (ActivityNotFoundException e) {
    }
    
  }

  /**
   * Each score URL carries the session value, language and version code as query parameters
   * appended to the php path.
   */
  private void startPersonalScore() {
    String strUrl = getString(R.string.urlShiritori) + getString(R.string.phpScore)
      + "?ss=" + session.s
      + "&lg="  + mlang
      + "&ver=" + version.getStringVersionCode();
    startWebPage(strUrl, MY_INTENT_MENU_PERSONAL_SCORE, getString(R.string.topScoreSelectorLoadingPersonalScore));
  }
  
  private void startTeamScore() {
    String strUrl = getString(R.string.urlShiritori) + getString(R.string.phpTeam)
      + "?ss=" + session.s
      + "&lg="  + mlang
      + "&ver=" + version.getStringVersionCode();
    startWebPage(strUrl, MY_INTENT_MENU_TEAM_SCORE, getString(R.string.topScoreSelectorLoadingTeamScore));
  }
  
  private void startRanking() {
    String strUrl = getString(R.string.urlShiritori) + getString(R.string.phpRanking)
      + "?ss=" + session.s
      + "&lg="  + mlang
      + "&ver=" + version.getStringVersionCode();
    startWebPage(strUrl, MY_INTENT_MENU_RANKING, getString(R.string.topScoreSelectorLoadingTeamScore));
  }
  
  @Override
  public void onClick(View v) {
    toastOut(String.valueOf(v.getId()));
    for (int i=0;i<menusLength;i++) {
      if (v.equals(menuAnimations[i])) {
        toastOut(String.valueOf(i));
      }
    }
  }

  /**
   * During normal use, a finished menu slide has its animation cleared and the view laid out at
   * its target, and a finished star is relaunched. Once the exit has started, only the end of the
   * frame fade closes the activity.
   */
  @Override
  public void onAnimationEnd(Animation animation) {
    if (!willBeFinished) {
      for (int i=0;i<menusLength;i++) {
        if (animation.equals(menuAnimations[i])) {
          txtMenus[i].clearAnimation();
          txtMenus[i].layout((int)menuXs[i], (int)menuYs[i], (int)menuXs[i] + txtMenus[i].getWidth(), (int)menuYs[i] + txtMenus[i].getHeight());
        }
      }
      for(int i=0;i<STARS_MAX;i++) {
        if (animation.equals(starTranslateAnimations[i])) {
          this.resetStar(i);
        }
      }
    } else {
      if (animation.equals(frameAnimation)) {
        finish();
      }
    }
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }

  @Override
  public void onAnimationStart(Animation animation) {
  }

  /**
   * Plays the exit: menus slide out to the right from their x position, which is why they are
   * first laid out at 0,0 so the translation gives absolute positions. Title letters fly up,
   * billboards grow and fade, and the whole frame fades after 1100 ms.
   */
  private void beforeFinish(boolean pleaseFinishAfterThis) {
    willBeFinished = pleaseFinishAfterThis;
    for (int i=0;i<menusLength;i++) {
      txtMenus[i].layout(0, 0, txtMenus[i].getWidth(), txtMenus[i].getHeight());
      menuAnimations[i] = new TranslateAnimation(menuXs[i], screenWidth, menuYs[i], menuYs[i]);
      menuAnimations[i].setDuration(500);
      menuAnimations[i].setStartOffset(i*100);
      menuAnimations[i].setInterpolator(new AccelerateInterpolator());
      menuAnimations[i].setFillAfter(true);
      menuAnimations[i].setAnimationListener(this);
      txtMenus[i].startAnimation(menuAnimations[i]);
    }
    
    for(int i=0;i<titleLength;i++) {
      titleAnimations[i] = new TranslateAnimation(titleXs[i], titleXs[i], titleYs[i], -titleYs[i]);
      titleAnimations[i].setDuration(1500);
      titleAnimations[i].setStartOffset(random.nextLong() % 300);
      titleAnimations[i].setInterpolator(new AnticipateOvershootInterpolator());
      titleAnimations[i].setFillAfter(true);
      txtTitles[i].startAnimation(titleAnimations[i]);
    }
    
    // This fade is the animation onAnimationEnd waits for; it ends about 1600 ms after the call,
    // and only then is finish called.
    frameAnimation = new AlphaAnimation(1.0f, 0.0f);
    frameAnimation.setDuration(500);
    frameAnimation.setStartOffset(1100);
    frameAnimation.setFillAfter(true);
    frameAnimation.setAnimationListener(this);
    layoutTopFrame.startAnimation(frameAnimation);
    
    for (int i=0; i<billboardsLength; i++) {
      billboardScaleAnimations[i] = new ScaleAnimation(1, 15, 1, 15);
      billboardScaleAnimations[i].setInterpolator(new AnticipateInterpolator());
      billboardScaleAnimations[i].setDuration(1000);
      billboardScaleAnimations[i].setFillAfter(true);
      billboardAlphaAnimations[i] = new AlphaAnimation(1.0f, 0.0f);
      billboardAlphaAnimations[i].setDuration(1000);
      billboardAlphaAnimations[i].setFillAfter(true);
      billboardAnimations[i] = new AnimationSet(true);
        billboardAnimations[i].addAnimation(billboardScaleAnimations[i]);
        billboardAnimations[i].addAnimation(billboardAlphaAnimations[i]);
      billboardAnimations[i].setFillAfter(true);
      billboards[i].startAnimation(billboardAnimations[i]);
    }
    // Music and billboards are paused as the exit begins.
    this.stopUpdating();
  }
  
  /**
   * The back key is consumed so the system does not close the activity at once; the first press
   * starts the exit animation, and later presses during it are ignored.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean ret = true;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (!willBeFinished) {
        beforeFinish(true);
      }
    } else {
      ret = super.onKeyDown(keyCode, event);
    }
    return ret;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // extras starts as an empty Bundle so the debug branch never reads a null when no data came
    // back.
    Bundle extras = new Bundle();
    if (data != null) {
      extras = data.getExtras();
    }
    // After a game or score screen, preferences are reloaded because the other screen may have
    // changed the stored score. Billboard 1 is then given a goodbye text for the new score, and
    // both billboards resume scrolling.
    switch (requestCode) {
      case MY_INTENT_DEBUG:
      case MY_INTENT_MENU_TEAM_GAME:
      case MY_INTENT_MENU_GROUP_GAME:
      case MY_INTENT_MENU_SINGLE_GAME:
      case MY_INTENT_MENU_PERSONAL_GAME:
      case MY_INTENT_MENU_PERSONAL_SCORE:
      case MY_INTENT_MENU_TEAM_SCORE:
      case MY_INTENT_MENU_RANKING:
      case MY_INTENT_SCORE_SELECTION:
        readPreferences();
        this.billboards[1].setStringWithColor(getGoodbyMessage());
        this.billboards[0].startScrolling();
        this.billboards[1].startScrolling();
        break;
      default:
        break;
    }
    switch (requestCode) {
      case MY_INTENT_DEBUG:
        if(resultCode == Activity.RESULT_OK && data != null) {
          this.toastOut(String.valueOf(extras.getInt("optionID")));
        }
        break;
      case MY_INTENT_MENU_GROUP_GAME:
        this.refreshAdId();
        // Returning from a group or single game also draws a new ad index; every game return
        // clears isCalling so the menus can launch again.
        isCalling = false;
        break;
      case MY_INTENT_MENU_TEAM_GAME:
        isCalling = false;
        break;
      case MY_INTENT_PREFERENCE:
        readPreferences();
        break;
      case MY_INTENT_MENU_SINGLE_GAME:
        this.refreshAdId();
        isCalling = false;
        break;
      case MY_INTENT_SCORE_SELECTION:
        // doCommand(5) hid the menus before the selector opened.
        OnRequestLayoutEndTop(false);
        if(resultCode == Activity.RESULT_OK && data != null) {
          // A missing optionID reads as -1, which matches no case, so nothing is opened.
          int optionID = data.getIntExtra("optionID", -1);
          switch (optionID) {
            case 0:
              startPersonalScore();
              break;
            case 1:
              startTeamScore();
              break;
            case 2:
              startRanking();
              break;
          }
        }
          break;
      default:
          break;
      }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    for (Billboard billboard : billboards) {
      billboard.stopScrolling();
    }
    if (bgm != null) {
      bgm.stopByFading();
    }
    super.onDestroy();
  }

  /**
   * Shows a message by starting the MyDialogLite activity with the trimmed text and the delete
   * value; empty or whitespace-only text is ignored.
   */
  public void toastOut(String str, int delete) {
    if (str.trim().length() > 0) {
      Intent it = new Intent();
      it.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.MyDialogLite");
      it.putExtra("strMsg", str.trim());
      it.putExtra("delete", delete);
      context.startActivity(it);
    }
  }

  /**
   * Shorthand that passes delete as 0.
   */
  public void toastOut(String str) {
    this.toastOut(str, 0);
  }

}
