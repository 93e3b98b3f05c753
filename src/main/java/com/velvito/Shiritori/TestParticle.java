/*
 * Common base for PhysAnim test scenes: it holds the display name and description, keeps the
 * latest surface size, and declares the lifecycle and touch hooks each scene implements.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.view.MotionEvent;

import com.velvito.physanim.PhysAnim;

/**
 * Base of all test particles for Test of PhysAnim.
 */
public abstract class TestParticle {
    public String strName;
    public String strContent;
    protected PhysAnim physAnim;
    protected int surfaceFormat;
    protected int surfaceWidth;
    protected int surfaceHeight;

    protected TestParticle(Context context, PhysAnim physAnim){
        System.gc();
        this.physAnim = physAnim;
        strName = new String("Test of PhysAnim");
        strContent = new String("特に説明はございません。");
        // Clearing every field slot keeps fields from a previous scene from acting; subclasses
        // fill their own slots after this constructor returns.
        for (int f = 0; f < physAnim.fields.length; f++)
            physAnim.fields[f] = null;
    }

    protected void onSurfaceChanged (final int format, final int width, final int height) {
        surfaceFormat = format;
        surfaceWidth = width;
        surfaceHeight = height;
    }

    abstract void onStop();

    abstract void finishTesting();

    abstract void onRestart();

    abstract void putParticle(MotionEvent motionEvent,float viewCenterWidth, float viewCenterHeight);
}
