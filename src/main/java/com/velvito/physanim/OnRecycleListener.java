package com.velvito.physanim;

/**
 * The particle passed is the one being closed; changes act on that object.
 */
public interface OnRecycleListener {

	 /**OnRecycleListener is interface class for closing particle.<br>
	 * {@link Particle} is passed and you can set it in OnRecycleListener.
	 * @param particle  it is particle which will closed in PhysAnim.
	 * */
	public void onRecycle(Particle particle);
}
