/*
 * Runs a fixed-size particle and wavelet simulation on an Android surface and draws it in layers.
 * Particles and wavelets are created up front and handed out and taken back through stacks of free
 * indices, so no objects are created per frame. surfaceChanged must run before draw, because it
 * creates the two offscreen bitmaps, the world bounds and the mesh. calculate then advances one
 * step, rebuilding the SPH neighbour grid first. draw renders the layers up to the wavelet layer
 * into a bitmap that is warped through the mesh while wavelets live, then the remaining layers
 * into an unwarped bitmap drawn on top.
 */
package com.velvito.physanim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.FloatMath;
import android.view.MotionEvent;

public class PhysAnim {
  public enum UnitXYZ {
    PIXEL,
    DIP,
    DP
  }

  private enum Status {
    TAPPED,
    WAIT_TAP
  }

  /**
   * Default margin, as a fraction of the surface size, by which the simulated world extends past
   * the screen edges.
   */
  private static final float MARGIN_RATIO = 0.5f;
  private static final float PI = 3.141592653589793f;
  private boolean isDefined = false;
  private float marginRatio = MARGIN_RATIO;
  private Bitmap bitmapAboveWavelets = null;
  private Bitmap bitmapUnderWavelets = null;
  /**
   * Set by destroy; once true, calculate and draw do nothing.
   */
  private boolean isFinishing = false;
  public Layer[] layers;
  /**
   * Holds indices of free slots in particles; entries below particlesStackPointer are free, so the
   * pointer equals the number of free slots.
   */
  private int[] particlesStack;
  protected Particle[] particles;
  private int particlesStackPointer;
  public Field[] fields;
  public float perspectiveEnhancer;
  public double perspectiveCoefficient;
  private int persistence;
  private float displayMetricsDensity;
  /**
   * Same free-slot scheme as particlesStack, applied to wavelets.
   */
  private int[] waveletsStack;
  public Wavelet[] wavelets;
  private int waveletsStackPointer;
  public float[] pMin;
  public float[] pMax;
  public int vanishingPointX;
  public int vanishingPointY;
  private int layerIndex;
  private int layerIndexOfWavelets;
  private int surfaceFormat;
  public int surfaceWidth;
  public int surfaceHeight;
  private Canvas canvasAboveWavelets;
  private Canvas canvasUnderWavelets;
  private Particle particleTemp;
  private int gridX;
  private int gridY;
  private int meshMaxOnShorterEdge;
  public int meshXMax;
  public int meshYMax;
  public float[] meshVerts;
  /**
   * Scratch values reused by resetMeshVerts and onTouchEvent instead of per-call locals.
   */
  private int pos;
  private float sx;
  private float sy;
  private int ix;
  private int iy;
  private float x;
  private float y;
  public int waveletMax;
  private float meshPitch;
  private float dx;
  private float dy;
  private float angle;
  private float cosAngle;
  private float sinAngle;
  private float xMapping;
  private float yMapping;
  private boolean in;

  /**
   * Every slot is filled here and every index pushed on its stack, so all particles and wavelets
   * start free. A non-positive mesh size falls back to 10 cells on the shorter edge.
   */
  public PhysAnim(int particlesMax, int fieldsMax, int layersMax, int waveletsMax, int theMeshMaxOnShorterEdge) {
    int i;
    this.layers = new Layer[layersMax];
    for (i = 0; i < layersMax; i++) {
      this.layers[i] = new Layer(particlesMax);
      // Sorting starts disabled on each layer; draw still calls sort on every layer each frame.
      this.layers[i].setEnableSorting(false);
    }
    this.particlesStack = new int[particlesMax];
    this.particles = new Particle[particlesMax];
    for (i = 0; i < this.particles.length; i++) {
      this.particlesStack[i] = i;
      this.particles[i] = new Particle(this);
    }
    this.particlesStackPointer = particlesMax;
    this.fields = new Field[fieldsMax];
    this.perspectiveEnhancer = 1.0f;
    this.persistence = 0;
    this.displayMetricsDensity = 1.0f;
    this.waveletsStack = new int[waveletsMax];
    this.wavelets = new Wavelet[waveletsMax];
    for (i = 0; i < this.wavelets.length; i++) {
      this.waveletsStack[i] = i;
      this.wavelets[i] = new Wavelet(this);
    }
    this.waveletsStackPointer = waveletsMax;
    this.meshMaxOnShorterEdge = theMeshMaxOnShorterEdge <= 0 ? 10 : theMeshMaxOnShorterEdge;
  }

