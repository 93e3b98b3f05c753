/*
 * Emits bubble particles into a PhysAnim scene from touch input. The constructor fills field slots
 * 0 to 4, with slots 3 and 4 holding wind fields from changeWindsMap, and loads one bubble bitmap
 * that all particles share. Touch events go to the MotionEvent overload of putParticle. It offsets
 * coordinates by the view center, emits with a 30% chance, moves the chase field to the drag
 * point, and reshuffles the winds every fifth counted press or release.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.velvito.physanim.FieldGravitationalDivergenceSquared;
import com.velvito.physanim.FieldGravitationalParallel;
import com.velvito.physanim.FieldRandom;
import com.velvito.physanim.FieldWindCylindrical;
import com.velvito.physanim.Particle;
import com.velvito.physanim.PhysAnim;
import com.velvito.physanim.ResourceHolder;
import com.velvito.physanim.Transition;

import java.util.Random;

public class TestParticleBubble extends TestParticle {
    private ResourceHolder resourceHolder;
    /**
     * Natural bitmap size; particle sizes are scale ratios of it.
     */
    private float bitmapWidth, bitmapHeight;
    private Random rnd = new Random();
    private final float RADIUS = 0.2f;
    private static final float PI=(float)Math.PI;
    private int pushCount;
    /**
     * Kept so touch handling can move it; its mass is 0 except while dragging.
     */
    private FieldGravitationalDivergenceSquared chase;

    public TestParticleBubble(Context context, PhysAnim physAnim) {
        super(context, physAnim);

        strName = new String("シャボン玉");
        strContent = new String("ドラッグした座標からシャボン玉を発生させます。\n\n"
                + "シャボン玉表面の虹色の模様は刻々と変化します。"
                + "シャボン玉には重力、空気抵抗、大気の乱流、大気の渦が作用します。"
                + "シャボン玉の浮力はシャボン玉のサイズに応じて設定されています。\n\n"
                + "５回ドラッグするたびに気流のパターンが変化します。"
                + "シャボン玉は一箇所に集中しないようにタップした位置から斥力を受けます。\n\n"
                + "なお、このバージョンでは独自のパース処理ルーチンにより奥行き描写を高速に行なっています。");
        physAnim.fields[0] = new FieldGravitationalParallel(physAnim, 0f, 1f, 0f, 1);
        physAnim.fields[1] = new FieldRandom(physAnim, 0.0001f, 1);
        chase = new FieldGravitationalDivergenceSquared(physAnim, 0f, 0f, 0f, 0f, 1);
        physAnim.fields[2] = chase;
        changeWindsMap();

        Bitmap tempBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bubble);
        resourceHolder = new ResourceHolder(tempBitmap);
        bitmapWidth = tempBitmap.getWidth();
        bitmapHeight = tempBitmap.getHeight();
    }

    private void changeWindsMap(){
        for(int i = 3; i < 5; i++)
            changeWindMap(i);
    }

    private void changeWindMap(int i){

        // t is a tilt from the y axis below 30 degrees and p an azimuth; s sets strength 0.0005
        // and picks one of the two directions.
        float t = rnd.nextFloat()*PI/6f,
                p = rnd.nextFloat()*2f*PI,
                s = (rnd.nextInt(2) == 0 ? -1 : 1)*0.0005f;

        // (sin t cos p, cos t, sin t sin p) is a unit vector, so the wind vector always has length
        // 0.0005; the center is random in x 0 to 639 and y 0 to 799.
        float wx = FloatMath.sin(t)*s*FloatMath.cos(p),
                wy = s*FloatMath.cos(t),
                wz = FloatMath.sin(t)*s*FloatMath.sin(p),
                cx = rnd.nextInt(640), // center
                cy = rnd.nextInt(800), // center
                cz = 0f, 		// center
                l = 100.0f; // length of cylinder

        // The first call after the base constructor cleared the slots creates the field; later
        // calls only move and re-aim it.
        if (physAnim.fields[i] == null)
            physAnim.fields[i] = new FieldWindCylindrical(physAnim, wx, wy, wz, cx, cy, cz, l, 1);
        else{
            ((FieldWindCylindrical)physAnim.fields[i]).setCylindricalCentor(cx, cy, cz);
            ((FieldWindCylindrical)physAnim.fields[i]).setCylindricalVector(wx, wy, wz);
        }
    }

    public void putParticle(float x, float y){
        // Only about 30% of calls emit, so the stream of move events during a drag yields a
        // sparser trail.
        if (rnd.nextFloat() < 0.3){
            Particle particle = physAnim.getNewParticle();
            // getNewParticle may return null, and then nothing is emitted.
            if(particle != null){
                particle.setResource(resourceHolder);
                particle.setLayerIndex(1);
                particle.setColorMode(Particle.ColorMode.hue);
                // Hue starts at a random base angle and sweeps a full 360 degrees, restarting 10
                // times.
                particle.hue.setBaseAngle(rnd.nextFloat() * 360f);
                particle.hue.setInitial(-180);
                particle.hue.setFinal(180);
                particle.hue.setInterpolator(Transition.Interpolator.linear);
                particle.hue.setRepeatCount(10);
                particle.hue.setRepeatMode(Transition.RepeatMode.restart);

                particle.position.setInterpolator(Transition.Interpolator.physic);
                particle.position.setInitial(x, y, 0f);
                float vx, vy, vz;
                do {
                    vx = rnd.nextFloat() * 2f - 1f;
                    vy = rnd.nextFloat() * 2f - 1f;
                    vz = rnd.nextFloat() * 2f - 1f;
                } while (vx * vx + vy * vy + vz * vz < 1f);
                vx *= RADIUS; vy *= RADIUS; vz *= RADIUS;
                particle.position.setVelocity(vx, vy, vz);
                float srFrom, srTo;
                // The start ratio lies in (0, 0.6), clustered around 0.3, and grows by 10%: 0.3
                // gives 0.3 to 0.33 of the bitmap size.
                srFrom = 0.3f + rnd.nextFloat() * 0.3f - rnd.nextFloat() * 0.3f;
                srTo = srFrom * 1.1f;
                particle.size.setInitial(bitmapWidth * srFrom, bitmapHeight * srFrom);
                particle.size.setFinal(bitmapWidth * srTo, bitmapHeight * srTo);
                particle.size.setInterpolator(Transition.Interpolator.easeOutSine);
                // Lifetime is 16000 plus the difference of two draws from 0 to 3999, so 12001 to
                // 19999 and most often near 16000.
                particle.setLifetime(rnd.nextInt(4000) + 16000 - rnd.nextInt(4000));
                // Negative mass scaled by the start ratio: 0.3 gives -3.
                particle.mass = -10.0f * srFrom;
                particle.setBorderX(Particle.Border.torus);
                particle.setBorderY(Particle.Border.erase);
                particle.setBorderZ(Particle.Border.none);
                particle.startAnimation();
            }
        }
    }

    @Override
    void onStop() {
    }

    @Override
    void finishTesting() {
    }

    @Override
    void onRestart() {
    }

    @Override
    public void putParticle(MotionEvent motionEvent,float viewCenterWidth, float viewCenterHeight) {
        switch (motionEvent.getAction()
                & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                // Release turns off the chase field, then falls through to emit like a press.
                chase.setMass(0);
                // falls through
            case MotionEvent.ACTION_DOWN:
                putParticle(motionEvent.getX() + viewCenterWidth, motionEvent.getY()+  viewCenterHeight);
                // Press and release both count, so one tap adds 2. Winds change at counts 0, 5 and
                // 10, which are the first press, the third tap's release and the sixth tap's
                // press.
                if((pushCount++)%5==0)
                    changeWindsMap();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging centers the chase field on the touch point with mass 200.
                chase.setGravitationalCenterAndMass(motionEvent.getX()+  viewCenterWidth, motionEvent.getY()+  viewCenterHeight, 0f, 200f);
                putParticle(motionEvent.getX()+  viewCenterWidth, motionEvent.getY()+  viewCenterHeight);
                break;
            default:
                break;
        }
    }


}
