/*
 * Computes animated per-axis values for a particle from elapsed time. The constructor runs
 * initializeParams, which a subclass uses to allocate the per-axis arrays, and then resetParams,
 * which sets defaults. After that, refresh or addTime advances currentTime. getTransitionValue
 * then maps that time through the repeat mode and each axis's interpolator onto the span from
 * vFrom to vTo, or along waypoints. One cycle lasts the transition's own duration or, when that is
 * not positive, the particle's lifetime.
 */
package com.velvito.physanim;

import android.graphics.Paint;
import android.util.FloatMath;

import java.util.Random;

public abstract class Transition {
	
	/**
	 * physic, constant and any value without its own case in getTransitionValue fall to its
	 * default branch, which returns vCurrent unchanged.
	 */
	public enum Interpolator{
		physic,
		constant,
		linear,
		step,
		sin,
		cos,
		easeInSine,
		easeOutSine,
		easeInOutSine,
		easeInCubic,
		easeOutCubic,
		easeInOutCubic,
		easeInQuint,
		easeOutQuint,
		easeInOutQuint,
		easeInCirc,
		easeOutCirc,
		easeInOutCirc,
		easeInBack,
		easeOutBack,
		easeInOutBack,
		easeInQuad,
		easeOutQuad,
		easeInOutQuad,
		easeInQuart,
		easeOutQuart,
		easeInOutQuart,
		easeInExpo,
		easeOutExpo,
		easeInOutExpo,
		easeInElastic,
		easeOutElastic,
		easeInOutElastic,
		easeInBounce,
		easeOutBounce,
		easeInOutBounce,
		polygonal
	}
	
	/**
	 * restart and reverse loop over cycles until repeatCount is reached, with -1 meaning endless;
	 * none holds vTo after the first cycle.
	 */
	public enum RepeatMode{
		none,
		restart,
		reverse
	}
	private static float OVERSHOOT_CONST = 1.70158f;	//back interpolator const
	private static float OVERSHOOT_CONST2 = OVERSHOOT_CONST*1.525f;	//back interpolator const2
	
	protected static final float PI = (float)Math.PI;
	protected static Random rnd = new Random();
	
	protected float[] vCurrent, vFrom, vTo;
	/**
	 * Indexed as [axis][waypoint], so each axis interpolates over its own row.
	 */
	protected float[][] vWayPoints;
	/**
	 * One interpolator per axis, sized by the subclass's initializeParams.
	 */
	protected Interpolator[] interpolator;
	protected RepeatMode repeatMode;
	protected int repeatCount;
	/**
	 * Elapsed time summed by addTime, in the same units as duration and particle lifetime.
	 */
	protected int currentTime;
	/**
	 * A value of zero or less means one cycle spans the particle's lifetime.
	 */
	protected int duration;
	protected int dt;

	protected Particle particle;
	protected Particle origin;
	protected PhysAnim physAnim;
	
	/**
	 * initializeParams must run first because resetParams writes into the arrays it allocates.
	 */
	public Transition( PhysAnim physAnim, Particle particle ) {
		this.physAnim = physAnim;
		this.particle = particle;
		initializeParams();
		resetParams();
	}
	
	public abstract void initializeParams();
	public abstract void resetParams();
	
	/**
	 * Transposes rows of vectors into per-axis rows and makes the first and last waypoint the from
	 * and to values. For example, {{0,10},{5,20},{8,30}} gives vWayPoints {{0,5,8},{10,20,30}},
	 * vFrom {0,10} and vTo {8,30}. vFrom and vTo must already hold at least as many axes as the
	 * vectors have. An empty outer array fails on wayPoints[0].
	 */
	public void setWayPoints( float[][] wayPoints ) {
		int vectorSize = wayPoints[0].length;
		int wayPointsSum = wayPoints.length;
		vWayPoints = new float[vectorSize][];
		
		for ( int i=0; i< vectorSize; i++ ) {
			vWayPoints[i] = new float[wayPointsSum];
			
			for ( int j=0; j<wayPointsSum; j++ ) {
				vWayPoints[i][j] = wayPoints[j][i];
			}
			
			vFrom[i] = wayPoints[0][i];
			if ( wayPointsSum == 1 )
				vTo[i] = wayPoints[0][i];
			else
				vTo[i] = wayPoints[wayPointsSum-1][i];
		}
	}
	
