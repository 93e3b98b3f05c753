package com.velvito.physanim;

import android.util.FloatMath;

/**
 * The b, wb, wN, d and s fields are scratch state overwritten on every call, so calls on one
 * instance must not overlap.
 */
public class FieldWindCylindrical extends Field {
	/**
	 * Rotational wind around the axis along w through the centor c. It grows with the distance inside radius l and decreases outside of it.
	 */
	//temporal Vector
	private float[] w = new float[3]; //direction or spin Vector
	private float[] c = new float[3]; //centor position
	private float[] b = new float[3]; //= p - c;
	
	private float[] wb = new float[3]; //= (w)cross(b);
	private float   wN;              //=  normal of w
	private float   l , d ,s;          //= radius, distance, scale
	//
	
	public FieldWindCylindrical(PhysAnim physAnim, float x, float y, float z, float cx, float cy, float cz,float l , int layer) {
		super(physAnim, layer);
		setCylindricalVector(x,y,z);
		setCylindricalCentor(cx,cy,cz);
		this.l =  l;		
	}	
	public FieldWindCylindrical(PhysAnim physAnim, float x, float y, float z,float cx, float cy, float cz,  float l , int layer, PhysAnim.UnitXYZ unit) {
		super(physAnim, layer);
		setCylindricalVector(x,y,z,unit);
		setCylindricalCentor(cx, cy, cz,unit);
		this.l =  physAnim.getPixelFromSpecifiedUnit(l, unit);		
	}
	public void setCylindricalVector(float x , float y, float z) {
		w[0] = x;
		w[1] = y;
		w[2] = z;
	}
	public void setCylindricalVector(float x , float y,float z, PhysAnim.UnitXYZ unit) {
		w[0] = physAnim.getPixelFromSpecifiedUnit(x, unit);
		w[1] = physAnim.getPixelFromSpecifiedUnit(y, unit);
		w[2] = physAnim.getPixelFromSpecifiedUnit(z, unit);
	}
	public void getCylindricalVector(float[] vectorToLet) {
		vectorToLet[0] = w[0];
		vectorToLet[1] = w[1];
		vectorToLet[2] = w[2];
	}
	public void getCylindricalVector(float[] vectorToLet, PhysAnim.UnitXYZ unit) {
		vectorToLet[0] = physAnim.getSpecifiedUnitFromPixel(w[0], unit);
		vectorToLet[1] = physAnim.getSpecifiedUnitFromPixel(w[1], unit);
		vectorToLet[2] = physAnim.getSpecifiedUnitFromPixel(w[2], unit);
	}
	public void setCylindricalCentor(float x , float y, float z) {
		c[0] = x;
		c[1] = y;
		c[2] = z;
	}
	public void setCylindricalCentor(float x , float y,float z, PhysAnim.UnitXYZ unit) {
		c[0] = physAnim.getPixelFromSpecifiedUnit(x, unit);
		c[1] = physAnim.getPixelFromSpecifiedUnit(y, unit);
		c[2] = physAnim.getPixelFromSpecifiedUnit(z, unit);
	}
	public void getCylindricalCentor(float[] vectorToLet) {
		vectorToLet[0] = c[0];
		vectorToLet[1] = c[1];
		vectorToLet[2] = c[2];
	}
	public void getCylindricalCentor(float[] vectorToLet, PhysAnim.UnitXYZ unit) {
		vectorToLet[0] = physAnim.getSpecifiedUnitFromPixel(c[0], unit);
		vectorToLet[1] = physAnim.getSpecifiedUnitFromPixel(c[1], unit);
		vectorToLet[2] = physAnim.getSpecifiedUnitFromPixel(c[2], unit);
	}
		
	/**
	 * Only adds to the wind velocity, never resets it, and leaves the acceleration untouched.
	 */
	@Override
	public
	void getAccelerationAndWindVelocity(float[] accelerationToIntegrate, float[] windVelocityToIntegrate, Particle particle) {	
		
		// Mass of zero or below gives s = -1, so such particles get the swirl reversed.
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
			// |w x b| / |w| is the perpendicular distance to the axis. With w=(0,0,2) and
			// b=(3,4,5), w x b=(-8,6,0), its length is 10, and d = 10/2 = 5.
			d = FloatMath.sqrt(wb[0]*wb[0]+wb[1]*wb[1]+wb[2]*wb[2]) / wN;
			// The scale is d/l inside and (l/d)^2 outside, so it peaks at 1 where d equals l.
			if(d < l) {
				s *= d/l;
			}else {
				s *= l*l/(d*d);	 // reversal radius over l
			}
			// The length of wb is |w|*d, so the speed is |w|*d*d/l inside, |w|*l at d = l, and
			// |w|*l*l/d outside.
			windVelocityToIntegrate[0] += s*wb[0];
			windVelocityToIntegrate[1] += s*wb[1];
			windVelocityToIntegrate[2] += s*wb[2];
		}
		
	}


}
