/*
 * Animates one reusable sprite: a set of transition objects (position, color, alpha, rotation,
 * size, blinking, hue, HSBC) advance together on each calculate call, and draw turns their current
 * values into a bitmap matrix and paint. calculate moves the clock and recycles the particle
 * through resetParams when its lifetime runs out, when its calculate listener returns 1, or when
 * it leaves the bounds on an erase axis. resetParams puts the particle back to its defaults so it
 * can be reused, and it notifies the recycle listener once. initializeParams has to run before
 * resetParams, because resetParams uses the borders array and the transitions; the constructor
 * calls them in that order.
 */
package com.velvito.physanim;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.FloatMath;

public class Particle {

	// Parent =========================================================
	public PhysAnim physAnim;

	// Mechanics =========================================================
	private float[] posit					= new float[3];
	/**
	 * Optional bounds for each axis (index 0..2 for x, y, z) used in place of physAnim.pMin; when
	 * null, calculate uses the surface-wide values.
	 */
	public float[] borderMin;
	private float tempBorderMin;
	public float[] borderMax;
	private float tempBorderMax;
	public TransitionOfPosition position;
	public TransitionOfColor color;
	public TransitionOfAlpha alpha;
	public TransitionOfRotation rotation;
	public TransitionOfSize size;
	public TransitionOfBlinking blinking;
	public TransitionOfHue hue;
	private boolean breathing;

	// Surface =========================================================
	public float perspectiveRatio; // XY座標に乗算する
	public float alphaEffectOfSize; // サイズに乗算する
	public boolean isPerspectiveDefinedByZ; // falseならZによる遠視補正を行わない
	public boolean isFixedAsBackground; // true ならば，画面全体に合わせて背景として固定．
	/**
	 * One Border rule for each axis, indexed 0=x, 1=y, 2=z; every reset sets all three back to
	 * erase.
	 */
	private Border[] borders;
	private boolean willBeErase;

	// Physics =========================================================
	public boolean isSPH;
	public float mass;
	public float viscosity;
	public float pressure;
	public Particle particleNext;

	// Misc. =========================================================
	private Paint paint 	= new Paint();
	private Matrix matrix	= new Matrix();
	private Matrix tempMatrix	= new Matrix();
	/**
	 * Start delay in ms: while elapsedTime is below it, calculate returns -1 and draw draws
	 * nothing.
	 */
	public int durationInEgg;
	private int elapsedTime;
	/**
	 * Time in ms counted from the end of durationInEgg; the value -1 turns expiry off.
	 */
	private int lifetime;
	private static final int LIFETIME = 10000;
	public ClickableMode clickableMode;
	public ResourceHolder rh;
	public Object userData;
	private OnCalculateListener onCalculateListener;
	private OnRecycleListener onRecycleListener;
	private OnClickListener onClickListener;

	// Layer =========================================================
	private int layerIndex;

	// Color =========================================================
	public TransitionOfHSBC hsbc;
	private ColorMode colorMode;
	public enum ColorMode{
		constant,
		lightingColorFilter,
		hue,
		HSBC
	}

	// Visibility =========================================================
	private Visibility visibility;
	public enum Visibility{
		visible,
		invisible
	}

	public enum ClickableMode{
		circumcircle,
		rectangle,
		incircle,
		none
	}

	public enum Border{
		erase,
		reflect,
		torus,
		none
	}

	public String debugV() {
		String str = "_";
		if (visibility == Visibility.visible) {
			str = "V";
		}
		return str;
	}

	public String debugLT() {
		return String.format("(tI,lt,t)=(%d,%d,%d)", durationInEgg, lifetime, elapsedTime);
	}

	public Particle(PhysAnim physAnim) {
		this.physAnim = physAnim;
		initializeParams();
		resetParams();
	}

