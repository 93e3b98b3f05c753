/*
 * Holds a particle's width and height as a two-axis transition, stored in pixels. The unit
 * overloads convert input through physAnim before storing it and convert it back on read. In
 * physic mode refresh does nothing, so the size stays as last set. getCurrent(axis) scales the
 * value by an origin's size, while getCurrentX and getCurrentY return the raw stored value.
 */
package com.velvito.physanim;

/*********************************************************************************************************************************
 * Used for animating size w/Transition
 * 
 * @see Transition.java
 * 
 ********************************************************************************************************************************/
public class TransitionOfSize extends Transition {

	public TransitionOfSize(PhysAnim physAnim, Particle particle){
		super(physAnim, particle);
	}

	@Override
    public void refresh(int dlt){
		if(interpolator[0]!=Interpolator.physic)super.refresh(dlt);
	}

	public float getCurrent(int axis){
		// Scales by the origin's size over particle.rh.s on that axis. A value of 50 with origin
		// size 200 and 100 there gives 100.
		if(origin!=null && interpolator[axis]!=Interpolator.physic)return  vCurrent[axis] * origin.size.getCurrent(axis) / particle.rh.s[axis];
		return vCurrent[axis];
	}
	
	public void setCurrent(float x, float y){
		vCurrent[0]=x;
		vCurrent[1]=y;
	}
	
	public void setCurrent(float x, float y, PhysAnim.UnitXYZ unitXYZ){
		vCurrent[0]=physAnim.getPixelFromSpecifiedUnit(x, unitXYZ);
		vCurrent[1]=physAnim.getPixelFromSpecifiedUnit(y, unitXYZ);
	}
	
	public void setInitial(float x, float y){
		setCurrent(x,y);
		vFrom[0] = x;
		vFrom[1] = y;
	}

	public void setInitial(float x, float y, PhysAnim.UnitXYZ unitXYZ){
		setCurrent(x,y,unitXYZ);
		vFrom[0] = physAnim.getPixelFromSpecifiedUnit(x, unitXYZ);
		vFrom[1] = physAnim.getPixelFromSpecifiedUnit(y, unitXYZ);
	}
	
	public void setFinal(float x, float y){
		vTo[0] = x;
		vTo[1] = y;
	}

	public void setFinal(float x, float y, PhysAnim.UnitXYZ unitXYZ){
		vTo[0] = physAnim.getPixelFromSpecifiedUnit(x, unitXYZ);
		vTo[1] = physAnim.getPixelFromSpecifiedUnit(y, unitXYZ);
	}
	
	public float getCurrentX(){
		return vCurrent[0];
	}
	
	public float getCurrentX(PhysAnim.UnitXYZ unitXYZ){
		return physAnim.getSpecifiedUnitFromPixel(vCurrent[0], unitXYZ);
	}
	
	public float getCurrentY(){
		return vCurrent[1];
	}
	
	public float getCurrentY(PhysAnim.UnitXYZ unitXYZ){
		return physAnim.getSpecifiedUnitFromPixel(vCurrent[1], unitXYZ);
	}
	
	@Override
	public void initializeParams() {
		this.vCurrent = new float[2];
		this.vFrom = new float[2];
		this.vTo = new float[2];
		// Each array has one slot per axis: index 0 is x and index 1 is y, matching the setters.
		this.interpolator=new Transition.Interpolator[2];
		this.vWayPoints=new float[2][];
	}

	@Override
	public void resetParams() {
		currentTime = 0;
		setInitial(0, 0);
		setFinal(0, 0);
		setInterpolator(Interpolator.linear);
		setDuration(0);
		setRepeatMode(RepeatMode.none);
		setRepeatCount(0);
		origin=null;
		vWayPoints[0]=null;
		vWayPoints[1]=null;
	}


}