  public boolean isDefinedSurface() {
    return this.isDefined;
  }

  /**
   * If the surface already exists, bitmaps, bounds and mesh are rebuilt at once through
   * surfaceChanged.
   */
  public void setMarginRatio(float marginRatio) {
    this.marginRatio = marginRatio;
    if (this.isDefined) {
      surfaceChanged(this.surfaceFormat, this.surfaceWidth, this.surfaceHeight);
    }
  }

  public void resetMarginRatio() {
    setMarginRatio(MARGIN_RATIO);
  }

  public void setWaveletsLayer(int layer) {
    if (layer < 0) {
      layer = 0;
    }
    // Clamps into [0, layers.length - 1]; layers at or below this index are drawn under the
    // wavelet distortion.
    this.layerIndexOfWavelets = layer >= this.layers.length ? this.layers.length - 1 : layer;
  }

  /**
   * Allocates two ARGB_4444 bitmaps the size of the surface, one for layers under the wavelets and
   * one for layers above.
   */
  public void surfaceChanged(int format, int width, int height) {
    this.isDefined = true;
    this.surfaceFormat = format;
    this.surfaceWidth = width;
    this.surfaceHeight = height;
    System.gc();
    this.bitmapAboveWavelets = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
    this.canvasAboveWavelets = new Canvas(this.bitmapAboveWavelets);
    this.bitmapUnderWavelets = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
    this.canvasUnderWavelets = new Canvas(this.bitmapUnderWavelets);
    // With marginRatio 0.5 and width 480, x spans -120 to 600 (a quarter of the width past each
    // edge) and z spans -360 to 360; perspectiveCoefficient becomes 1.5 / 1.25 = 1.2.
    this.pMin = new float[]{width * (0.0f - (this.marginRatio * 0.5f)), height * (0.0f - (this.marginRatio * 0.5f)), (width * (-1.0f - this.marginRatio)) * 0.5f};
    this.pMax = new float[]{width * (1.0f + (this.marginRatio * 0.5f)), height * (1.0f + (this.marginRatio * 0.5f)), (width * (1.0f + this.marginRatio)) * 0.5f};
    this.perspectiveCoefficient = ((double) (1.0f + this.marginRatio)) / (1.0f + (this.marginRatio * 0.5f));
    this.vanishingPointX = width / 2;
    this.vanishingPointY = height / 2;
    // Cells are square with side meshPitch: the shorter edge gets exactly meshMaxOnShorterEdge
    // cells and the longer edge one extra to cover the remainder. For 480x800 with 10 cells: pitch
    // 48, meshXMax 10, meshYMax 800/48 = 16, plus 1 = 17.
    if (width > height) {
      this.meshPitch = ((float) height) / this.meshMaxOnShorterEdge;
      this.meshXMax = ((int) (width / this.meshPitch)) + 1;
      this.meshYMax = this.meshMaxOnShorterEdge;
    } else {
      this.meshPitch = ((float) width) / this.meshMaxOnShorterEdge;
      this.meshXMax = this.meshMaxOnShorterEdge;
      this.meshYMax = ((int) (height / this.meshPitch)) + 1;
    }
    // One x,y pair per mesh corner, so (meshXMax+1)*(meshYMax+1) points; in the example 11*18*2 =
    // 396 floats.
    this.meshVerts = new float[((this.meshXMax + 1) * (this.meshYMax + 1)) * 2];
    for (int i = 0; i < ((this.meshXMax + 1) * (this.meshYMax + 1)) * 2; i++) {
      this.meshVerts[i] = 0.0f;
    }
    for (int l = 0; l < this.layers.length; l++) {
      if (this.layers[l].isEnableSPH()) {
        // Clears every particle's particleNext link before the old grid is replaced, so no chain
        // survives into the new grid.
        if (this.layers[l].grid != null) {
          resetGrid();
        }
        // The neighbour grid has one cell per mesh cell, not per vertex.
        this.layers[l].grid = new Particle[this.meshXMax][this.meshYMax];
        for (int ix = 0; ix < this.meshXMax; ix++) {
          for (int iy = 0; iy < this.meshYMax; iy++) {
            this.layers[l].grid[ix][iy] = null;
          }
        }
      }
    }
  }

