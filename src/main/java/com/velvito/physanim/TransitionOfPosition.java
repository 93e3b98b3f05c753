/*
 * Moves a particle along three axes, choosing for each axis between the base interpolation and a
 * physics step. When any axis uses physic, refresh first gathers acceleration and wind from the
 * fields on the particle's layer and derives an air-resistance coefficient from its mass. It then
 * integrates velocity and position for those axes, while the other axes are interpolated and their
 * velocity is derived from the change in position. Unit overloads convert through physAnim, so
 * stored values stay in pixels.
 */
package com.velvito.physanim;

import android.util.FloatMath;

/**
 * 位置のトランジションを司るクラス。<br>
 * 物理補間の軸では、フィールドから得た加速度と風速を使って速度と位置を更新する。<br>
 * それ以外の軸では補間結果から速度を求める。
 */
public class TransitionOfPosition extends Transition{
	/**
	 * XYZ各軸の加速度。
	 */
	private float acceleration[];
	
	/**
	 * Wind per axis, gathered fresh from the fields in each physic refresh; the air-resistance
	 * term pulls velocity toward it.
	 */
	private float[] windVelocity;
	
	/**
	 * 0.01 divided by the absolute mass, recomputed in each physic refresh.
	 */
	private float airResistanceCoefficient;
	
	/**
	 * XYZ各軸の速度。
	 */
	protected float[] velocity;
	
	/**
	 * Kept current by the setInterpolator overrides, so refresh can skip the field pass when no
	 * axis is physic.
	 */
	private boolean	isThereAnyPhysicAxis;
	
	/**
	 * Loop counters kept as fields; refresh overwrites them each time it uses them.
	 */
	private int indexOfField;
	
	private int indexOfAxis;
	
	public TransitionOfPosition(PhysAnim physAnim, Particle particle){
		super(physAnim, particle);
	}
	
	@Override
	public void setInterpolator(Interpolator interpolator){
		super.setInterpolator(interpolator);
		updateIsThereAnyPhysicAxis();
	}
	
	@Override
	public void setInterpolator(Interpolator[] interpolators){
		super.setInterpolator(interpolators);
		updateIsThereAnyPhysicAxis();
	}
	
	private void updateIsThereAnyPhysicAxis(){
		isThereAnyPhysicAxis =
				interpolator[0] == Interpolator.physic ||
				interpolator[1] == Interpolator.physic ||
				interpolator[2] == Interpolator.physic;
	}
	
	@Override
	public void refresh(int dt){
		if(isThereAnyPhysicAxis){
			// Zeroed before the matching fields are given the arrays, so nothing from the previous
			// frame remains.
			acceleration[0] =
			acceleration[1] =
			acceleration[2] =
			windVelocity[0] =
			windVelocity[1] =
			windVelocity[2] = 0;
	
		    for(indexOfField=0; indexOfField<physAnim.fields.length; indexOfField++){
		    	// Empty slots and fields on another layer do not affect this particle.
		    	if(
		    	physAnim.fields[indexOfField] == null ||
		    	physAnim.fields[indexOfField].getLayerIndex() !=particle.getLayerIndex()
		    	){
		    		continue;
		    	}
		    	physAnim.fields[indexOfField].getAccelerationAndWindVelocity(acceleration, windVelocity, particle);
		    }
		    
		    // Dividing by the absolute mass means heavier particles feel less drag: a mass of 2
		    // gives 0.005 and a mass of -4 gives 0.0025.
		    airResistanceCoefficient = 0.01f / (particle.mass*((particle.mass<0)?-1:1));
		}
		
		// Time is advanced once here, before any axis is refreshed.
		addTime(dt);
		for(indexOfAxis=0; indexOfAxis<3; indexOfAxis++){
			if(interpolator[indexOfAxis] != Interpolator.physic){
				//物理的トランジション以外の計算法
				if(dt == 0){
					// With dt 0 the axis is still refreshed, but velocity keeps its old value so
					// no division by zero occurs.
					super.refreshOneAxis(indexOfAxis);
				}else{
					// Velocity briefly holds minus the old position, so the same slot ends up
					// holding the change: old 10, new 16 and dt 3 give 2. getCurrent includes any
					// origin offset.
					velocity[indexOfAxis] = - getCurrent(indexOfAxis);
					super.refreshOneAxis(indexOfAxis);
					velocity[indexOfAxis] = (velocity[indexOfAxis] + getCurrent(indexOfAxis)) / dt;
				}
			}else{
				//物理的トランジション用の計算法
				velocity[indexOfAxis] += 
						(
						acceleration[indexOfAxis] + 
						(
						(windVelocity[indexOfAxis] - velocity[indexOfAxis]
						) * airResistanceCoefficient)) * dt;
				// Velocity is updated first, and the new value moves the position. With velocity
				// 0, wind 10, a coefficient of 0.005, no acceleration and dt 16, velocity becomes
				// 0.8 and the position moves 12.8.
				vCurrent[indexOfAxis] += velocity[indexOfAxis] * dt;
			}
		}
	}
	
	public void setCurrent(float x, float y, float z){
		vCurrent[0] = x;
		vCurrent[1] = y;
		vCurrent[2] = z;
	}
	
	public void setCurrent(float x, float y, float z, PhysAnim.UnitXYZ unit){
		setCurrent(
				physAnim.getPixelFromSpecifiedUnit(x, unit),
				physAnim.getPixelFromSpecifiedUnit(y, unit),
				physAnim.getPixelFromSpecifiedUnit(z, unit)
				);
	}
	
	public void setInitial(float x, float y, float z){
		vFrom[0] = x;
		vFrom[1] = y;
		vFrom[2] = z;
		setCurrent(x, y, z);
	}
	
