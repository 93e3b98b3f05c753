/*
 * Pushes particles along the fixed vector w, but only inside a cylinder of radius l whose axis
 * runs through c in the direction of w. The wind is strongest at the cylinder wall and fades to
 * nothing on the axis. Each call adds to windVelocityToIntegrate and leaves
 * accelerationToIntegrate unchanged. The b, wb, wN, d and s fields are scratch values that every
 * call overwrites, so they hold nothing between calls.
 */
package com.velvito.physanim;

import android.util.FloatMath;

public class FieldWindNewton extends Field {
	/**
	 * Wind heading the vector w inside radius l around the axis along w through the centor c. It grows with the distance from the axis.
	 */
	//temporal Vector
	private float[] w = new float[3]; //vector
	private float[] c = new float[3]; //centor position
	private float[] b = new float[3]; //= p - c;
	
	private float[] wb = new float[3]; //= (w)cross(b);
	private float   wN;              //=  normal of w
	private float   l , d ,s;          //= radius, distance, scale
	//
	
	public FieldWindNewton(PhysAnim physAnim, float x, float y, float z, float cx, float cy, float cz,float l , int layer) {
		super(physAnim, layer);
		setWindSpeedVector(x,y,z);
		setWindCentor(cx, cy, cz);
		this.l =  l;		
	}	
	public FieldWindNewton(PhysAnim physAnim, float x, float y, float z,float cx, float cy, float cz,  float l , int layer, PhysAnim.UnitXYZ unit) {
		super(physAnim, layer);
		setWindSpeedVector(x,y,z,unit);
		setWindCentor(cx, cy, cz,unit);
		this.l =  physAnim.getPixelFromSpecifiedUnit(l, unit);		
	}
	public void setWindSpeedVector(float x , float y, float z) {
		w[0] = x;
		w[1] = y;
		w[2] = z;
	}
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
	public void setWindCentor(float x , float y, float z) {
		c[0] = x;
		c[1] = y;
		c[2] = z;
	}
	public void setWindCentor(float x , float y,float z, PhysAnim.UnitXYZ unit) {
		c[0] = physAnim.getPixelFromSpecifiedUnit(x, unit);
		c[1] = physAnim.getPixelFromSpecifiedUnit(y, unit);
		c[2] = physAnim.getPixelFromSpecifiedUnit(z, unit);
	}
	public void getWindCentor(float[] vectorToLet) {
		vectorToLet[0] = c[0];
		vectorToLet[1] = c[1];
		vectorToLet[2] = c[2];
	}
	public void getWindCentor(float[] vectorToLet, PhysAnim.UnitXYZ unit) {
		vectorToLet[0] = physAnim.getSpecifiedUnitFromPixel(c[0], unit);
		vectorToLet[1] = physAnim.getSpecifiedUnitFromPixel(c[1], unit);
		vectorToLet[2] = physAnim.getSpecifiedUnitFromPixel(c[2], unit);
	}
		
	@Override
	public
	void getAccelerationAndWindVelocity(float[] accelerationToIntegrate, float[] windVelocityToIntegrate, Particle particle) {	
		
		// s starts at 1 for positive mass and at -1 for zero or negative mass, so the added wind
		// points against w for those particles.
		s = particle.mass > 0 ? 1 : -1;
		b[0] = particle.position.getCurrent(0) - c[0];
		b[1] = particle.position.getCurrent(1) - c[1];
		b[2] = particle.position.getCurrent(2) - c[2];
		
		//wb = w cross b ; culculate
		wb[0] = w[1]*b[2] - w[2]*b[1];
		wb[1] = w[2]*b[0] - w[0]*b[2];
		wb[2] = w[0]*b[1] - w[1]*b[0];
		
		//culculate Normal of w
		wN = FloatMath.sqrt(w[0]*w[0]+w[1]*w[1]+w[2]*w[2]);
		//culculate distance
		if( wN !=0 ) { 
			// The length of w cross b is |w| times |b| times the sine of the angle between them,
			// so dividing by |w| gives the perpendicular distance from the axis. For example,
			// w=(0,0,2) and b=(3,4,5) give wb=(-8,6,0) of length 10, so d=5, the distance in the
			// xy plane.
			d = FloatMath.sqrt(wb[0]*wb[0]+wb[1]*wb[1]+wb[2]*wb[2]) / wN;
			// A particle exactly at d equal to l still gets the full wind w. Beyond l it gets
			// nothing.
			if(d > l) {
				return; // ignore over l
			}
			// The scale rises linearly from the axis. With l=10 and d=5, s becomes 0.5 and half of
			// w is added. A particle on the axis gets no wind.
			s *= d/l;
			windVelocityToIntegrate[0] += s * w[0];
			windVelocityToIntegrate[1] += s * w[1];
			windVelocityToIntegrate[2] += s * w[2];
		}
		
	}


}
