/*
 * Builds one color-matrix filter from four animated values: a hue rotation in degrees added to a
 * base angle, a saturation factor, a brightness factor and a contrast factor. For the last three,
 * a factor of 1 means unchanged. applyToPaint rebuilds the four matrices from vCurrent on every
 * call and concatenates them into a reused ColorMatrix before setting it on the Paint. resetParams
 * sets the values to 0, 1, 1, 1, which yields the identity filter.
 */
package com.velvito.physanim;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.FloatMath;

public class TransitionOfHSBC extends Transition{
	private float baseAngle;
	
	private float[] mat = new float[20];
	private ColorMatrix colorMatrixTemp = new ColorMatrix();
	private ColorMatrix colorMatrixHue = new ColorMatrix();
	private ColorMatrix colorMatrixSaturation = new ColorMatrix();
	private ColorMatrix colorMatrixBrightness = new ColorMatrix();
	private ColorMatrix colorMatrixContrast = new ColorMatrix();
	/**
	 * Scratch values that each applyToPaint call writes before it uses them; nothing in them
	 * carries over between calls.
	 */
	private float cosVal;
	private float sinVal;
	private float lumR;
	private float lumG;
	private float lumB;
	private float redLuma;
	private float greenLuma;
	private float blueLuma;
	private float saturationFactor;
	private float negSaturationFactor;
	private float negRedLuma;
	private float negGreenLuma;
	private float negBlueLuma;
	private float brightnessOffset;
	private float contrastFactor;
	private float contrastOffset;
	
	public TransitionOfHSBC(PhysAnim physAnim, Particle particle){
		super(physAnim, particle);
	}
	
	@Override
	public void applyToPaint(Paint paint) {
		// Converts degrees to radians: a baseAngle of 30 with a current hue of 60 gives 90
		// degrees, about 1.571 radians.
		float hueRadians = (baseAngle + vCurrent[0]) / 180 * PI;
		// At angle zero the rotation would be identity, since cos 1 and sin 0 reduce each diagonal
		// entry to 1 and the rest to 0. The trig is therefore skipped and the matrix is reset.
		if(hueRadians != 0){
			cosVal = FloatMath.cos(hueRadians);
			sinVal = FloatMath.sin(hueRadians);
			lumR = 0.213f;
			lumG = 0.715f;
			lumB = 0.072f;
			// Luminance-weighted hue rotation: each row's coefficients sum to 1 for any angle, so
			// gray pixels stay gray while colors turn around the gray axis.
			mat[ 0] = lumR + cosVal * (1 - lumR) + sinVal * (-lumR);
			mat[ 1] = lumG + cosVal * (-lumG) + sinVal * (-lumG);
			mat[ 2] = lumB + cosVal * (-lumB) + sinVal * (1 - lumB);
			mat[ 3] = 0;
			mat[ 4] = 0;
	
			mat[ 5] = lumR + cosVal * (-lumR) + sinVal * 0.143f;
			mat[ 6] = lumG + cosVal * (1 - lumG) + sinVal * 0.140f;
			mat[ 7] = lumB + cosVal * (-lumB) + sinVal * (-0.283f);
			mat[ 8] = 0;
			mat[ 9] = 0;
	
			mat[10] = lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR));
			mat[11] = lumG + cosVal * (-lumG) + sinVal * lumG;
			mat[12] = lumB + cosVal * (1 - lumB) + sinVal * lumB;
			mat[13] = 0;
			mat[14] = 0;
	
