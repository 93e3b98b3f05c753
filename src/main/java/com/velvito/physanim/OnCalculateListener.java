package com.velvito.physanim;

/**
 * Implementations receive the live particle object, so changes made here act on it directly.
 */
public interface OnCalculateListener {
	
	/**OnCalculateListener is interface class for calculting particle.
	 * OnCalculateListener is able to add that the particle is affected by some forces which you like.
	 * {@link Particle} is passed and you can set force it  
	 * @param particle  Particle object in PhysAnim.   
	 * @return  result code<br>
	 */
	public int onCalculate(Particle particle);
}
