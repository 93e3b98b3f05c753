/*
 * Spawns firefly-like green glowing points on the PhysAnim engine. A self-rescheduling handler
 * loop places one firefly at a random surface point, then waits 1000 ms divided by the current
 * pink-noise value. A finger lift also places one at the touch point. Each firefly is a pair of
 * pool particles: an invisible center that holds the spot, and a visible green point that swings
 * about it on repeating position and alpha transitions. Both share one lifetime and layer, and the
 * center's recycle listener hides and ends the point, so the pair goes away together.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.velvito.physanim.OnRecycleListener;
import com.velvito.physanim.Particle;
import com.velvito.physanim.PhysAnim;
import com.velvito.physanim.ResourceHolder;
import com.velvito.physanim.Transition;

import java.util.Random;

/**
 * このクラスは、パーティクルのテストをするためのものです。
 */
public class TestParticleHotaru extends TestParticle {

	private static final float PI = (float)Math.PI;

	// 蛍の発生数（毎秒）の範囲（下限：上限に対応）
	private static final float HOTARU_MIN_PER_SEC = .1f;	// 10秒毎
	private static final float HOTARU_MAX_PER_SEC = 2f;	// 0.5秒毎

	// -/\-の周波数の範囲（下限：上限に対応）
	private static final float HOTARU_FREQ_SHORT = 10000;	// 10秒の周期
	private static final float HOTARU_FREQ_LONG = 20000;	// 20秒の周期
	
	// 画像の大きさ
	private float w;
	private float h;

	// ピンクノイズ
	private PinkNoise pinkNoise;

	// オブジェクトの大きさ
	private float sizeMin;
	private float sizeMax;
	private float sizeMinFar;
	private float sizeMaxFar;
	private static float SIZE_RATIO_MIN = 0.1f;
	private static float SIZE_RATIO_MAX = 0.2f;
	private static float SIZE_RATIO_MIN_FAR = 0.05f;
	private static float SIZE_RATIO_MAX_FAR = 0.1f;

	// オブジェクトの移動距離
	private float radiusMin;
	private float radiusMax;
	private float radiusMinFar;
	private float radiusMaxFar;
	private static float RADIUS_RATIO_MIN = 0.2f;
	private static float RADIUS_RATIO_MAX = 0.4f;
	private static float RADIUS_RATIO_MIN_FAR = 0.2f;
	private static float RADIUS_RATIO_MAX_FAR = 0.6f;
	
	// 背景タイプ
	private BackgroundMode backgroundMode;

	// パーティクル動画用リソース
	private ResourceHolder resourceHolder;

	private static final float originalRadius = 240f;
	private static final float[] originalCoordinates = {
		601.0f, 227.0f
	};

	private float[] projectedCoordinates = new float[originalCoordinates.length];
	private float projectedRadius = originalRadius;
	private float[] waypointsMajor = {
		0f, 1f*255.0f, 0f, 0f
	};
	private float[] waypointsMinor = {
		0f, 1f*255.0f, 1f*255.0f, 1f*255.0f, 1f*255.0f, 1f*255.0f, 1f*255.0f, 1f*255.0f, 0f
	};

	private Matrix matrixOfBackgroundParticle = new Matrix();

	// BitmapFactory.Options
	private BitmapFactory.Options opt = new BitmapFactory.Options();

	private Random rnd = new Random();

