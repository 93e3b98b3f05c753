/*
 * Runs a falling-snow scene on the shared PhysAnim engine. The constructor installs four force
 * fields and a snow sprite, then starts a loop: update drops one flake, and RefreshHandler calls
 * update again after a delay taken from a PinkNoise rate. Touch events only move the cylindrical
 * stir field and switch it on or off, so flakes near the finger swirl. onStop cancels the pending
 * tick and onRestart restarts the loop. finishTesting cancels the loop, drops the handler and
 * resets perspectiveEnhancer to 1.0 after the constructor raised it to 1.5.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.velvito.physanim.FieldGravitationalParallel;
import com.velvito.physanim.FieldRandom;
import com.velvito.physanim.FieldWindCylindrical;
import com.velvito.physanim.FieldWindParallel;
import com.velvito.physanim.Particle;
import com.velvito.physanim.PhysAnim;
import com.velvito.physanim.ResourceHolder;
import com.velvito.physanim.Transition;

import java.util.Random;

public class TestParticleFallingSnow extends TestParticle {
	private Random rnd = new Random();
	private PhysAnim physAnim;
	private PinkNoise pinkNoise;
	private ResourceHolder rhSnow, rhSteam;
	private RefreshHandler mRedrawHandler;
	private BitmapFactory.Options opt = new BitmapFactory.Options();
	private FieldWindCylindrical stir;
		
	/**
	 * Bounds in flakes per second given to setOutputRange. The gap between flakes is 1000 / rate
	 * ms, so 20 per second gives 50 ms and 1 per second gives 1000 ms.
	 */
	private static final float SNOW_MAX_PER_SEC = 20.0f;
	private static final float SNOW_MIN_PER_SEC = 1.0f;
	private static final float SNOW_FREQ_SHORT = 10000.0f;
	private static final float SNOW_FREQ_LONG = 20000.0f;
	private static final float PI = (float)Math.PI;
	/**
	 * Speed of each flake's initial push, which is applied in a random direction.
	 */
	private final float RADIUS = 0.01f;
	private final float STEAM_SPEED = 0.01f;
	public TestParticleFallingSnow(Context context, PhysAnim physAnim) {
		super(context, physAnim);
		this.physAnim = physAnim;
		strName = new String("雪(改)");
		strContent = new String(
			"特に操作せず眺めていると雪が舞い降りてきます。\n\n" +
			"雪の発生頻度は独自開発の自然乱数エンジン（1/fゆらぎジェネレータ）に従い制御され、極めてリアルな降雪を演出しています。\n\n" +
			"画面を触れていると、ヤカンから湯気が発生しつづけます。湯気と雪は別のレイヤに存在し、作用する力場は分離されています。また、定期的に囲炉裏の炭火の色がゆるやかに変化しています。これもパーティクルです。\n\n" +
			"これらのパーティクルには前後関係がレイヤにより設定されており、たとえば雪は窓枠や囲炉裏の裏にまわりこみます。\n\n" +
			"この演出は原理的にはアルファチャンネルを持つ画像の重ね合わせで実現できますが、巨大なjpegファイルのような画像を透明pngで用意することは現実的ではありません。そこでこのテストではアルファチャンネルをpngで提供し、jpegに透明度を施すメソッドを ResourceHolder クラスに用意し、これを実演しております。\n\n" +
			"なお、このバージョンは独自のパース処理ルーチンにより奥行き描写を高速に行なっています。"
		);
		opt.inScaled = false;
		// These fixed slots overwrite whatever fields an earlier scene left in the same PhysAnim.
		physAnim.fields[0] = new FieldGravitationalParallel(physAnim, 0.0f, 1.0f, 0.0f, 1);
		physAnim.fields[1] = new FieldWindParallel(physAnim, 0.03f, 0.0f, 0.0f, 1);
		physAnim.fields[2] = new FieldRandom(physAnim, 0.0002f, 1);
		// stir starts with a zero vector, so it has no effect until a touch sets one.
		stir = new FieldWindCylindrical(physAnim, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 200f, 1);
		physAnim.fields[3] = stir;
		
		rhSnow = new ResourceHolder(BitmapFactory.decodeResource(context.getResources(), R.drawable.snow));
		
		pinkNoise = new PinkNoise(10);
		pinkNoise.setWaveLength(SNOW_FREQ_SHORT, SNOW_FREQ_LONG);
		pinkNoise.setOutputRange(SNOW_MIN_PER_SEC, SNOW_MAX_PER_SEC);
		physAnim.perspectiveEnhancer = 1.5f;
		
		// When the surface already exists, the inherited surface values are applied at once.
		if(physAnim.isDefinedSurface())
			onSurfaceChanged(surfaceFormat, surfaceWidth, surfaceHeight);
		// The handler has to exist before update runs, because update schedules through it.
		mRedrawHandler = new RefreshHandler();

		update();		
	}
	
	// Drops one snowflake, then schedules the next one after an interval driven by the pink noise rate
	private void update(){
		putParticleSnow();
		// For example, a pink noise value of 4 makes the next flake follow in 250 ms.
		mRedrawHandler.sleep((long)(1000.0f / pinkNoise.getValue()));
	}
	
	public void putParticleSnow(){
		// pMax stays null until the engine has bounds, so flakes are skipped until then while the
		// loop keeps running.
		if(physAnim.pMax != null)
			{
			Particle p = physAnim.getNewParticle();
			// If the particle pool is exhausted, this flake is skipped and the schedule continues.
			if(p == null) return;
			p.setResource(rhSnow);
			p.setLayerIndex(1);
			p.setColorMode(Particle.ColorMode.constant);
			p.position.setInterpolator(Transition.Interpolator.physic);
			// x and z are uniform across the bounds. y starts at 90% of pMin[1]; for example,
			// pMin[1] = -1 gives -0.9.
			p.position.setCurrent(
				(physAnim.pMax[0] - physAnim.pMin[0]) * rnd.nextFloat() + physAnim.pMin[0],
				(physAnim.pMin[1] - 0.0f) * 0.9f,
				(physAnim.pMax[2] - physAnim.pMin[2]) * rnd.nextFloat() + physAnim.pMin[2]);
			final float a = rnd.nextFloat() * PI * 2;
			p.position.setVelocity(
				RADIUS * FloatMath.cos(a),
				RADIUS * FloatMath.sin(a), 0.0f
				);
			p.rotation.setInitial(-15);
			p.rotation.setFinal(15);
			p.rotation.setInterpolator(Transition.Interpolator.easeInOutSine);
			p.rotation.setRepeatCount(-1);
			p.rotation.setRepeatMode(Transition.RepeatMode.reverse);
			// The sway period ranges from 501 to 3499 ms and is centred on 2000.
			p.rotation.setDuration(2000 + rnd.nextInt(1500) - rnd.nextInt(1500));
			p.size.setInitial(15.0f, 15.0f);
			p.size.setFinal(15.0f, 15.0f);
			p.setLifetime(20000);
			p.mass = 5.0f;
			// Flakes wrap horizontally, so wind-blown flakes reappear on the other side. Flakes
			// that leave vertically are removed.
			p.setBorderX(Particle.Border.torus);
			p.setBorderY(Particle.Border.erase);
			p.setBorderZ(Particle.Border.none);
			p.startAnimation();
			}
	}
	@Override
	public void putParticle(MotionEvent ev, float offsetX, float offsetY) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		// There is no break here: a press switches the stir on and then falls into the move case,
		// which centres it at the touch point.
		case MotionEvent.ACTION_DOWN:
			stir.setCylindricalVector(0.0f, 0.005f, 0.0f);
		case MotionEvent.ACTION_MOVE:
			stir.setCylindricalCentor(ev.getX() + offsetX, ev.getY() + offsetY, 0.0f);
			break;
		case MotionEvent.ACTION_UP:
			// Zeroing the vector turns the stir off while leaving the particles' current motion
			// alone.
			stir.setCylindricalVector(0.0f, 0.0f, 0.0f);
			break;
		}
	}

	@Override
	protected void onSurfaceChanged(int format, int width, int height) {
		super.onSurfaceChanged(format, width, height);
	}

	@Override
	void finishTesting() {
		// This guard makes repeated calls harmless.
		if(mRedrawHandler == null) return;
		mRedrawHandler.removeMessages(0);
		mRedrawHandler = null;
		physAnim.perspectiveEnhancer = 1.0f;
	}

	@Override
	void onStop() {
		if(mRedrawHandler != null && mRedrawHandler.hasMessages(0))
			mRedrawHandler.removeMessages(0);	
	}

	@Override
	void onRestart() {
		// This restarts the flake loop. Because sleep removes any queued tick first, the loop is
		// not doubled.
		update();
	}
	private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	TestParticleFallingSnow.this.update();
        }
        public void sleep(long delayMillis) {
			// At most one tick is pending, so a new call replaces a queued tick instead of
			// starting a second loop.
			this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }
}
