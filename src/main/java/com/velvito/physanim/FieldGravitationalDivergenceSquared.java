/*
 * Pulls particles toward a point mass with a strength that falls off as 1/distance squared.
 * Position and mass are stored in pixels, and the UnitXYZ overloads convert through PhysAnim in
 * both directions. getAccelerationAndWindVelocity adds the pull to the acceleration array and
 * leaves windVelocity untouched.
 */
package com.velvito.physanim;

import android.util.FloatMath;

//発散型（力の大きさは距離の2乗に反比例）重力場
public class FieldGravitationalDivergenceSquared extends Field{

	//中心質点の位置
	private float p[] = new float[3];
	
	//中心質点の質量
	private float mass;

	//計算に使う中間変数。わざわざ計算の度に設定するのを回避。
	private float distance;
	private float distance2;
	private float fN;
	/**
	 * Scratch values overwritten on each call, so their contents mean nothing between calls.
	 */
	private float f[] = new float[3];
	
	//万有引力定数
	private static final float G = 0.01f;
	
	//距離の2乗がこの値(30*30)未満の場合は計算そのものをしない
	public static final float ZERO_DISTANCE2=30*30;
	
	public FieldGravitationalDivergenceSquared(PhysAnim physAnim, float x, float y, float z, float mass, int layerIndex){
		//中心位置と質量をセット
		super(physAnim, layerIndex);
		setGravitationalCenter(x, y, z);
		setMass(mass);
	}
	
	public FieldGravitationalDivergenceSquared
	(PhysAnim physAnim, float x, float y, float z, float mass, int layerIndex, PhysAnim.UnitXYZ unitXYZ){
		//単位付きのパラメータを処理
		super(physAnim, layerIndex);
		setGravitationalCenter
		(physAnim.getPixelFromSpecifiedUnit(x, unitXYZ), physAnim.getPixelFromSpecifiedUnit(y, unitXYZ), physAnim.getPixelFromSpecifiedUnit(z, unitXYZ));
		setMass(mass);
	}
	
	//中心質点の位置、質量を同時にセット
	public void setGravitationalCenterAndMass(float x, float y, float z, float mass){
		setGravitationalCenter(x, y, z);
		setMass(mass);
	}
	
	public void setGravitationalCenterAndMass(float x, float y, float z, float mass, PhysAnim.UnitXYZ unitXYZ){
		//単位付きのパラメータを処理
		setGravitationalCenterAndMass
		(physAnim.getPixelFromSpecifiedUnit(x, unitXYZ), physAnim.getPixelFromSpecifiedUnit(y, unitXYZ),
			physAnim.getPixelFromSpecifiedUnit(z, unitXYZ), mass);
	}
	
	//中心質点の位置をセット
	public void setGravitationalCenter(float x, float y, float z){
		p[0] = x;
		p[1] = y;
		p[2] = z;
	}
	
	public void setGravitationalCenter(float x, float y, float z, PhysAnim.UnitXYZ unitXYZ){
		//単位付きのパラメータを処理
		setGravitationalCenter
		(physAnim.getPixelFromSpecifiedUnit(x, unitXYZ), physAnim.getPixelFromSpecifiedUnit(y, unitXYZ), physAnim.getPixelFromSpecifiedUnit(z, unitXYZ));
	}
	
	//中心質点の質量をセット
	public void setMass(float mass){
		this.mass = mass;
	}
	
	//中心質点の位置を取得
	public void getGravitationalCenter(float vectorToLet[]){
		vectorToLet[0] = this.p[0];
		vectorToLet[1] = this.p[1];
		vectorToLet[2] = this.p[2];
	}
	
	/**
	 * Converts the stored pixel position back to the requested unit; the array must hold at least
	 * three elements.
	 */
	public void getGravitationalCenter(float vectorToLet[], PhysAnim.UnitXYZ unitXYZ){
		//単位付きのパラメータを処理
		vectorToLet[0] = physAnim.getSpecifiedUnitFromPixel(this.p[0], unitXYZ);
		vectorToLet[1] = physAnim.getSpecifiedUnitFromPixel(this.p[1], unitXYZ);
		vectorToLet[2] = physAnim.getSpecifiedUnitFromPixel(this.p[2], unitXYZ);
	}
	
	//中心質点の質量を取得
	public float getMass(){
		return mass;
	}

	//パーティクルに掛けられる加速度を、accelerationToIntegrateに足し込み。
	@Override
	public void getAccelerationAndWindVelocity
	(float accelerationToIntegrate[], float windVelocityToIntegrate[], Particle particle) {
		
		//f=p-x
		//f==0付近は計算回避(２乗値を直接比較することで平方根計算を節約)
		//f==0^（発散型）→無限大
		f[0]=p[0]- particle.position.getCurrent(0);
		f[1]=p[1]- particle.position.getCurrent(1);
		f[2]=p[2]- particle.position.getCurrent(2);
        distance2=f[0]*f[0]+f[1]*f[1]+f[2]*f[2];
		// Particles closer than 30 pixels get no pull at all, which keeps the 1/distance² term
		// from growing without bound.
		if(distance2<ZERO_DISTANCE2) return;
		
		//G m1m2 f/|f|^3
		distance = FloatMath.sqrt(distance2);
		// Dividing by distance cubed leaves an added length of G·m·M/distance²; with particle mass
		// 1, mass 1000 and distance 100, fN is 1e-5 and the length 0.001. G here is 0.01, not the
		// 0.0001 of the linear field.
		fN = G * particle.mass * mass / distance2 / distance;
		
		f[0] = fN * f[0];
		f[1] = fN * f[1];
		f[2] = fN * f[2];
		
		//積分に足し込む
		accelerationToIntegrate[0] += f[0];
		accelerationToIntegrate[1] += f[1];
		accelerationToIntegrate[2] += f[2];
		
	}	

}