  /**
   * Returns true only when at least one layer uses SPH and every SPH layer has a grid. In that
   * case all particleNext links and all grid cells are null, ready for updateGrid.
   */
  public boolean resetGrid() {
    boolean isThereAnySPHLayer = isThereAnySPHLayer();
    if (this.particles == null) {
      return false;
    }
    if (!isThereAnySPHLayer) {
      return isThereAnySPHLayer;
    }
    for (int i = 0; i < this.particles.length; i++) {
      if (this.particles[i] != null) {
        this.particles[i].particleNext = null;
      }
    }
    for (int l = 0; l < this.layers.length; l++) {
      if (this.layers[l].isEnableSPH()) {
        if (this.layers[l].grid == null) {
          return false;
        }
        for (int ix = 0; ix < this.layers[l].grid.length; ix++) {
          for (int iy = 0; iy < this.layers[l].grid[ix].length; iy++) {
            this.layers[l].grid[ix][iy] = null;
          }
        }
      }
    }
    return isThereAnySPHLayer;
  }

  private boolean isThereAnySPHLayer() {
    if (this.layers == null) {
      return false;
    }
    boolean canReset = false;
    for (int l = 0; l < this.layers.length; l++) {
      canReset |= this.layers[l].isEnableSPH();
    }
    return canReset;
  }

  /**
   * Builds a singly linked list per cell. Each live SPH particle is pushed onto the head of its
   * cell in its own layer, with particleNext pointing to the previous head. Because resetGrid
   * nulled all links, the first particle placed in a cell ends its list.
   */
  public void updateGrid() {
    if (resetGrid()) {
      for (int i = 0; i < this.particles.length; i++) {
        if (this.particles[i].isBreathing() && this.particles[i].isSPH) {
          this.gridX = getXonGrid(this.particles[i].position.vCurrent[0]);
          this.gridY = getYonGrid(this.particles[i].position.vCurrent[1]);
          this.layerIndex = this.particles[i].getLayerIndex();
          if (this.layers[this.layerIndex].grid[this.gridX][this.gridY] == null) {
            this.layers[this.layerIndex].grid[this.gridX][this.gridY] = this.particles[i];
          } else {
            this.particles[i].particleNext = this.layers[this.layerIndex].grid[this.gridX][this.gridY];
            this.layers[this.layerIndex].grid[this.gridX][this.gridY] = this.particles[i];
          }
        }
      }
    }
  }

  /**
   * Maps a coordinate to a column, clamping positions outside the surface to the edge cells. For
   * pitch 48, x = 100 gives 2 and x = -30 gives 0. Returns 0 until the mesh exists.
   */
  public int getXonGrid(float x) {
    if (this.meshPitch == 0.0f) {
      return 0;
    }
    int ix = (int) (x / this.meshPitch);
    if (ix < 0) {
      ix = 0;
    }
    if (ix >= this.meshXMax) {
      return this.meshXMax - 1;
    }
    return ix;
  }

