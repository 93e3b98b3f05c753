/*
 * Animates a score label from a current value toward a target over a set duration, with a name
 * label on the left and the score on the right. Callers set values with setParams or the setters,
 * then startScoring posts the first tick to a Handler. Each tick runs update, which advances the
 * score by speed times elapsed ms and posts the next tick 100 ms later. Once the score has reached
 * the target, the following tick posts nothing and calls OnScoringEnd. stopScoring or release ends
 * the loop without that callback.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ScoreView extends FrameLayout {
    public interface ScoreViewFunction {
        void OnScoringEnd(ScoreView scoreView);
    }
    public int id = 0;
    public ScoreViewFunction scoreViewFunction;
    /**
     * Index 0 is the left-aligned name label, index 1 the right-aligned score.
     */
    public TextView[] texts;
    private long currentLevelingTime;
    private long previousLevelingTime;
    private float elapseTime;

    private float currentScore;
    private float targetScore;
    /**
     * Score units per millisecond, signed, so it is negative when counting down.
     */
    private float speed;
    private float durationToLeveling;

    public String scoreUnit;
    public String strFormat;
    private String uname;
    /**
     * Starts true, so a tick before any setter reports OnScoringEnd at once; setParams,
     * setTargetScore and setCurrentScore clear it.
     */
    public boolean isFinished;

    private RefreshHandler mRedrawHandler = null;
    private final int loopSleep = 100;
    private boolean isHalt = false;

    public ScoreView(Context context, ScoreViewFunction scoreViewFunction){
        super(context);
        this.scoreViewFunction =scoreViewFunction;
        mRedrawHandler = new RefreshHandler();
        texts = new TextView[2];
        // Field initializers run before the constructor body, so wrapContent already holds its
        // value here.
        addView(texts[0] = new TextView(context), new LayoutParams(wrapContent, wrapContent, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        addView(texts[1] = new TextView(context), new LayoutParams(wrapContent, wrapContent, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        targetScore =0f;
        currentScore = 0f;
        scoreUnit = "Pts.";
        durationToLeveling = 0f;
        strFormat = "%.0f";
        isFinished = true;
        previousLevelingTime = System.currentTimeMillis();
    }

    public void update(){

        currentLevelingTime = System.currentTimeMillis();
        elapseTime = currentLevelingTime - previousLevelingTime;
        previousLevelingTime = currentLevelingTime;
        boolean isAnythingMoved = false;
        //Level
        if(!isFinished){
            float tempLevel = currentScore + elapseTime * speed;
            float prevDist = (currentScore - targetScore);
            float currentDist = (tempLevel - targetScore);
            // The step has reached or passed the target when the distance to the target changes
            // sign or hits zero. Example: current 90, target 100, speed 0.2/ms, 100 ms elapsed
            // gives 110. Then -10 * 10 <= 0, so the score snaps to 100. Without a duration it
            // snaps at once.
            isFinished = (durationToLeveling <= 0 || prevDist * currentDist <= 0f);
            if(isFinished)
                tempLevel = targetScore;

            currentScore = tempLevel;
            redrawScore();
            isAnythingMoved |= true;
        }

        // The tick that snaps to the target still posts one more tick. That tick finds isFinished
        // set, moves nothing, and fires OnScoringEnd instead of posting again, which ends the
        // loop.
        if(isAnythingMoved){
            // After release, a moving score stops here with no further tick and no callback.
            if(!isHalt)
                mRedrawHandler.sleep(loopSleep);
        }else{
            if(scoreViewFunction != null)
                scoreViewFunction.OnScoringEnd(this);
        }

    }

    private void redrawScore(){
        // With the default "%.0f" format, 99.6 shows as "100 Pts."; String.format uses the default
        // locale.
        texts[1].setText(new StringBuilder(String.format(strFormat, currentScore)).append(" ").append(scoreUnit).toString());
    }
    public void setParams(int currentScore, int targetScore, String uname, String scoreUnit, int durationMsec, int textSizePt, int textColor){
        this.uname = uname;
        texts[0].setTextSize(TypedValue.COMPLEX_UNIT_PT, textSizePt);
        texts[1].setTextSize(TypedValue.COMPLEX_UNIT_PT, textSizePt);
        texts[0].setTextColor(textColor);
        texts[1].setTextColor(textColor);

        this.currentScore = currentScore;
        this.targetScore = targetScore;
        texts[0].setText(uname);
        this.scoreUnit = scoreUnit;
        // Must come after both scores are stored, because the speed is computed from them; an
        // unchanged duration leaves the speed to setSpeedsByDuration.
        setDurationToScoring(durationMsec);
        setSpeedsByDuration();
        redrawScore();
        isFinished = false;
    }
    public void setTargetScore(int targetScore){
        this.targetScore = targetScore;
        // Speed is recomputed from the present score, so the remaining distance again takes the
        // full duration: 40 to 100 over 2000 ms gives 0.03 per ms.
        setSpeedsByDuration();
        redrawScore();
        isFinished = false;
    }

    public void setCurrentScore(int currentScore){
        this.currentScore = currentScore;
        setSpeedsByDuration();
        redrawScore();
        isFinished = false;
    }

    private void setSpeedsByDuration(){
        // A duration of zero or less leaves speed unchanged rather than dividing by it (update then
        // snaps to the target). Speed is in score units per ms: 0 to 500 over 2000 ms gives 0.25.
        if(!(durationToLeveling <= 0))
            speed = (targetScore - currentScore) / durationToLeveling;
    }


    public void setDurationToScoring(int byMsec){
        // A new duration recomputes speed at once from the stored scores, so a change
        // mid-animation takes effect on the next tick.
        if(durationToLeveling != byMsec){
            durationToLeveling = byMsec;
            setSpeedsByDuration();
        }
    }


    /**
     * A Handler made with no Looper argument binds to the thread that constructs the ScoreView,
     * which must have a Looper; update therefore always runs on that thread.
     */
    private class RefreshHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            update();
        }

        public void sleep(long delayMillis)
        {
            // Dropping any pending tick first keeps at most one tick queued.
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }
    public void startScoring(int afterMsec){
        // A pending tick means the loop is already running, so the call is ignored and the elapsed
        // time is not reset mid-run.
        if( !mRedrawHandler.hasMessages(0) )
        {
            previousLevelingTime = afterMsec + System.currentTimeMillis(); // 経過時間を０にします
            mRedrawHandler.sleep(afterMsec);
        }
    }
    public void stopScoring(){
        if( mRedrawHandler.hasMessages(0) )
        {
            mRedrawHandler.removeMessages(0);
        }
    }
    /**
     * isHalt is never cleared, so after this a started view advances at most once per startScoring
     * and posts nothing further.
     */
    public void release(){
        isHalt = true;
        stopScoring();
    }
    private final int fillParent = LayoutParams.FILL_PARENT;
    private final int wrapContent =LayoutParams.WRAP_CONTENT;
}