	/**
	 * Wraps each scalar as a one-axis vector, so {0,100,50} becomes three waypoints on axis 0.
	 */
	public void setWayPoints( float[] wayPoints ) {
		float[][] newWayPoints = new float[wayPoints.length][];
		for( int i=0; i<wayPoints.length; i++ ){
			newWayPoints[i] = new float[1];
			newWayPoints[i][0] = wayPoints[i];
		}
		
		setWayPoints( newWayPoints );
	}
	


	
	/**
	 * Returns the value of one axis at the given time. The repeat stage reduces the time to a
	 * position within one cycle, or returns an end value once repeats are used up. The
	 * interpolator then maps that position onto the axis's range or waypoints.
	 */
	private float getTransitionValue( int currentTime, float vCurrent, float vFrom, float vTo, float[] wayPoints, Interpolator interpolator ) {
		float newValue = 0.f;
		float sinceTime, valueChange, cycleSpan, timeInCycle, phaseShift=0.f, 
				amplitude=0.f, period=0.f;
		int repeatIndex;
		
		// A lifetime of -1 with no own duration leaves no cycle length, so the axis stays at
		// vFrom.
		if( particle.getLifetime() == -1 && duration <= 0 ){	// no time span to interpolate over
			return vFrom;
		}
		
		sinceTime = currentTime;
		valueChange = vTo - vFrom;
		
		// without an own duration the particle's lifetime is used
		if( duration <= 0 ){
			cycleSpan = particle.getLifetime();
		}else{
			cycleSpan = duration;
		}
		
		// For example, cycleSpan 1000 and time 2500 give repeatIndex 2 and timeInCycle 500.
		repeatIndex = (int) FloatMath.floor( sinceTime/cycleSpan );
		timeInCycle = sinceTime - repeatIndex*cycleSpan;
		switch( repeatMode ){

		case restart:
			sinceTime = timeInCycle;
			if( repeatCount != -1 && repeatCount <= repeatIndex ){
				return vTo;
			}
			break;
			
		case reverse:
			// Odd cycles run backwards: in cycle 1 at timeInCycle 300, sinceTime becomes 700.
			sinceTime = repeatIndex%2 == 0? timeInCycle : cycleSpan-timeInCycle; 
			if( repeatCount != -1 && repeatCount <= repeatIndex ){
				// After an even number of passes the value is back at vFrom, and after an odd
				// number it rests at vTo.
				if( repeatCount%2 == 0 )
					return vFrom;
				else
					return vFrom + valueChange;
			}
			break;
			
		default:
			if( repeatIndex > 0 ){
				return vTo;
			}
			break;
		}
		
		switch (interpolator) {
		
			case linear:
			{
				// For example, from 0 to 100 over 1000, time 250 yields 25.
				newValue = vFrom + valueChange * sinceTime/cycleSpan;
				break;
			}
			
			case step:
			{
				sinceTime /= cycleSpan;
				if( sinceTime < 0.5f )
					newValue = vFrom;
				else
					newValue = vFrom + valueChange;
				break;
			}
			
			case sin:
			{
				// One full sine period spans the cycle, starting at the midpoint of the range and
				// peaking at a quarter of the cycle. The cos case starts at vTo and reaches vFrom
				// at half the cycle.
				sinceTime = 2*PI*sinceTime/cycleSpan;
				newValue = vFrom + valueChange* (FloatMath.sin(sinceTime) + 1f)/2f;
				
				break;
			}
			
			case cos:
			{
				sinceTime = 2*PI*sinceTime/cycleSpan;
				newValue = vFrom + valueChange* (FloatMath.cos(sinceTime) + 1f)/2f;
				
				break;
			}
			
			case easeInSine:
			{
				newValue = -valueChange * FloatMath.cos(sinceTime/cycleSpan * (PI/2)) + valueChange + vFrom;
				break;
			}
			
			case easeOutSine:
			{
				newValue = vFrom + valueChange * FloatMath.sin(sinceTime/cycleSpan * (PI/2));
				break;
			}
			
			case easeInOutSine:
			{
				newValue = vFrom - valueChange/2 * (FloatMath.cos(PI * sinceTime/cycleSpan) - 1);
				break;
			}
			
			case easeInCubic:
			{
				sinceTime /= cycleSpan;
				newValue = vFrom + valueChange * sinceTime * sinceTime * sinceTime;
				break;
			}
			
			case easeOutCubic:
			{
				sinceTime = sinceTime/cycleSpan -1;
				newValue = vFrom + valueChange * ( sinceTime * sinceTime * sinceTime + 1);
				break;
			}
			
			case easeInOutCubic:
			{
				// In-out curves scale time to 0..2, run the ease-in shape on half the change up to
				// 1, then shift by 2 and mirror for the second half.
				sinceTime /= cycleSpan/2;
				if ( sinceTime < 1 ) {
					newValue = vFrom+ valueChange/2*sinceTime * sinceTime * sinceTime;
					break;
				}
				sinceTime -= 2;
				newValue = vFrom+ valueChange/2 * ( sinceTime * sinceTime * sinceTime + 2 );
				break;
			}
			
			case easeInQuint:
			{
				sinceTime /= cycleSpan;
				newValue = vFrom + valueChange * sinceTime * sinceTime * sinceTime * sinceTime * sinceTime;
				break;
			}
			
			case easeOutQuint:
			{
				sinceTime = sinceTime/cycleSpan -1;
				newValue = vFrom + valueChange * ( sinceTime * sinceTime * sinceTime * sinceTime * sinceTime +1 );
				break;
			}
			
			case easeInOutQuint:
			{
				sinceTime /= cycleSpan/2;
				if ( sinceTime < 1 ) {
					newValue = vFrom + valueChange/2*sinceTime * sinceTime * sinceTime * sinceTime * sinceTime;
					break;
				}
				sinceTime -= 2;
				newValue = vFrom + valueChange/2 * ( sinceTime * sinceTime * sinceTime * sinceTime * sinceTime + 2 );
				break;
			}
			
			case easeInCirc:
			{
				sinceTime /= cycleSpan;
				newValue = vFrom - valueChange * ( FloatMath.sqrt(1 - sinceTime*sinceTime) - 1 );
				break;
			}
			
			case easeOutCirc:
			{
				sinceTime = sinceTime/cycleSpan - 1;
				newValue = vFrom + valueChange * FloatMath.sqrt( 1 - sinceTime*sinceTime );
				break;
			}
			
			case easeInOutCirc:
			{
				sinceTime /= cycleSpan/2;
				if ( sinceTime < 1 ) {
					newValue = vFrom - valueChange/2 * ( FloatMath.sqrt(1 - sinceTime*sinceTime) - 1 );
					break;
				}
				sinceTime -= 2;
				newValue = vFrom + valueChange/2 * (FloatMath.sqrt(1 - sinceTime*sinceTime) + 1 );
				break;
			}
			
			case easeInBack:
			{
				sinceTime /= cycleSpan;
				newValue = vFrom + valueChange * sinceTime * sinceTime * ( (OVERSHOOT_CONST+1 ) * sinceTime - OVERSHOOT_CONST);
				break;
			}
			
			case easeOutBack:
			{
				sinceTime = sinceTime/cycleSpan - 1;
				newValue = vFrom + valueChange * ( sinceTime * sinceTime * ( (OVERSHOOT_CONST+1 ) * sinceTime + OVERSHOOT_CONST ) + 1 );
				break;
			}
			
			case easeInOutBack:
			{
				sinceTime /= cycleSpan/2;
				if ( sinceTime < 1 ) {
					newValue = vFrom + valueChange/2 * ( sinceTime * sinceTime * ( (OVERSHOOT_CONST2+1 ) * sinceTime - OVERSHOOT_CONST2 ) );
					break;
				}
				sinceTime -= 2;
				newValue = vFrom + valueChange/2 * ( sinceTime * sinceTime * ( (OVERSHOOT_CONST2+1 ) * sinceTime + OVERSHOOT_CONST2 ) + 2 );
				break;
			}
			
			case easeInQuad:
			{
				sinceTime /= cycleSpan;
				newValue = vFrom + valueChange * sinceTime * sinceTime;
				break;
			}
			
			case easeOutQuad:
			{
				sinceTime /= cycleSpan;
				newValue = vFrom + valueChange * ( -sinceTime * (sinceTime - 2) );
				break;
			}
			
			case easeInOutQuad:
			{
				sinceTime /= cycleSpan/2;
				if ( sinceTime < 1 ) {
					newValue = vFrom + valueChange/2 * sinceTime * sinceTime;
					break;
				}
				sinceTime--;
				newValue = vFrom - valueChange/2 * ( sinceTime * (sinceTime - 2) - 1 );
				break;
			}
			
			case easeInQuart:
			{
				sinceTime /= cycleSpan;
				newValue = vFrom + valueChange * sinceTime * sinceTime * sinceTime * sinceTime;
				break;
			}
			
			case easeOutQuart:
			{
				sinceTime = sinceTime/cycleSpan - 1;
				newValue = vFrom - valueChange * ( sinceTime * sinceTime * sinceTime * sinceTime - 1 );
				break;
			}
			
			case easeInOutQuart:
			{
				sinceTime /= cycleSpan / 2;
				if ( sinceTime < 1 ) {
					newValue = vFrom + valueChange/2 * sinceTime * sinceTime * sinceTime * sinceTime;
					break;
				}
				sinceTime -= 2;
				newValue = vFrom + valueChange/2 * ( 2 - sinceTime * sinceTime * sinceTime * sinceTime );
				break;
			}
			
			case easeInExpo:
			{
				sinceTime /= cycleSpan;
				// 2^(10(t-1)) is about 0.001 at t=0, hence the offset; at t=1 the result is vFrom
				// plus 0.999 of the change.
				newValue = sinceTime == 0 ? vFrom : vFrom + valueChange * ( (float)Math.pow( 2, 10 * ( sinceTime - 1 ) ) - 0.001f);
				break;
			}
			
			case easeOutExpo:
			{
				sinceTime /= cycleSpan;
				// Mirrors the ease-in curve by using the remaining fraction of the cycle.
				sinceTime = 1 - sinceTime;
				newValue = sinceTime == 0 ? vFrom + valueChange : vFrom +  valueChange * ( 1 - ( (float)Math.pow( 2, 10 * ( sinceTime - 1 ) ) - 0.001f ) );
				break;
			}
			
			case easeInOutExpo:
			{
				sinceTime /= cycleSpan / 2;
				if ( sinceTime < 1 ) {
					newValue = sinceTime == 0 ? vFrom : vFrom +  valueChange / 2 * ( (float)Math.pow( 2, 10 * ( sinceTime - 1 ) ) - 0.001f );
					break;
				}
				sinceTime = 2 - sinceTime;
				newValue = sinceTime == 0 ? vFrom + valueChange : vFrom +  valueChange/2 * ( 2 - ( (float)Math.pow( 2, 10 * ( sinceTime - 1 ) ) - 0.001f ) );
				break;
			}
			
			case easeInElastic:
			{
				if( sinceTime == 0 ){
					newValue = vFrom;
					break;
				}
				sinceTime /= cycleSpan;
				if( sinceTime == 1 ){
					newValue = vFrom + valueChange;
					break;
				}
				// The oscillation period is 30 % of the cycle, with a quarter-period phase shift.
				// After sinceTime-- the time lies in -1..0, so 2^(10t) grows toward the end. Exact
				// end values come from the two early returns.
				period = cycleSpan * 0.3f;
				amplitude = valueChange;
				phaseShift = period / 4;
				sinceTime--;
				newValue = vFrom -amplitude * (float)Math.pow(2, 10*( sinceTime ) ) * FloatMath.sin ( (sinceTime*cycleSpan-phaseShift)*(2*PI)/period  );
				break;
			}
			
			case easeOutElastic:
			{
				if( sinceTime == 0 ){
					newValue = vFrom;
					break;
				}
				sinceTime /= cycleSpan ;
				if( sinceTime == 1 ){
					newValue = vFrom + valueChange;
					break;
				}
				period = cycleSpan * 0.3f;
				amplitude = valueChange;
				phaseShift = period / 4;

				newValue = amplitude * (float)Math.pow(2, -10*sinceTime) * FloatMath.sin( (sinceTime*cycleSpan-phaseShift)*(2*PI)/period ) + valueChange + vFrom;
				break;
			}
			
			case easeInOutElastic:
			{
				if( sinceTime == 0 ){
					newValue = vFrom;
					break;
				}
				sinceTime /= cycleSpan/2;
				if( sinceTime == 2 ){
					newValue = vFrom + valueChange;
					break;
				}
				// The in-out variant uses a longer period, 45 % of the cycle.
				period = cycleSpan*(.3f*1.5f);
				amplitude = valueChange;
				phaseShift = period / 4;
				if( sinceTime < 1 ){
					sinceTime--;
					newValue = vFrom + -.5f * (amplitude*(float) Math.pow(2, 10*(sinceTime)) 
						*FloatMath.sin( (sinceTime*cycleSpan-phaseShift)*(2*PI)/period ));
					break;
				}
				sinceTime--;
				newValue = amplitude*(float)Math.pow(2,-10*(sinceTime))
						*FloatMath.sin( (sinceTime*cycleSpan-phaseShift) *(2*PI)/period )*0.5f + valueChange + vFrom;
				break;
			}
			
			case easeInBounce:
			{
				newValue = easeInBounce( sinceTime, vFrom, valueChange, cycleSpan );
				break;
			}
			
			case easeOutBounce:
			{
				newValue = easeOutBounce( sinceTime, vFrom, valueChange, cycleSpan );
				break;
			}
			
			case easeInOutBounce:
			{
				if ( sinceTime < cycleSpan/2) {
					// Each half runs a bounce curve at double speed over half the change. The
					// second half is offset by half the change so both halves meet at the
					// midpoint.
					newValue = ( easeInBounce( sinceTime*2, 0, valueChange, cycleSpan ) * 0.5f + vFrom );
					break;
				}
				newValue = ( easeOutBounce( sinceTime*2 - cycleSpan, 0, valueChange, cycleSpan ) * 0.5f + valueChange * 0.5f + vFrom );
				break;
				
			}
			
			case polygonal:
			{
				if( wayPoints == null ){
					newValue = vCurrent;
				}
				else if( wayPoints.length == 0 ){
					newValue = vCurrent;
				}
				else if( wayPoints.length == 1 ){
					newValue = wayPoints[0];
				}
				else{		
					// Finds the segment holding the normalized time and interpolates linearly
					// within it. For example, with waypoints {0,10,40} and t=0.75, step is 0.5,
					// scaledIndex is 1.5, indexLow is 1 and segmentTime is 0.25, giving 10 +
					// 30*0.25/0.5 = 25.
					lastIndex = wayPoints.length-1;
					step = 1f/lastIndex;
					sinceTime /= cycleSpan;
					scaledIndex = sinceTime*lastIndex;
					indexLow = (int) scaledIndex;
					// At or past the last waypoint there is no next point, so the last value is
					// returned.
					if( indexLow >= lastIndex ){
						newValue = wayPoints[lastIndex];
						break;
					}
					indexHigh = indexLow+1;
					segmentTime = sinceTime-indexLow*step;
					newValue = wayPoints[indexLow] + ( (wayPoints[indexHigh]-wayPoints[indexLow])*segmentTime )/step;
				}
				break;
			}
			
			default:
			{
				newValue = vCurrent;
				break;
			}
			
		}
		
		return newValue;

	}
	
