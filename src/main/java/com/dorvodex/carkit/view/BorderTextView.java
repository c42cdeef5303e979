/*
 * Draws the text as usual, then a 2-pixel outline around the whole view, coloured with the current
 * text colour on every draw.
 */
package com.dorvodex.carkit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView with a border drawn in its text colour.
 */
public class BorderTextView extends TextView {
    private Paint mPaint = new Paint();

    public BorderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(getCurrentTextColor());
        // Inset by 1 so that the 2-pixel stroke, which is centred on the edge, stays inside the
        // view.
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, mPaint);
    }
}