  /**
   * Row counterpart of getXonGrid, clamped to [0, meshYMax - 1].
   */
  public int getYonGrid(float y) {
    if (this.meshPitch == 0.0f) {
      return 0;
    }
    int iy = (int) (y / this.meshPitch);
    if (iy < 0) {
      iy = 0;
    }
    if (iy >= this.meshYMax) {
      return this.meshYMax - 1;
    }
    return iy;
  }

  public int getPersistence() {
    return this.persistence;
  }

  /**
   * Clamped to 0..255. draw uses it as the alpha of a white MULTIPLY fill, so each frame scales
   * the previous pixels by persistence/255 (128 roughly halves the trails per frame). A value of 0
   * clears the bitmaps outright.
   */
  public void setPersistence(int persistence) {
    if (persistence < 0) {
      persistence = 0;
    }
    if (persistence > 255) {
      persistence = 255;
    }
    this.persistence = persistence;
  }

  /**
   * Density stays 1.0 until this is called, so dip and pixel values are equal.
   */
  public void setDisplayMetricsDensity(Context context) {
    this.displayMetricsDensity = context.getResources().getDisplayMetrics().density;
  }

  public float getPixelFromDip(float dip) {
    return this.displayMetricsDensity * dip;
  }

  public float getDipFromPixel(float pixel) {
    return pixel / this.displayMetricsDensity;
  }

  /**
   * PIXEL passes through unchanged, while DIP and DP are scaled by density; for example, 10 dp at
   * density 2.0 gives 20 px.
   */
  public float getPixelFromSpecifiedUnit(float specifiedUnit, UnitXYZ unit) {
    switch (unit) {
      case DIP:
      case DP:
        specifiedUnit = getPixelFromDip(specifiedUnit);
        break;
    }
    return specifiedUnit;
  }

  public float getSpecifiedUnitFromPixel(float pixel, UnitXYZ unit) {
    switch (unit) {
      case DIP:
      case DP:
        pixel = getDipFromPixel(pixel);
        break;
    }
    return pixel;
  }

  /**
   * Order matters: the grid is rebuilt from current positions before particles step, and the mesh
   * is reset to an even lattice before wavelets step. A particle or wavelet whose calculate
   * returns 1 has its index pushed back onto its free stack.
   */
  public void calculate(int computationalTimeSpan) {
    if (!this.isFinishing) {
      updateGrid();
      for (int i = 0; i < this.particles.length; i++) {
        if (this.particles[i].isBreathing() && this.particles[i].calculate(computationalTimeSpan) == 1) {
          removeParticle(i);
        }
      }
      resetMeshVerts();
      for (int j = 0; j < this.wavelets.length; j++) {
        if (this.wavelets[j].isBreathing() && this.wavelets[j].calculate(computationalTimeSpan) == 1) {
          removeWavelet(j);
        }
      }
    }
  }

  /**
   * Concatenates each slot's debugV text as "[index]text, " for every slot, live or not.
   */
  public String debugVs() {
    String ret = "";
    for (int i = 0; i < this.particles.length; i++) {
      ret += String.format("[%d]%s, ", i, this.particles[i].debugV());
    }
    return ret;
  }

  public String debugLTs() {
    String ret = "";
    for (int i = 0; i < this.particles.length; i++) {
      ret += String.format("[%d]%s, ", i, this.particles[i].debugLT());
    }
    return ret;
  }

  /**
   * Nothing is live when every index is back on the free stack.
   */
  public boolean isNoWavelet() {
    return this.waveletsStackPointer == this.wavelets.length;
  }

  public boolean isNoParticle() {
    return this.particlesStackPointer == this.particles.length;
  }

