package com.velvito.physanim;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhysAnimTest {
	/** The wind a particle at this distance from the axis of the whirlwind gets. */
	private static float windAt(FieldWindCylindrical stir, Particle p, float distance) {
		float[] acceleration = new float[3];
		float[] wind = new float[3];
		p.position.setCurrent(100 + distance, 100, 0);
		stir.getAccelerationAndWindVelocity(acceleration, wind, p);
		return (float) Math.sqrt(wind[0] * wind[0] + wind[1] * wind[1] + wind[2] * wind[2]);
	}

	/** The whirlwind a touch stirs in the falling snow, sakura and leaves: it weakens away from the radius 200. */
	@Test
	public void theWhirlwindOfATouchWeakensOutsideItsRadius() {
		PhysAnim physAnim = new PhysAnim(150, 5, 5, 0, 1);
		FieldWindCylindrical stir = new FieldWindCylindrical(physAnim, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 200f, 1);
		stir.setCylindricalVector(0.0f, 0.005f, 0.0f);
		stir.setCylindricalCentor(100, 100, 0.0f);
		Particle p = physAnim.getNewParticle();
		float atRadius = windAt(stir, p, 200);
		assertTrue(windAt(stir, p, 100) < atRadius);
		assertTrue(windAt(stir, p, 400) < atRadius);
		assertTrue(windAt(stir, p, 800) < windAt(stir, p, 400));
	}
}
