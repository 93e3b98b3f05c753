/*
 * Abstract base for per-step wavelet calculations that receive the owning wavelet and elapsed
 * milliseconds.
 */
package com.velvito.physanim;

public abstract class WaveletCore {

	public PhysAnim physAnim;

	public abstract void calculate(Wavelet wavelet, int dlt);
    
}
