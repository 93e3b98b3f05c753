/*
 * Produces a smoothly varying value as a weighted sum of sine waves over time since construction,
 * each with a random starting phase. setWaveLength spreads the divisors and normalizes weights to
 * sum 1, keeping the sum within -1 to 1 before getValue maps it linearly onto the output range.
 */
package com.velvito.Shiritori;

import android.util.FloatMath;

import java.util.Random;

public class PinkNoise {
	private float[] amp;
	private float[] freq;

	private float t;
	private final long t0 = System.currentTimeMillis();
	private float fH;
	private float fL;
	private float sumOfAmp;
	private static final float PI = 3.1415927f;
	private static final Random rnd = new Random();
	
	private float[] basePhase;

    private float rangeMin;
    private float rangeMax;
	
	public PinkNoise(int waveMax) {
		freq = new float[waveMax];
		amp = new float[waveMax];
		
		basePhase = new float[waveMax];
		for(int i = 0; i < waveMax; i ++){
			basePhase[i] = rnd.nextFloat() * 10000;
		}
		
		rangeMin = -1;
		rangeMax = 1;
	}
	
	/*
	 * Parameters
	 * 周波数は ミリ秒 で指定
	 * fLow < fHigh が前提であることに注意
	 */
	public boolean setWaveLength(float fLow, float fHigh) {
		
		// Divisors step evenly from fL toward fH without reaching it: fLow 1000 and fHigh 2000
		// with two waves give about 159.2 and 238.7, weights 0.6 and 0.4.
		if(freq.length  == 0){
			return false;
		}
		
		fL = fLow  / 2f / PI;
		fH = fHigh / 2f / PI;
		
		sumOfAmp = 0;
		for(int i = 0; i < freq.length; i++){
			freq[i] = fL + (fH - fL) * i / freq.length;
			amp[i] = 1f / freq[i];
			sumOfAmp += amp[i];
		}
		
		if(sumOfAmp  == 0f){
			return false;
		}
		
		for(int i = 0; i < freq.length; i++){
			amp[i] /= sumOfAmp;
		}
		
		return
			true;
	}
	
	public void setOutputRange(float rangeMin, float rangeMax) {
		this.rangeMin = rangeMin;
		this.rangeMax = rangeMax;
	}
	
	public float getValue() {
		
		// Before setWaveLength runs, freq is all zero, so any non-empty instance returns 0.
		if(freq.length  == 0){
			return
				0;
		}
		
		t = System.currentTimeMillis() - t0;
		
		sumOfAmp = 0;
		for(int i = 0; i < freq.length; i++){
			if(freq[i] == 0f){
				return
					0;
			}
			sumOfAmp += amp[i] * FloatMath.sin(basePhase[i] + t / freq[i]);
		}

		return
			((sumOfAmp + 1f) / 2f) * (rangeMax - rangeMin) + rangeMin;
	}
}