	/**
	 * Scratch values for the polygonal case, overwritten on each call and not read between calls.
	 */
	private int lastIndex;
	private int indexLow;
	private int indexHigh;
	private float scaledIndex;
	private float segmentTime;
	private float step;

	private float easeInBounce( float elapsedTime, float beginValue, float valueChange, float cycleSpan ){
		// Reflects the out curve in time and value, so bouncing happens at the start.
		return valueChange - easeOutBounce( cycleSpan - elapsedTime, 0, valueChange, cycleSpan ) + beginValue;
	}

	/**
	 * Four parabolic arcs split at 1/2.75, 2/2.75 and 2.5/2.75. 7.5625 equals 2.75², so the first
	 * arc reaches exactly 1 at t = 1/2.75. Later arcs dip to 0.75, 0.9375 and 0.984375 of the
	 * change between touches.
	 */
	private float easeOutBounce( float time, float beginValue, float valueChange, float cycleSpan ){
		time /= cycleSpan;
		if ( time < 1/2.75) {
			return valueChange * ( 7.5625f*time*time ) + beginValue;
		} else if ( time < 2/2.75) {
			time -= 1.5f/2.75f;
			return valueChange * ( 7.5625f*time*time + 0.75f ) + beginValue;
		} else if (time < 2.5/2.75) {
			time -= 2.25f/2.75f;
			return valueChange * ( 7.5625f*time*time + 0.9375f ) + beginValue;
		} else {
			time -= 2.625f/2.75f;
			return valueChange * ( 7.5625f*time*time + 0.984375f ) + beginValue;
		}
	}
	
