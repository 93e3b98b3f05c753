/*
 * Jitters particles by adding an independent random acceleration on each axis at every call, with
 * its spread set by randomWidth in pixels; windVelocity and the particle's state are not read.
 */
package com.velvito.physanim;

import java.util.Random;

//ランダム場（パーティクルにランダムな加速度を与え続ける）
public class FieldRandom extends Field{

	//パーティクルに加えられるランダム加速度の振れ幅
	private float randomWidth;

	//乱数器
	private static Random rnd = new Random();
	
	public FieldRandom(PhysAnim physAnim, float randomWidth, int layerIndex){
		super(physAnim,layerIndex);
		setRandomWidth(randomWidth);
	}
	
	public FieldRandom
	(PhysAnim physAnim, float randomWidth, int layerIndex, PhysAnim.UnitXYZ unitXYZ){
		//単位付きのパラメータを処理
		super(physAnim, layerIndex);
		setRandomWidth(randomWidth, unitXYZ);
	}
	
	//ランダム加速度の振れ幅をセット
	public void setRandomWidth(float randomWidth){
		this.randomWidth = randomWidth;
	}
	
	public void setRandomWidth(float randomWidth, PhysAnim.UnitXYZ unitXYZ){
		//単位付きのパラメータを処理
		this.randomWidth = physAnim.getPixelFromSpecifiedUnit(randomWidth, unitXYZ);
	}
	
	//ランダム加速度の振れ幅を取得
	public float getRandomWidth(){
		return randomWidth;
	}
	
	public float getRandomWidth(PhysAnim.UnitXYZ unitXYZ){
		//単位付きのパラメータを処理
		return physAnim.getSpecifiedUnitFromPixel(randomWidth, unitXYZ);
	}

	//パーティクルに掛けられる加速度を、accelerationToIntegrateに足し込み。
	@Override
	public void getAccelerationAndWindVelocity
	(float accelerationToIntegrate[], float windVelocityToIntegrate[], Particle particle) {

		//積分に足し込む
		accelerationToIntegrate[0] += (rnd.nextFloat() - rnd.nextFloat()) * randomWidth;
		accelerationToIntegrate[1] += (rnd.nextFloat() - rnd.nextFloat()) * randomWidth;
		accelerationToIntegrate[2] += (rnd.nextFloat() - rnd.nextFloat()) * randomWidth;

	}	

}
