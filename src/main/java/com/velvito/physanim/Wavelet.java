/*
 * Times one wave effect. calculate adds each step's elapsed milliseconds and waits out the egg
 * delay set by startAnimation. After that it hands each step to the selected core until the
 * lifetime passes, and then resetParams restarts the clock. Only the sine model has a core; any
 * other model makes the step do nothing.
 */
package com.velvito.physanim;

public class Wavelet {
	
	public PhysAnim physAnim;	

	public void setWaveletAsSine(float c_x, float c_y, float a, float v, float l){
		waveletCoreSine.setWaveletParamsSin(c_x, c_y, a, v, l);
		waveletModel=WaveletModel.sine;
	}

	
	
	
	public Wavelet(PhysAnim physAnim){
		this.physAnim=physAnim;
		waveletModel = WaveletModel.sine;
		waveletCoreSine = new WaveletCoreSine(physAnim);
		initializeParams();
		resetParams();
	}
	
	public void initializeParams(){
	}
	
	public int resetParams(){
		
		breathing = false;
		 
		lifetime = LIFETIME;
		currentTime = 0;
		
		return 1;
	}
	
	/**
	 * Returns -1 during the egg delay, 0 after a core step, and 1 from resetParams once the
	 * lifetime ends. With a 500 ms delay and the default 10000 ms lifetime, the reset comes when
	 * currentTime reaches 10500. It does not check breathing.
	 */
	public int calculate(int dlt){
		
		int result=-1;
		
		currentTime+=dlt;
		
		if(currentTime >= durationInEgg){   //エッグの時間が開けたら
			
			// A lifetime of -1 never expires.
			if(lifetime != -1 && currentTime >= durationInEgg + lifetime){   //寿命が尽きたら
				result = resetParams();
			} else {
				
				switch(waveletModel){
				case sine:
					// The core takes the egg period off currentTime.
					if(waveletCoreSine!=null)waveletCoreSine.calculate(this, dlt);
					break;
				default:
					break;
				}
				
				result=0;
				
			}
		}
		
		return result;
	}

	
	private enum WaveletModel {
		sine,
		HNF06091802,
		parallel
	};
	
	private WaveletModel waveletModel;
	
    private WaveletCoreSine waveletCoreSine;

	private static final int LIFETIME=10000;

	private boolean breathing;           //観測波として実存か
	private int lifetime;
	private int currentTime;             //粒子の経過時間(msec)
	private int durationInEgg;           //エッグの時間(msec)



	//粒子の寿命を設定(単位は msec)
	public void setLifetime(int lifetime_){
		lifetime = lifetime_;
	}
	
	//粒子の寿命を取得(単位は msec)
	public int getLifetime(){
		return lifetime;
	}

	//経過時間を得る(単位は msec)
	public int getCurrentTime(){
		return currentTime;
	}

	//経過時間を設定する(単位は msec)
	public void setCurrentTime(int time){
		currentTime = time;
	}
	
	//エッグが続く時間を得る(単位は msec)
	public int getDurationInEgg(){
		return durationInEgg;
	}

	//現時点で動作中か
	public boolean isBreathing(){
		return breathing;
	}

	//すぐにアニメーション開始
	public void startAnimation(){
		startAnimation(0);
	}

	//指定した時間経過後にアニメーション開始
	public void startAnimation(int after_msec){
		durationInEgg = after_msec;
		breathing = true;
	}
	
	public void stopAnimation(){
		breathing = false;
	}
	
	
	
}