	/**
	 * The recycle listener runs before any field is cleared, so it still sees the particle's live
	 * state, and it is nulled so it cannot fire twice. The method returns 1 so that calculate can
	 * pass it straight back as its "recycled" result.
	 */
	public int resetParams() {
		if (onRecycleListener != null) {
			onRecycleListener.onRecycle(this);
			onRecycleListener = null;
		}
		if (onCalculateListener != null) {
			onCalculateListener = null;
		}
		if (onClickListener != null) {
			onClickListener = null;
		}
		if (userData != null) {
			userData = null;
		}
		breathing = false;
		rh = null;
		mass = 1.0f;
		isSPH = false;
		viscosity = 0.01f;
		pressure = 0.1f;
		particleNext = null;
		setLayerIndex(physAnim.layers.length - 1);
		colorMode = ColorMode.constant;
		borderMin = null;
		borderMax = null;
		borders[0] = Border.erase;
		borders[1] = Border.erase;
		borders[2] = Border.erase;
		lifetime = LIFETIME;
		elapsedTime = 0;
		position.resetParams();
		color.resetParams();
		alpha.resetParams();
		rotation.resetParams();
		size.resetParams();
		blinking.resetParams();
		hue.resetParams();
		hsbc.resetParams();
		isPerspectiveDefinedByZ = true;
		isFixedAsBackground = false;
		clickableMode = ClickableMode.none;
		visibility = Visibility.visible;
		return 1;
	}

	/**
	 * layerIndex is set to -1 before setLayerIndex so that the first call only adds the particle
	 * to the last layer and removes it from none.
	 */
	public void initializeParams() {
		borders = new Border[3];
		position = new TransitionOfPosition(physAnim, this);
		color = new TransitionOfColor(physAnim, this);
		alpha = new TransitionOfAlpha(physAnim, this);
		rotation = new TransitionOfRotation(physAnim, this);
		size = new TransitionOfSize(physAnim, this);
		blinking = new TransitionOfBlinking(physAnim, this);
		hue = new TransitionOfHue(physAnim, this);
		hsbc = new TransitionOfHSBC(physAnim, this);
		layerIndex = -1;
		setLayerIndex(physAnim.layers.length - 1);
	}

	/**
	 * Advances the clock by duration ms. Returns -1 while still waiting out the start delay durationInEgg, 0
	 * after a normal step, and 1 (from resetParams) when the particle was recycled this step.
	 */
	public int calculate(int duration) {
		int returnState = -1;
		elapsedTime += duration;
		if (elapsedTime >= durationInEgg) {
			// A lifetime of -1 means no expiry. Otherwise lifetime counts from durationInEgg, so durationInEgg=500 with
			// the default 10000 recycles once elapsedTime reaches 10500.
			if (lifetime != -1) {
				if (elapsedTime >= durationInEgg + lifetime) {
					return resetParams();
				}
			}
			if (onCalculateListener != null) {
				if (onCalculateListener.onCalculate(this) == 1) {
					return resetParams();
				}
			}
			// All transitions move forward by the same duration before the border check, so the
			// check sees this step's position.
			position.refresh(duration);
			color.refresh(duration);
			alpha.refresh(duration);
			size.refresh(duration);
			rotation.refresh(duration);
			blinking.refresh(duration);
			hue.refresh(duration);
			hsbc.refresh(duration);
			// Boundary处理 ===================
			if (physAnim.isDefinedSurface()) {
				willBeErase = false;
				for (int i = 0; i < 3; i++) {
					if (borderMin == null) {
						try {
							tempBorderMin = physAnim.pMin[i];
						} catch (Exception e) {
						}
					} else {
						tempBorderMin = borderMin[i];
					}
					if (borderMax == null) {
						tempBorderMax = physAnim.pMax[i];
					} else {
						tempBorderMax = borderMax[i];
					}
					// Example for reflect with min 0: a position of -3 becomes 3 and the velocity
					// on that axis changes sign. Torus jumps to the opposite bound: with max 100,
					// a position of 105 becomes the min.
					switch (borders[i]) {
						case erase: {
							if (position.vCurrent[i] < tempBorderMin) {
								willBeErase = true;
							}
							if (position.vCurrent[i] > tempBorderMax) {
								willBeErase = true;
							}
							break;
						}

						case reflect: {
							if (position.vCurrent[i] < tempBorderMin) {
								position.vCurrent[i] = tempBorderMin * 2 - position.vCurrent[i];
								position.velocity[i] = - position.velocity[i];
							}
							if (position.vCurrent[i] > tempBorderMax) {
								position.vCurrent[i] = tempBorderMax * 2 - position.vCurrent[i];
								position.velocity[i] = - position.velocity[i];
							}
							break;
						}

						case torus: {
							if (position.vCurrent[i] < tempBorderMin) {
								position.vCurrent[i] = tempBorderMax;
							}
							if (position.vCurrent[i] > tempBorderMax) {
								position.vCurrent[i] = tempBorderMin;
							}
							break;
						}
					}
				}
				// Any axis that crossed an erase bound recycles the particle, but only after all
				// three axes have been handled.
				if (willBeErase) {
					return resetParams();
				}
			}
			returnState = 0; // Success
		} else {
			return returnState;
		}
		return returnState;
	}

