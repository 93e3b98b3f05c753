/*
 * Animates a particle's RGB tint as three float channels and applies it to a Paint as a
 * multiplying filter. Channels are held as 0–255 floats. getCurrent may scale them by an origin's
 * channel, and getColorCurrent clamps and packs them into a color for applyToPaint.
 */
package com.velvito.physanim;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;

public class TransitionOfColor extends Transition{
	private int[] rgb = new int[3];
	
	public TransitionOfColor(PhysAnim physAnim, Particle particle){
		super(physAnim, particle);
	}
	
	private int getColorCurrent(){
		rgb[0] = (int)getCurrent(0);
		rgb[1] = (int)getCurrent(1);
		rgb[2] = (int)getCurrent(2);
		// Interpolation or an origin can push a channel outside 0..255, so each one is clamped:
		// 300 becomes 255 and -4 becomes 0.
		for(int i=0; i<3; i++){
			if(rgb[i]<0) rgb[i]=0;
			if(rgb[i]>255) rgb[i]=255;
		}
		return Color.rgb(rgb[0], rgb[1], rgb[2]);
	}
	
	public float getBrightnessCurrent(){
		// Luma-weighted sum divided by 255, so white gives about 1.0 and black gives 0.
		// Out-of-range channels are not clamped here.
		return (0.298912f*getCurrent(0) + 0.586611f*getCurrent(1) + 0.114478f*getCurrent(2)) / 255;
	}
	
	static float[] makeFloatColor(int color){
		float ret[] = new float[3];
		ret[0]  = Color.red(color);
		ret[1]= Color.green(color);
		ret[2]   = Color.blue(color);
		return ret;
	}
	/**
	 * アルファ値以外対応。
	 */
	@Override
	public void applyToPaint(Paint paint) {
		// The filter multiplies each channel by the color divided by 255 and adds 0, so a white
		// tint leaves the bitmap unchanged.
		paint.setColorFilter(new LightingColorFilter(getColorCurrent(), 0));
	}
	
	@Override
	public void refresh(int dt){
		super.refresh(dt);
	}
	
	public float getCurrent(int index){
		return (origin != null && interpolator[index] != Interpolator.physic)?
				(vCurrent[index] * (origin.color.getCurrent(index) / 255)):
				vCurrent[index];
	}
	
	public void setCurrent(int color){
		vCurrent[0] = Color.red(color);
		vCurrent[1] = Color.green(color);
		vCurrent[2] = Color.blue(color);
	}
	
	public void setInitial(int color){
		setCurrent(color);
		vFrom[0] = Color.red(color);
		vFrom[1] = Color.green(color);
		vFrom[2] = Color.blue(color);
	}
	
	public void setFinal(int color){
		vTo[0] = Color.red(color);
		vTo[1] = Color.green(color);
		vTo[2] = Color.blue(color);
	}

	@Override
	public void initializeParams() {
		vCurrent = new float[3];
		vFrom = new float[3];
		vTo = new float[3];
		interpolator = new Interpolator[3];
		vWayPoints = new float[3][];
	}

	@Override
	public void resetParams() {
		currentTime = 0;
		// White has every bit set, so all three channels start and end at 255.
		setInitial(Color.WHITE);
		setFinal(Color.WHITE);
		setInterpolator(Interpolator.linear);
		setDuration(0);
		setRepeatMode(RepeatMode.none);
		setRepeatCount(0);
		origin = null;
		vWayPoints[0] = null;
		vWayPoints[1] = null;
		vWayPoints[2] = null;
	}
}