	public void setInitial(float x, float y, float z, PhysAnim.UnitXYZ unit){
		setInitial(
				physAnim.getPixelFromSpecifiedUnit(x, unit),
				physAnim.getPixelFromSpecifiedUnit(y, unit),
				physAnim.getPixelFromSpecifiedUnit(z, unit)
				);
	}
	
	public void setFinal(float x, float y, float z){
		vTo[0] = x;
		vTo[1] = y;
		vTo[2] = z;
	}
	
	public void setFinal(float x, float y, float z, PhysAnim.UnitXYZ unit){
		setFinal(
				physAnim.getPixelFromSpecifiedUnit(x, unit),
				physAnim.getPixelFromSpecifiedUnit(y, unit),
				physAnim.getPixelFromSpecifiedUnit(z, unit)
				);
	}
	
	public void setVelocity(float x, float y, float z){
		velocity[0] = x;
		velocity[1] = y;
		velocity[2] = z;
	}
	
	public void setVelocity(float x, float y, float z, PhysAnim.UnitXYZ unit){
		setVelocity(
				physAnim.getPixelFromSpecifiedUnit(x, unit),
				physAnim.getPixelFromSpecifiedUnit(y, unit),
				physAnim.getPixelFromSpecifiedUnit(z, unit)
				);
	}
	
	public float getCurrent(int index){
		// The origin position is added only on non-physic axes, so physic axes are absolute.
		return (origin != null && interpolator[index] != Interpolator.physic)?
				(vCurrent[index] + (origin.position.getCurrent(index))):
				vCurrent[index];
	}
	
	public void getCurrent(float[] arrayToLet){
		// Copies raw vCurrent without any origin offset, unlike getCurrent(int); the X, Y and Z
		// getters below do the same.
		arrayToLet[0] = vCurrent[0];
		arrayToLet[1] = vCurrent[1];
		arrayToLet[2] = vCurrent[2];
	}
	
	public void getCurrent(float[] arrayToLet, PhysAnim.UnitXYZ unit){
		arrayToLet[0] = physAnim.getSpecifiedUnitFromPixel(vCurrent[0], unit);
		arrayToLet[1] = physAnim.getSpecifiedUnitFromPixel(vCurrent[1], unit);
		arrayToLet[2] = physAnim.getSpecifiedUnitFromPixel(vCurrent[2], unit);
	}
	
	public float getCurrentX(){
		return vCurrent[0];
	}
	
	public float getCurrentX(PhysAnim.UnitXYZ unit){
		return physAnim.getSpecifiedUnitFromPixel(vCurrent[0], unit);
	}
	
	public float getCurrentY(){
		return vCurrent[1];
	}
	
	public float getCurrentY(PhysAnim.UnitXYZ unit){
		return physAnim.getSpecifiedUnitFromPixel(vCurrent[1], unit);
	}
	
	public float getCurrentZ(){
		return vCurrent[2];
	}
	
	public float getCurrentZ(PhysAnim.UnitXYZ unit){
		return physAnim.getSpecifiedUnitFromPixel(vCurrent[2], unit);
	}
	
	/**
	 * 速度の大きさがピクセルで返される。<br>
	 * 基準の指定はgetCurrentVelocity(float, float, float)に任せる。
	 */
	public float getCurrentVelocity(){
		return getCurrentVelocity(0, 0, 0);
	}
	
	/**
	 * 指定した基準速度(rx, ry, rz)との差の大きさを返す。
	 */
	public float getCurrentVelocity(float rx, float ry, float rz){
		// Returns the magnitude of the difference from the reference, so the order of subtraction
		// does not matter: a velocity of (3, 4, 0) against zero gives 5.
		rx -= velocity[0];
		ry -= velocity[1];
		rz -= velocity[2];
		return FloatMath.sqrt(rx*rx + ry*ry + rz*rz);
	}
	
	public float getCurrentVelocityX(){
		return velocity[0];
	}
	
	public float getCurrentVelocityX(PhysAnim.UnitXYZ unit){
		return physAnim.getSpecifiedUnitFromPixel(velocity[0], unit);
	}
	
	public float getCurrentVelocityY(){
		return velocity[1];
	}
	
	public float getCurrentVelocityY(PhysAnim.UnitXYZ unit){
		return physAnim.getSpecifiedUnitFromPixel(velocity[1], unit);
	}
	
	public float getCurrentVelocityZ(){
		return velocity[2];
	}
	
	public float getCurrentVelocityZ(PhysAnim.UnitXYZ unit){
		return physAnim.getSpecifiedUnitFromPixel(velocity[2], unit);
	}
	
	@Override
	public void resetParams(){
		// Requires initializeParams to have allocated the arrays first. The call to
		// setInterpolator(linear) also clears the physic flag.
		currentTime = 0;
		acceleration[0] =
		acceleration[1] =
		acceleration[2] =
		velocity[0] =
		velocity[1] =
		velocity[2] =
		windVelocity[0] =
		windVelocity[1] =
		windVelocity[2] = 0;
		setInitial(0, 0, 0);
		setFinal(0, 0, 0);
		setInterpolator(Interpolator.linear);
		setDuration(0);
		setRepeatMode(RepeatMode.none);
		setRepeatCount(0);
		origin = null;
		vWayPoints[0] = null;
		vWayPoints[1] = null;
		vWayPoints[2] = null;
	}

	@Override
	public void initializeParams() {
		vCurrent = new float[3];
		vFrom = new float[3];
		vTo = new float[3];
		acceleration = new float[3];
		velocity = new float[3];
		windVelocity = new float[3];
		interpolator = new Interpolator[3];
		vWayPoints = new float[3][];
	}
	
	
}