	/**
	 * Every axis needs entries in vFrom, vTo, vWayPoints and interpolator, or the loop indexes
	 * past an array.
	 */
	public void refresh( int dt ) {
		addTime( dt );

		for( int i=0; i<vCurrent.length; i++ ) {
			vCurrent[i] = getTransitionValue( currentTime, vCurrent[i], vFrom[i], vTo[i], vWayPoints[i], interpolator[i] );
		}
	}
	
	public void addTime( int dt ) {
		currentTime += dt;
	}
	
	/**
	 * Does not advance time, so calling addTime first lets single axes be updated on their own.
	 */
	public void refreshOneAxis( int axis ) {
		vCurrent[axis] = getTransitionValue( currentTime, vCurrent[axis], vFrom[axis], vTo[axis], vWayPoints[axis], interpolator[axis] );
	}
	
	public void setOrigin( Particle particle ){
		origin = particle;
	}
	
	public Particle getOrigin() {
		return origin;
	}
	
	/**
	 * Does nothing here; subclasses override it to push their value into the Paint.
	 */
	protected void applyToPaint( Paint paint ) {

	}
	
	public void setInterpolator( Interpolator interpolator ) {
		for( int i=0; i<this.interpolator.length; i++ ) {
			this.interpolator[i] = interpolator;
		}
		
	}
	
