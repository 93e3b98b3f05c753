/*
 * Shows the animated result screen after a round of play, built entirely from Intent extras in
 * onCreate. It turns score deltas, bonus codes, promotion titles and flag bits into a headline,
 * staggered score rows, banners, an optional post box and share buttons inside one vertical
 * scrolling column. Some of these inputs set bits in mode: 4 adds fireworks and the win sound, 8
 * hides the score rows, and 1 switches to a posting prompt. A Handler loop, started in onResume
 * and stopped in onPause, advances a particle simulation every 50 ms. The nested view, colour-ramp
 * and particle classes exist only to draw those fireworks.
 */
package com.velvito.Shiritori;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Layout.Alignment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MaskFilterSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Random;

/**
 * Every view and animation is created once in onCreate. After that the class only drives sound on
 * lifecycle events, forwards auth results, and ticks the fireworks.
 */
public class MyDialog extends Activity {
	/**
	 * Milliseconds between fireworks ticks, about 20 ticks per second.
	 */
	private final int loopSleep = 50;
	/**
	 * Seconds added to every scheduled burst time. With the minimum 0.4 s gap, no burst fires
	 * before 2.4 s of loop time.
	 */
	private final float FIREWORK_OFFSET = 2f;
	/**
	 * LONG_ and SHORT_ constants come in pairs. onCreate copies one full set into the matching
	 * working fields depending on isShort.
	 */
	private final int LONG_LLC_DURATION = 750;
	private final int LONG_LLC_OFFSET = 0;
	private final int LONG_SHIRITORINGO_DURATION_0 = 1000;
	private final int LONG_SHIRITORINGO_DURATION_1 = 1000;
	private final int LONG_SHIRITORINGO_DURATION_2 = 1000;
	private final int LONG_SCOREBONUSR_DURATION = 500;
	private final int LONG_SCOREBONUS_OFFSET = 1000;
	private final int LONG_SCOREBONUS_PADDING = 125;
	private final int LONG_DIVIDER_DURATION = 1000;
	private final int LONG_DIVIDER_OFFSET = 500;
	private final int LONG_DIVIDER_PADDING = 250;
	/**
	 * Negative margin added to the bonus-row time span, so banners start earlier than the last
	 * score row would suggest.
	 */
	private final int LONG_BANNAR_MARGIN = -2000;
	private final int LONG_BANNAR_DURATION = 500;
	private final int LONG_BANNAR_OFFSET = 1500;
	private final int LONG_BANNAR_PADDING = 500;
	/**
	 * Delay handed to startScoring for the sexual and T-point rows, so their counting begins after
	 * the others.
	 */
	private final int LONG_RISING_START_WAIT = 2500;
	private final int SHORT_LLC_DURATION = 300;
	private final int SHORT_LLC_OFFSET = 0;
	private final int SHORT_SHIRITORINGO_DURATION_0 = 300;
	private final int SHORT_SHIRITORINGO_DURATION_1 = 300;
	private final int SHORT_SHIRITORINGO_DURATION_2 = 300;
	private final int SHORT_SCOREBONUSR_DURATION = 200;
	private final int SHORT_SCOREBONUS_OFFSET = 100;
	private final int SHORT_SCOREBONUS_PADDING = 50;
	private final int SHORT_DIVIDER_DURATION = 200;
	private final int SHORT_DIVIDER_OFFSET = 200;
	private final int SHORT_DIVIDER_PADDING = 150;
	private final int SHORT_BANNAR_MARGIN = -2000;
	private final int SHORT_BANNAR_DURATION = 200;
	private final int SHORT_BANNAR_OFFSET = 100;
	private final int SHORT_BANNAR_PADDING = 300;
	private final int SHORT_RISING_START_WAIT = 100;
	/**
	 * Padding placed around row labels and units. Bonus rows use the wider margin.
	 */
	private final String MARGIN_SCORE_VIEW_0 = "  ";
	private final String MARGIN_SCORE_VIEW_1 = "        ";
	private final boolean TEAM_SCORE_VISIBILITY = false;
	/**
	 * Dividers 0 to 5 each have a fixed place: after the headline, after the bonus rows, after the
	 * sum, after the personal total, after the sexual/T-point rows, and after the banners.
	 */
	private final int imageDividersMax = 6;
	/**
	 * Slot indexes shared with snsVisibilities: 0 mail, 1 facebook, 2 twitter, then the other
	 * names matched in onCreate.
	 */
	private final int buttonsMax = 6;
	/**
	 * Button side as a fraction of the shorter screen side; a 720x1280 screen gives
	 * (int)(0.14*720) = 100 px.
	 */
	private final float BUTTON_RATIO = 0.14f;
	
	/**
	 * Working timings in milliseconds. They are filled in onCreate from either the LONG_ or the
	 * SHORT_ set, and only used after that.
	 */
	private int LLC_DURATION;
	private int LLC_OFFSET;
	private int SHIRITORINGO_DURATION_0;
	private int SHIRITORINGO_DURATION_1;
	private int SHIRITORINGO_DURATION_2;
	private int SCOREBONUSR_DURATION;
	private int SCOREBONUS_OFFSET;
	private int SCOREBONUS_PADDING;
	private int DIVIDER_DURATION;
	private int DIVIDER_OFFSET;
	private int DIVIDER_PADDING;
	private int BANNAR_MARGIN;
	private int BANNAR_DURATION;
	private int BANNAR_OFFSET;
	private int BANNAR_PADDING;
	private int RISING_START_WAIT;
	/**
	 * The first onResume starts the sound at full volume after firstDellay and clears this flag.
	 * Later resumes fade the sound back in instead.
	 */
	private boolean isFirstPlay = true;
	/**
	 * Set to 0 in both timing branches, so the first sound start is only deferred to the next
	 * message-queue turn.
	 */
	private int firstDellay = 0;
	private FrameLayoutDetectableSoftKey rootLayout;
	private Context context;
	private ScrollView scrollView;
	private TextView textShiritoringo;
	/**
	 * Every divider is created and animated up front. A divider is attached only when its section
	 * is shown.
	 */
	private ImageView[] imageDividers;
	/**
	 * One row per bonus category whose tally is positive, in category order.
	 */
	private ScoreView[] scoreViewBonus;
	private ScoreView scoreViewPersonal;
	private ScoreView scoreViewTeam;
	private ScoreView scoreViewSexual;
	private ScoreView scoreViewTpoint;
	private TextView[] textBannars;
	private TextView textMain;
	private EditText editMain;
	private ImageButton[] buttons;
	private ImageView imageHappy;
	/**
	 * Kept in a field because onActivityResult must forward auth results to the instance the
	 * facebook button created.
	 */
	public MyFacebook facebook;
	private MyFacebook.MyFacebookFunction funcFacebook;
	private MyTwitter twitter;
	private MyTwitter.MyTwitterFunction funcTwitter;
	/**
	 * Comma-separated list of share targets; "all" enables every slot.
	 */
	private String sns;
	private String strPost;
	private String[] snsNames;
	private boolean[] snsVisibilities;
	/**
	 * Bit flags. 1 shows the posting prompt and picture and hides the sexual/T-point rows. 4
	 * enables fireworks and the win sound. 8 hides the score rows and starts banners without
	 * waiting for them.
	 */
	private int mode;
	private S s;

	/**
	 * Deltas earned this round. The fields without Add hold totals that already include the delta.
	 */
	private int scorePersonalAdd;
	private int scorePersonalAddBase;
	private int scoreTeamAdd;
	private int scoreSexualAdd;
	private int scoreTpointAdd;
	private int scorePersonal;
	private int scoreSexual;
	private int[] scoreTeams;
	private int scoreTpoint;
	private String[] scoreBonusNames;
	/**
	 * Flag bits from the caller. 0x800 and 0x2000 pick lottery headlines, 4, 0x20 and 1 add
	 * headline prefixes, and 8 and 0x10 force long timing and pick the sound.
	 */
	private int scoreClass;
	/**
	 * Index into the headline array. It is clamped to 1 when out of range in the non-lottery
	 * branch, and it also selects timing and sound.
	 */
	private int overlapLevel;
	/**
	 * Per-category bonus totals. Slot 15 receives unknown codes and the unexplained remainder, and
	 * slots 8 to 11 are the completion categories.
	 */
	private int[] scoreBonus;
	private int scoreBonusMax;
	/**
	 * Parallel arrays: bonusValue[i] is the points for category bonusCode[i], so the two must have
	 * the same length.
	 */
	private int[] bonusCode;
	private int[] bonusValue;
	
	/**
	 * +1 when the title changed with a positive delta, -1 when it changed otherwise, 0 when
	 * unchanged.
	 */
	private int promoteVector0;
	private int promoteVector1;
	/**
	 * Three entries: [0] and [1] are compared to detect a title change, [1] is shown as the new
	 * title, and [2] is the next title in the next-step banner.
	 */
	private String[] promoteTitles0;
	private String[] promoteTitles1;
	private int promoteNextStep0;
	private int promoteNextStep1;
	
	private int teamNumber;
	private String strUname;
	private int aiueoCountWeek;
	
	/**
	 * Counted before any banner is built. It must equal the number of banners the fill blocks
	 * actually add.
	 */
	private int iBannarsMax;
	private int iBannarsCount;
	/**
	 * 1 is zoom-and-fade, 2 is fade only.
	 */
	private int iBannarsAnimationType[];
	private Spannable[] spannableBannars;
	
	private BGM bgm;
	private Fires fires;
	/**
	 * Number of scheduled firework bursts. It starts at 8 and is raised by lottery tier and by the
	 * weekly count on full completion.
	 */
	private int firesCount;
	
	private int scoreViewBonusMax;
	private ScoreView.ScoreViewFunction[] scoreViewFunctionBonus;
	private ScoreView.ScoreViewFunction scoreViewFunctionPersonal;
	private ScoreView.ScoreViewFunction scoreViewFunctionTeam;
	private ScoreView.ScoreViewFunction scoreViewFunctionSexual;
	private ScoreView.ScoreViewFunction scoreViewFunctionTpoint;
	
	private RefreshHandler mRedrawHandler;
	/**
	 * Wall-clock time of the last tick, so each tick feeds the real elapsed milliseconds to the
	 * simulation.
	 */
	private long previousScrollingTime;
	
