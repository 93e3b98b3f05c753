/*
 * Shows a list of choices in an animated speech-bubble panel and returns the index of the one
 * tapped to the activity that started it. onCreate reads the option texts, optional header and
 * footer, and their styles from the intent extras, rejecting a request that lacks any required
 * extra. It styles each text with markupString, nests the views inside a soft-keyboard-aware
 * frame, and starts staggered entry animations. Every exit goes through returnWith, which stores
 * an optionID in a RESULT_OK result and then finishes, either at once or after a delay so a
 * closing animation can play.
 */
package com.velvito.Shiritori;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.EmbossMaskFilter;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MaskFilterSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MyDialogOptions extends Activity {
    /**
     * Both codes are negative so they never collide with an option index, which runs from 0 to the
     * number of options minus one.
     */
    public final static int ERROR = -1;
    public final static int CANCEL = -2;

    private Context context;
    private FrameLayoutDetectableSoftKey.OnSoftKeyShownListener fldsListener;
    private FrameLayoutDetectableSoftKey rootLayout;

    private ScrollView scrollView;

    private ImageView[] imageDividers;

    private String[] strOptions;
    private TextView[] textOptions;

    private String strHeader;

    private String strFooter;

    private int[] headerMarkupFrom;
    private int[] headerMarkupTo;
    private STYLE styleHeader;

    private TextView textHeader;

    private int[] footerMarkupFrom;
    private int[] footerMarkupTo;
    private STYLE styleFooter;

    private TextView textFooter;

    private STYLE styleOptions;

    private int displayWidth, displayHeight;

    /**
     * Read from the "s" extra before any validation; in this class it is only stored.
     */
    private S gameState;

    private final int LONG_LLC_DURATION = 750;
    private final int LLA_FADING = 400;
    /**
     * Length and delay in milliseconds of the horizontal unfolding of the bubble started at
     * llCScale.
     */
    private int LLC_DURATION = 500;
    private int LLC_OFFSET = 0;

    private final int DIVIDER_DURATION = 400;
    private final int DIVIDER_OFFSET = 200;
    private final int DIVIDER_PADDING = 150;

    /**
     * Length of each half of the press pulse; with one reverse repeat the whole pulse lasts 400
     * ms.
     */
    private final int OPTIONS_POPING = 200;

    private final int OPTIONS_DURATION_0 = 500;
    private final int OPTIONS_OFFSET_0 = 150;
    private final int OPTIONS_PADDING_0 = 200;

    private final int OPTIONS_DURATION_1 = 500;
    private final int OPTIONS_OFFSET_1 = 150;
    private final int OPTIONS_PADDING_1 = 200;

    private final int HEADER_DURATION_0 = 300;
    private final int HEADER_DURATION_1 = 500;
    private final int HEADER_OFFSET_0 = 0;
    private final int HEADER_OFFSET_1 = 200;

    private final int FOOTER_DURATION_0 = 300;
    private final int FOOTER_DURATION_1 = 500;
    private final int FOOTER_OFFSET_0 = 0;
    private final int FOOTER_OFFSET_1 = 200;

    /**
     * One divider goes above the options and one below them, at indexes 0 and 1.
     */
    private final int imageDividersMax = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        context = this;

        // Scroll to the bottom when the soft keyboard appears
        fldsListener = new FrameLayoutDetectableSoftKey.OnSoftKeyShownListener() {
            @Override
            public void onSoftKeyShown(boolean isShown) {
                if (isShown) {
                    // Posting defers the scroll until the current event handling has finished
                    // rather than scrolling inside the listener call.
                    rootLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, 2500);
                        }
                    });
                }
            }
        };

        Intent intent = this.getIntent();
        Bundle extras;

        gameState = (S)intent.getSerializableExtra("s");

        extras = intent.getExtras();
        // rootLayout is still null on every early exit here, so returnWith calls finish at once
        // instead of posting it.
        if (extras == null) {
            returnWith(ERROR);
            return;
        }
        if (!extras.containsKey("options")) {
            returnWith(ERROR);
            return;
        }
        strOptions = extras.getStringArray("options");
        if (strOptions == null || strOptions.length == 0) {
            returnWith(ERROR);
            return;
        }

        if (!extras.containsKey("optionsStyle")) {
            returnWith(ERROR);
            return;
        }
        styleOptions = (STYLE)extras.getSerializable("optionsStyle");

        textOptions = new TextView[strOptions.length];
        for (int i=0; i<strOptions.length; i++) {
            textOptions[i] = new TextView(context);
            // The id is the option's index, and onClick hands v.getId() back as the optionID the
            // caller receives.
            textOptions[i].setId(i);
            textOptions[i].setText(markupString(strOptions[i], null, null, styleOptions));
            // On ACTION_DOWN the text doubles in size around its centre and then shrinks back.
            // Returning false leaves the event unconsumed, so the click listener still fires.
            textOptions[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ScaleAnimation scaleOptions = new ScaleAnimation(1, 2, 1, 2, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                            scaleOptions.setDuration(OPTIONS_POPING);
                            scaleOptions.setRepeatCount(1);
                            scaleOptions.setRepeatMode(ScaleAnimation.REVERSE);
                            v.startAnimation(scaleOptions);
                            break;
                    }
                    return false;
                }
            });
            textOptions[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped option grows to five times its size and holds that size, while
                    // the whole panel fades out and shrinks to 0.8 over the same 400 ms. Passing
                    // LLA_FADING to returnWith delays finish until these animations have run.
                    ScaleAnimation scaleOptions = new ScaleAnimation(1, 5, 1, 5, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                    scaleOptions.setDuration(LLA_FADING);
                    scaleOptions.setFillAfter(true);

                    v.startAnimation(scaleOptions);


                    AlphaAnimation alphaMain = new AlphaAnimation(1, 0);
                    alphaMain.setDuration(LLA_FADING);

                    ScaleAnimation scaleMain = new ScaleAnimation(1, 0.8f, 1, 0.8f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                    scaleMain.setDuration(LLA_FADING);

                    AnimationSet setMain = new AnimationSet(true);
                    setMain.addAnimation(alphaMain);
                    setMain.addAnimation(scaleMain);
                    setMain.setFillAfter(true);

                    rootLayout.setAnimation(setMain);

                    returnWith(v.getId(), LLA_FADING);
                }
            });
        }

        // The header is optional and defaults to an empty string. Markup arrays that are absent
        // stay null, and markupString then styles the whole text.
        strHeader = extras.containsKey("header")? extras.getString("header") : "";
        if (extras.containsKey("headerMarkupFrom"))
            headerMarkupFrom = extras.getIntArray("headerMarkupFrom");
        if (extras.containsKey("headerMarkupTo"))
            headerMarkupTo = extras.getIntArray("headerMarkupTo");
        // headerStyle is required even when no header text is given.
        if (!extras.containsKey("headerStyle")) {
            returnWith(ERROR);
            return;
        }
        styleHeader = (STYLE)extras.getSerializable("headerStyle");

        textHeader = new TextView(context);
        textHeader.setText(markupString(strHeader, headerMarkupFrom, headerMarkupTo, styleHeader));

        strFooter = extras.containsKey("footer")? extras.getString("footer") : "";
        if (extras.containsKey("footerMarkupFrom"))
            footerMarkupFrom = extras.getIntArray("footerMarkupFrom");
        if (extras.containsKey("footerMarkupTo"))
            footerMarkupTo = extras.getIntArray("footerMarkupTo");
        if (!extras.containsKey("footerStyle")) {
            returnWith(ERROR);
            return;
        }
        styleFooter = (STYLE)extras.getSerializable("footerStyle");

        textFooter = new TextView(context);
        textFooter.setText(markupString(strFooter, footerMarkupFrom, footerMarkupTo, styleFooter));

        // The screen width serves as the pivot for the entry scaling and as the slide distance for
        // the dividers.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();

        LinearLayout.LayoutParams LPFF = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        LinearLayout.LayoutParams LPFW = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams LPWW = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        float density = context.getResources().getDisplayMetrics().density;

        // Until this point rootLayout is null, which is how returnWith tells that there is no view
        // to post a delayed finish to.
        rootLayout = new FrameLayoutDetectableSoftKey(context);
        rootLayout.setListener(fldsListener);
        setContentView(rootLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

        LinearLayout llB = new LinearLayout(context);
        llB.setBaselineAligned(false);
        llB.setGravity(Gravity.CENTER);
        llB.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(llB, LPFF);

        scrollView = new ScrollView(context);
        // Posted so the panel first appears scrolled to the top.
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
                return;
            }
        });
        llB.addView(scrollView);

        LinearLayout llC = new LinearLayout(context);
        llC.setBaselineAligned(false);
        llC.setOrientation(LinearLayout.VERTICAL);
        llC.setBackgroundResource(R.drawable.fukidashi4);

        AlphaAnimation llAlpha = new AlphaAnimation(0, 1);

        // Widths scale from 0 to full size while heights stay at 1. The pivot is the absolute
        // point at half the screen width on the top edge, so the bubble unfolds outward from the
        // centre over 500 ms.
        ScaleAnimation llCScale = new ScaleAnimation(0, 1, 1, 1, displayWidth / 2, 0);
        llCScale.setDuration(LLC_DURATION);
        llCScale.setStartOffset(LLC_OFFSET);

        llC.startAnimation(llCScale);
        scrollView.addView(llC, LPFW);

        imageDividers = new ImageView[imageDividersMax];
        TranslateAnimation[] translateDividers = new TranslateAnimation[imageDividersMax];
        // Each divider slides in from one screen width to the right over 400 ms, starting 200 +
        // 150·i ms after creation: divider 0 at 200 ms and divider 1 at 350 ms.
        for (int i=0; i<imageDividersMax; i++) {
            imageDividers[i] = (ImageView)View.inflate(context, R.layout.line, null);
            imageDividers[i].setPadding(0, 10, 0, 10);

            translateDividers[i] = new TranslateAnimation(displayWidth, 0, 0, 0);
            translateDividers[i].setDuration(DIVIDER_DURATION);
            translateDividers[i].setStartOffset(DIVIDER_OFFSET + i * DIVIDER_PADDING);

            imageDividers[i].startAnimation(translateDividers[i]);
        }

        // The header view is added only when there is header text, and both of its animations
        // start with no offset. The fade lasts 300 ms and the shrink from ten times size lasts 500
        // ms, both under an accelerating curve.
        if (strHeader.length() != 0) {
            AlphaAnimation alphaHeader = new AlphaAnimation(0, 1);
            alphaHeader.setDuration(HEADER_DURATION_0);
            alphaHeader.setStartOffset(HEADER_OFFSET_0);

            alphaHeader.setStartOffset(HEADER_OFFSET_0);

            ScaleAnimation scaleHeader = new ScaleAnimation(10, 1, 10, 1, displayWidth / 2, 0);
            scaleHeader.setDuration(HEADER_DURATION_1);
            scaleHeader.setStartOffset(HEADER_OFFSET_1);

            scaleHeader.setStartOffset(HEADER_OFFSET_0);

            AnimationSet setHeader = new AnimationSet(true);
            setHeader.setInterpolator(new AccelerateInterpolator());
            setHeader.addAnimation(alphaHeader);
            setHeader.addAnimation(scaleHeader);

            textHeader.startAnimation(setHeader);

            llC.addView(textHeader, LPFW);
        }

        // The views stack vertically in the order they are added: header, divider, options,
        // divider, footer.
        llC.addView(imageDividers[0]);

        // The entrances are staggered by 200 ms per option. For example, option i=2 starts fading
        // and shrinking from ten times size at 150 + 2·200 = 550 ms and settles at 1050 ms.
        for (int i = 0; i< strOptions.length; i++) {
            AlphaAnimation alphaOptions = new AlphaAnimation(0, 1);
            alphaOptions.setDuration(OPTIONS_DURATION_0);
            alphaOptions.setStartOffset(OPTIONS_OFFSET_0 + i * OPTIONS_PADDING_0);

            ScaleAnimation scaleOptions = new ScaleAnimation(10, 1, 10, 1, displayWidth/2, 0);
            scaleOptions.setDuration(OPTIONS_DURATION_1);
            scaleOptions.setStartOffset(OPTIONS_OFFSET_1 + i * OPTIONS_PADDING_1);

            AnimationSet setOptions = new AnimationSet(true);
            // AnimationSet(true) shares this interpolator with both child animations.
            setOptions.setInterpolator(new AccelerateInterpolator());
            setOptions.addAnimation(alphaOptions);
            setOptions.addAnimation(scaleOptions);

            textOptions[i].startAnimation(setOptions);

            llC.addView(textOptions[i], LPFW);
        }

        llC.addView(imageDividers[1]);

        // The footer follows the same rules as the header: it is added only when it has text, and
        // its fade and shrink start together.
        if (strFooter.length() != 0) {
            AlphaAnimation alphaFooter = new AlphaAnimation(0, 1);
            alphaFooter.setDuration(FOOTER_DURATION_0);
            alphaFooter.setStartOffset(FOOTER_OFFSET_0);

            alphaFooter.setStartOffset(FOOTER_OFFSET_0);

            ScaleAnimation scaleFooter = new ScaleAnimation(10, 1, 10, 1, displayWidth / 2, 0);
            scaleFooter.setDuration(FOOTER_DURATION_1);
            scaleFooter.setStartOffset(FOOTER_OFFSET_1);

            scaleFooter.setStartOffset(FOOTER_OFFSET_0);

            AnimationSet setFooter = new AnimationSet(true);
            setFooter.setInterpolator(new AccelerateInterpolator());
            setFooter.addAnimation(alphaFooter);
            setFooter.addAnimation(scaleFooter);

            textFooter.startAnimation(setFooter);

            llC.addView(textFooter, LPFW);
        }

        // FrameLayout draws its children in the order they were added, so this view, added last,
        // is drawn over the whole panel.
        NightFilm nightFilm = new NightFilm(this);
        rootLayout.addView(nightFilm, LPFF);
    }

    @Override
    public void onBackPressed() {
        // returnWith stores CANCEL and posts finish with no delay. super.onBackPressed then
        // finishes the activity, and the result set just before is what gets delivered.
        returnWith(CANCEL);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void returnWith(int optionID) { returnWith(optionID, 0); };

    /**
     * The result code is always RESULT_OK, so callers tell outcomes apart only by optionID: an
     * index of 0 or more, ERROR (-1) or CANCEL (-2).
     */
    private void returnWith(int optionID, int delayMillis) {
        Intent data;
        Bundle bundle;
        data = new Intent();
        bundle = new Bundle();
        bundle.putInt("optionID", optionID);
        data.putExtras(bundle);
        setResult(RESULT_OK, data);

        // Without a root view (an early exit from onCreate) finish runs immediately. Otherwise it
        // is posted, after delayMillis, on the view's queue.
        if (rootLayout == null)
            finish();
        else rootLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            },delayMillis);
    }

    /**
     * Returns the text with a size, emboss and colour span set for each range pair markupFrom[i]
     * to markupTo[i], then centre alignment over the whole string. The loop count comes from
     * markupFrom, so markupTo needs at least as many entries. For example, "Hello world" with from
     * {0} and to {5} styles only "Hello".
     */
    private SpannableString markupString(String str, int[] markupFrom, int[] markupTo, STYLE style) {
        SpannableString spnRet = new SpannableString(str);
        // With no start array, a one-element array of zero is used, and with no end array the text
        // length is used. Together they form the single range 0 to str.length().
        if (markupFrom == null)
            markupFrom = new int[1];
        if (markupTo == null)
            markupTo = new int[]{str.length()};

        for (int i = 0; i<markupFrom.length; i++) {
            RelativeSizeSpan relative;
            MaskFilterSpan span;
            ForegroundColorSpan spanColor;

            // Each style picks a size multiplier: 0.8 for SMALL_WHITE_RED, 2 for BIG_WHITE_YELLOW
            // and 1.3 for STD_WHITE_RED. The emboss filter is the same in every case, and the
            // colour differs only for BIG_WHITE_YELLOW.
            switch (style) {
                case SMALL_WHITE_RED:
                    relative = new RelativeSizeSpan(0.8f);
                    span = new MaskFilterSpan(new EmbossMaskFilter(new float[] { 2, 2, 2 }, 0.5f, 9, 3));
                    spanColor = new ForegroundColorSpan(0xFFFF8844);
                    break;
                case BIG_WHITE_YELLOW:
                    relative = new RelativeSizeSpan(2f);
                    span = new MaskFilterSpan(new EmbossMaskFilter(new float[] { 2, 2, 2 }, 0.5f, 9, 3));
                    spanColor = new ForegroundColorSpan(0xFFFFFF88);
                    break;
                case STD_WHITE_RED:
                // Any style without its own case shares the STD_WHITE_RED styling.
                default:
                    relative = new RelativeSizeSpan(1.3f);
                    span = new MaskFilterSpan(new EmbossMaskFilter(new float[] { 2, 2, 2 }, 0.5f, 9, 3));
                    spanColor = new ForegroundColorSpan(0xFFFF8844);
            }
            // All three spans cover exactly the same range, so each marked range takes size,
            // emboss and colour together.
            spnRet.setSpan(relative, markupFrom[i], markupTo[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spnRet.setSpan(span, markupFrom[i], markupTo[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spnRet.setSpan(spanColor, markupFrom[i], markupTo[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        AlignmentSpan.Standard align = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
        // Alignment covers the whole string whatever the markup ranges are, so every line of the
        // text is centred.
        spnRet.setSpan(align, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spnRet;
    }

    /**
     * Callers pass these values in the optionsStyle, headerStyle and footerStyle extras; an enum
     * is Serializable, so it can travel as a serializable extra.
     */
    public enum STYLE {
        SMALL_WHITE_RED, STD_WHITE_RED, BIG_WHITE_YELLOW
    }
}
