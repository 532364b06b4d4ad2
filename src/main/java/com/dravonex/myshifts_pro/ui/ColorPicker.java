package com.dravonex.myshifts_pro.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A palette the user touches to pick a colour: hue from left to right, white at the top, the pure
 * hue in the middle and black at the bottom. The strip below the palette shows the picked colour.
 */
public class ColorPicker extends View {
    private int color = Color.BLACK;
    private Bitmap palette;
    private final Paint paint = new Paint();

    public ColorPicker(Context context) {
        super(context);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, width * 3 / 4);
    }

    private int paletteHeight() {
        return getHeight() * 4 / 5;
    }

    /** The colour at x, y of a palette w by h. */
    static int colorAt(float x, float y, int w, int h) {
        float hue = 360f * Math.max(0, Math.min(x, w - 1)) / w;
        float f = 2f * Math.max(0, Math.min(y, h - 1)) / h;
        float[] hsv = {hue, f < 1 ? f : 1, f < 1 ? 1 : 2 - f};
        return Color.HSVToColor(hsv);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = paletteHeight();
        if (w <= 0 || h <= 0) return;
        if (palette == null || palette.getWidth() != w || palette.getHeight() != h) {
            palette = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < w; x++)
                for (int y = 0; y < h; y++)
                    palette.setPixel(x, y, colorAt(x, y, w, h));
        }
        canvas.drawBitmap(palette, 0, 0, null);
        paint.setColor(color);
        canvas.drawRect(0, h, w, getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getY() < paletteHeight()) setColor(colorAt(event.getX(), event.getY(), getWidth(), paletteHeight()));
        return true;
    }
}
