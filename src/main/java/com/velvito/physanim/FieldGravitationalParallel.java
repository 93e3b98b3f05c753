/*
 * Applies the same acceleration everywhere: a stored vector g, in pixels, scaled by G. Setters and
 * getters taking UnitXYZ convert through PhysAnim, and windVelocity is not used.
 */
package com.velvito.physanim;

//一様重力場
public class FieldGravitationalParallel extends Field{

	//定数重力ベクトルg
	private float g[] = new float[3];
	
	//計算に使う中間変数。わざわざ計算の度に設定するのを回避。
	private float s;
	
	//万有引力定数
	private static final float G = 0.0001f;
	
	public FieldGravitationalParallel(PhysAnim physAnim, float x, float y, float z, int layerIndex){
		super(physAnim, layerIndex);
		setGravitationalVector(x, y, z);
	}
	
	public FieldGravitationalParallel
	(PhysAnim physAnim, float x, float y, float z, int layerIndex, PhysAnim.UnitXYZ unitXYZ){
		//単位付きのパラメータを処理
		super(physAnim, layerIndex);
		setGravitationalVector
		(physAnim.getPixelFromSpecifiedUnit(x, unitXYZ), physAnim.getPixelFromSpecifiedUnit(y, unitXYZ),
				physAnim.getPixelFromSpecifiedUnit(z, unitXYZ));
	}
	
	//重力ベクトルをセット
	public void setGravitationalVector(float x, float y, float z){
		g[0] = x;
		g[1] = y;
		g[2] = z;
	}
	
	public void setGravitationalVector(float x, float y, float z, PhysAnim.UnitXYZ unitXYZ){
		//単位付きのパラメータを処理
		setGravitationalVector
		(physAnim.getPixelFromSpecifiedUnit(x, unitXYZ), physAnim.getPixelFromSpecifiedUnit(y, unitXYZ),
				physAnim.getPixelFromSpecifiedUnit(z, unitXYZ));
	}
	
	/**
	 * Copies into the caller's array, which needs at least three elements.
	 */
	public void getGravitationalVector(float vectorToLet[]){
		vectorToLet[0] = this.g[0];
		vectorToLet[1] = this.g[1];
		vectorToLet[2] = this.g[2];
	}
	
	public void getGravitationalVector(float vectorToLet[], PhysAnim.UnitXYZ unitXYZ){
		//単位付きのパラメータを処理
		vectorToLet[0] = physAnim.getSpecifiedUnitFromPixel(this.g[0], unitXYZ);
		vectorToLet[1] = physAnim.getSpecifiedUnitFromPixel(this.g[1], unitXYZ);
		vectorToLet[2] = physAnim.getSpecifiedUnitFromPixel(this.g[2], unitXYZ);
	}

	//パーティクルに掛けられる加速度を、accelerationToIntegrateに足し込み。
	//質量が正でなければ逆向きに働く。
	@Override
	public void getAccelerationAndWindVelocity
	(float accelerationToIntegrate[], float windVelocityToIntegrate[], Particle particle) {
		// Only the sign of the particle mass matters: positive gets +G, zero or negative gets -G,
		// so g=(0,9800,0) adds 0.98 to y for mass 2 and -0.98 for mass 0.
		s=particle.mass>0.0f ? G : -G;

		//積分に足し込む
		accelerationToIntegrate[0] += s * g[0];
		accelerationToIntegrate[1] += s * g[1];
		accelerationToIntegrate[2] += s * g[2];
	}	

}
