/*
 * Holds one rotation angle in degrees for a particle. Outside physic mode the inherited
 * interpolation drives the angle. In physic mode refresh points the angle along the particle's
 * velocity instead, and getCurrent then ignores any origin. resetParams writes into the one-slot
 * arrays that initializeParams allocates.
 */
package com.velvito.physanim;

public class TransitionOfRotation extends Transition {

	public TransitionOfRotation(PhysAnim physAnim, Particle particle){
		super(physAnim, particle);
	}
	
	//遷移を計算
	@Override
    public void refresh(int dlt){
		//parent class の refresh を利用する
		if(interpolator[0]!=Interpolator.physic){
			super.refresh(dlt);
		} else {
			
			//ベクトルに対応した角度を返すように
			if(particle.position.velocity[0]==0.0f){
				
				// A zero x velocity would divide by zero inside atan, so the angle is chosen
				// directly; a zero y velocity here also gives 270.
				if(particle.position.velocity[1]>0.0f){
					vCurrent[0]=90.0f;   //真下
				}else {
					vCurrent[0]=270.0f;  //真上
				}
			} else {
				// atan only covers -90 to 90 degrees. A velocity of (1, 1) gives 45, while (-1, 1)
				// gives -45, which the next step turns into 135.
				vCurrent[0]= (float)Math.atan(particle.position.velocity[1]/particle.position.velocity[0]) * 180.0f / PI;
				if(particle.position.velocity[0]<0.0f){   //左上と左下
					vCurrent[0]+=180.0f;
				}
			}
		}
		
	}

	//現在の値を返す
	public float getCurrent(){
		// Outside physic mode, an origin's rotation is added to this value.
		if(origin!=null && interpolator[0]!=Interpolator.physic){
			return vCurrent[0]+origin.rotation.getCurrent();
		} else {
			return vCurrent[0];
		}
	}
	
	//現在の値を設定する
	public void setCurrent(int rot){
		vCurrent[0]=rot;
	}
	
	//移動の始点を設定    角度の単位は degree
	public void setInitial(int rot){
		setCurrent(rot);
		vFrom[0] = rot;
	}

	//移動の終点を設定    角度の単位は degree
	public void setFinal(int rot){
		vTo[0] = rot;
	}

	
	@Override
	public void initializeParams() {
		this.vCurrent = new float[1];
		this.vFrom = new float[1];
		this.vTo = new float[1];
		this.interpolator=new Transition.Interpolator[1];
		this.vWayPoints=new float[1][];
	}

	@Override
	public void resetParams() {
		currentTime = 0;
		setInitial(0);
		setFinal(0);
		setInterpolator(Interpolator.linear);
		setDuration(0);
		setRepeatMode(RepeatMode.none);
		setRepeatCount(0);
		origin=null;
		vWayPoints[0]=null;
	}


	
}
