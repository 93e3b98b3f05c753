/*
 * Builds celebratory particle effects when called, rather than from touch. One overload renders a
 * string into a title sprite and shows it as a bouncing or sparking popup. The other overloads
 * burst a number of spinning, randomly coloured stars outward. Both kinds of effect are centred at
 * half the surface width and at the fraction positionOfY of its height, and are delayed by
 * shiftTime so callers can sequence effects. The constructor installs a downward gravity field and
 * a zero-vector field and loads the star sprite. The MotionEvent and lifecycle overrides do
 * nothing.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.velvito.physanim.FieldGravitationalParallel;
import com.velvito.physanim.Particle;
import com.velvito.physanim.PhysAnim;
import com.velvito.physanim.ResourceHolder;
import com.velvito.physanim.Transition;

import java.util.Random;

public class TestParticleFallingStars extends TestParticle {
	private Random rnd = new Random();
	private ResourceHolder rh, rhTitle;
	private Context context;
		
	private static final float PI = (float)Math.PI;
	/**
	 * Launch speed of each star, applied in a random direction.
	 */
	private final float RADIUS = 0.9f;
	public enum PopType {
	   Bounce, Spark
	}
	public TestParticleFallingStars(Context context, PhysAnim physAnim) {
		super(context, physAnim);
		this.context = context;
		strName = new String("★の演出");
		strContent = new String("test");
		physAnim.fields[0] = new FieldGravitationalParallel(physAnim, 0.0f, 7.0f, 0.0f, 1);
		// This field has a zero vector, so it exerts no force.
		physAnim.fields[1] = new FieldGravitationalParallel(physAnim, 0.0f, 0.0f, 0.0f, 2);
		Bitmap tempBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.star0);
		rh = new ResourceHolder(tempBitmap);
		System.gc();
	}
	/**
	 * rhTitle is replaced on every call; particles from earlier calls keep the holder they were
	 * given.
	 */
	public void putParticle(String strPopUp, PopType popType, int shiftTime, float positionOfY){
		final float cx = physAnim.surfaceWidth  * 0.5f;
		final float cy = physAnim.surfaceHeight * positionOfY;
		// paintB draws a 7.5 px black outline under the yellow fill from paintF, and both use 50
		// px text.
		Paint paintB = new Paint();
		paintB.setAntiAlias(true);
		paintB.setStrokeWidth(  7.5f);
		paintB.setColor(Color.BLACK);  
		paintB.setTextSize( 50.0f);
		paintB.setStyle(Paint.Style.STROKE);
			
		Paint paintF = new Paint();
		paintF.setAntiAlias(true);
		paintF.setStrokeWidth( 0.0f);
		paintF.setColor(Color.rgb(0xff,0xed,0x95));
		paintF.setTextSize( 50.0f);
		paintF.setStyle(Paint.Style.FILL);
		rhTitle = new ResourceHolder(context, strPopUp, paintF, paintB);
		final float w = physAnim.surfaceWidth;
		// Keeps the text image's aspect ratio at full surface width. For example, a 480 px wide
		// surface and a 200 by 50 title give h = 120.
		final float h = physAnim.surfaceWidth * rhTitle.s[1] / rhTitle.s[0];
		switch(popType){
		case Bounce:
			{	
			Particle p = physAnim.getNewParticle();
			if(p == null) return;
			p.setResource(rhTitle);
			p.setLayerIndex(2);
			
			// The title starts at twice the surface width and settles to 90% of it within one
			// second, fading out over its 3000 ms life.
			p.size.setInitial(w * 2.0f, h * 2.0f, PhysAnim.UnitXYZ.PIXEL);
			p.size.setFinal(w * 0.9f, h * 0.9f, PhysAnim.UnitXYZ.PIXEL);
			p.size.setInterpolator(Transition.Interpolator.easeOutBounce);
			p.size.setDuration(1000);
			
			p.setColorMode(Particle.ColorMode.hue);
			p.alpha.setInitial(0xff);
			p.alpha.setFinal(0x00);
			p.alpha.setInterpolator(Transition.Interpolator.easeInCirc);
			p.hue.setInitial(0);
			p.hue.setFinal(30);
			p.position.setInitial(cx, cy, 0);
			p.position.setFinal(cx, cy, 0);
			p.setLifetime(3000);
			p.mass = 1.0f;
			p.setBorderX(Particle.Border.erase);
			p.setBorderY(Particle.Border.erase);
			p.setBorderZ(Particle.Border.erase);
			// The fixed 400 ms lead lets a burst of stars that starts at the same shiftTime appear
			// first.
			p.startAnimation(400 + shiftTime);
			}
			break;
		case Spark:
			{	
			Particle p = physAnim.getNewParticle();
			// Unlike Bounce, an exhausted pool here skips only the main title, and the three
			// echoes are still attempted.
			if(p != null) {
			p.setResource(rhTitle);
			p.setLayerIndex(2);
			
			p.size.setInitial(w * 2.0f, h * 2.0f, PhysAnim.UnitXYZ.PIXEL);
			p.size.setFinal(w * 0.9f, h * 0.9f, PhysAnim.UnitXYZ.PIXEL);
			p.size.setInterpolator(Transition.Interpolator.easeOutCubic);
			p.size.setDuration(1000);
			
			p.setColorMode(Particle.ColorMode.hue);
			p.alpha.setInitial(0xff);
			p.alpha.setFinal(0x00);
			p.alpha.setInterpolator(Transition.Interpolator.easeInCirc);
			p.hue.setInitial(0);
			p.hue.setFinal(30);
			p.position.setInitial(cx, cy, 0);
			p.position.setFinal(cx, cy, 0);
			p.setLifetime(3000);
			p.mass = 1.0f;
			p.setBorderX(Particle.Border.erase);
			p.setBorderY(Particle.Border.erase);
			p.setBorderZ(Particle.Border.erase);
			p.startAnimation(400 + shiftTime);
			}
			}
			// Three translucent echoes grow from nothing to three times the width. They start 0,
			// 100 and 200 ms after shiftTime, so each one finishes before its 600 ms life ends.
			for(int i = 0; i < 3; i++)
			{
				Particle p = physAnim.getNewParticle();
				if(p == null) continue;
				p.setResource(rhTitle);
				p.setLayerIndex(2);
				
				p.size.setInitial(0.0f, 0.0f, PhysAnim.UnitXYZ.PIXEL);
				p.size.setFinal(w * 3.0f, h * 3.0f, PhysAnim.UnitXYZ.PIXEL);
				p.size.setInterpolator(Transition.Interpolator.easeInCubic);
				p.size.setRepeatCount(0);
				
				p.setColorMode(Particle.ColorMode.hue);
				p.alpha.setInitial(0x80);
				p.alpha.setFinal(0x00);
				p.alpha.setInterpolator(Transition.Interpolator.easeInCirc);
				
				p.hue.setInitial(0);
				p.hue.setFinal(30);
				p.position.setInitial(cx, cy, 0);
				p.position.setFinal(cx, cy, 0);
				p.setLifetime(600);
				p.mass = 1.0f;
				p.setBorderX(Particle.Border.erase);
				p.setBorderY(Particle.Border.erase);
				p.setBorderZ(Particle.Border.erase);
				p.startAnimation(i * 100 + shiftTime);
			}
			break;
		}
	}
	/**
	 * Spreads the start of each star's launch over one second.
	 */
	public void putParticle(int countOfStar, int shiftTime, float positionOfY){
		putParticle(countOfStar, shiftTime, positionOfY, 1000);
	}
	/**
	 * randspan must be positive, because Random.nextInt throws IllegalArgumentException for zero
	 * or negative bounds.
	 */
	public void putParticle(int countOfStar, int shiftTime, float positionOfY, int randspan){
		final float cx = physAnim.surfaceWidth  * 0.5f;
		final float cy = physAnim.surfaceHeight * positionOfY;
		for(int i = 0; i < countOfStar; i++)
		{
			Particle p = physAnim.getNewParticle();
			// Pool exhaustion only reduces the number of stars; the loop keeps trying.
			if(p == null) continue;
			p.setResource(rh);
			p.setLayerIndex(1);
			// Star sizes range from 9.6 to 48 px.
			final float s = 48.0f * (rnd.nextFloat() * 0.8f + 0.2f);
			p.size.setInitial(s, s, PhysAnim.UnitXYZ.PIXEL);
			p.setColorMode(Particle.ColorMode.hue);
			// Setting equal initial and final hue keeps each star's random colour constant.
			final int h = rnd.nextInt(360);
			p.hue.setInitial(h);
			p.hue.setFinal(h);
			p.position.setInterpolator(Transition.Interpolator.physic);
			p.position.setCurrent(cx, cy, 0.0f);
			final float a = rnd.nextFloat() * PI * 2;
			p.position.setVelocity(
				RADIUS * FloatMath.cos(a),
				RADIUS * FloatMath.sin(a), 0.0f
				);
			// The spin direction is chosen at random, with one full turn per second either way.
			if(rnd.nextInt(2) == 0)
			{
				p.rotation.setInitial(0);
				p.rotation.setFinal(360);
			}
			else
			{
				p.rotation.setInitial(360);
				p.rotation.setFinal(0);
			}
			p.rotation.setInterpolator(Transition.Interpolator.linear);
			p.rotation.setRepeatCount(-1);
			p.rotation.setDuration(1000);
			p.rotation.setRepeatMode(Transition.RepeatMode.restart);
			// Lifetimes range from 17001 to 22999 ms.
			p.setLifetime(20000 + rnd.nextInt(3000) - rnd.nextInt(3000));
			p.mass = 10.0f;
			p.setBorderX(Particle.Border.erase);
			p.setBorderY(Particle.Border.erase);
			p.setBorderZ(Particle.Border.erase);
			// Each star waits between 0 and randspan - 1 ms plus shiftTime before launching.
			p.startAnimation(rnd.nextInt(randspan) + shiftTime);
		}
	}
	
	@Override
	void finishTesting() {}

	@Override
	void putParticle(MotionEvent ev, float offsetX, float offsetY) {}

	@Override
	void onStop() {}

	@Override
	void onRestart() {}
}
