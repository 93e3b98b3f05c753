/*
 * Wraps a SurfaceView around a MainThread that each constructor creates and starts, and forwards
 * lifecycle and surface events to that thread. The five limits come from the defaults, from
 * explicit constructor arguments, or from XML attributes. destroy asks the thread to end,
 * interrupts it and waits for it before detaching the view, while pause, resume and wakeup only
 * forward a flag or an interrupt. Surface size changes reach the thread first and then an optional
 * listener.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class PhysAnimView extends SurfaceView implements SurfaceHolder.Callback {
	public MainThread mainThread;
	private OnSurfaceChangedListener onSurfaceChangedListener;
	private final int PARTICLES_MAX = 2000;
	private final int FIELDS_MAX = 3;
	private final int LAYERS_MAX = 2;
	private final int WAVELETS_MAX = 20;
	private final int MESH_MAX_ON_SHORTER_EDGE = 10;

	public PhysAnimView(Context context) {
		super(context);
		ConstructorCore(PARTICLES_MAX, FIELDS_MAX, LAYERS_MAX, WAVELETS_MAX, MESH_MAX_ON_SHORTER_EDGE);
	    setZOrderOnTop(true);
	}

	public PhysAnimView(Context context, int pmax, int fmax, int lmax, int wmax, int mmax) {
		super(context);
		ConstructorCore(pmax, fmax, lmax, wmax, mmax);
	    setZOrderOnTop(true);
	}
	
	public PhysAnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read with a null namespace, and each one missing from the XML falls back
		// to its default limit.
		ConstructorCore(
			attrs.getAttributeIntValue(null, "particles_max", PARTICLES_MAX),
			attrs.getAttributeIntValue(null, "fields_max", FIELDS_MAX),
			attrs.getAttributeIntValue(null, "layers_max", LAYERS_MAX),
			attrs.getAttributeIntValue(null, "wavelets_max", WAVELETS_MAX),
			attrs.getAttributeIntValue(null, "mesh_max_on_shorter_edge", MESH_MAX_ON_SHORTER_EDGE)
		);
	    setZOrderOnTop(true);
	}
	
	/**
	 * The holder callback is registered and the thread started during construction, before any
	 * surface exists; surfaceCreated hands the view to the thread again later.
	 */
	private void ConstructorCore(int pmax, int fmax, int lmax, int wmax, int mmax) {
	    SurfaceHolder surfaceHolder = this.getHolder();
	    surfaceHolder.addCallback(this);
	    mainThread = new MainThread(pmax, fmax, lmax, wmax, mmax);
	    mainThread.setSurfaceView(this);
	    mainThread.start();
	}
	
	/**
	 * The terminate flag is set before the interrupt so a thread woken from sleep or wait can see
	 * it; join blocks the caller until the thread ends, and only then is the view detached. If
	 * join itself is interrupted, the trace is printed and the thread keeps its view.
	 */
	public void destroy(){
		//マルチスレッド
	    mainThread.setTerminate(true);
	    mainThread.interrupt();
	    try{
	    	mainThread.join();
		    mainThread.setSurfaceView(null);
	    }catch(InterruptedException e){
	    	e.printStackTrace();
	    }
	}
	
	public void pause(){
		mainThread.setSuspend(true);
	}
	
	public void resume(){
		mainThread.setSuspend(false);
	}
	
	/**
	 * Only interrupts the thread, which ends any sleep or wait it is blocked in.
	 */
	public void wakeup(){
	    mainThread.interrupt();
	}
	
	public void loadInstanceState(Bundle savedInstanceState){
		mainThread.loadState(savedInstanceState);
	}
	
	public void saveInstanceState(Bundle outState){
		mainThread.saveState(outState);
	}
	
	public void setOnSurfaceChangedListener(OnSurfaceChangedListener ocl) {
		onSurfaceChangedListener = ocl;
	}
	
	public void removeOnSurfaceChangedListener() {
		onSurfaceChangedListener = null;
	}
	
	/**
	 * The thread gets the new format and size before the optional listener is told.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { 
		mainThread.surfaceChanged(format, width, height);
		if (onSurfaceChangedListener != null) {
			onSurfaceChangedListener.onSurfaceChanged(format, width, height);
		}
	}
	
	public void surfaceCreated(SurfaceHolder holder) { 
	    mainThread.setSurfaceView(this);
	} 

	/**
	 * Nothing happens here; the thread keeps its view reference until destroy clears it.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) { } 

}
