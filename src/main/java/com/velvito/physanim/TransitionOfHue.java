/*
 * Animates a hue angle in degrees and applies it to a Paint as a luminance-preserving rotation
 * color matrix. The applied angle is baseAngle plus getCurrent, which adds an origin's hue when
 * chained to one on a non-physic interpolator.
 */
package com.velvito.physanim;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.FloatMath;

public class TransitionOfHue extends Transition{
	private float baseAngle;

	private float[] mat = new float[20];
	private float cosVal;
	private float sinVal;
	private float lumR;
	private float lumG;
	private float lumB;

	public TransitionOfHue(PhysAnim physAnim, Particle particle){
		super(physAnim, particle);
	}

	@Override
	public void applyToPaint(Paint paint) {
		float hueRadians = (baseAngle + getCurrent()) / 180 * PI;
		// At zero the paint's existing color filter is left untouched; it is neither replaced nor
		// cleared.
		if(hueRadians != 0){
			// A new ColorMatrix starts as identity, so after the postConcat it equals mat.
			ColorMatrix colorMatrix = new ColorMatrix();
			cosVal = FloatMath.cos(hueRadians);
			sinVal = FloatMath.sin(hueRadians);
			lumR = 0.213f;
			lumG = 0.715f;
			lumB = 0.072f;
			// Each row's coefficients sum to 1 for any angle, so gray pixels stay gray, and an
			// angle of 0 would give the identity.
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

			colorMatrix.postConcat(new ColorMatrix(mat));
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		}
	}

	@Override
	public void refresh(int dt){
		super.refresh(dt);
	}

	public float getCurrent(){
		return (origin != null && interpolator[0] != Interpolator.physic)?
				(vCurrent[0] + (origin.hue.getCurrent())):
				vCurrent[0];
	}

	/**
	 * Takes an int, so this method, setInitial and setFinal accept whole degrees only.
	 */
	public void setCurrent(int hue){
		vCurrent[0] = hue;
	}

	public void setBaseAngle(float degree) {
		baseAngle = degree;
	}

	public float getBaseAngle(){
		return baseAngle;
	}

	public void setInitial(int hue){
		setCurrent(hue);
		vFrom[0] = hue;
	}

	public void setFinal(int hue){
		vTo[0] = hue;
	}

	@Override
	public void initializeParams() {
		vCurrent = new float[1];
		vFrom = new float[1];
		vTo = new float[1];
		interpolator = new Interpolator[1];
		vWayPoints = new float[1][];
	}

	@Override
	public void resetParams() {
		currentTime = 0;
		setInitial(0);
		setFinal(0);
		setInterpolator(Interpolator.linear);
		setDuration(0);
		setRepeatMode(RepeatMode.none);
		setRepeatCount(0);
		setBaseAngle(0);
		origin = null;
		vWayPoints[0] = null;
	}
}