			mat[15] = 0;
			mat[16] = 0;
			mat[17] = 0;
			mat[18] = 1f;
			mat[19] = 0;
			colorMatrixHue.set(mat);
		}else{
			colorMatrixHue.reset();
		}
		
		redLuma = 0.212671f;
		greenLuma = 0.71516f;
		blueLuma = 0.072169f;
		
		saturationFactor = vCurrent[1];
		negSaturationFactor = 1 - saturationFactor;
		// A factor of 1 gives identity, and 0 makes every row equal to the luma weights, which
		// turns the image gray. Values above 1 push colors away from gray.
		negRedLuma = redLuma * negSaturationFactor;
		negGreenLuma = greenLuma * negSaturationFactor;
		negBlueLuma = blueLuma * negSaturationFactor;
		
		colorMatrixSaturation.set(new float[] {
			negRedLuma + saturationFactor,
			negGreenLuma,
			negBlueLuma,
			0,0,
			
			negRedLuma,
			negGreenLuma + saturationFactor,
			negBlueLuma,
			0,0,
			
			negRedLuma,
			negGreenLuma,
			negBlueLuma + saturationFactor,
			0,0,
			
			0,0,0,1,0});
		
		// A factor of 1 adds nothing, 1.5 adds 127.5 to each channel, and 0 subtracts 255, giving
		// black.
		brightnessOffset = (vCurrent[2] - 1) * 255;
		colorMatrixBrightness.set(new float[] {
			1,0,0,0, brightnessOffset,
			0,1,0,0, brightnessOffset,
			0,0,1,0, brightnessOffset,
			0,0,0,1,0});
		
		contrastFactor = vCurrent[3];
		// Scales about the midpoint 127.5, so v becomes c*(v-127.5)+127.5. A factor of 2 maps 200
		// to 272.5, while 127.5 stays put.
		contrastOffset = (-0.5f * contrastFactor + 0.5f) * 255f;
		
		colorMatrixContrast.set(new float[] {
			contrastFactor,0,0,0, contrastOffset,
			0,contrastFactor,0,0, contrastOffset,
			0,0,contrastFactor,0, contrastOffset,
			0,0,0,1,0});
		
		// setConcat(a, b) applies b before a, so the final filter runs hue, then saturation, then
		// contrast, then brightness. The reset first clears the previous call's result.
		colorMatrixTemp.reset();
		colorMatrixTemp.setConcat(colorMatrixTemp, colorMatrixBrightness);
		colorMatrixTemp.setConcat(colorMatrixTemp, colorMatrixContrast);
		colorMatrixTemp.setConcat(colorMatrixTemp, colorMatrixSaturation);
		colorMatrixTemp.setConcat(colorMatrixTemp, colorMatrixHue);
		
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrixTemp));
	}
	
	@Override
	public void refresh(int dt){
		super.refresh(dt);
	}
	
	public void setCurrent(float hue, float saturation, float brightness, float contrast){
		vCurrent[0] = hue;
		vCurrent[1] = saturation;
		vCurrent[2] = brightness;
		vCurrent[3] = contrast;
	}
	
	public void setBaseAngle(float degree) {
		baseAngle = degree;
	}
	
	public float getBaseAngle(){
		return baseAngle;
	}
	
	public void setInitial(float hue, float saturation, float brightness, float contrast){
		setCurrent(hue, saturation, brightness, contrast);
		vFrom[0] = hue;
		vFrom[1] = saturation;
		vFrom[2] = brightness;
		vFrom[3] = contrast;
	}
	
	public void setFinal(float hue, float saturation, float brightness, float contrast){
		vTo[0] = hue;
		vTo[1] = saturation;
		vTo[2] = brightness;
		vTo[3] = contrast;
	}

	@Override
	public void initializeParams() {
		vCurrent = new float[4];
		vFrom = new float[4];
		vTo = new float[4];
		interpolator = new Interpolator[4];
		vWayPoints = new float[4][];
	}

	@Override
	public void resetParams() {
		currentTime = 0;
		setInitial(0, 1, 1, 1);
		setFinal(0, 1, 1, 1);
		setInterpolator(Interpolator.linear);
		setDuration(0);
		setRepeatMode(RepeatMode.none);
		setRepeatCount(0);
		setBaseAngle(0);
		vWayPoints[0] = null;
		vWayPoints[1] = null;
		vWayPoints[2] = null;
		vWayPoints[3] = null;
	}
}
