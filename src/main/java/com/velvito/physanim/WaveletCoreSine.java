package com.velvito.physanim;

import android.util.FloatMath;

public class WaveletCoreSine extends WaveletCore {

	private static float V = 1000;
	private static float L = 300;

	private float[] c;
	private float a;
	private float v;
	private float l;

	private float t;
	private float lifetime;
	private int ix;
	private int iy;
	private float dpi_l;

	private float sx;
	private float sy;
	
	private float x;
	private float y;
	private float d;
	private float vt;
	private float a_vt;
	
	private int pos; 
	
	
	public WaveletCoreSine(PhysAnim physAnim){
		this.physAnim=physAnim;
		initializeParams();
		resetParams();
	}

	public void initializeParams(){
		c=new float[2];
	}
	
	public int resetParams(){
		c[0] = 0;
		c[1] = 0;
		a = 0;
		v = V;
		l = L;
		
		return 1;
	}
	
	@Override
	public void calculate(Wavelet wavelet, int dlt){
		
		t = wavelet.getCurrentTime() - wavelet.getDurationInEgg();
		lifetime = wavelet.getLifetime();
		// A zero t or v would divide by zero in a_vt below.
		if(t==0 || v==0)return;
		
		vt = v * t / 1000;
		// Example: a 600, vt 300 and t at half the lifetime give 1. The value reaches zero
		// when the lifetime ends.
		a_vt = a / vt * ((lifetime - t) / lifetime);
		
		if(physAnim.isDefinedSurface()){
			
			pos=0;
			// Grid step in pixels. Example: width 480 over meshXMax 12 gives 40.
			sx = (float)physAnim.surfaceWidth / physAnim.meshXMax;
			sy = (float)physAnim.surfaceHeight / physAnim.meshYMax;

			y=0;
			for(iy=0;iy<=physAnim.meshYMax;iy++){

				x=0;
				for(ix=0;ix<=physAnim.meshXMax;ix++){

					d = FloatMath.sqrt((c[0]-x)*(c[0]-x)+(c[1]-y)*(c[1]-y));
					// meshVerts holds an x,y pair per vertex in row order. pos advances by two
					// either way, and only y is added to.
					if( d<vt){
						//波が届いた頂点は y 座標だけをずらす
						pos++;
						physAnim.meshVerts[pos++]+=a_vt*(float)Math.sin(dpi_l*(vt-d));
					} else {
						pos++;
						pos++;
					}
					x+=sx;
				}
				y+=sy;
				
			}
			
		}
	}
	
	/*********************************************************************************************************************************
	 * sine-wave settings
	 * 
	 * @param c_x - 波の中心の x 座標(単位はピクセル)
	 * @param c_y - 波の中心の y 座標(単位はピクセル)
	 * @param a - 振幅(amplitude)の初期値(単位はピクセル)
	 * @param v - 波の進行方向のスピード(単位はピクセル/sec)
	 * @param l - 波長(things in between two peaks or valleys of a wave)(単位はピクセル)
	 * 
	 ********************************************************************************************************************************/
	public void setWaveletParamsSin(float c_x, float c_y, float a, float v, float l){
		c[0] = c_x;
		c[1] = c_y;
		this.a = a;
		this.v = (v==0) ? V : v;
		this.l = (l==0) ? L : l;
		// Until this runs, dpi_l is 0, so the sine term adds nothing.
		this.dpi_l = 6.2831855f / this.l;
		
	}




}