	/**
	 * Copies element by element into the existing array, so the argument needs at least as many
	 * entries as there are axes.
	 */
	public void setInterpolator( Interpolator[] interpolator ) {
		for( int i=0; i<this.interpolator.length; i++ ) {
			this.interpolator[i] = interpolator[i];
		}
		
	}
	
	/**
	 * Reports axis 0 only.
	 */
	public Interpolator getInterpolator() {
		return interpolator[0];
	}
	
	/**
	 * Returns the internal array itself, so writes to it change this transition.
	 */
	public Interpolator[] getInterpolators() {
		return interpolator;
	}
	
	public void setDuration( int duration ) {
		this.duration = duration;
	}
	
	/**
	 * True gives the effective cycle length, falling back to the particle's lifetime; false gives
	 * the raw setting, which may be zero or negative.
	 */
	public int getDuration( boolean inAutomatic ) {
		if( inAutomatic ){
			if( duration <= 0 )
				return particle.getLifetime();
			else
				return duration;
		}else{
			return duration;
		}
	}
	
	public void setRepeatMode( RepeatMode repeatMode ) {
		this.repeatMode = repeatMode;
	}
	
	public RepeatMode getRepeatMode() {
		return repeatMode;
	}
	
	public void setRepeatCount( int repeatCount ) {
		this.repeatCount = repeatCount;
	}

	public int getRepeatCount() {
		return repeatCount;
	}
	
}
