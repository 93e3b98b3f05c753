/*
 * Abstract base for forces on particles: holds the owning PhysAnim and a layer index, and
 * subclasses add their effect into arrays the caller supplies.
 */
package com.velvito.physanim;

public abstract class Field {
	
	//場の属するレイヤー
	private int layerIndex;
	
	public PhysAnim physAnim;
	
	//コンストラクタ
	public Field(PhysAnim physAnim, int layerIndex){
		this.physAnim = physAnim;
		this.layerIndex = layerIndex;
	}
	
	//場の属するレイヤーをセット（範囲外なら最後のレイヤー）
	public void setLayerIndex(int layerIndex){
		// With 4 layers, -1 or 4 becomes 3; the constructor does not clamp.
		this.layerIndex = (layerIndex < 0 || physAnim.layers.length <= layerIndex) ? 
				physAnim.layers.length - 1 : layerIndex;
	}
	
	public int getLayerIndex(){
		return layerIndex;
	}
	
	//パーティクルに加えられる加速度と風速を計算して足し込む。
	abstract public void getAccelerationAndWindVelocity
	(float accelerationToIntegrate[], float windVelocityToIntegrate[], Particle particle);
	
}
