package com.velvito.physanim;

/**
 * Same method signature as OnCalculateListener, so one class implementing both shares a single
 * onCalculate.
 */
public interface OnClickListener {
	/**
	 * 	OnClickListener is interface class for calculting particle.<br>
	 */
	public int onCalculate(Particle particle);
}
