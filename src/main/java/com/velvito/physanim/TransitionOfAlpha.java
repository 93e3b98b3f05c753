/*
 * Animates a single alpha value on one axis, by default a constant 255, and writes it to a Paint,
 * scaled by an origin particle's alpha when an origin is set and the interpolator is not physic.
 */
package com.velvito.physanim;

import android.graphics.Paint;

public class TransitionOfAlpha extends Transition {

	public boolean asSizeControl;
	
	public TransitionOfAlpha( PhysAnim physAnim, Particle particle ) {
		super( physAnim, particle );
	}
	
	@Override
	public void applyToPaint( Paint paint ) {
		// The cast truncates, so 99.9 becomes 99.
		paint.setAlpha( (int) getCurrent() );
	}
	
	@Override
	public void refresh( int dt ) {
		super.refresh( dt );
	}
	
	public float getCurrent() {
		if( origin != null && interpolator[0] != Interpolator.physic ){
			// The origin's alpha acts as a fraction of 255: own 200 with origin 127.5 yields 100.
			return vCurrent[0]*(origin.alpha.getCurrent()/255f);
		}else{ 
			return vCurrent[0];
		}
	}
	
	public void setCurrent( int current ) {
		vCurrent[0] = current;
	}
	
	/**
	 * Sets both the start of the range and the current value so the first frame matches.
	 */
	public void setInitial( int initial ) {
		setCurrent( initial );
		vFrom[0] = initial;
	}
	
	public void setFinal( int final_ ) {
		vTo[0] = final_;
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
	public void resetParams(){
		currentTime = 0;
		setInitial( 255 );
		setFinal( 255 );
		setInterpolator( Transition.Interpolator.linear );
		setDuration( 0 );
		setRepeatMode( RepeatMode.none );
		setRepeatCount( 0 );
		asSizeControl = false;
		origin = null;
		vWayPoints[0] = null;
	}
	
}
