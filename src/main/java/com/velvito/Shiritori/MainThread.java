/*
 * Runs the game's animation loop on its own thread. After setSurfaceView and start, it naps in 250
 * ms steps while suspended, and then each cycle advances the PhysAnim simulation by the elapsed
 * time and draws the result onto the surface holder's canvas. When the surface is set up but holds
 * no wavelets or particles, a counter climbs once per cycle and the thread sleeps in ever longer
 * steps. Other threads steer the loop through setSuspend and setTerminate, whose flags are
 * volatile so the loop sees each change.
 */
package com.velvito.Shiritori;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velvito.physanim.PhysAnim;

//ゲーム全体の進行を司るクラス
class MainThread extends Thread {

	private Bundle savedState;
	/**
	 * Starts true, so a freshly started thread waits in the 250 ms poll until setSuspend(false) is
	 * called.
	 */
	private volatile boolean flagSuspend = true;
	private volatile boolean flagTerminate = false;

	//スレッドで使うサーフェイス
	public SurfaceHolder holder = null;
	private SurfaceView surfaceView = null;

	//画面消去関係
	private int saveCount = 0;

	/**
	 * Drives the idle back-off in run, where the pause per cycle depends on this count: 1–10 no
	 * pause, 11–20 10 ms, 21–30 100 ms, 31–40 1 s, 41–50 10 s, 51–60 100 s, and above 60 1000 s.
	 */
	public int noObjectCycleCounter = 0;	//オブジェクトが0の時に、このカウンターがカウントアップする

	//最大タイムステップ
	private int maxTimeStep = 20;

	//PhysAnim
	protected PhysAnim physAnim;

	//コンストラクタ
	public MainThread(int particlesMax,int fieldsMax,int layerMax,int waveletsMax,int meshMaxOnShorterEdge) {
		physAnim=new PhysAnim(particlesMax,fieldsMax,layerMax,waveletsMax,meshMaxOnShorterEdge);
	}

	//サーフェイス選択関数
	public void setSurfaceView(SurfaceView surfaceView) {
		this.surfaceView = surfaceView;
		if (surfaceView != null) {
			holder = surfaceView.getHolder();
			// The buffer size is fixed from the view's width and height as they are at the moment
			// of this call.
			holder.setFixedSize(surfaceView.getWidth(), surfaceView.getHeight());
			holder.setFormat(PixelFormat.TRANSLUCENT);
		}
	}

	//スレッドの状態を復活
	public void loadState(Bundle savedState) {
		this.savedState = savedState;
	}

	//スレッドの状態を保存
	public void saveState(Bundle savedState) {
		
	}

	//カウンタースレッドを一時停止
	public void setSuspend(boolean state) {
		flagSuspend = state;
	}

	//カウンタースレッドを完全停止
	public void setTerminate(boolean state) {
		flagTerminate = state;
	}

	//サーフェイス設定を適応
	public void surfaceChanged(int format, int w, int h) {
		if (physAnim != null) {
			physAnim.surfaceChanged(format, w, h);
		}
	}

	//スレッド開始関数のオーバーライド
	public synchronized void start() {
		super.start();
	}
	
