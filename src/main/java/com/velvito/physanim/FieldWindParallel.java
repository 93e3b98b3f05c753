/*
 * Adds the same wind vector w to every particle's wind velocity, whatever its position. The sign
 * is reversed for zero or negative mass. The acceleration array is left unchanged. The unit
 * overloads store and return w in pixels through physAnim's converters.
 */
package com.velvito.physanim;

public class FieldWindParallel extends Field {
	private float[] w = new float[3];//vector
	private float s;
	
	public FieldWindParallel(PhysAnim physAnim, float x, float y, float z, int layer) {
		super(physAnim, layer);
		setWindSpeedVector(x,y,z);		
	}	
	public FieldWindParallel(PhysAnim physAnim, float x, float y, float z, int layer, PhysAnim.UnitXYZ unit) {
		super(physAnim, layer);
		setWindSpeedVector(x,y,z,unit);		
	}
	public void setWindSpeedVector(float x , float y, float z) {
		w[0] = x;
		w[1] = y;
		w[2] = z;
	}
	/**
	 * w is always kept in pixels, so a later plain getWindSpeedVector returns the converted values
	 * and not the ones passed in.
	 */
	public void setWindSpeedVector(float x , float y,float z, PhysAnim.UnitXYZ unit) {
		w[0] = physAnim.getPixelFromSpecifiedUnit(x, unit);
		w[1] = physAnim.getPixelFromSpecifiedUnit(y, unit);
		w[2] = physAnim.getPixelFromSpecifiedUnit(z, unit);
	}
	
	public void getWindSpeedVector(float[] vectorToLet) {
		vectorToLet[0] = w[0];
		vectorToLet[1] = w[1];
		vectorToLet[2] = w[2];
	}
	public void getWindSpeedVector(float[] vectorToLet, PhysAnim.UnitXYZ unit) {
		vectorToLet[0] = physAnim.getSpecifiedUnitFromPixel(w[0], unit);
		vectorToLet[1] = physAnim.getSpecifiedUnitFromPixel(w[1], unit);
		vectorToLet[2] = physAnim.getSpecifiedUnitFromPixel(w[2], unit);
	}
	
	
	@Override
	public
	void getAccelerationAndWindVelocity(float[] accelerationToIntegrate, float[] windVelocityToIntegrate, Particle particle) {
		// For a particle of mass 0, s is -1, so it gets -w.
		s = particle.mass > 0 ? 1 : -1;
		
		windVelocityToIntegrate[0] += s * w[0]; //wind velocity += s * w
		windVelocityToIntegrate[1] += s * w[1]; 
		windVelocityToIntegrate[2] += s * w[2];
		
	}


}