  /**
   * Lays out vertices row by row from (0,0) to (width,height), stepping width/meshXMax and
   * height/meshYMax. For 480x800 with a 10x17 mesh, the steps are 48 and about 47.06.
   */
  private void resetMeshVerts() {
    if (isDefinedSurface()) {
      this.pos = 0;
      this.sx = ((float) this.surfaceWidth) / this.meshXMax;
      this.sy = ((float) this.surfaceHeight) / this.meshYMax;
      this.y = 0.0f;
      this.iy = 0;
      while (this.iy <= this.meshYMax) {
        this.x = 0.0f;
        this.ix = 0;
        while (this.ix <= this.meshXMax) {
          this.meshVerts[this.pos++] = this.x;
          this.meshVerts[this.pos++] = this.y;
          this.x += this.sx;
          this.ix++;
        }
        this.y += this.sy;
        this.iy++;
      }
    }
  }

  /**
   * Within each bitmap, layers are sorted and walked from moveBackSide forward, so later particles
   * paint over earlier ones.
   */
  public void draw(Canvas canvas) {
    if (!this.isFinishing) {
      int l;
      if (this.persistence == 0) {
        this.canvasAboveWavelets.drawColor(0, PorterDuff.Mode.CLEAR);
        this.canvasUnderWavelets.drawColor(0, PorterDuff.Mode.CLEAR);
      } else {
        this.canvasAboveWavelets.drawColor(Color.argb(this.persistence, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
        this.canvasUnderWavelets.drawColor(Color.argb(this.persistence, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
      }
      for (l = 0; l <= this.layerIndexOfWavelets; l++) {
        this.layers[l].sort();
        this.particleTemp = this.layers[l].moveBackSide();
        while (this.particleTemp != null) {
          if (this.particleTemp.isBreathing()) {
            this.particleTemp.draw(this.canvasUnderWavelets);
          }
          this.particleTemp = this.layers[l].moveForward();
        }
      }
      // With no live wavelet, the under bitmap is copied directly and the mesh warp is skipped.
      if (isNoWavelet()) {
        canvas.drawBitmap(this.bitmapUnderWavelets, 0.0f, 0.0f, null);
      } else {
        canvas.drawBitmapMesh(this.bitmapUnderWavelets, this.meshXMax, this.meshYMax, this.meshVerts, 0, null, 0, null);
      }
      for (l = this.layerIndexOfWavelets + 1; l < this.layers.length; l++) {
        this.layers[l].sort();
        this.particleTemp = this.layers[l].moveBackSide();
        while (this.particleTemp != null) {
          if (this.particleTemp.isBreathing()) {
            this.particleTemp.draw(this.canvasAboveWavelets);
          }
          this.particleTemp = this.layers[l].moveForward();
        }
      }
      canvas.drawBitmap(this.bitmapAboveWavelets, 0.0f, 0.0f, null);
    }
  }

  public Bitmap getBitmapUnderWavelets() {
    return this.bitmapUnderWavelets;
  }

  public Bitmap getBitmapAboveWavelets() {
    return this.bitmapAboveWavelets;
  }

  /**
   * Pops a free slot, or returns null when the pool is exhausted.
   */
  public Particle getNewParticle() {
    if (this.particlesStackPointer > 0) {
      return this.particles[this.particlesStack[--this.particlesStackPointer]];
    }
    return null;
  }

  public Wavelet getNewWavelet() {
    if (this.waveletsStackPointer > 0) {
      return this.wavelets[this.waveletsStack[--this.waveletsStackPointer]];
    }
    return null;
  }

  /**
   * Pushes index i back as free; the index must currently be in use, or the stack would hold it
   * twice.
   */
  private void removeParticle(int i) {
    this.particlesStack[this.particlesStackPointer] = i;
    this.particlesStackPointer++;
  }

  private void removeWavelet(int i) {
    this.waveletsStack[this.waveletsStackPointer] = i;
    this.waveletsStackPointer++;
  }

  /**
   * Zeroes the lifetime of every live particle and frees its slot.
   */
  public void removeParticles() {
    for (int i = 0; i < this.particles.length; i++) {
      if (this.particles[i].isBreathing()) {
        this.particles[i].setLifetime(0);
        removeParticle(i);
      }
    }
  }

  /**
   * Also restores the undistorted mesh.
   */
  public void removeWavelets() {
    for (int i = 0; i < this.wavelets.length; i++) {
      if (this.wavelets[i].isBreathing()) {
        this.wavelets[i].setLifetime(0);
        removeWavelet(i);
      }
    }
    resetMeshVerts();
  }

  /**
   * Scans layers from index 0 and stops at the first layer that does not enable touching. Within
   * each layer it starts at moveFrontSide, and the first live clickable particle containing the
   * touch gets lifetime 0. Always returns true.
   */
  public boolean onTouchEvent(MotionEvent event) {
    float touchX = event.getX();
    float touchY = event.getY();
    for (int l = 0; l < this.layers.length && this.layers[l].isEnableTouching(); l++) {
      this.particleTemp = this.layers[l].moveFrontSide();
      while (this.particleTemp != null) {
        if (this.particleTemp.isBreathing() && this.particleTemp.clickableMode != Particle.ClickableMode.none) {
          this.in = false;
          // The offset from the particle centre is rotated by its rotation (degrees converted to
          // radians) and divided by size, so each size component is the half-extent that maps to
          // 1. Example: centre (100,100), size (20,20), rotation 0 and touch (115,110) give
          // xMapping 0.75 and yMapping -0.5; 0.8125 < 1, so an incircle particle is hit.
          this.angle = (this.particleTemp.rotation.vCurrent[0] * PI) / 180.0f;
          this.cosAngle = FloatMath.cos(this.angle);
          this.sinAngle = FloatMath.sin(this.angle);
          this.dx = touchX - this.particleTemp.position.vCurrent[0];
          this.dy = touchY - this.particleTemp.position.vCurrent[1];
          this.xMapping = ((this.cosAngle * this.dx) + (this.sinAngle * this.dy)) / this.particleTemp.size.vCurrent[0];
          this.yMapping = ((this.sinAngle * this.dx) - (this.cosAngle * this.dy)) / this.particleTemp.size.vCurrent[1];
          switch (this.particleTemp.clickableMode) {
            case circumcircle:
              // A radius of sqrt(2) in mapped units passes through the corners of the unit square.
              if ((this.xMapping * this.xMapping) + (this.yMapping * this.yMapping) >= 2.0f) {
                break;
              }
              this.in = true;
              break;
            case incircle:
              if ((this.xMapping * this.xMapping) + (this.yMapping * this.yMapping) >= 1.0f) {
                break;
              }
              this.in = true;
              break;
            case rectangle:
              // A point is inside the rectangle when both |x| and |y| are below 1.
              float ax = this.xMapping < 0.0f ? -this.xMapping : this.xMapping;
              float ay = this.yMapping < 0.0f ? -this.yMapping : this.yMapping;
              if (ax >= 1.0f || ay >= 1.0f) {
                break;
              }
              this.in = true;
              break;
            default:
              this.in = false;
              break;
          }
          if (this.in) {
            // Leaves particleTemp on the hit particle so it can be retired below.
            break;
          }
        }
        this.particleTemp = this.layers[l].moveForward();
      }
      if (this.in && this.particleTemp != null) {
        this.particleTemp.setLifetime(0);
      }
    }
    return true;
  }

  /**
   * After isFinishing is set, live particles go back to the pool and every slot and its property
   * references are nulled. Wavelets are then freed and their stack dropped.
   */
  public void destroy() {
    this.isFinishing = true;
    for (int i = 0; i < this.particles.length; i++) {
      if (this.particles[i].isBreathing()) {
        removeParticle(i);
      }
      this.particles[i].alpha = null;
      this.particles[i].blinking = null;
      this.particles[i].color = null;
      this.particles[i].hue = null;
      this.particles[i].hsbc = null;
      this.particles[i].position = null;
      this.particles[i].rotation = null;
      this.particles[i].size = null;
      this.particles[i] = null;
    }
    this.particlesStack = null;
    removeWavelets();
    this.waveletsStack = null;
  }
}
