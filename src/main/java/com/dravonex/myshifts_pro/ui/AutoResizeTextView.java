/*
 * Shrinks the text size after each layout until the wrapped text fits the view's inner height,
 * with 8 sp as the floor. Each trial size is measured on a copied paint with a StaticLayout built
 * at the inner width and the view's line spacing. The view's own size is only set once, at the
 * end.
 */
package com.dravonex.myshifts_pro.ui;

import android.content.Context;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/** A TextView that shrinks its text size until the text fits its height. */
public class AutoResizeTextView extends TextView {
    /**
     * This is in sp; it is scaled to pixels with scaledDensity before use.
     */
    private static final float MIN_TEXT_SIZE = 8;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Before the view has a real size there is nothing to fit against.
        if (width <= 0 || height <= 0) return;

        // A copy, so trial sizes don't touch the view's paint until a size is chosen.
        TextPaint paint = new TextPaint(getPaint());
        float size = getTextSize();
        float min = MIN_TEXT_SIZE * getResources().getDisplayMetrics().scaledDensity;
        // The size steps down 1 px at a time. The loop also stops at the floor, even if the text
        // is still too tall there.
        while (size > min && StaticLayout.Builder.obtain(getText(), 0, getText().length(), paint, width)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier()).build().getHeight() > height) {
            size -= 1;
            paint.setTextSize(size);
        }
        // setTextSize triggers a new layout. On that pass the text already fits, so the size is
        // unchanged and no further call happens.
        if (size != getTextSize()) setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
