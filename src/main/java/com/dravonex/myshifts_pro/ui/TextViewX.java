package com.dravonex.myshifts_pro.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Draws a TextView with an optional rounded-rect frame and marks, driven by public flags that
 * callers set before the view redraws. onDraw paints the frame layers first, then a cross, a
 * single diagonal or a comment dot. It draws the text last via super.onDraw, so the text sits on
 * top. The background color is kept locally and is painted only inside the frame.
 */
public class TextViewX extends TextView {

    Paint paint = new Paint();
    public boolean DrawCross = false;
    public boolean DrawSingle = false;
    public boolean DrawComment = false;
    public boolean DrawSelected = false;
    public int DrawRect = 0;
    public int corner = 10;
    /**
     * Held here instead of being passed to the superclass, so it only fills the inner rounded rect
     * when DrawRect > 0; otherwise it is not drawn at all.
     */
    private int mBackgroundColor = Color.WHITE;

    public TextViewX(Context context) {
        super(context);
    }

    public TextViewX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewX(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Wrapped in save and restore, so nothing drawn here leaves the canvas state changed for
        // later drawing.
        canvas.save();

        if (DrawSelected) {
            // Filled rounded rects are stacked from outer to inner to leave rims: at width 100 and
            // height 40, red spans 0–100, black 3–97 and background 4–96, giving a 3px red rim and
            // a 1px black line. DrawRect gates this and sets the stroke width.
            if (DrawRect > 0) {
                paint.setStrokeWidth(DrawRect);
                paint.setColor(Color.RED);

                RectF r = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
                canvas.drawRoundRect(r, corner, corner, paint);

                //Draw black
                paint.setColor(Color.BLACK);
                r = new RectF(3, 3, canvas.getWidth() - 3, canvas.getHeight() - 3);
                canvas.drawRoundRect(r, corner, corner, paint);

                //Draw background
                paint.setColor(mBackgroundColor);
                r = new RectF(4, 4, canvas.getWidth() - 4, canvas.getHeight() - 4);
                canvas.drawRoundRect(r, corner, corner, paint);
            }
        } else {
            if (DrawRect > 0) {
                paint.setStrokeWidth(DrawRect);
                paint.setColor(Color.GRAY);
                // The gray and black rects share origin (2,2), so gray shows only as a 2px strip
                // along the right and bottom edges.
                RectF r = new RectF(2, 2, canvas.getWidth(), canvas.getHeight());
                canvas.drawRoundRect(r, corner, corner, paint);

                //Draw black
                paint.setColor(Color.BLACK);
                r = new RectF(2, 2, canvas.getWidth() - 2, canvas.getHeight() - 2);
                canvas.drawRoundRect(r, corner, corner, paint);


                //Draw background
                paint.setColor(mBackgroundColor);
                r = new RectF(4, 4, canvas.getWidth() - 4, canvas.getHeight() - 4);
                canvas.drawRoundRect(r, corner, corner, paint);
            }
        }
        if (DrawCross) {
            paint.setStrokeWidth(2);
            paint.setColor(Color.BLACK);
            // With corner 10 the lines are inset 5px, from (5,5) to (w-5,h-5) and from (w-5,5) to
            // (5,h-5).
            canvas.drawLine(corner/2, corner/2, canvas.getWidth() - corner/2, canvas.getHeight() - corner/2, paint);
            canvas.drawLine(canvas.getWidth() - corner/2,corner/2, corner/2, canvas.getHeight() - corner/2, paint);

        }


        if (DrawSingle) {
            paint.setStrokeWidth(2);
            paint.setColor(Color.BLACK);

            // Only the top-right to bottom-left stroke of the cross is drawn.
            canvas.drawLine(canvas.getWidth() - corner/2,corner/2, corner/2, canvas.getHeight() - corner/2, paint);

        }

        if (DrawComment) {
            paint.setColor(Color.BLACK);
            // Integer math puts the center at (15,15) for corner 10; a radius-12 black disc under
            // a radius-10 red one leaves a 2px black ring.
            canvas.drawCircle((corner/2) + corner, (corner/2) + corner, corner + 2, paint);
            paint.setColor(Color.RED);
            canvas.drawCircle((corner/2) + corner, (corner/2) + corner, corner, paint);

        }



        // Called after the decorations, so the text is drawn over them.
        super.onDraw(canvas);
        canvas.restore();
    }
}