	//スレッド実行関数
	public void run() {
		
		// The thread ends at once and draws nothing unless setSurfaceView was given a view before
		// start.
		if (surfaceView == null)return;
		
		Canvas canvas = null;
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		long lastTime = System.currentTimeMillis();
		long nowTime = System.currentTimeMillis();

		System.gc();
		while (!flagTerminate) {
			// Because this polls every 250 ms, a resume or terminate request takes effect within
			// that interval.
			while (flagSuspend && !flagTerminate) {
				try {
					sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if( (physAnim.isDefinedSurface()) && (physAnim.isNoWavelet()) && (physAnim.isNoParticle()) ){
				try{
					noObjectCycleCounter++;
					if (noObjectCycleCounter > 60) {
						//昏睡状態、1000秒
						if (noObjectCycleCounter == 70) {
							System.gc();	//自然にガベージコレクションが入るのを待つのも
											//一手だけれど、その辺のタイミングを読むのは難しいので
											//ちょっと前ぶれしてみる
						}
						// 1000000 ms is 1000 s per cycle, and only an interrupt ends this sleep
						// sooner.
						Thread.sleep(1000000);
						Log.v( "PA",String.format("SleepLevel:6, noObjectCycleCounter:%d",noObjectCycleCounter) );
					}
					else if (noObjectCycleCounter > 50) {
						//深い眠り状態、100秒
						if (noObjectCycleCounter == 60) {
							System.gc(); // 上に同じ、気休め程度かも
						}
						Thread.sleep(100000);
						Log.v( "PA",String.format("SleepLevel:5, noObjectCycleCounter:%d",noObjectCycleCounter) );
					}
					else if (noObjectCycleCounter > 40) {
						//浅い眠り状態、10秒
						if (noObjectCycleCounter == 50) {
							System.gc();
						}
						Thread.sleep(10000);
						Log.v( "PA",String.format("SleepLevel:4, noObjectCycleCounter:%d",noObjectCycleCounter) );	//夢見状態
					}
					else if (noObjectCycleCounter > 30) {
						//さらに浅い眠り状態、1秒
						if (noObjectCycleCounter == 40) {
							System.gc();
						}
						Thread.sleep(1000);
						Log.v( "PA",String.format("SleepLevel:3, noObjectCycleCounter:%d",noObjectCycleCounter) );	//夢見状態
					}
					else if (noObjectCycleCounter > 20) {
						//まどろみ中、0.1秒
						if (noObjectCycleCounter == 30) {
							System.gc();
						}
						Thread.sleep(100);
						Log.v( "PA",String.format("SleepLevel:2, noObjectCycleCounter:%d",noObjectCycleCounter) );
					}
					else if (noObjectCycleCounter > 10) {
						//昼寝中、10ミリ秒のサイクルで休む
						//サーフェイスの停止と再開でそこまで休む必要のない時もあるだろう
						//なのでこの程度の休みが使いやすいかと
						Thread.sleep(10);
						Log.v( "PA",String.format("SleepLevel:1, noObjectCycleCounter:%d",noObjectCycleCounter) );
					}
				}catch (InterruptedException e) {				//インタレプトされたらカウンターリセット
					noObjectCycleCounter=0;
				}catch (Exception e) {
				}
			}
			else{
				//ウェーブレット・パーティクルが残っている間はカウンターをリセット
				noObjectCycleCounter=0;
			}

			// Skipped cycles leave nowTime untouched, so the first frame after the surface returns
			// sees a long gap, which the clamp below cuts down.
			if (!physAnim.isDefinedSurface())continue;
			if (flagTerminate)continue;

			try {
				// 前回サイクルからの時間測定
				lastTime = nowTime;	// 前回サイクルの時間記録
				nowTime = System.currentTimeMillis(); // 現在のシステム時間を取得
				// Example: after a 100 s idle sleep, dt is 100000 and becomes 20, so the effects
				// do not jump.
				int dt = (int) (nowTime - lastTime);  // 前回サイクルからの経過を算出
				if (dt > maxTimeStep){
					// ひとつ前のアクションからの経過時間があまりに大きい場合、
					// エフェクトの動きが不自然になるので最大タイムステップで抑える
					dt = maxTimeStep;
				}

				// 物理アニメ演算
				physAnim.calculate(dt);

				try{
				// 完成した青写真をバックサーフェスに描く
				canvas = holder.lockCanvas();
				// This continue still runs the finally block, which skips the unlock because
				// canvas is null.
				if (canvas==null) continue;		//描きこみがロックされていたら何もしない
				// saveCount stays 0 until the first saveLayer; each later frame first restores to
				// the count returned by the previous frame's call.
				if (saveCount != 0) {
					canvas.restoreToCount(saveCount);
				}
				
				//バッファリング開始
				saveCount = canvas.saveLayer(null, null, Canvas.FULL_COLOR_LAYER_SAVE_FLAG);
				physAnim.draw(canvas);

				// 変更を実際に画面に適用する
				// 上のバックサーフェスは実際のフロントサーフェスに比べ何倍ものサイズになることもあるので
				// ほんのわずかな時間のみロックして実際のフロントサーフェスに青写真を書き写します
				}catch (Exception e){
					Log.e( "PA", "Frame not drawn", e );
				}finally{
					// Unlock only when a canvas was actually locked.
					if ((holder != null) && (canvas != null)) {
						holder.unlockCanvasAndPost(canvas);
					}
				}
			} catch (Exception e) {
			}
		}
		// holder is dropped only once the loop has ended, so a canvas locked when termination was
		// requested is still unlocked and posted in the finally block above.
		holder = null;
	}
}