    /** メインループ */
    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	update();
        }
        /**
         * Removing any pending message first keeps at most one tick queued, so a second
         * startMainLoop cannot double the tick rate.
         */
        public void sleep(long delayMillis) {
        	this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// finish hands the caller the result set by then, so OK is set here, whichever way the dialog
		// closes.
		setResult(Activity.RESULT_OK);
		// Must come before setContentView; requesting a window feature after content is added
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        context = this;
        strPost = "";
        sns = "facebook,twitter";
        mode = 0;
		
        // When the soft keyboard appears, the column is scrolled far down so the edit box is
        // visible. Posting defers the scroll until after layout, and it is skipped in prompt mode,
        // where imageHappy exists.
        fldsListener = new FrameLayoutDetectableSoftKey.OnSoftKeyShownListener() {
			@Override
			public void onSoftKeyShown(boolean isShown) {
				if (isShown) {
					rootLayout.post(new Runnable() {
						@Override
						public void run() {
							if (imageHappy == null){
								scrollView.scrollTo(0, 2500);
							}
						}
					});
				}
			}
        };
		
        // Intentを取得する
        Intent intent = getIntent();
        // Only passed on to the MyFacebook and MyTwitter constructors.
        s = (S) intent.getSerializableExtra("s");
        
        Bundle extras = intent.getExtras();
        // Headline text. If it stays empty, the headline view and divider 0 are never added.
        String strShiritoringo = ""; 
        scorePersonalAdd = 0;
        scorePersonalAddBase = 0;
        scoreTeamAdd = 0;
        scoreSexualAdd = 0;
        scoreTpointAdd = 0;
        scorePersonal = 0;
        scoreSexual = 0;
        scoreTeams = new int[2];
        scoreTpoint = 0;
        scoreBonusNames = context.getResources().getStringArray(R.array.resultBonusNames);
        scoreBonusMax = scoreBonusNames.length;
        scoreBonus = new int[scoreBonusMax];
        for (int i = 0; i < scoreBonusMax; i++) scoreBonus[i] = 0;
        promoteVector0 = 0;
        promoteVector1 = 0;
        // The defaults are three equal empty strings, so the [0]/[1]/[2] lookups work and report
        // no title change when the caller sends none.
        promoteTitles0 = new String[]{"", "", ""};
        promoteTitles1 = new String[]{"", "", ""};
        promoteNextStep0 = -1;
        promoteNextStep1 = -1;
        strUname = "";
        aiueoCountWeek = 0;
        firesCount = 8;
        String strUnit = context.getString(R.string.strPointUnit);
        
        // Every key is optional and a missing key keeps its default. teamNumber, scoreClass and
        // overlapLevel default to the field value 0.
        if (extras != null) {
	        if (extras.containsKey("sns")) sns = extras.getString("sns");
	        if (extras.containsKey("mode")) mode = extras.getInt("mode");
	        if (extras.containsKey("scorePersonalAdd")) scorePersonalAdd = extras.getInt("scorePersonalAdd");
	        if (extras.containsKey("scorePersonalAddBase")) scorePersonalAddBase = extras.getInt("scorePersonalAddBase");
	        if (extras.containsKey("scoreTeamAdd")) scoreTeamAdd = extras.getInt("scoreTeamAdd");
	        if (extras.containsKey("scoreSexualAdd")) scoreSexualAdd = extras.getInt("scoreSexualAdd");
	        if (extras.containsKey("scoreTpointAdd")) scoreTpointAdd = extras.getInt("scoreTpointAdd");
	        if (extras.containsKey("scorePersonal")) scorePersonal = extras.getInt("scorePersonal");
	        if (extras.containsKey("scoreSexual")) scoreSexual = extras.getInt("scoreSexual");
	        if (extras.containsKey("scoreTeams")) scoreTeams = extras.getIntArray("scoreTeams");
	        if (extras.containsKey("scoreTpoint")) scoreTpoint = extras.getInt("scoreTpoint");
	        if (extras.containsKey("teamNumber")) teamNumber = extras.getInt("teamNumber");
	        if (extras.containsKey("scoreClass")) scoreClass = extras.getInt("scoreClass");
	        if (extras.containsKey("overlapLevel")) overlapLevel = extras.getInt("overlapLevel");
	        if (extras.containsKey("bonusCode")) bonusCode = extras.getIntArray("bonusCode");
	        if (extras.containsKey("bonusValue")) bonusValue = extras.getIntArray("bonusValue");
	        if (extras.containsKey("promoteTitles0")) promoteTitles0 = extras.getStringArray("promoteTitles0");
	        if (extras.containsKey("promoteTitles1")) promoteTitles1 = extras.getStringArray("promoteTitles1");
	        if (extras.containsKey("promoteNextStep0")) promoteNextStep0 = extras.getInt("promoteNextStep0");
	        if (extras.containsKey("promoteNextStep1")) promoteNextStep1 = extras.getInt("promoteNextStep1");
	        if (extras.containsKey("strUname")) strUname = extras.getString("strUname");
	        if (extras.containsKey("aiueoCountWeek")) aiueoCountWeek = extras.getInt("aiueoCountWeek");
        }

        // The default "facebook,twitter" splits into two names, which enable slots 1 and 2.
        snsNames = sns.split(",");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true when the preference was never saved. When false, all sexual rows,
        // banners and promotions are skipped.
        final boolean sexualMode = sharedPreferences.getBoolean("eroticExperience", true);
        // A title change with a zero or negative delta counts as -1, not as unchanged.
        if (promoteTitles0[0].compareTo(promoteTitles0[1]) != 0) {
        	if (scorePersonalAdd > 0) promoteVector0 = 1;
        	else promoteVector0 = -1;
        }
        if (sexualMode && promoteTitles1[0].compareTo(promoteTitles1[1]) != 0) {
        	if (scoreSexualAdd > 0) promoteVector1 = 1;
        	else promoteVector1 = -1;
        }
        
        // Lottery headline chosen by T-point tier: up to 1, 20, 50, 100, 1000, then above. For
        // example, 75 gives strLotteries[3], eight plus three bursts, and sets mode bit 4.
        if ((scoreClass & 0x800) > 0) {
            String[] strLotteries = context.getResources().getStringArray(R.array.resultLottery);
            if (scoreTpointAdd <= 1) {
            	strShiritoringo = strLotteries[0];
            } else if (scoreTpointAdd <= 20) { 
            	strShiritoringo = strLotteries[1];
            } else if (scoreTpointAdd <= 50) { 
            	strShiritoringo = strLotteries[2];
            } else if (scoreTpointAdd <= 100) {
            	strShiritoringo = strLotteries[3];
            	firesCount += 3;
            	mode |= 4;
            } else if (scoreTpointAdd <= 1000) {
            	strShiritoringo = strLotteries[4];
            	firesCount += 6;
            	mode |= 4;
            } else {
            	strShiritoringo = strLotteries[5];
            	firesCount += 20;
            	mode |= 4;
            }
        } else if ((scoreClass & 0x2000) > 0) {
            String[] strLotteries = context.getResources().getStringArray(R.array.resultLottery);

            if (scoreTpointAdd <= 1000) {
            	strShiritoringo = strLotteries[3];
            	firesCount += 3;
            	mode |= 4;
            } else if (scoreTpointAdd <= 5000) {
            	strShiritoringo = strLotteries[4];
            	firesCount += 6;
            	mode |= 4;
            } else {
            	strShiritoringo = strLotteries[5];
            	firesCount += 20;
            	mode |= 4;
            }
        } else {
	        if ((scoreClass & 4) > 0) strShiritoringo += context.getString(R.string.resultGyaku);
	        if ((scoreClass & 0x20) > 0) strShiritoringo += context.getString(R.string.resultSexual);
	        if ((scoreClass & 1) > 0) strShiritoringo += context.getString(R.string.resultKorekara);
	        String[] shiritoringos = context.getResources().getStringArray(R.array.resultShiritoringos);
	        if (overlapLevel < 0 || overlapLevel >= shiritoringos.length) overlapLevel = 1;
	        strShiritoringo += shiritoringos[overlapLevel];
        }

		// Long timing when mode bit 4 or scoreClass bit 8 or 0x10 is set; otherwise short whenever
		// overlapLevel is 1 or more. An overlapLevel of 0, or a negative value left unclamped by
		// the lottery branches, stays long.
		boolean isShort = false;
		if (((mode & 4) > 0)
		 || ((scoreClass & 8) > 0)
		 || ((scoreClass & 0x10) > 0)) {
			isShort = false;
		} else {
			switch (overlapLevel) {
			case 1:
			case 2:
				isShort = true;
				break;
			default:
				if (overlapLevel >= 3) isShort = true;
				break;
			}
		}

		if (isShort) {
        	LLC_DURATION = SHORT_LLC_DURATION;
        	LLC_OFFSET = SHORT_LLC_OFFSET;
        	SHIRITORINGO_DURATION_0 = SHORT_SHIRITORINGO_DURATION_0;
        	SHIRITORINGO_DURATION_1 = SHORT_SHIRITORINGO_DURATION_1;
        	SHIRITORINGO_DURATION_2 = SHORT_SHIRITORINGO_DURATION_2;
        	SCOREBONUSR_DURATION = SHORT_SCOREBONUSR_DURATION;
        	SCOREBONUS_OFFSET = SHORT_SCOREBONUS_OFFSET;
        	SCOREBONUS_PADDING = SHORT_SCOREBONUS_PADDING;
        	DIVIDER_DURATION = SHORT_DIVIDER_DURATION;
        	DIVIDER_OFFSET = SHORT_DIVIDER_OFFSET;
        	DIVIDER_PADDING = SHORT_DIVIDER_PADDING;
        	BANNAR_MARGIN = SHORT_BANNAR_MARGIN;
        	BANNAR_DURATION = SHORT_BANNAR_DURATION;
        	BANNAR_OFFSET = SHORT_BANNAR_OFFSET;
        	BANNAR_PADDING = SHORT_BANNAR_PADDING;
        	RISING_START_WAIT = SHORT_RISING_START_WAIT;
        	firstDellay = 0;
        } else {
        	LLC_DURATION = LONG_LLC_DURATION;
        	LLC_OFFSET = LONG_LLC_OFFSET;
        	SHIRITORINGO_DURATION_0 = LONG_SHIRITORINGO_DURATION_0;
        	SHIRITORINGO_DURATION_1 = LONG_SHIRITORINGO_DURATION_1;
        	SHIRITORINGO_DURATION_2 = LONG_SHIRITORINGO_DURATION_2;
        	SCOREBONUSR_DURATION = LONG_SCOREBONUSR_DURATION;
        	SCOREBONUS_OFFSET = LONG_SCOREBONUS_OFFSET;
        	SCOREBONUS_PADDING = LONG_SCOREBONUS_PADDING;
        	DIVIDER_DURATION = LONG_DIVIDER_DURATION;
        	DIVIDER_OFFSET = LONG_DIVIDER_OFFSET;
        	DIVIDER_PADDING = LONG_DIVIDER_PADDING;
        	BANNAR_MARGIN = LONG_BANNAR_MARGIN;
        	BANNAR_DURATION = LONG_BANNAR_DURATION;
        	BANNAR_OFFSET = LONG_BANNAR_OFFSET;
        	BANNAR_PADDING = LONG_BANNAR_PADDING;
        	RISING_START_WAIT = LONG_RISING_START_WAIT;
        	firstDellay = 0;
        }
        // Picks the headline duration by overlap level: above 2 and above 7 move to the next
        // constant. Within each timing set the three constants are currently equal.
        int shiritoringoDuration = SHIRITORINGO_DURATION_0;
		if (overlapLevel > 2) shiritoringoDuration = SHIRITORINGO_DURATION_1;
		if (overlapLevel > 7) shiritoringoDuration = SHIRITORINGO_DURATION_2;
		
        // Unknown codes at or beyond scoreBonusMax are folded into slot 15. iBonusSum keeps the
        // total of all listed values for the remainder below.
        int iBonusSum = 0;
        scoreViewBonusMax = 0;
        int iCode = 0;
        if (bonusCode != null){ 
            for (int i = 0; i < bonusCode.length; i++) {
            	iCode = bonusCode[i];
            	if (iCode >= scoreBonusMax) iCode = 15;
            	scoreBonus[iCode] += bonusValue[i];
            	iBonusSum += bonusValue[i];
            }
        }
        // Slot 15 gets whatever the listed bonuses do not explain; with scorePersonalAdd 120 and
        // listed bonuses summing to 100 it holds 20. This needs at least 16 bonus names.
        scoreBonus[15] = scorePersonalAdd - iBonusSum;
        // Only strictly positive tallies get a row, so zero and negative categories are skipped in
        // both count and layout.
        for (int i = 0; i < scoreBonusMax; i++) {
        	if (scoreBonus[i] > 0) scoreViewBonusMax++;
        }
        
        iBannarsMax = 0;
        // True when any of the four completion categories earned points.
        final boolean isCompleted = (scoreBonus[11] > 0 ||
        		scoreBonus[10] > 0 ||
        		scoreBonus[9] > 0 || 
        		scoreBonus[8] > 0);
        final boolean isPromoted0 = (promoteTitles0[0].compareTo(promoteTitles0[1]) != 0 && scorePersonalAdd > 0);
        final boolean isPromoted1 = (sexualMode && promoteTitles1[0].compareTo(promoteTitles1[1]) != 0 && scoreSexualAdd > 0);
        
        // Completion mode hides every score row and makes banners start without the bonus-row
        // delay.
        if (isCompleted) mode |= 8;

        
        // Each condition below matches one fill block further down, so changing one without the
        // other leaves the banner array too short or with an empty slot. Full completion adds two
        // banners; each other case adds one.
        if (isCompleted) iBannarsMax += 2;
        if (sexualMode && promoteTitles1[0].compareTo(promoteTitles1[1]) != 0 && scoreSexualAdd != 0) iBannarsMax++;
        if (sexualMode && scoreSexualAdd != 0) iBannarsMax++;
        if (promoteTitles0[0].compareTo(promoteTitles0[1]) != 0 && scorePersonalAdd != 0) iBannarsMax++;
        if (scorePersonalAdd > 0) iBannarsMax++;
        if (scoreTpointAdd > 0 && (mode & 4) > 0) iBannarsMax++;
        
        spannableBannars = new Spannable[iBannarsMax];
        textBannars = new TextView[iBannarsMax];
        iBannarsAnimationType = new int[iBannarsMax];
        iBannarsCount = 0;
        // Checked from category 11 down, so only the highest completed category produces its name
        // banner and its points banner.
        if (scoreBonus[11] > 0) {
        	iBannarsAnimationType[iBannarsCount] = 1;
        	spannableBannars[iBannarsCount++] = spannedPromotion(
        			strUname + context.getString(R.string.resultKanaCompletePre), 
        			scoreBonusNames[11],
        			context.getString(R.string.resultKanaCompletePost));
        	iBannarsAnimationType[iBannarsCount] = 1;
        	spannableBannars[iBannarsCount++] = spannedPromotion(
        			context.getString(R.string.resultPromoteKinenKanaPre), 
        			scoreBonus[11] + strUnit, 
        			context.getString(R.string.resultPromoteKinenKanaPost));
        } else if (scoreBonus[10] > 0) {
        	iBannarsAnimationType[iBannarsCount] = 1;
        	spannableBannars[iBannarsCount++] = spannedPromotion(
        			strUname + context.getString(R.string.resultKanaCompletePre), 
        			scoreBonusNames[10], 
        			context.getString(R.string.resultKanaCompletePost));
        	iBannarsAnimationType[iBannarsCount] = 1;
        	spannableBannars[iBannarsCount++] = spannedPromotion(
        			context.getString(R.string.resultPromoteKinenKanaPre), 
        			scoreBonus[10] + strUnit, 
        			context.getString(R.string.resultPromoteKinenKanaPost));
        } else if (scoreBonus[9] > 0) {
        	iBannarsAnimationType[iBannarsCount] = 1;
        	spannableBannars[iBannarsCount++] = spannedPromotion(
        			strUname + context.getString(R.string.resultKanaCompletePre), 
        			scoreBonusNames[9],
        			context.getString(R.string.resultKanaCompletePost));
        	iBannarsAnimationType[iBannarsCount] = 1;
        	spannableBannars[iBannarsCount++] = spannedPromotion(
        			context.getString(R.string.resultPromoteKinenKanaPre), 
        			scoreBonus[9] + strUnit, 
        			context.getString(R.string.resultPromoteKinenKanaPost));
        } else if (scoreBonus[8] > 0) {
        	iBannarsAnimationType[iBannarsCount] = 1;
        	spannableBannars[iBannarsCount++] = spannedPromotion(
        			strUname + context.getString(R.string.resultKanaCompletePre), 
        			scoreBonusNames[8], 
        			context.getString(R.string.resultKanaCompletePost));
        	iBannarsAnimationType[iBannarsCount] = 1;
        	spannableBannars[iBannarsCount++] = spannedPromotion(
        			context.getString(R.string.resultPromoteKinenKanaPre), 
        			scoreBonus[8] + strUnit, 
        			context.getString(R.string.resultPromoteKinenKanaPost));
        }
        
        // Title banner for the personal score: zoom when moving up, fade when moving down.
        if (promoteTitles0[0].compareTo(promoteTitles0[1]) != 0) {
        	if (scorePersonalAdd > 0) {
	        	iBannarsAnimationType[iBannarsCount] = 1;
	        	spannableBannars[iBannarsCount++] = spannedPromotion(
	        			strUname + context.getString(R.string.resultPromoteScoreUpPre), 
	        			promoteTitles0[1],
	        			context.getString(R.string.resultPromoteScoreUpPost));
        	} else if (scorePersonalAdd < 0) {
	        	iBannarsAnimationType[iBannarsCount] = 2;
	        	spannableBannars[iBannarsCount++] = spannedPromotion(
	        			strUname + context.getString(R.string.resultPromoteScoreDownPre), 
	        			promoteTitles0[1],
	        			context.getString(R.string.resultPromoteScoreDownPost));
        	}
        }
    	// Shows the next title and promoteNextStep0, only when the personal score rose this round.
    	if (scorePersonalAdd > 0) {
        	iBannarsAnimationType[iBannarsCount] = 2;
        	spannableBannars[iBannarsCount++] = spannedPromotionNext(
        			context.getString(R.string.resultPromoteScoreNextPre), 
        			context.getString(R.string.resultPromoteScoreNextMid),
        			context.getString(R.string.resultPromoteScoreNextPost), 
        			promoteTitles0[2],
        			promoteNextStep0);
    	}
    	
        // Same pair of banners for the sexual score. Its next-step banner shows for any non-zero
        // change, including a drop.
        if (sexualMode) {
            if (promoteTitles1[0].compareTo(promoteTitles1[1]) != 0) {
            	if (scoreSexualAdd > 0) {
		        	iBannarsAnimationType[iBannarsCount] = 1;
		        	spannableBannars[iBannarsCount++] = spannedPromotion(
		        			strUname + context.getString(R.string.resultPromoteSexualUpPre), 
		        			promoteTitles1[1],
		        			context.getString(R.string.resultPromoteSexualUpPost));
            	} else if (scoreSexualAdd < 0) {
		        	iBannarsAnimationType[iBannarsCount] = 2;
		        	spannableBannars[iBannarsCount++] = spannedPromotion(
		        			strUname + context.getString(R.string.resultPromoteSexualDownPre), 
		        			promoteTitles1[1],
		        			context.getString(R.string.resultPromoteSexualDownPost));
            	}
	    	}
	    	if (scoreSexualAdd != 0) {
	        	iBannarsAnimationType[iBannarsCount] = 2;
	        	spannableBannars[iBannarsCount++] = spannedPromotionNext(
	        			context.getString(R.string.resultPromoteSexualNextPre), 
	        			context.getString(R.string.resultPromoteSexualNextMid),
	        			context.getString(R.string.resultPromoteSexualNextPost), 
	        			promoteTitles1[2],
	        			promoteNextStep1);
	    	}
        }
        // The lottery banner needs both T-points and mode bit 4, which only the lottery branches
        // set at this point.
        if (scoreTpointAdd > 0 && (mode & 4) > 0) {
        	iBannarsAnimationType[iBannarsCount] = 1;
        	spannableBannars[iBannarsCount++] = spannedPromotion( 
        			strUname + context.getString(R.string.resultFukubikiPre),
        			scoreTpointAdd + context.getString(R.string.resultScoreT),
        			context.getString(R.string.resultFukubikiPost));
        }

        // Completion or an upward promotion turns on celebration. This runs after isShort was
        // decided, so it changes sound and fireworks but not the timing.
        if (scoreBonus[11] > 0 || 
    			scoreBonus[10] > 0 || 
    			scoreBonus[9] > 0 || 
    			scoreBonus[8] > 0 || 
    			promoteVector0 > 0 || promoteVector1 > 0 ) {
        	mode |= 4;
        }
    	
        // "all" enables every slot, each known name enables its own slot, and unknown names are
        // ignored.
        snsVisibilities = new boolean[buttonsMax];
		for (int i = 0; i < buttonsMax; i++) snsVisibilities[i] = false;
    	if (LinearSearch(snsNames, "all")) {
    		for (int i = 0; i < buttonsMax; i++) snsVisibilities[i] = true;
    	}
		if (LinearSearch(snsNames, "mail")) snsVisibilities[0] = true;
		if (LinearSearch(snsNames, "facebook")) snsVisibilities[1] = true;
		if (LinearSearch(snsNames, "twitter")) snsVisibilities[2] = true;
		if (LinearSearch(snsNames, "mixi")) snsVisibilities[3] = true;
		if (LinearSearch(snsNames, "google")) snsVisibilities[4] = true;
		if (LinearSearch(snsNames, "bbs")) snsVisibilities[5] = true;
		
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		final LinearLayout.LayoutParams LPFF =
			new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Views added with LPFW keep that object, so LPFW is renewed before its margins change.
		LinearLayout.LayoutParams LPFW =
			new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		final LinearLayout.LayoutParams LPWW =
			new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Used for margins given in dp; with density 2.0 a 2-dp margin becomes 4 px.
		final float density = context.getResources().getDisplayMetrics().density;
		
		// Based on the shorter side, so buttons keep the same size in either orientation.
		buttonWidth = (displayWidth < displayHeight) ? (int)(BUTTON_RATIO * displayWidth) : (int)(BUTTON_RATIO * displayHeight);
		
		TranslateAnimation translateDividers[];
		AlphaAnimation alphaScoreBonus[];
		AnimationSet setScoreBonus[];
		AlphaAnimation alphaScorePersonal;
		AnimationSet setScorePersonal;
		
		AnimationSet setBannars[];
		AlphaAnimation alphaBannars[];
		ScaleAnimation scaleBannars[];
		
		// A frame, so the night film and every firework image can overlay the scrolling column.
		rootLayout = new FrameLayoutDetectableSoftKey(context);
		rootLayout.setListener(fldsListener);
		setContentView(rootLayout, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		LinearLayout llB = new LinearLayout(context);
		llB.setBaselineAligned(false);
		llB.setGravity(Gravity.CENTER);
		llB.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(llB, LPFF);
		
		scrollView = new ScrollView(context);
		// Posted so the reset to the top happens after the first layout has measured the content.
		rootLayout.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, 0);
			}
		});
		llB.addView(scrollView);
		
		{ // CENTER
			// Grows horizontally from zero width around the screen centre while its contents run
			// their own animations.
			final LinearLayout llC = new LinearLayout(context);
			llC.setBaselineAligned(false);
			llC.setOrientation(LinearLayout.VERTICAL);
			llC.setBackgroundResource(R.drawable.fukidashi4);
			AlphaAnimation alphaLLC = new AlphaAnimation(0.0f, 1.0f);
			ScaleAnimation scaleLLC = new ScaleAnimation(0f, 1.0f, 1.0f, 1.0f, displayWidth / 2, 0f);
			scaleLLC.setDuration(LLC_DURATION);
			scaleLLC.setStartOffset(LLC_OFFSET);
			llC.startAnimation(scaleLLC);
			scrollView.addView(llC, LPFW);
			
			// Each divider slides in from the right edge. With long timing they start at 500, 750,
			// 1000 ms and so on, ending at 1750 ms for divider 5.
			imageDividers = new ImageView[imageDividersMax];
			translateDividers = new TranslateAnimation[imageDividersMax];
			for (int i = 0; i < imageDividersMax; i++) {
				imageDividers[i] = (ImageView)View.inflate(context, R.layout.line, null);
				imageDividers[i].setPadding(0, 10, 0, 10);
				
				translateDividers[i] = new TranslateAnimation(displayWidth, 0, 0, 0);
				translateDividers[i].setDuration(DIVIDER_DURATION);
				translateDividers[i].setStartOffset(DIVIDER_OFFSET + DIVIDER_PADDING * i);
				imageDividers[i].startAnimation(translateDividers[i]);
			}
	        // Centred, embossed, pale-yellow headline that shrinks from 10x to 1x about the top
	        // centre while fading in, with acceleration.
	        if (strShiritoringo.length() != 0) {
		        textShiritoringo = new TextView(context);
		        SpannableString spannableShiritoringo = new SpannableString(strShiritoringo);
		        int lss = spannableShiritoringo.length();
		        AlignmentSpan.Standard align = new AlignmentSpan.Standard(Alignment.ALIGN_CENTER);
		        EmbossMaskFilter filter = new EmbossMaskFilter((new float[] {2f, 2f, 2f}), 0.5f, 9f, 3f);
		        MaskFilterSpan span = new MaskFilterSpan(filter);
		        ForegroundColorSpan spanColor = new ForegroundColorSpan(0xFFFFFFDD);
		        spannableShiritoringo.setSpan(align, 0, lss,   Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        spannableShiritoringo.setSpan(span, 0, lss,   Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        spannableShiritoringo.setSpan(spanColor, 0, lss,   Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        textShiritoringo.setText(spannableShiritoringo);
		        textShiritoringo.setTextColor(0xFFFFFFFF);
		        textShiritoringo.setTextSize(TypedValue.COMPLEX_UNIT_PT, 12);
		        AlphaAnimation alphaShiritoringo = new AlphaAnimation(0.0f, 1.0f);
		        alphaShiritoringo.setDuration(shiritoringoDuration);
		        alphaShiritoringo.setStartOffset(0);
		        ScaleAnimation scaleShiritoringo = new ScaleAnimation(10.0f, 1.0f, 10.0f, 1.0f, displayWidth / 2, 0f);
		        scaleShiritoringo.setDuration(shiritoringoDuration);
		        scaleShiritoringo.setStartOffset(0);
				AnimationSet setShiritoringo = new AnimationSet(true);
				setShiritoringo.setInterpolator(new AccelerateInterpolator()); // 加速度的な変化
				setShiritoringo.addAnimation(alphaShiritoringo);
				setShiritoringo.addAnimation(scaleShiritoringo);
		        textShiritoringo.startAnimation(setShiritoringo);
		        llC.addView(textShiritoringo, LPFW); // FW
				llC.addView(imageDividers[0]);
	        }
			
			// Counts the bonus rows added. The sum row, the personal row and the banner timing are
			// all placed relative to it.
			int cnt = 0;
			if ((mode & 8) == 0) {
				if (scoreViewBonusMax != 0) {
					scoreViewBonus = new ScoreView[scoreViewBonusMax];
					scoreViewFunctionBonus = new ScoreView.ScoreViewFunction[scoreViewBonusMax];
					// One extra slot holds the animation for the sum row that follows the category
					// rows.
					alphaScoreBonus = new AlphaAnimation[scoreViewBonusMax + 1];
					setScoreBonus = new AnimationSet[scoreViewBonusMax + 1];
					for (int i = 0; i < scoreBonusMax; i++) {
						if (scoreBonus[i] > 0) {
							scoreViewBonus[cnt] = new ScoreView(context, null);
							// Each row counts from 0 to its tally over getDuration(tally)
							// milliseconds.
							scoreViewBonus[cnt].setParams(
									0, scoreBonus[i], MARGIN_SCORE_VIEW_1 + scoreBonusNames[i], strUnit + MARGIN_SCORE_VIEW_1,
									getDuration(scoreBonus[i]), 6, -1);
							scoreViewBonus[cnt].strFormat = "+%.0f";
							scoreViewBonus[cnt].startScoring(0);
							scoreViewBonus[cnt].id = cnt;

							alphaScoreBonus[cnt] = new AlphaAnimation(0.0f, 1.0f);
							alphaScoreBonus[cnt].setDuration(SCOREBONUSR_DURATION);
							// Rows fade in one after another; with long timing, row cnt starts at
							// 1000 + 125*cnt ms.
							alphaScoreBonus[cnt].setStartOffset(SCOREBONUS_OFFSET + SCOREBONUS_PADDING * cnt);
							setScoreBonus[cnt] = new AnimationSet(true);
							setScoreBonus[cnt].setInterpolator(new LinearInterpolator());
							setScoreBonus[cnt].addAnimation(alphaScoreBonus[cnt]);
							scoreViewBonus[cnt].startAnimation(setScoreBonus[cnt]);
							llC.addView(scoreViewBonus[cnt]);
							cnt++;
						}
					}
					llC.addView(imageDividers[1]);

					// 合計
					ScoreView scoreViewBonusSum = new ScoreView(context, null);
					scoreViewBonusSum.setParams(
							0, scorePersonalAdd, 
							MARGIN_SCORE_VIEW_1 + context.getString(R.string.resultScoreSum), 
							strUnit + MARGIN_SCORE_VIEW_1,
							getDuration(scorePersonalAdd), 6, -1);
					scoreViewBonusSum.strFormat = "+%.0f";
					scoreViewBonusSum.startScoring(0);
			        alphaScoreBonus[cnt] = new AlphaAnimation(0.0f, 1.0f);
			        alphaScoreBonus[cnt].setDuration(SCOREBONUSR_DURATION);
			        alphaScoreBonus[cnt].setStartOffset(SCOREBONUS_OFFSET + SCOREBONUS_PADDING * cnt);
					setScoreBonus[cnt] = new AnimationSet(true);
					setScoreBonus[cnt].setInterpolator(new LinearInterpolator());
					setScoreBonus[cnt].addAnimation(alphaScoreBonus[cnt]);
					scoreViewBonusSum.startAnimation(setScoreBonus[cnt]);
					llC.addView(scoreViewBonusSum);
					llC.addView(imageDividers[2]);
				}
				
				// Counts from the old total to the new one and fades in one step after the sum
				// row, at padding index cnt + 1.
				if (scorePersonalAdd != 0) {
					// 総合得点
					scoreViewPersonal = new ScoreView(context, null);
					scoreViewPersonal.setParams(
							scorePersonal - scorePersonalAdd, scorePersonal, 
							MARGIN_SCORE_VIEW_0 + context.getString(R.string.resultScorePersonal), 
							strUnit + MARGIN_SCORE_VIEW_0, getDuration(scorePersonalAdd), 8, -1);
					scoreViewPersonal.startScoring(0);
			        alphaScorePersonal = new AlphaAnimation(0.0f, 1.0f);
			        alphaScorePersonal.setDuration(SCOREBONUSR_DURATION);
			        alphaScorePersonal.setStartOffset(SCOREBONUS_OFFSET + SCOREBONUS_PADDING * (1 + cnt));
					setScorePersonal = new AnimationSet(true);
					setScorePersonal.setInterpolator(new LinearInterpolator());
					setScorePersonal.addAnimation(alphaScorePersonal);
					scoreViewPersonal.startAnimation(setScorePersonal);
			        llC.addView(scoreViewPersonal);
			        llC.addView(imageDividers[3]);
				}
			}
			
			// The sexual and T-point rows appear only outside completion and prompt modes. Both
			// begin counting after RISING_START_WAIT instead of fading in.
			if ((mode & 8) == 0 && (mode & 1) == 0) {
				// 性的満足
				if (sexualMode) {
					scoreViewSexual = new ScoreView(context, null);
					scoreViewSexual.strFormat = "+%.0f";
					scoreViewSexual.setParams(
							0, scoreSexualAdd,
							MARGIN_SCORE_VIEW_0 + context.getString(R.string.resultScoreSexual),
							strUnit + MARGIN_SCORE_VIEW_0, getDuration(scoreSexualAdd), 6, -1);
					scoreViewSexual.startScoring(RISING_START_WAIT);
					llC.addView(scoreViewSexual);
				}
				
				scoreViewTpoint = new ScoreView(context, null);
				scoreViewTpoint.strFormat = "+%.0f";
				scoreViewTpoint.setParams(
						0, scoreTpointAdd,
						MARGIN_SCORE_VIEW_0 + context.getString(R.string.resultScoreT),
						strUnit + MARGIN_SCORE_VIEW_0, getDuration(scoreTpointAdd), 6, -1);
				scoreViewTpoint.startScoring(RISING_START_WAIT);
		        llC.addView(scoreViewTpoint);
		        
				// A row with no gain stays in the column but is set to GONE. Divider 4 is added
				// only if at least one of the two rows stays visible.
				boolean isShown0 = false;
				if (sexualMode) {
					if (scoreSexualAdd > 0) {
						isShown0 = true;
					} else {
						scoreViewSexual.setVisibility(View.GONE);
					}
				}
				if (scoreTpointAdd > 0) {
					isShown0 = true;
				} else {
					scoreViewTpoint.setVisibility(View.GONE);
				}
				if (isShown0) llC.addView(imageDividers[4]);
			}
			
			// Delay applied to all banners. With long timing and three bonus rows it is 1000 + 375
			// + 500 - 2000 = -125, so banner i starts at 1375 + 500*i ms. In completion mode it is
			// 0, giving 1500 + 500*i.
			long timeSpanOfScoreBonus = 0;
			timeSpanOfScoreBonus += SCOREBONUS_OFFSET + SCOREBONUS_PADDING * cnt;
			timeSpanOfScoreBonus += SCOREBONUSR_DURATION;
			if ((mode & 8) > 0) {
				timeSpanOfScoreBonus = 0;
			} else {
				timeSpanOfScoreBonus += BANNAR_MARGIN;
			}
			
			setBannars = new AnimationSet[iBannarsMax];
			alphaBannars = new AlphaAnimation[iBannarsMax];
			scaleBannars = new ScaleAnimation[iBannarsMax];
			textBannars = new TextView[iBannarsMax];
			for (int i = 0; i < iBannarsMax; i++) {
				textBannars[i] = new TextView(context);
				textBannars[i].setText(spannableBannars[i]);
				// Type 1 scales from 10x to 1x about (screen centre, 150 px) while fading in at
				// constant speed. Type 2 only fades in, accelerating.
				switch (iBannarsAnimationType[i]) {
					case 1: // ズーム演出
				        alphaBannars[i] = new AlphaAnimation(0.0f, 1.0f);
				        alphaBannars[i].setDuration(BANNAR_DURATION);
				        alphaBannars[i].setStartOffset(BANNAR_OFFSET + timeSpanOfScoreBonus + BANNAR_PADDING * i);
						scaleBannars[i] = new ScaleAnimation(10.0f, 1.0f, 10.0f, 1.0f, displayWidth / 2, 150f);
						scaleBannars[i].setDuration(BANNAR_DURATION);
						scaleBannars[i].setStartOffset(BANNAR_OFFSET + timeSpanOfScoreBonus + BANNAR_PADDING * i);
						setBannars[i] = new AnimationSet(true);
						setBannars[i].setInterpolator(new LinearInterpolator()); // 等速の変化
						setBannars[i].addAnimation(alphaBannars[i]);
						setBannars[i].addAnimation(scaleBannars[i]);
						textBannars[i].startAnimation(setBannars[i]);
						break;
					case 2: // フェードイン演出
				        alphaBannars[i] = new AlphaAnimation(0.0f, 1.0f);
				        alphaBannars[i].setDuration(BANNAR_DURATION);
				        alphaBannars[i].setStartOffset(BANNAR_OFFSET + timeSpanOfScoreBonus + BANNAR_PADDING * i);
						setBannars[i] = new AnimationSet(true);
						setBannars[i].setInterpolator(new AccelerateInterpolator()); // 加速度的な変化
						setBannars[i].addAnimation(alphaBannars[i]);
						textBannars[i].startAnimation(setBannars[i]);
						break;
				}

		        llC.addView(textBannars[i], LPFW);
			}
			// Divider 5 closes the banner block. It is hidden again later when there is no prompt
			// text.
			if (iBannarsMax != 0) {
				llC.addView(imageDividers[5]);
			}
			
			// お願い
			String strPleasePost = "";
			String strPostExample = "";
			String strHint = "";
			if ((mode & 1) > 0) {
				if (snsVisibilities[1] && !snsVisibilities[2]) {
					strPleasePost = context.getString(R.string.facebookOnegai);
				} else if (snsVisibilities[2] && !snsVisibilities[1]) {
					strPleasePost = context.getString(R.string.twitterOnegai);
				} else {
					strPleasePost = context.getString(R.string.snsOnegai);
				}
				strPostExample = "";
			} else if (scoreBonus[11] > 0) {
				strPostExample = "";
				strPleasePost = context.getString(R.string.resultKanaOnegaiExampleFull);
				// The weekly count is added to the prompt only above 3. On full completion it is
				// always added to the number of bursts.
				if (aiueoCountWeek > 3) {
					strPleasePost += "\n" + context.getString(R.string.resultKanaOnegaiExampleFullPre) + aiueoCountWeek + context.getString(R.string.resultKanaOnegaiExampleFullPost);
				}
				strHint = context.getString(R.string.resultKanaOnegai);
				firesCount += aiueoCountWeek;
				mode |= 4;
			} else if (scoreBonus[10] > 0) {
				strPostExample = "";
				strPleasePost = context.getString(R.string.resultKanaOnegaiExampleMini);
				strHint = context.getString(R.string.resultKanaOnegai);
				mode |= 4;
			} else if (scoreBonus[9] > 0) {
				strPostExample = "";
				strPleasePost = context.getString(R.string.resultKanaOnegaiExampleTeam);
				strHint = context.getString(R.string.resultKanaOnegai);
				mode |= 4;
			} else if (scoreBonus[8] > 0) {
				strPostExample = "";
				strPleasePost = context.getString(R.string.resultKanaOnegaiExampleSpecial);
				strHint = context.getString(R.string.resultKanaOnegai);
				mode |= 4;
			} else if (promoteVector0 > 0) {
				strPostExample = "";
				strPleasePost = context.getString(R.string.resultPromoteOnegaiExamplePre) + promoteTitles0[1] + context.getString(R.string.resultPromoteOnegaiExamplePost);
				strHint = context.getString(R.string.resultPromoteOnegai);
				mode |= 4;
			} else if (promoteVector1 > 0) {
				strPostExample = "";
				strPleasePost = context.getString(R.string.resultPromoteOnegaiExamplePre) + promoteTitles1[1] + context.getString(R.string.resultPromoteOnegaiExamplePost);
				strHint = context.getString(R.string.resultPromoteOnegai);
				mode |= 4;
			} else if (scoreTpointAdd > 0 && (mode & 4) > 0) {
				strPostExample = "";
				strPleasePost = context.getString(R.string.resultFukubikiExample);
				strHint = context.getString(R.string.resultFukubikiOnegai);
			}
			textMain = new TextView(context);
			textMain.setText(strPleasePost);
			LPFW = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			LPFW.setMargins((int)(2*density), (int)(2*density), (int)(2*density), (int)(2*density));
			llC.addView(textMain, LPFW);
			// An empty prompt hides the text and divider 5. The edit box and buttons are hidden
			// further down for the same reason.
			if (strPleasePost.length() == 0) {
				textMain.setVisibility(View.GONE);
				imageDividers[5].setVisibility(View.GONE);
			}

			editMain = new EditText(context);
			editMain.setSingleLine(false);
	        if (strPostExample.length() > 0) editMain.setText(strPostExample);
	        editMain.setHint(strHint);
			LPFW = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			LPFW.setMargins((int)(5*density), (int)(5*density), (int)(5*density), (int)(5*density));
			llC.addView(editMain, LPFW);
			
			HorizontalScrollView scrollViewButtons = new HorizontalScrollView(context);
			llC.addView(scrollViewButtons);
			
			LinearLayout llD = new LinearLayout(context);
			llD.setOrientation(LinearLayout.HORIZONTAL);
			LPFW = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			LPFW.setMargins((int)(2*density), (int)(2*density), (int)(2*density), (int)(2*density));
			scrollViewButtons.addView(llD, LPFW);
			
			// One shared square size for every button, each with weight 1 in the horizontal row.
			LinearLayout.LayoutParams LPBUTTONS = new LinearLayout.LayoutParams(buttonWidth + 0, buttonWidth + 0, 1);
			LPBUTTONS.setMargins(0, 3, 0, 0);
			buttons = new ImageButton[buttonsMax];
			for (int i = 0; i < buttonsMax; i++) {
				buttons[i] = new ImageButton(context);
				buttons[i].setBackgroundResource(R.drawable.rbk);
				buttons[i].setPadding(3, 10, 3, 10);
				// Buttons start hidden; their visibility is set from snsVisibilities once the row
				// is built.
				buttons[i].setVisibility(View.GONE);
				LPWW.gravity = Gravity.CENTER;
				llD.addView(buttons[i], LPBUTTONS);
			}
			
			// The picture is only created in prompt mode, and its presence also turns off the
			// keyboard auto-scroll.
			if ((mode & 1) > 0) {
				imageHappy = new ImageView(context);
				imageHappy.setImageResource(R.drawable.sns0);
				LPFW = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				LPFW.setMargins(0, 0, 0, 0);
				LPFW.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				llC.addView(imageHappy, LPFW);
			}
			
			// Only slots 1 and 2 receive an image and a click handler. Other enabled slots show
			// just their background.
			for (int i = 0; i < buttonsMax; i++) {
				buttons[i].setVisibility(snsVisibilities[i] ?
						View.VISIBLE : View.GONE);
			}
			if (snsVisibilities[1]) {
				buttons[1].setImageResource(R.drawable.facebook);
				// Each click posts the trimmed text and does nothing when it is empty. A new
				// MyFacebook is built every time and kept in facebook for onActivityResult. The
				// result callbacks are empty, so outcomes are not shown here.
				buttons[1].setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// 投稿結果のハンドラ
						funcFacebook = new MyFacebook.MyFacebookFunction() {
				            public void onSuccessPosting() {}
				            public void onErrorPosting() {}
				            public void onCancelPosting() {}
				            public void onSuccessAuth() {}
				            public void onErrorAuth() {}
						};
						strPost = editMain.getText().toString().trim();
						if (strPost.length() != 0) {
							facebook = new MyFacebook(context, funcFacebook, s);
							facebook.strPost = strPost;
							facebook.confirmPost();
						}
					}
				});
				// Used only when no prompt branch supplied a hint.
				if (editMain.getHint().length() == 0) {
					editMain.setHint(R.string.facebookEnter);
				}
			}
			if (snsVisibilities[2]) {
				buttons[2].setImageResource(R.drawable.twitter);
				buttons[2].setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// 投稿結果のハンドラ
						funcTwitter = new MyTwitter.MyTwitterFunction() {
				            public void onSuccessPosting() {}
				            public void onErrorPosting() {}
				            public void onCancelPosting() {}
				            public void onSuccessAuth() {}
				            public void onErrorAuth() {}
						};
						 // Same flow as the facebook button, with a fresh MyTwitter per non-empty
						 // post.
						 if (editMain != null) strPost = editMain.getText().toString().trim();
						if (strPost.length() != 0) {
							twitter = new MyTwitter(context, funcTwitter, s);
							twitter.strPost = strPost;
							twitter.confirmPost();
						}
					}
				});
				// Once the twitter slot is enabled, input is capped at 120 characters. This
				// replaces any earlier filters and also applies to text posted through the
				// facebook button.
				InputFilter[] inputFilter = new InputFilter[1];
				inputFilter[0] = new InputFilter.LengthFilter(120);
				editMain.setFilters(inputFilter);
				if (editMain.getHint().length() == 0) {
					editMain.setHint(R.string.twitterEnter);
				}
			}
			
			if (strPleasePost.length() == 0) {
				editMain.setVisibility(View.GONE);
				scrollViewButtons.setVisibility(View.GONE);
			}
	        
			// Added after the column, so it draws above it. The firework images are added later
			// and draw above both.
			NightFilm nightFilm = new NightFilm(this);
			rootLayout.addView(nightFilm, LPFF);
			
			// Sound precedence: celebration (with a 150-slot firework pool and firesCount bursts),
			// then scoreClass bit 8 or 0x10, then overlap level 1, then 2, then anything else.
			if ((mode & 4) > 0) {
				bgm = new BGM(this, R.raw.mfdqwin, false);
				bgm.setLooping(false);
				fires = new Fires(150, rootLayout, this);
				fires.onUsingFlowers(firesCount);
			} else if ((scoreClass & 8) > 0) {
				bgm = new BGM(this, R.raw.mfdqse7, false);
				bgm.setLooping(false);
			} else if ((scoreClass & 0x10) > 0) {
				bgm = new BGM(this, R.raw.mfdqse7, false);
				bgm.setLooping(false);
			} else if (overlapLevel == 1) {
				bgm = new BGM(this, R.raw.mfdqse4, false);
				bgm.setLooping(false);
			} else if (overlapLevel == 2) {
				bgm = new BGM(this, R.raw.mfdqse5, false);
				bgm.setLooping(false);
			} else {
				bgm = new BGM(this, R.raw.mfdqse6, false);
				bgm.setLooping(false);
			}
		}
        
        mRedrawHandler = new RefreshHandler();
	}

	@Override
	protected void onDestroy() {
		if (bgm != null) bgm.stopByFading();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		stopMainLoop();
		if (bgm != null) bgm.setVolumeByFading(0);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		startMainLoop();
		if (isFirstPlay) {
			rootLayout.postDelayed(new Runnable() {
	        	public void run() {
	        		if (bgm != null) {
	            		bgm.setVolumeImmediate(100);
	            		bgm.start();
	            	}
	        		isFirstPlay = false;
	        	}}, firstDellay);
		} else {
			if (bgm != null) bgm.startByFading();
		}
		super.onResume();
	}


	/* (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (facebook != null) {
			if (requestCode == MyFacebook.DEFAULT_AUTH_ACTIVITY_CODE) { 
				facebook.authorizeCallback(requestCode, resultCode, data);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private FrameLayoutDetectableSoftKey.OnSoftKeyShownListener fldsListener;
	private int displayWidth;
	private int displayHeight;
	private int buttonWidth;

	/**
	 * Exact, case-sensitive match on each entry. A null array gives false, and every entry must be
	 * non-null.
	 */
	private boolean LinearSearch(String[] names, String name)
	{
		boolean isFound = false;
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].compareTo(name) == 0) {
					isFound = true;
					break;
				}
			}
		}
		return isFound;
	}
	
	/**
	 * Longer counts for larger magnitudes, growing logarithmically: 1 gives 1000*log10(30) ≈ 1477
	 * ms, and 100 gives 1000*log10(3000) ≈ 3477 ms. Negative values take the same time as their
	 * absolute value.
	 */
	private int getDuration(int val) {
		return (int)(1000.0 * Math.log10((float) Math.abs(val * 30)));
	}
	
	/** 昇級・昇段の表現 */
	private SpannableString spannedPromotion(String strPre, String strPrm, String strPost) {
		strPre += "\n";
		strPrm += "\n";
        int l0, l1, l2, l3; // 長さ
        SpannableString spnRet;
        l0 = 0;
        l1 = l0 + strPre.length();
        l2 = l1 + strPrm.length();
        l3 = l2 + strPost.length();
        spnRet = new SpannableString(strPre + strPrm + strPost);

        AlignmentSpan.Standard align = new AlignmentSpan.Standard(Alignment.ALIGN_CENTER);

        RelativeSizeSpan relative = new RelativeSizeSpan(2);
        EmbossMaskFilter filter = new EmbossMaskFilter((new float[] {2f, 2f, 2f}), 0.5f, 9f, 3f);
        MaskFilterSpan span = new MaskFilterSpan(filter);
        ForegroundColorSpan spanColor = new ForegroundColorSpan(0xFFFFFF88);
        spnRet.setSpan(relative, l1, l2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spnRet.setSpan(span, l1, l2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spnRet.setSpan(spanColor, l1, l2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spnRet.setSpan(align, l0, l3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spnRet;
	}

	/** 完全制覇の表現 */
	private SpannableString spannedPromotion(String strPre, String strPrm, String strPost, 
			String strKinenPre, String strKinenPrm, String strKinenPost) {
		strPre += "\n";
		strPrm += "\n";
		strPost += "\n";
		strKinenPre += "\n";
		strKinenPrm += "\n";
        int l0, l1, l2, l3, l4, l5, l6; // 長さ
        SpannableString spnRet;
        l0 = 0;
        l1 = l0 + strPre.length();
        l2 = l1 + strPrm.length();
        l3 = l2 + strPost.length();
        l4 = l3 + strKinenPre.length();
        l5 = l4 + strKinenPrm.length();
        l6 = l5 + strKinenPost.length();
        spnRet = new SpannableString(strPre + strPrm + strPost + strKinenPre + strKinenPrm + strKinenPost);

        AlignmentSpan.Standard align = new AlignmentSpan.Standard(Alignment.ALIGN_CENTER);

        RelativeSizeSpan relative = new RelativeSizeSpan(2);
        EmbossMaskFilter filter = new EmbossMaskFilter((new float[] {2f, 2f, 2f}), 0.5f, 9f, 3f);
        MaskFilterSpan span = new MaskFilterSpan(filter);
        ForegroundColorSpan spanColor = new ForegroundColorSpan(0xFFFFFF88);
        spnRet.setSpan(relative, l1, l2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spnRet.setSpan(span, l1, l2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spnRet.setSpan(spanColor, l1, l2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        RelativeSizeSpan relative2 = new RelativeSizeSpan(2);
        EmbossMaskFilter filter2 = new EmbossMaskFilter((new float[] {2f, 2f, 2f}), 0.5f, 9f, 3f);
        MaskFilterSpan span2 = new MaskFilterSpan(filter2);
        ForegroundColorSpan spanColor2 = new ForegroundColorSpan(0xFFFFFF88);
        spnRet.setSpan(relative2, l4, l5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spnRet.setSpan(span2, l4, l5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spnRet.setSpan(spanColor2, l4, l5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spnRet.setSpan(align, l0, l6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spnRet;
	}

	/** 次回までの昇級・昇段の表現 */
	private SpannableString spannedPromotionNext(String strPre, String strMid, String strPost, 
			String strTitle, int nextStep) {
		strTitle = " " + strTitle + " ";
		String strNextStep = " " + String.valueOf(nextStep) + " ";
        int l0, l1, l2, l3, l4, l5; // 長さ

        SpannableString spnRet;
        l0 = 0;
        l1 = l0 + strPre.length();
        l2 = l1 + strTitle.length();
        l3 = l2 + strMid.length();
        l4 = l3 + strNextStep.length();
        l5 = l4 + strPost.length();
        spnRet = new SpannableString(strPre + strTitle + strMid + strNextStep + strPost);
        AlignmentSpan.Standard align = new AlignmentSpan.Standard(Alignment.ALIGN_CENTER);

        RelativeSizeSpan relative = new RelativeSizeSpan(1.2f);
        EmbossMaskFilter filter = new EmbossMaskFilter((new float[] {2f, 2f, 2f}), 0.5f, 9f, 3f);
        MaskFilterSpan span = new MaskFilterSpan(filter);
        ForegroundColorSpan spanColor0 = new ForegroundColorSpan(0xFFFFFF88);
        ForegroundColorSpan spanColor1 = new ForegroundColorSpan(0xFFFF8844);
        spnRet.setSpan(relative, l1, l2, spnRet.getSpanFlags(relative));
        spnRet.setSpan(span, l1, l2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spnRet.setSpan(spanColor0, l1, l2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spnRet.setSpan(spanColor1, l3, l4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spnRet.setSpan(align, l0, l5, spnRet.getSpanFlags(align));
        return spnRet;
	}
	
	// タイマー制御
	public void stopMainLoop() {
		if (mRedrawHandler.hasMessages(0)) mRedrawHandler.removeMessages(0);
	}
	
	/**
	 * Runs one tick immediately; that tick schedules the next.
	 */
	public void startMainLoop() {
		previousScrollingTime = System.currentTimeMillis();
		update();
	}
	
	/**
	 * Passes the elapsed milliseconds since the previous tick to the fireworks, then queues the
	 * next tick in 50 ms. Without fireworks the loop still runs but only keeps time.
	 */
	private void update() {
		long currentScrollingTime = System.currentTimeMillis();
        if (fires != null) {
        	fires.advance(currentScrollingTime - previousScrollingTime);
        }
        previousScrollingTime = currentScrollingTime;
		mRedrawHandler.sleep(loopSleep);
	}
	
    /**
     * Firework sprite positioned directly through setFrame instead of layout parameters, with its
     * own stored size.
     */
    public class MyImageView extends ImageView {
    	public int imageHeight;
    	public int imageWidth;
    	
    	public MyImageView(Context context) {
			super(context);
		}
    	
    	@Override
    	protected boolean setFrame(int l, int t, int r, int b) {
    		return super.setFrame(l, t, r, b);
        }
    	
    	/**
    	 * Places the top-left corner at (l, t) at the stored size.
    	 */
    	public boolean setFrame(int l, int t) {
    		return setFrame(l, t, imageWidth + l, imageHeight + t);
    	}

    	/**
    	 * Centres the sprite on (l, t), scales it by the brightest channel and tints it by the
    	 * normalised colour. Intensity (1.0, 0.5, 0.25) on a 48 px sprite gives a 48 px box from
    	 * l-24 to l+24, tinted rgb(255, 127, 63).
    	 */
    	public boolean setFrame(int l, int t, Intensity intensity) {
    		setColorFilter(intensity.getColorValue(), PorterDuff.Mode.MULTIPLY);
    		
    		int w = (int)(intensity.getTotalIntensity() * imageWidth);
    		int h = (int)(intensity.getTotalIntensity() * imageHeight);
        	int fw = w / 2;
        	int fh = h / 2;
    		return setFrame(l - fw, t - fh, l + fw, t + fh);
    	}
	}
    
	/**
	 * One colour sample whose brightest channel doubles as the sprite's size factor.
	 */
	public class Intensity {
		public float r, g, b;
		private float totalIntensity;
		
		public Intensity(float _r, float _g, float _b) {
			this.r = _r; this.g = _g; this.b = _b;
		}
		
		public float getTotalIntensity() {
			totalIntensity = (r > g) ? r : g;
			totalIntensity = (totalIntensity > b) ? totalIntensity : b;
			return totalIntensity;
		}
		
		/**
		 * Divides each channel by the brightest one, so the brightest becomes 255 and only the hue
		 * remains for the tint.
		 */
		public int getColorValue() {
			totalIntensity = getTotalIntensity();
			return Color.rgb((int)(255 * r / totalIntensity), (int)(255 * g / totalIntensity), (int)(255 * b / totalIntensity));
		}
	}
	
	/**
	 * Colour ramp over time. Each row is {seconds, r, g, b}, rows must be in ascending time order,
	 * and values are interpolated linearly between rows.
	 */
	public class Intensities {
		private final int iMax;
		private final float[][] intensityPattern;

		public Intensities(float[][] _intensityPattern) {
			intensityPattern = _intensityPattern.clone();
			iMax = intensityPattern.length;
		}
		
		/**
		 * Times before the first row or after the last are clamped to that row. For intensityA at
		 * t = 0.6, halfway between the rows at 0.4 and 0.8, this gives r 0.505, g 0.5 and b 0.505.
		 */
		public Intensity getIntensity(float t) {
			float a, td;
			int i;
			if (intensityPattern[iMax - 1][0] <= t) {
				return new Intensity(intensityPattern[iMax - 1][1],
						intensityPattern[iMax - 1][2],
						intensityPattern[iMax - 1][3]);
			} else if (intensityPattern[0][0] >= t) {
				return new Intensity(intensityPattern[0][1],
						intensityPattern[0][2],
						intensityPattern[0][3]);
			} else {
				// Stops at the first row later than t, and i-- steps back to the row before it.
				// Because t lies strictly inside the table here, both i and i + 1 are valid.
				for (i = 0; (i < iMax) && (intensityPattern[i][0] <= t); i++);
				i--;
				td = intensityPattern[i + 1][0] - intensityPattern[i][0];
				a = (t - intensityPattern[i    ][0]) / td;

				return new Intensity(intensityPattern[i][1] * (1f - a) + intensityPattern[i + 1][1] * a,
						intensityPattern[i][2] * (1f - a) + intensityPattern[i + 1][2] * a,
						intensityPattern[i][3] * (1f - a) + intensityPattern[i + 1][3] * a);
			}
		}
	}
	
	/**
	 * Fixed pool of particles kept in parallel arrays indexed by slot. readies is a stack of free
	 * slots with readiesLast as its top: on pops a slot and advance pushes it back when the
	 * particle dies. t counts simulated seconds since creation.
	 */
	private class Fires {
		private final int displayWidth;
		private final int displayHeight;
		private final Context context;
		private final Random random;
		public int firesMax;
		public float t;
		/**
		 * Defaults for slots that were never launched; on replaces both per particle.
		 */
		public float g = 5f;
		public float resistance = 0.010f;
		/**
		 * Extra horizontal and vertical acceleration added to every particle; this class leaves
		 * both at 0.
		 */
		public float wax;
		public float way;
		public float[] x;
		public float[] y;
		public float[] vx;
		public float[] vy;
		public float[] lt;
		public float[] tt;
		public float[] gs;
		public float[] resistances;
		public Intensities[] intensities;
		
		public int[] readies;
		public int readiesLast;
		
		/**
		 * Screen-relative bounds replace these in the constructor; a particle outside them is
		 * retired.
		 */
		public float limx0 = 0f;
		public float limx1 = 640f;
		public float limy0 = -200f;
		public float limy1 = 800f;
		
		/**
		 * Each table ramps brightness up and then down, ending nearly dark at 10 s. advance uses
		 * only A and B.
		 */
		public final float[][] intensityA = new float[][] {
				{ 0.0f, 0.01f, 0.1f, 0.01f},
				{ 0.4f, 0.01f, 0.2f, 0.01f},
				{ 0.8f, 1.00f, 0.8f, 1.00f},
				{ 3.7f, 1.00f, 0.9f, 0.80f},
				{ 7.7f, 1.00f, 0.5f, 0.30f},
				{10.0f, 0.01f, 0.007f, 0.003f}
				};
		public final float[][] intensityB = new float[][] {
				{ 0.0f, 0.10f, 0.1f, 0.01f},
				{ 0.2f, 0.20f, 0.1f, 0.01f},
				{ 0.6f, 1.00f, 0.5f, 1.00f},
				{ 1.7f, 0.80f, 0.7f, 1.00f},
				{ 3.7f, 0.90f, 1.0f, 0.80f},
				{ 5.7f, 0.50f, 0.3f, 0.10f},
				{10.0f, 0.01f, 0.007f, 0.003f}
				};
		public final float[][] intensityC = new float[][] {
				{ 0.0f, 0.01f, 0.01f, 0.01f},
				{ 1.7f, 0.90f, 0.8f, 1.00f},
				{ 2.7f, 0.30f, 1.0f, 0.50f},
				{ 3.7f, 0.90f, 0.5f, 0.20f},
				{ 4.7f, 0.90f, 0.7f, 0.20f},
				{10.0f, 0.01f, 0.007f, 0.003f}
				};
		public final float[][] intensityD = new float[][] {
				{ 0.0f, 0.01f, 0.01f, 0.01f},
				{ 1.7f, 1.00f, 0.8f, 0.70f},
				{ 2.7f, 0.90f, 0.3f, 1.00f},
				{ 3.7f, 0.30f, 1.0f, 0.70f},
				{ 4.7f, 0.90f, 0.3f, 0.30f},
				{ 5.7f, 0.90f, 0.5f, 0.20f},
				{10.0f, 0.01f, 0.007f, 0.003f}
				};
		/**
		 * Direction tables. onUsingFlower reads the first two columns of flowerB20 as x and y
		 * velocity multipliers.
		 */
		private final float flowerA20[][] = new float[][] {
				{  0.048456706f, -0.99882525f, 0.000273478f },
				{  0.98800904f, -0.1543829f, 0.002010945f },
				{  0.7543625f, -0.65601987f, 0.023980513f },
				{ -0.92640823f, -0.375015f, 0.033638995f },
				{  0.22848657f, 0.9643224f, 0.1337019f },
				{  0.9197247f, 0.3685499f, 0.13519397f },
				{ -0.5717627f, -0.75777984f, 0.31441548f },
				{ -0.2705039f, 0.88566846f, 0.37738448f },
				{  0.40998194f, -0.817032f, 0.40543008f },
				{ -0.88462055f, 0.05755262f, 0.46274638f },
				{  0.52333665f, 0.6867499f, 0.5044733f },
				{  0.78077793f, -0.3291466f, 0.5310823f },
				{ -0.64689434f, 0.5335261f, 0.5448648f },
				{ -0.10277638f, -0.79250485f, 0.6011431f },
				{  0.7390202f, 0.19686024f, 0.64427876f },
				{ -0.6608939f, -0.3525869f, 0.66249657f },
				{  0.028688641f, 0.6315092f, 0.7748375f },
				{  0.34749448f, -0.4072964f, 0.8446048f },
				{ -0.3549157f, 0.2175518f, 0.90923375f },
				{ -0.194833f, -0.30303144f, 0.93285155f },
				{  0.27608103f, 0.15283582f, 0.9489049f }
				};
		private final float flowerB20[][] = new float[][] {
				{ -0.011513293f, 0.20032255f, -0.97966236f },
				{  0.11577752f, -0.3924062f, -0.9124763f },
				{ -0.4702405f, -0.10559092f, -0.8761989f },
				{  0.5339945f, -0.0224782f, -0.8451891f },
				{  0.35334104f, 0.548172f, -0.7580617f },
				{ -0.41011697f, 0.5207075f, -0.7487775f },
				{ -0.2797459f, -0.6650534f, -0.69242054f },
				{  0.5501699f, -0.57863456f, -0.6020757f },
				{ -0.045180917f, 0.86175823f, -0.5053034f },
				{ -0.85575104f, 0.14238785f, -0.49740914f },
				{  0.8383734f, 0.27141234f, -0.47272122f },
				{ -0.7688812f, -0.43764776f, -0.46613964f },
				{  0.19081862f, -0.9044166f, -0.3816003f },
				{  0.8971358f, -0.26937044f, -0.3501242f },
				{  0.6310396f, 0.7208554f, -0.28662956f },
				{ -0.7038478f, 0.65236795f, -0.28109485f },
				{ -0.39793155f, -0.8911833f, -0.21781373f },
				{ -0.32750997f, 0.9448393f, -0.003988675f },
				{  0.24345462f, 0.9699104f, 0.001929323f },
				{  0.6535585f, -0.7566989f, 0.01637259f }
				};
		/**
		 * Burst schedule: event type and firing time in seconds for each entry, filled by
		 * onUsingFlowers.
		 */
		private int scheduleID;
		private int schedulesMax;
		private int[] schedulesEvent;
		private float[] schedulesTime;

		/**
		 * Bounds allow 1% beyond each side, 20% above the top and 1% below the bottom; a 720x1280
		 * screen gives x from -7 to 727 and y from -256 to 1292. Every slot starts free and
		 * hidden, with its own 48 px image added to the frame.
		 */
		Fires(int _firesMax, FrameLayout frameLayout, Context _context) {
			final WindowManager wm = (WindowManager) MyDialog.this.getSystemService(Context.WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();
			displayWidth = display.getWidth();
			displayHeight = display.getHeight();
			
			limx0 = (int)(-0.01 * displayWidth);
			limx1 = (int)(1.01 * displayWidth);
    		limy0 = (int)(-0.2 * displayHeight);
    		limy1 = (int)(1.01 * displayHeight);
    		
			firesMax = _firesMax;
			t = 0f;
			scheduleID = 0;
			x = new float[firesMax];
			y = new float[firesMax];
			vx = new float[firesMax];
			vy = new float[firesMax];
			lt = new float[firesMax];
			tt = new float[firesMax];
			gs = new float[firesMax];
			resistances = new float[firesMax];
			intensities = new Intensities[firesMax];
			readies = new int[firesMax];
			images = new MyImageView[firesMax];
			context = _context;
			for (int i = 0; i < firesMax; i++) {
				vx[i] = vy[i] = y[i] = x[i] = 0f;
				lt[i]	= -1;
				tt[i]	= 0;
				gs[i] = g;
				resistances[i] = resistance;
				readies[i] = i;
				images[i] = new MyImageView(context);
				images[i].setImageResource(R.drawable.fire);
				images[i].imageHeight = 48;
				images[i].imageWidth = 48;
				images[i].setVisibility(View.INVISIBLE);
				frameLayout.addView(images[i], new ViewGroup.LayoutParams(images[i].imageWidth, images[i].imageHeight));
			}
			readiesLast = firesMax - 1;
			random = new Random(System.currentTimeMillis());
		}
		
		/**
		 * Claims the top free slot and returns false when the pool is empty. A positive lifetime
		 * is what marks the slot as active in advance.
		 */
		public boolean on(float _x, float _y, float _vx, float _vy, int _lt, Intensities _intensities, float _g, float _resistance) {
			if (readiesLast < 0) return false;
			int id		= readies[readiesLast--];
			x[id]			= _x;
			y[id]			= _y;
			vx[id]			= _vx;
			vy[id]			= _vy;
			lt[id]		= _lt;
			gs[id]		= _g;
			resistances[id]= _resistance;
			intensities[id]= _intensities;
			return true;
		}

		/**
		 * Firing times are cumulative, each gap a random 0.4 to 4.4 s, then shifted by
		 * FIREWORK_OFFSET. Gaps of 1.0 and 2.0 give times 3.0 and 5.0.
		 */
		public void onUsingFlowers(int cntMax) {
			schedulesMax = cntMax;
			schedulesEvent = new int[cntMax];
			schedulesTime = new float[cntMax];
			for (int i = 0; i < cntMax; i++) {
				schedulesEvent[i] = 1;
				schedulesTime[i] = (i == 0) ? 0 : schedulesTime[i - 1];
				schedulesTime[i] += 0.4f + random.nextFloat() * 4f;
			}
			for (int i = 0; i < cntMax; i++) {
				schedulesTime[i] += FIREWORK_OFFSET;
			}
		}
		
		/**
		 * Launches 20 particles from one point, each with velocity _vw times a direction plus _vy
		 * upward bias, and a 30 s lifetime. It returns how many got a slot, so a full 150-slot
		 * pool caps concurrent bursts at seven complete ones.
		 */
		public int onUsingFlower(int ix, int iy, float _vy, float _vw, Intensities _intensities, float _g, float _resistance) {
			int cnt = 0;
			float wvx, wvy;
			for (int j = 0; j < 20; j++) {
	            wvx = _vw * flowerB20[j][0];
	            wvy = _vw * flowerB20[j][1] + _vy;
				cnt += (on(ix, iy, wvx, wvy, 30, _intensities, _g, _resistance)) ? 1 : 0;
			}
			return cnt;
		}
		
		/**
		 * Converts milliseconds to seconds and scans the whole schedule each tick. It fires every
		 * entry whose time lies in [previous t, new t); because these windows are contiguous, each
		 * entry fires exactly once.
		 */
		public int advance(float msec) {
			int i;
			float wvy;
	        float ts = msec / 1000f;
	        float tp = t;
	        t += ts;
	        scheduleID = 0;
			while (scheduleID < schedulesMax) {
				if (tp <= schedulesTime[scheduleID] && schedulesTime[scheduleID] < t) {
					switch (schedulesEvent[scheduleID]) {
						case 1: // ランダムな位置に打ち上げ
							{
								// Difference of two uniforms peaks at the centre. x ranges over 0
								// to the full width, and y over about -3% to 63% of the height.
								int wx = (int) ((0.5f + (random.nextFloat() - random.nextFloat()) / 2) * displayWidth); // 横方向の中心込み
								int wy = (int) ((0.3f + (random.nextFloat() - random.nextFloat()) / 3) * displayHeight); // 縦方向の中心込み
								// Java's remainder keeps the sign of the dividend, so the term
								// lies in -19 to 19 and the upward bias in -39 to -1.
								wvy = -20 + (-(random.nextInt()) % 20);
								float wvz = 40 + random.nextFloat() * 40;
								// Negative remainders are never 0, so about one third of bursts
								// use ramp A and the rest ramp B. Gravity is 5 to 7 and resistance
								// 0.20.
								if ((random.nextInt()) % 3 == 0) {
									onUsingFlower(wx, wy, wvy, wvz, new Intensities(intensityA), 5 + random.nextInt(3), 0.20f);
								} else {
									onUsingFlower(wx, wy, wvy, wvz, new Intensities(intensityB), 5 + random.nextInt(3), 0.20f);
								}
							}
							break;
					}
				}
				scheduleID++;
			}
		
			// Explicit Euler step with positive y pointing down, so gravity pulls particles
			// downward. With vy -30, gravity 5, resistance 0.2 and dt 0.05, vy becomes -30 + (5 +
			// 6)*0.05 = -29.45. Dead or out-of-bounds particles are hidden and their slot
			// returned; live ones flicker hidden on about 10% of ticks.
			int cnt = 0;
			for (i = 0; i < firesMax; i++) {
				if (lt[i] > 0) {
					vx[i] += (wax - resistances[i] * vx[i]) * ts;
					vy[i] += (gs[i] + way - resistances[i] * vy[i]) * ts;
					x[i] += vx[i] * ts;
					y[i] += vy[i] * ts;
					lt[i] -= ts;
					if (x[i] < limx0 || x[i] > limx1 || y[i] < limy0 || y[i] > limy1 || lt[i] <= 0) {
						images[i].setVisibility(View.INVISIBLE); // 消去
						lt[i] = 0;
						tt[i] = 0;
						readies[++readiesLast] = i;
					} else {
						tt[i] += ts;
						images[i].setFrame((int)x[i], (int)y[i], intensities[i].getIntensity(tt[i]));
						images[i].setVisibility((random.nextFloat() < 0.1) ? View.INVISIBLE : View.VISIBLE);
						cnt++;
					}
				}
			}
			return cnt;
		}
		
		/**
		 * One sprite per slot, created in the constructor and reused for every particle that
		 * occupies the slot.
		 */
		public MyImageView[] images;
	}
}
