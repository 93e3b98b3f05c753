/*
 * Wraps a bitmap together with its width and height, which are kept in s as floats. The bitmap is
 * taken straight from the caller, rendered from text with a default or given paint, or built by
 * merging the colour of one bitmap with the alpha of another.
 */
package com.velvito.physanim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class ResourceHolder {
    public Bitmap bitmap;
    /**
     * s[0] is the width and s[1] the height of the bitmap passed to constructorCore; both stay 0
     * if it never runs.
     */
    public float[] s;

    public ResourceHolder(Bitmap bmp) {
        this.s = new float[]{0.0f, 0.0f};
        constructorCore(bmp);
    }

    public ResourceHolder(String text) {
        this.s = new float[]{0.0f, 0.0f};
        constructorCore(bitmapByText(text));
    }

    public ResourceHolder(String text, Paint paint) {
        this.s = new float[]{0.0f, 0.0f};
        constructorCore(bitmapByText(text, paint));
    }

    public ResourceHolder(Context context, String text, Paint paintForeground, Paint paintBackground) {
        this.s = new float[]{0.0f, 0.0f};
        constructorCore(bitmapByText(context, text, paintForeground, paintBackground));
    }

    /**
     * RGB comes from bmpForImage and alpha from bmpForAlpha; for example, 0xFF112233 with
     * 0x80FFFFFF gives 0x80112233. If either bitmap is null, bitmap stays null and s stays 0,0. If
     * the sizes differ, bitmap is bmpForImage unchanged.
     */
    public ResourceHolder(Bitmap bmpForImage, Bitmap bmpForAlpha) {
        this.s = new float[]{0.0f, 0.0f};
        if (bmpForImage != null && bmpForAlpha != null) {
            constructorCore(bmpForImage);
            if (this.s[0] == bmpForAlpha.getWidth() && this.s[1] == bmpForAlpha.getHeight()) {
                int length = (int) (this.s[0] * this.s[1]);
                int[] imagePixels = new int[length];
                int[] alphaPixels = new int[length];
                int[] newPixels = new int[length];
                bmpForImage.getPixels(imagePixels, 0, (int) this.s[0], 0, 0, (int) this.s[0], (int) this.s[1]);
                bmpForAlpha.getPixels(alphaPixels, 0, (int) this.s[0], 0, 0, (int) this.s[0], (int) this.s[1]);
                for (int i = 0; i < length; i++) {
                    newPixels[i] = (0x00FFFFFF & imagePixels[i]) | (0xFF000000 & alphaPixels[i]);
                }
                this.bitmap = Bitmap.createBitmap(newPixels, (int) this.s[0], (int) this.s[1], Bitmap.Config.ARGB_4444);
            }
        }
    }

    private void constructorCore(Bitmap bmp) {
        this.bitmap = bmp;
        this.s[0] = bmp.getWidth();
        this.s[1] = bmp.getHeight();
    }

    /**
     * Uses white, anti-aliased, 22-pixel text by default.
     */
    public Bitmap bitmapByText(String txt) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTextSize(22.0f);
        return bitmapByText(txt, paint);
    }

    /**
     * The bitmap is the text's advance width by the font's top-to-bottom height, plus a 1-pixel
     * margin on each side. The baseline sits at margin + |ascent| so ascenders fit inside.
     */
    public Bitmap bitmapByText(String txt, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(txt, 0, txt.length(), rect);
        Paint.FontMetrics fm = paint.getFontMetrics();
        int textWidth = (int) paint.measureText(txt);
        int fmHeight = (int) (Math.abs(fm.top) + fm.bottom);
        int margin = 1;
        Bitmap bmp = Bitmap.createBitmap(textWidth + (margin * 2), fmHeight + (margin * 2), Bitmap.Config.ARGB_4444);
        new Canvas(bmp).drawText(txt, margin, margin + Math.abs(fm.ascent), paint);
        return bmp;
    }

    /**
     * Size is measured with the background paint. The background is drawn first and the foreground
     * over it at the same position, so the background shows only where it extends past the
     * foreground.
     */
    public Bitmap bitmapByText(Context context, String txt, Paint paintForeground, Paint paintBackground) {
        Rect rect = new Rect();
        paintBackground.getTextBounds(txt, 0, txt.length(), rect);
        Paint.FontMetrics fm = paintBackground.getFontMetrics();
        int textWidth = (int) paintBackground.measureText(txt);
        int fmHeight = (int) (Math.abs(fm.top) + fm.bottom);
        int margin = 1;
        Bitmap bmp = Bitmap.createBitmap(textWidth + (margin * 2), fmHeight + (margin * 2), Bitmap.Config.ARGB_4444);
        Canvas cv = new Canvas(bmp);
        cv.drawText(txt, margin, margin + Math.abs(fm.ascent), paintBackground);
        cv.drawText(txt, margin, margin + Math.abs(fm.ascent), paintForeground);
        return bmp;
    }
}