	/**
	 * Each message runs update(), which places a firefly and queues the next message, so the loop
	 * keeps going until onStop removes the pending one.
	 */
	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			update();
		}
		/**
		 * Removing message 0 first keeps at most one update pending, so onRestart while one is
		 * already queued does not double the spawn rate.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}
	private RefreshHandler mRedrawHandler;

	public TestParticleHotaru(Context context, PhysAnim physAnim) {
		super(context, physAnim);

		strName = new String("蛍");
		strContent = new String("蛍が舞います。");

		// オブジェクトの大きさ
		sizeMin = physAnim.pMax[0] * SIZE_RATIO_MIN;
		sizeMax = physAnim.pMax[0] * SIZE_RATIO_MAX;
		radiusMin = physAnim.pMax[0] * RADIUS_RATIO_MIN;
		radiusMax = physAnim.pMax[0] * RADIUS_RATIO_MAX;
		sizeMinFar = physAnim.pMax[0] * SIZE_RATIO_MIN_FAR;
		sizeMaxFar = physAnim.pMax[0] * SIZE_RATIO_MAX_FAR;
		radiusMinFar = physAnim.pMax[0] * RADIUS_RATIO_MIN_FAR;
		radiusMaxFar = physAnim.pMax[0] * RADIUS_RATIO_MAX_FAR;

		// PinKNoise
		pinkNoise = new PinkNoise(10);
		pinkNoise.setWaveLength(HOTARU_FREQ_SHORT, HOTARU_FREQ_LONG);
		pinkNoise.setOutputRange(HOTARU_MIN_PER_SEC, HOTARU_MAX_PER_SEC);

		// パーティクルの画像
		Bitmap bitmapBackground = BitmapFactory.decodeResource(context.getResources(), R.drawable.steam);
		resourceHolder = new ResourceHolder(bitmapBackground);

			w = bitmapBackground.getWidth();
			h = bitmapBackground.getHeight();

		// RefreshHandler
		mRedrawHandler = new RefreshHandler();

		// The handler and the size ranges must be set before this first update(), which places a
		// firefly at once and queues the next.
		update();
	}

	@Override
	protected void onSurfaceChanged(int format, int width, int height) {
		super.onSurfaceChanged(format, width, height);
	}

	@Override
	public void onRestart() {
		update();
	}

	@Override
	public void onStop() {
		if (mRedrawHandler.hasMessages(0)) {
			mRedrawHandler.removeMessages(0);
		}
	}

	@Override
	void finishTesting() {
	}

	@Override
	void putParticle(MotionEvent event, float offsetX, float offsetY) {
		switch(event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP: {
			// Only a finger lift places a particle.
			putParticle(event.getX() + offsetX, event.getY() + offsetY);
			break;
		}
		default:
			break;
		}
	}

	private void update() {
		
		putParticle(physAnim.surfaceWidth * (float)Math.random(), physAnim.surfaceHeight * (float)Math.random());

		// A noise value of 2 gives a 500 ms wait and 0.1 gives 10000 ms, so a higher noise value
		// means more fireflies per second.
		mRedrawHandler.sleep((long)(1000 / pinkNoise.getValue()));
	}

	public void putParticle(float x, float y) {
		int timeOfMajor;
		int timeOfMinor;

		// 中心と光点のパーティクルを取得する
		Particle particleSun = physAnim.getNewParticle();
		// When the pool has no second particle, the first one gets a zero lifetime and is started,
		// so it ends at once instead of staying taken.
		if (particleSun == null)
			return;
		Particle particlePlanet = physAnim.getNewParticle();
		if (particlePlanet == null) {
			particleSun.setLifetime(0);
			particleSun.startAnimation();
			return;
		}

		// パラメータ
		timeOfMajor = rnd.nextInt(8000) + 24000 - rnd.nextInt(8000);
		timeOfMinor = timeOfMajor;
		// About four in five fireflies are far: they go on layer 1 with y halved, which moves them
		// into the top half of the surface. Near ones go on layer 3.
		boolean isFar = (Math.random() > 0.2) ? true : false;

		int iLayer;
		if (isFar) {
			iLayer = 1;
			y *= 0.5f;
		} else {
			iLayer = 3;
		}

		particlePlanet.setResource(resourceHolder);
		particlePlanet.setVisibility(Particle.Visibility.visible);
		particlePlanet.setLayerIndex(iLayer);
		particlePlanet.alpha.setOrigin(particleSun);
		particlePlanet.alpha.setWayPoints(waypointsMajor);
		particlePlanet.alpha.setInterpolator(Transition.Interpolator.polygonal);
		particlePlanet.alpha.setRepeatCount(-1);
		particlePlanet.alpha.setDuration(rnd.nextInt(1000) - rnd.nextInt(1000) + 6000);
		particlePlanet.alpha.setRepeatMode(Transition.RepeatMode.restart);
		int radius;
		if (isFar) {
			radius = (int)makeFloat(radiusMinFar, radiusMaxFar);
		} else {
			radius = (int)makeFloat(radiusMin, radiusMax);
		}
		// direct is -1 or +1 and picks the swing side. The point runs from (direct*radius, 0,
		// direct*radius) to the mirrored point, with x on a cos interpolator, y constant and z on
		// a sin interpolator.
		int direct = rnd.nextInt(2) * 2 - 1;
		particlePlanet.position.setInitial(direct * radius, 0, direct * radius);
		particlePlanet.position.setFinal(-direct * radius, 0, -direct * radius);
		particlePlanet.position.setInterpolator(new Transition.Interpolator[]{
			Transition.Interpolator.cos, Transition.Interpolator.constant, Transition.Interpolator.sin
		});
		// Near swings take 4001 to 7999 ms, and far ones double that to 8002 to 15998 ms.
		particlePlanet.position.setDuration((isFar ? 2 : 1) * (rnd.nextInt(2000) - rnd.nextInt(2000) + 6000));
		particlePlanet.position.setRepeatCount(-1);
		particlePlanet.position.setRepeatMode(Transition.RepeatMode.restart);
		float size;
		if (isFar) {
			size = makeFloat(sizeMinFar, sizeMaxFar);
		} else {
			size = makeFloat(sizeMin, sizeMax);
		}
		particlePlanet.size.setInitial(size, size);
		particlePlanet.size.setFinal(size, size);
		particlePlanet.color.setInitial(Color.rgb(0x10, 0xff, 0x40));
		particlePlanet.color.setFinal(Color.rgb(0x10, 0xff, 0x40));
		particlePlanet.setColorMode(Particle.ColorMode.lightingColorFilter);
		particlePlanet.setLifetime(timeOfMinor);
		particlePlanet.setBorderX(Particle.Border.none);
		particlePlanet.setBorderY(Particle.Border.none);
		particlePlanet.setBorderZ(Particle.Border.none);
		particlePlanet.startAnimation();

		particleSun.setResource(resourceHolder);
		// The center is never drawn. It fixes the spot, and the point's alpha is tied to it
		// through alpha.setOrigin.
		particleSun.setVisibility(Particle.Visibility.invisible);
		particleSun.setLayerIndex(iLayer);
		particleSun.alpha.setWayPoints(waypointsMinor);
		particleSun.alpha.setInterpolator(Transition.Interpolator.polygonal);
		particleSun.alpha.setRepeatCount(-1);
		particleSun.alpha.setDuration(timeOfMajor);
		particleSun.alpha.setRepeatMode(Transition.RepeatMode.restart);
		particleSun.position.setInitial(x,y,0);
		particleSun.position.setFinal(
			x + (rnd.nextFloat() - rnd.nextFloat()) * size * 0f,
			y + (rnd.nextFloat() - rnd.nextFloat()) * size * 0f,
			0 + (rnd.nextFloat() - rnd.nextFloat()) * size * 0f
		);
		particleSun.setLifetime(timeOfMinor);
		particleSun.setBorderX(Particle.Border.none);
		particleSun.setBorderY(Particle.Border.none);
		particleSun.setBorderZ(Particle.Border.none);
		// userData links the center to its point so that the recycle listener below can reach the
		// point.
		particleSun.userData = new UserDataOfTestParticleHotaru();
		((UserDataOfTestParticleHotaru)particleSun.userData).particlePlanet = particlePlanet;
		// When the center is recycled, its point is hidden and given a zero lifetime, so no point
		// outlives its center.
		particleSun.setOnRecycleListener(new OnRecycleListener() {
			@Override
			public void onRecycle(Particle particle) {
				if (particle.userData instanceof UserDataOfTestParticleHotaru) {
					((UserDataOfTestParticleHotaru)particle.userData).particlePlanet.setVisibility(Particle.Visibility.invisible);
					((UserDataOfTestParticleHotaru)particle.userData).particlePlanet.setLifetime(0);
				}
			}
		});
		particleSun.startAnimation();
	}

	/**
	 * Returns min plus span times (0.5*r1 + 0.5 - 0.5*r2), which lands between min and max and
	 * clusters at the midpoint. For example, r1 = 0.8 and r2 = 0.2 give a factor of 0.8, so min 10
	 * and max 20 give 18.
	 */
	private float makeFloat(float min, float max) {
		float span = max - min;
		float randomizedSpan = (float)(.5 * Math.random() + .5 - .5 * Math.random()) * span;
		return	min + randomizedSpan;
	}

	/**
	 * 背景のタイプ
	 *
	 */
	public enum BackgroundMode {
		top,
		appriciate
	}

	/**
	 * インナークラス
	 */
	class UserDataOfTestParticleHotaru {
		// 光点(planet)
		public Particle particlePlanet;
	}

}