	public void draw(Canvas canvas){
		// Draw ====================
		if (rh == null) {
			return;
		}
		if (rh.bitmap == null) {
			return;
		}
		if (elapsedTime < durationInEgg) {
			return; // Egg中は描画しない
		}
		if (blinking.isBlind()) {
			return;
		}
		// When the blinking transition is about to go blind, its remaining time is reset and this
		// frame is skipped.
		if (blinking.willBeBlind()) {
			blinking.resetRemaining();
			return;
		}
		if (visibility == Visibility.invisible) {
			return;
		}
		// 透過率チェック（サイズ制御のαについては，最終的な反映をさせない）
		if (alpha.asSizeControl == false) {
			// When alpha is used as a size control it never hides the particle; otherwise an alpha
			// below 0.001 skips drawing.
			if (alpha.getCurrent() < 0.001f) {
				return;
			}
		}
		// paint is a single shared field, so it is reset here to keep the previous draw's color
		// filter and alpha from carrying over.
		paint.reset();
		// 色影響 =====
		switch (colorMode) {
			case lightingColorFilter:
				color.applyToPaint(paint);
				break;
			case hue:
				hue.applyToPaint(paint);
				break;
			case HSBC:
				hsbc.applyToPaint(paint);
				break;
			// Constant mode leaves the paint without any color effect.
			default:
				break;
		}
		// 透過率反映（サイズ制御のαはペイントに反映しない）
		if (alpha.asSizeControl == false) {
			alpha.applyToPaint(paint);
		}
		getRelativeMatrix(matrix);
		canvas.drawBitmap(rh.bitmap, matrix, paint);
	}

	/**
	 * An index outside 0..layers.length-1 is clamped to the last layer. The call does nothing if
	 * the index is unchanged, and it removes the particle only from a valid previous layer.
	 */
	public void setLayerIndex(int i) {
		if (i < 0 || physAnim.layers.length <= i) {
			i = physAnim.layers.length - 1;
		}
		if(i != layerIndex){
			if(0<=layerIndex){
				physAnim.layers[layerIndex].removeParticle(this);
			}
			physAnim.layers[i].addParticle(this);
			layerIndex = i;
		}
	}

	public int getLayerIndex() {
		return layerIndex;
	}

