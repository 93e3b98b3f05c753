/*
 * Drops falling leaves into a shared PhysAnim scene while a pink-noise value drives a horizontal
 * wind. The constructor puts four force fields into physAnim.fields[0..3], loads the leaf bitmap
 * and starts a self-rescheduling loop. In that loop, update reads the noise, pushes it into the
 * wind field, sometimes spawns one leaf through putParticle, and re-arms RefreshHandler for 200 ms
 * later. Touch events move the cylindrical stir field and switch it on and off. onStop cancels the
 * pending tick, onRestart re-enters update, and finishTesting ends the loop for good and restores
 * the perspective factor.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

// 落ち葉（ピンクノイズ風揺らぎを利用）エフェクト
public class TestParticleFallingLeaves extends TestParticle{

	/**
	 * Used both by update's spawn test and by every random particle property in putParticle.
	 */
	private Random rnd            = new Random();
	private PhysAnim          physAnim;
	private FieldWindParallel wind;    // 横（平行）風を生成
	private FieldWindCylindrical stir; // 攪乱機能用
	private ResourceHolder    resourceHolder;
	
	private static final float PI= 3.1415927f;
	private final float RADIUS   = 0.05f;

	private PinkNoise pinkNoise;
	private static final float WIND_FREQ_SHORT= 10000.f; // 風のゆらぎの周期（最も短いもの）
	private static final float WIND_FREQ_LONG = 20000.f; // 風のゆらぎの周期（最も長いもの）
	private static final float WIND_SPEED_MIN = -0.2f;
	private static final float WIND_SPEED_MAX = 0.3f;
	
	/**
	 * Set to null by finishTesting; the loop keeps running only while message 0 is pending on this
	 * handler.
	 */
	private RefreshHandler mRedrawHandler;
	// 定期実行タイマー
	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// アップデートして
			update();
			
		}
		/**
		 * Removing any pending message 0 before posting keeps at most one tick queued, so a
		 * repeated update call, as from onRestart, cannot double the rate.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	};

	// コンストラクタ
	public TestParticleFallingLeaves(Context context, PhysAnim owner) {
		super(context, owner);
		
		physAnim= owner;
		strName= new String("桜(改)");
		strContent = new String("特に操作せず眺めていると桜が舞い降りてきます。\n\n" + 
			"全体の風速は、独自開発の自然乱数エンジン（1/fゆらぎジェネレータ）に従い制御され、" +
			"極めてリアルな風速場を演出しています。また舞い降りる花びらの枚数は風速の大きさに応じて増減しています。\n\n" +
			"画面を触ると旋風が発生し、桜が３次元的に加速度を受けます。\n\n" +
			"なお、このバージョンは独自のパース処理ルーチンにより奥行き描写を高速に行なっています。");

		
		// 力の場を設定する．
		// 重力場を設定する
		physAnim.fields[0] = new FieldGravitationalParallel(physAnim, 0.f, 1.f, 0.f, 1);
		
		// 風場を作成
		wind = new FieldWindParallel(physAnim, 0.03f, 0.f, 0.f, 1);
		// Indices 0..3 overwrite whatever fields are already in the shared PhysAnim. The 0.03
		// starting speed is replaced by the first update call at the end of the constructor.
		physAnim.fields[1] = wind;

		// 旋風を設定する
		stir = new FieldWindCylindrical(physAnim, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 200.f, 1);
		// Built with all-zero vector arguments; only ACTION_DOWN gives it a rotation vector.
		physAnim.fields[2] = stir;

		// ランダムな動きを設定する
		physAnim.fields[3] = new FieldRandom(owner, 0.0001f, 1);
		
		// リソースを設定する
		Bitmap tempBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.momiji4);
		resourceHolder = new ResourceHolder(tempBitmap);

		// ピンクノイズ発生器を作成する
		pinkNoise = new PinkNoise(10);
		// The wave lengths and the output range come from the WIND_* constants, and update feeds
		// each value straight into the wind field.
		pinkNoise.setWaveLength(WIND_FREQ_SHORT, WIND_FREQ_LONG);
		pinkNoise.setOutputRange(WIND_SPEED_MIN, WIND_SPEED_MAX);
		
		// 奥行き拡大係数
		physAnim.perspectiveEnhancer = 1.5f;
		
		// 定期実行ハンドラを作成
		mRedrawHandler = new RefreshHandler();
		
		// 画面更新を開始する。
		this.update();
	}
	
	// 画面更新
	private void update() {

		// The spawn test below compares the product of two uniform floats against t=(w/0.3)^2,
		// which succeeds with probability t(1-ln t). For example, w=0 never spawns, w=0.15 gives
		// t=0.25 and about 60%, w=-0.2 gives about 81%, and |w|>=0.3 always spawns.
		float wSpeed = pinkNoise.getValue();
		wind.setWindSpeedVector(wSpeed, 0.f, 0.f);

		// 約200msにごとに、風速の大きさを確率とした密度で葉を散布する
		if (rnd.nextFloat() * rnd.nextFloat() < (wSpeed * wSpeed / WIND_SPEED_MAX / WIND_SPEED_MAX) ) {
			putParticle();
		}
		
		// 200msごとに更新するようアラームセット
		mRedrawHandler.sleep(200);

	}


	// 葉を配置する
	public void putParticle() {
		// 毎回、新しい葉を差し込みます。葉は、風が激しい時に集中するようにします．
		if (physAnim.pMax == null) return;
		// The loop body runs exactly once, so startAnimation always gets a zero delay.
		for (int i=0; i<1; i++) {
			Particle p= physAnim.getNewParticle();
			if (p != null) {
				// リソースをセット
				p.setResource(resourceHolder);
				
				// レイヤを設定する
				p.setLayerIndex(1);

				// 色を設定する
				p.setColorMode(Particle.ColorMode.hue);
				
				// hueの最初の値を設定する
				int initialHue= rnd.nextInt(30) - 15;
				
				// hueの最後の値を設定する
				int finalHue= initialHue + rnd.nextInt(15) - rnd.nextInt(15);
				
				// The hue starts in -15..14 and ends within ±14 of that start. It then swings back
				// and forth every 500 ms forever (repeat count -1, reverse mode).
				p.hue.setInitial(initialHue);
				p.hue.setFinal(finalHue);
				p.hue.setDuration(500);
				p.hue.setRepeatCount(-1);
				p.hue.setRepeatMode(Transition.RepeatMode.reverse);

				p.color.setInitial(Color.rgb(222, 255, 32));				
				p.color.setFinal(0xffff0000);
				p.color.setInterpolator(Transition.Interpolator.easeOutCubic);

				// 位置をセット
				p.position.setInterpolator(Transition.Interpolator.physic);
				// X and Z are uniform across the bounds, while Y runs from 0 to 40% of the
				// vertical span and is not offset by pMin[1].
				p.position.setCurrent(
						(physAnim.pMax[0] - physAnim.pMin[0])*rnd.nextFloat() + physAnim.pMin[0],
						(physAnim.pMax[1] - physAnim.pMin[1])*rnd.nextFloat()*0.4f,
						(physAnim.pMax[2] - physAnim.pMin[2])*rnd.nextFloat() + physAnim.pMin[2]);
				
				// XY平面上の速度ベクトルをセットする。Z方向はゼロとします。
				final float theta= rnd.nextFloat() * PI * 2.f;
				// The starting speed is always RADIUS (0.05), pointing in a random XY direction.
				p.position.setVelocity(RADIUS * FloatMath.cos(theta), RADIUS * FloatMath.sin(theta), 0);
				
				// 角度をセット
				p.rotation.setInitial(-45);
				p.rotation.setFinal(45);
				p.rotation.setInterpolator(Transition.Interpolator.easeInOutSine);
				p.rotation.setRepeatCount(-1);
				p.rotation.setRepeatMode(Transition.RepeatMode.reverse);
				// The sway period lies in 1251..2749 ms: 2000 plus 0..749 minus 0..749.
				p.rotation.setDuration(rnd.nextInt(750) + 2000 - rnd.nextInt(750));
				
				// α値をセット
				p.alpha.setInitial(255);
				
				// サイズをセット
				p.size.setInitial(32f, 32f);
				// Equal initial and final sizes keep every leaf at 32x32.
				p.size.setFinal(32f, 32f);

				//生存時間をセットする
				p.setLifetime(20000);
				
				// 質量をセット
				p.mass= 5.0f;

				// 画面端処理を設定
				p.setBorderX(Particle.Border.torus);
				p.setBorderY(Particle.Border.erase);
				p.setBorderZ(Particle.Border.none);

				// アニメーションをスタート
				p.startAnimation(100*i);
			}
		}
		
	}


	// ******************************************
	// クライアント側でonTouchイベントをトラップし、旋風を操作します
	@Override
	public void putParticle(MotionEvent event, float xView, float yView) {
        // ACTION_MASK strips the pointer-index bits, so multi-touch down and up codes still match
        // these cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
			// 旋風をキャンセルする
			stir.setCylindricalVector(0.f, 0.f, 0.f);
			// Only the vector is zeroed; the stir center stays at its last position.
			break;
        case MotionEvent.ACTION_DOWN:
    		// There is no break, so ACTION_DOWN also runs the ACTION_MOVE branch and places the
    		// center at the touch point plus the view offset.
    		stir.setCylindricalVector(0.f, 0.005f, 0.f); // z方向にいく適当な回転速度を与えます
        case MotionEvent.ACTION_MOVE:
    		// 旋風を発生する
    		stir.setCylindricalCentor(event.getX() + xView, event.getY() + yView, 0.f);
			break;
		}
        
	}

	/****
	 * このオブジェクトが終了する前に呼ばれます
	 */
	@Override
	void finishTesting() {
		// The null check turns a second call into a no-op, so the perspective factor is reset only
		// once.
		if (mRedrawHandler != null) {
			// アラームをキャンセルする
			mRedrawHandler.removeMessages(0);
			
			mRedrawHandler= null;

			// 奥行き拡大係数を戻す
			physAnim.perspectiveEnhancer= 1.f;
		}
	}
	
	@Override
	void onStop() {
		// Stops the loop but keeps the handler, so onRestart can resume it through update.
		if (mRedrawHandler.hasMessages(0)) {
			mRedrawHandler.removeMessages(0);
		}
	}
	
	@Override
	void onRestart() {
		// update re-arms the handler through sleep, which first drops any stale tick.
		update();
	}

}
