/*
 * Draws two bars side by side over a full-width background, each with its value text, and animates
 * each bar's level toward a target. Index 0 holds the maximum, and indexes 1 and 2 are the left
 * and right bars, each as wide as its level's share of that maximum. Setters store a target or
 * current level and work out a speed per millisecond from durationToLeveling. update then steps
 * every unfinished level each 50 ms through RefreshHandler until it crosses its target, and calls
 * OnLevelingEnd once nothing moved. MAJOR and MINOR map to the left or right bar by the major
 * field; in ZEROSUM mode the minor bar gets the maximum minus the major level.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LevelView extends FrameLayout {

    /**
     * Decides whether WHICH.MAJOR means the left bar (index 1) or the right bar (index 2).
     */
    public MAJOR major = MAJOR.LEFT;

    enum MAJOR {
        LEFT,
        RIGHT
    }

    /**
     * ZEROSUM makes the single-level setters derive the minor level, and makes both bars show
     * value text.
     */
    public COOPERATION cooperation = COOPERATION.SINGLE;

    enum COOPERATION {
        SINGLE,
        ZEROSUM
    }

    public int id = 0;

    /**
     * Index 0 is the centred full-width view, index 1 is pinned left and index 2 is pinned right;
     * textValues follows the same order.
     */
    public TextView[] textLevels;
    public TextView[] textValues;
    public String[] strFormats;
    /**
     * Index 0 of targetLevels and currentLevels is the maximum that the bar widths divide by.
     */
    private float[] targetLevels;
    private float[] currentLevels;
    /**
     * Level change per millisecond, which can be negative when a level is falling.
     */
    private float[] speeds;

    private int durationToLeveling;
    /**
     * When true, update writes the formatted level into that index's value text.
     */
    public boolean isLinked[];
    /**
     * An index is stepped by update only while its entry is false.
     */
    public boolean isFinished[];
    private long previousLevelingTime;
    private long currentLevelingTime;

    /**
     * When true, every level setter calls startLeveling itself.
     */
    public boolean isAuto;

    /**
     * -1 until the width has been measured; update retries the measurement while it stays -1.
     */
    private int levelWidth;

    private float elapseTime;

    enum WHICH {
        LEFT,
        RIGHT,
        MAJOR,
        MINOR,
        CENTER,
    }

    public static interface LevelViewFunction {
        public void OnLevelingEnd(LevelView levelview);
    }

    private LevelViewFunction levelViewFunction;

    public LevelView(Context context, LevelViewFunction levelViewFunction) {
        super(context);

        this.levelViewFunction = levelViewFunction;

        mRedrawHandler = new RefreshHandler();

        textLevels = new TextView[3];
        addView(textLevels[0] = new TextView(context), new FrameLayout.LayoutParams(FP, WC, Gravity.CENTER));
        addView(textLevels[1] = new TextView(context), new FrameLayout.LayoutParams(WC, WC, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        addView(textLevels[2] = new TextView(context), new FrameLayout.LayoutParams(WC, WC, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        textValues = new TextView[3];
        addView(textValues[0] = new TextView(context), new FrameLayout.LayoutParams(FP, WC, Gravity.CENTER));
        addView(textValues[1] = new TextView(context), new FrameLayout.LayoutParams(WC, WC, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        addView(textValues[2] = new TextView(context), new FrameLayout.LayoutParams(WC, WC, Gravity.RIGHT | Gravity.CENTER_VERTICAL));


        strFormats = new String[]{"%.0f", "%.0f", "%.0f"};
        targetLevels = new float[]{100, 0, 0};
        currentLevels = new float[]{100, 0, 0};;
        speeds = new float[]{0, 0, 0};
        // While this stays 0, setSpeedsByDuration never rewrites speeds, and update sets each
        // level to its target at once.
        durationToLeveling = 0;//in milliseconds
        // Matches what refreshLinked gives for the defaults LEFT and SINGLE.
        isLinked = new boolean[]{false, true, false};
        // Everything starts finished, so nothing moves until a setter clears a flag.
        isFinished = new boolean[]{true, true, true};
        previousLevelingTime = System.currentTimeMillis();
        isAuto = false;

        levelWidth = -1;
        // Posted so the width is read after layout, when getWidth no longer returns 0.
        post(new Runnable() {
            @Override
            public void run() {
                updateLevelWidth();
            }
        });

        setFlashColors(Color.WHITE);
        setValueColors(WHICH.LEFT, Color.YELLOW);
        setValueColors(WHICH.RIGHT, Color.YELLOW);
        setValueColors(WHICH.CENTER, Color.WHITE);
        setLevelColors(WHICH.LEFT, Color.BLUE);
        setLevelColors(WHICH.RIGHT, Color.RED);
        setLevelColors(WHICH.CENTER, Color.BLACK);
    }

    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        levelWidth = w;
        redrawLevels();
        super.onSizeChanged (w, h, oldw, oldh);
    }

    private void updateLevelWidth() {
        levelWidth = textLevels[0].getWidth();
    }

    /**
     * Milliseconds between animation frames.
     */
    private int loopSleep = 50;
    private RefreshHandler mRedrawHandler = null;
    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            update();
        }

        /**
         * Removing any pending message first keeps one frame queued at most, which startLeveling
         * and stopLeveling check with hasMessages(0).
         */
        public void sleep(long delayMillis) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    };

    public void update() {
        currentLevelingTime = System.currentTimeMillis();
        // Real time since the last frame, so speed does not depend on how late a frame runs.
        elapseTime = currentLevelingTime - previousLevelingTime;
        previousLevelingTime = currentLevelingTime;

        boolean isAnythingMoved = false;

        if (levelWidth == -1) updateLevelWidth();
        for (int i = 0; i < 3; i++) {
            if (!isFinished[i]) {
                // With current 0, target 60 and duration 1000, speed is 0.06, so a 50 ms frame
                // moves the level to 3.
                float tempLevel = currentLevels[i] + elapseTime * speeds[i];
                float prevDistance = currentLevels[i] - targetLevels[i];
                float currentDistance = tempLevel - targetLevels[i];
                //目標値をまたいだら終了し、目標値に合わせる（時間指定がなければすぐ合わせる）
                isFinished[i] = durationToLeveling <= 0 || prevDistance * currentDistance <= 0;
                currentLevels[i] = isFinished[i] ? targetLevels[i] : tempLevel;

                if (isLinked[i]) textValues[i].setText(String.format(strFormats[i], currentLevels[i]));
                redrawLevels(i);
                // Set whenever any index was unfinished this frame, including the frame in which
                // it snaps, so one more frame runs before the end callback.
                isAnythingMoved |= true;
            }
        }
        if (isAnythingMoved) {
            // After release, no further frame is queued.
            if(!mIsHalt)mRedrawHandler.sleep(loopSleep);
        } else {
            // Fires on the first update that finds every index finished, including a startLeveling
            // call that had nothing to move.
            levelViewFunction.OnLevelingEnd(this);
        }
    }

    public void redrawLevels(int n){
        if(n != 0){
            // With width 300, level 30 and maximum 100 this gives 90; the result is clamped to 0
            // through levelWidth, so a level above the maximum fills the bar. Index 0 is never
            // resized.
            int tempWidth = (int)(levelWidth * currentLevels[n] / currentLevels[0]);
            if (tempWidth > levelWidth) {
                tempWidth = levelWidth;
            }
            if (tempWidth < 0) {
                tempWidth = 0;
            }
            textLevels[n].setWidth(tempWidth);
        }
    }

    public void redrawLevels(){
        for(int i = 0; i < 3; i++){
            redrawLevels(i);
        }
    }

    public void setMajor(MAJOR newMajor){
        major = newMajor;
        refreshLinked();
    }

    public void setCooperation(COOPERATION newCooperation){
        cooperation = newCooperation;
        refreshLinked();
    }

    /**
     * ZEROSUM links both bars; otherwise only the major bar's value text is linked.
     */
    private void refreshLinked(){
        if(cooperation == COOPERATION.ZEROSUM){
            isLinked[2] = isLinked[1] = true;
        } else {
            if(major == MAJOR.LEFT){
                isLinked[1] = true; isLinked[2] = false;
            } else {
                isLinked[1] = false; isLinked[2] = true;
            }
        }
    }

    /**
     * Maps a WHICH value to an array index, resolving MAJOR and MINOR through the current major
     * field.
     */
    public int getTextViewsIndex(WHICH which) {
        int ret = -1;
        if (which == WHICH.LEFT)            ret = 1;
        else if (which == WHICH.RIGHT)      ret = 2;
        else if (which == WHICH.CENTER)     ret = 0;
        else if (which == WHICH.MAJOR)      ret = major == MAJOR.LEFT ? 1 : 2;
        else if (which == WHICH.MINOR)      ret = major == MAJOR.LEFT ? 2 : 1;
        return ret;
    }

    public void setLevelColors(WHICH which, int color){
        textLevels[getTextViewsIndex(which)].setBackgroundColor(color);
    }

    public void setLevelDrawable(WHICH which, Drawable drawable){
        textLevels[getTextViewsIndex(which)].setBackgroundDrawable(drawable);
    }

    public void setValueColors(WHICH which,int color){
        textValues[getTextViewsIndex(which)].setTextColor(color);
    }

    public void setFlashColors(int color){
        setBackgroundColor(color);
    }

    public void setFlashDrawable(Drawable drawable){
        setBackgroundDrawable(drawable);
    }

    public CharSequence setText(CharSequence text){
        textValues[0].setText(text);
        return text;
    }

    /**
     * Setting both current and target of index 0 keeps the maximum from animating. Unfinishing
     * bars 1 and 2 makes the next update redraw them against the new maximum.
     */
    public void setMaxLevel(float maxLevel){
        currentLevels[0] = targetLevels[0] = maxLevel;
        setSpeedsByDuration();
        redrawLevels();
        isFinished[1] = isFinished[2] = false;
        if(isAuto) startLeveling();
    }

    /**
     * The speed is recomputed from wherever the level is now, so a moving bar retargets without a
     * jump.
     */
    private void setTargetLevel(int n, float level){
        targetLevels[n] = level;
        setSpeedsByDuration(n);
        redrawLevels(n);
        isFinished[n] = false;
        if(isAuto) startLeveling();
    }

    public void setTargetLevel(float maxLevel, float minLevel){
        setTargetLevel(WHICH.MAJOR, maxLevel);
        setTargetLevel(WHICH.MINOR, minLevel);
    }

    public void setTargetLevel(WHICH which, float level){
        setTargetLevel(getTextViewsIndex(which), level);
    }

    //この名前でコールされた時にはzeroSum補正をかけなければだめ
    public void setTargetLevel(float level){
        setTargetLevel(WHICH.MAJOR, level);
        if(cooperation == COOPERATION.ZEROSUM){
            setTargetLevel(WHICH.MINOR, targetLevels[0] - level);
        }
    }

    /**
     * Jumps the level to a new start point; the recomputed speed covers the remaining distance in
     * one full duration.
     */
    private void setCurrentLevel(int n, float level){
        currentLevels[n] = level;
        setSpeedsByDuration(n);
        redrawLevels(n);
        isFinished[n] = false;
        if(isAuto) startLeveling();
    }

    public void setCurrentLevel(float maxLevel, float minLevel){
        setCurrentLevel(WHICH.MAJOR, maxLevel);
        setCurrentLevel(WHICH.MINOR, minLevel);
    }

    public void setCurrentLevel(WHICH which, float level){
        setCurrentLevel(getTextViewsIndex(which), level);
    }

    //この名前でコールされた時にはzeroSum補正をかけなければだめ
    public void setCurrentLevel(float level){
        setCurrentLevel(WHICH.MAJOR, level);
        if(cooperation == COOPERATION.ZEROSUM){
            // Uses the current maximum, so with 100 and a level of 25 the minor bar is set to 75.
            setCurrentLevel(WHICH.MINOR, currentLevels[0] - level);
        }
    }

    private void setSpeedsByDuration(){
        for(int i = 0; i < 3; i++){
            setSpeedsByDuration(i);
        }
    }

    private void setSpeedsByDuration(int n){
        //1ミリ秒あたりの変化量
        if(durationToLeveling > 0){
            // Going from 20 to 80 over 600 ms gives 0.1 per ms; with a duration of 0 the old
            // speeds are kept, because update snaps at once anyway.
            speeds[n] = (targetLevels[n] - currentLevels[n]) / durationToLeveling;
        }
    }

    public void setDurationToLeveling(int duration){
        if(durationToLeveling != duration){
            // Speeds for all three indexes are recomputed from their present positions.
            durationToLeveling = duration;
            setSpeedsByDuration();
        }
    }
    public void startLeveling(){
        // Does nothing while a frame is already queued. Resetting previousLevelingTime keeps idle
        // time from counting toward the first step.
        if(!mRedrawHandler.hasMessages(0)){
            previousLevelingTime = System.currentTimeMillis();
            update();
        }
    }

    public void stopLeveling(){
        if(mRedrawHandler.hasMessages(0)){
            mRedrawHandler.removeMessages(0);
        }
    }

    private boolean mIsHalt = false;
    public void release() {
        // Stops later frames from being queued; a direct update or startLeveling still runs one
        // step.
        mIsHalt = true;
        stopLeveling();
    }

    private final int FP = LayoutParams.FILL_PARENT;
    private final int WC = LayoutParams.WRAP_CONTENT;
}
