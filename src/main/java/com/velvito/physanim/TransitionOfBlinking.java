/*
 * Tracks a particle's blinking rate and a countdown for how long the particle stays blind. Each
 * refresh lowers the countdown while it is positive and uses a random draw to decide whether a
 * blink should start next. Callers read willBeBlind, call resetRemaining to start the countdown,
 * and then poll isBlind.
 */
package com.velvito.physanim;

public class TransitionOfBlinking extends Transition{
	private static final int BLINKING_DURATION = 50;
	
	private boolean blindInTheNextTime;
	private int remaining;
	private int blinkingOffDuration;
	
	public TransitionOfBlinking(PhysAnim physAnim, Particle particle){
		super(physAnim, particle);
	}
	
	public boolean willBeBlind(){
		return blindInTheNextTime;
	}
	
	@Override
	public void refresh(int dt){
		super.refresh(dt);
		if(isBlind()){
			remaining-=dt;
		}
		// The rate is scaled by dt/1000 and compared with a random draw: a rate of 2 with dt 100
		// gives 0.2, so the flag is set when the draw is below 0.2. This reads vCurrent directly,
		// so any origin is ignored.
		blindInTheNextTime = vCurrent[0] * dt / 1000f > rnd.nextFloat();
	}
	
	public void resetRemaining(){
		remaining = blinkingOffDuration;
	}
	
	public boolean isBlind(){
		return remaining > 0;
	}
	
	public float getCurrent(){
		// When chained to an origin on a non-physic interpolator, the own ratio is multiplied by
		// the origin's ratio.
		return (origin != null && interpolator[0] != Interpolator.physic)?
				(vCurrent[0] * origin.blinking.getCurrent()):
				vCurrent[0];
	}
	
	public void setCurrent(float blinkingRatio){
		vCurrent[0] = blinkingRatio;
	}
	
	public void setInitial(float blinkingRatio){
		setCurrent(blinkingRatio);
		vFrom[0] = blinkingRatio;
	}
	
	public void setFinal(float blinkingRatio){
		vTo[0] = blinkingRatio;
	}
	
	public void setBlindingDuration(int blinkingOffDuration){
		this.blinkingOffDuration = blinkingOffDuration;
	}

	@Override
	public void initializeParams() {
		vCurrent = new float[1];
		vFrom = new float[1];
		vTo = new float[1];
		interpolator = new Interpolator[1];
		vWayPoints = new float[1][];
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
		setBlindingDuration(BLINKING_DURATION);
		origin = null;
		vWayPoints[0] = null;
	}
}