	/**
	 * Normal mode: alpha used as size control scales by sqrt(alpha/255), so 64 gives about 0.50.
	 * The perspective ratio is perspectiveCoefficient raised to
	 * 2*z*perspectiveEnhancer/surfaceWidth, which is 1 at z=0. x and y are pulled toward the
	 * vanishing point: with vanishing x 100, x 300 and ratio 0.5, the result is 200.
	 */
	public void getRelativeMatrix(Matrix m) {
		m.reset();
		if (isFixedAsBackground == false) {
			if (alpha.asSizeControl) {
				alphaEffectOfSize = alpha.vCurrent[0] / 255;
				if (alphaEffectOfSize > 0) {
					alphaEffectOfSize = FloatMath.sqrt(alphaEffectOfSize);
				}
			} else {
				alphaEffectOfSize = 1;
			}
			tempMatrix.reset();
			tempMatrix.preRotate(rotation.vCurrent[0]);
			// 遠視補正 ======
			for (int i = 0; i < 3; i++ ) {
				posit[i] = position.getCurrent(i);
			}
			if (isPerspectiveDefinedByZ) {
				// m was reset above, so returning here leaves it as the identity matrix.
				if (physAnim.surfaceWidth == 0) { // サーフェス未設定時は行列を単位行列のままにする
					return;
				}
				perspectiveRatio = (float) (Math.pow(physAnim.perspectiveCoefficient, (posit[2] * 2) * physAnim.perspectiveEnhancer / physAnim.surfaceWidth)) ;
				tempMatrix.postTranslate(physAnim.vanishingPointX +(posit[0] - physAnim.vanishingPointX) * perspectiveRatio, physAnim.vanishingPointY + (posit[1] - physAnim.vanishingPointY) * perspectiveRatio);
			} else {
				perspectiveRatio = 1.0f;
				tempMatrix.postTranslate(posit[0], posit[1]); // ただ，遠視補正から移動の成分を抜き取っただけ
			}
			// Resource補正 =====
			m.preTranslate(-rh.s[0] / 2, -rh.s[1] / 2);
			// Size制御反映 =====
			m.postScale(alphaEffectOfSize * perspectiveRatio * size.getCurrent(0) / rh.s[0], alphaEffectOfSize * perspectiveRatio * size.getCurrent(1) / rh.s[1]);
			m.setConcat(tempMatrix, m);
		} else {
			float scale;
			float dx;
			float dy;
			// Background mode scales the bitmap to cover the whole surface. Surface 1000x2000 with
			// a 100x100 bitmap: the height ratio wins, scale is 20, and dx=(1000-2000)/2=-500, so
			// the image overflows evenly on both sides.
			if ((float)physAnim.surfaceHeight / physAnim.surfaceWidth > rh.s[1] / rh.s[0]) {
				// Fit to height, center horizontally
				scale = physAnim.surfaceHeight / rh.s[1];
				dx = physAnim.surfaceWidth - rh.s[0] * scale;
				dx = dx / 2;
				dy = 0;
			} else {
				// Fit to width, center vertically
				scale = physAnim.surfaceWidth / rh.s[0];
				dx = 0;
				dy = physAnim.surfaceHeight - rh.s[1] * scale;
				dy = dy / 2;
			}
			m.preScale(scale, scale);
			m.postTranslate(dx, dy);
		}
	}

	/**
	 * The size transition's current, from and to values start at the bitmap's own size, so the
	 * default scale in getRelativeMatrix is 1:1.
	 */
	public void setResource(ResourceHolder resHolder) {
		rh = resHolder;
		// Resourceサイズを Size制御値の初期値とする
		size.vCurrent[0] = size.vFrom[0] = size.vTo[0] = rh.s[0];
		size.vCurrent[1] = size.vFrom[1] = size.vTo[1] = rh.s[1];
	}

	public void setLifetime(int lifetime) {
		this.lifetime = lifetime;
	}

	public int getLifetime() {
		return lifetime;
	}

	public int getCurrentTime(){
		return elapsedTime;
	}

	/**
	 * calculate and draw compare this value with durationInEgg and with durationInEgg+lifetime, so
	 * setting it moves the particle forward or back in its schedule.
	 */
	public void setCurrentTime(int currentTime ){
		this.elapsedTime =  currentTime;
	}

	public int getDurationInEgg(){
		return durationInEgg;
	}

	public void startAnimation() { startAnimation(0); }

	/**
	 * The clock restarts at zero and aftermsec becomes the start delay. refresh(0) brings every
	 * transition to its starting state without advancing time, and breathing is then marked true.
	 */
	public void startAnimation(int aftermsec) {
		setCurrentTime(0);
		durationInEgg = aftermsec;
		position.refresh(0);
		color.refresh(0);
		alpha.refresh(0);
		size.refresh(0);
		rotation.refresh(0);
		blinking.refresh(0);
		hue.refresh(0);
		hsbc.refresh(0);
		breathing = true;
	}

	public boolean isBreathing() {
		return breathing;
	}

	public void stopAnimation() {
		breathing = false;
	}

	public ColorMode getColorMode() {
		return colorMode;
	}

	public void setColorMode(ColorMode mode) {
		colorMode = mode;
	}

	public Visibility getVisibility() {
		return visibility;
	}

	public void setVisibility(Visibility visibility) { this.visibility = visibility; }

	public void setBorderX(Border border) {
		borders[0] = border;
	}

	public void setBorderY(Border border) {
		borders[1] = border;
	}

	public void setBorderZ(Border border) { borders[2] = border; }

	public void setOnCalculateListener(OnCalculateListener onCalculateListener) {
		this.onCalculateListener = onCalculateListener;
	}

	public void setOnRecycleListener(OnRecycleListener onRecycleListener) {
		this.onRecycleListener = onRecycleListener;
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public void removeOnCalculateListener() { onCalculateListener = null; }
	public void removeOnRecycleListener() { onRecycleListener = null; }

}
