/*
 * Draws a filled bar from the left edge, as wide as progress divided by max, in the theme's accent
 * colour. setMax and setProgress store their value and invalidate, so onDraw repaints with it.
 */
package com.free.music.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin playback progress bar in the accent colour.
 */
public class ProgressView extends View {

    private final Paint paint = new Paint();
    private int max = 100;
    private int progress = 0;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(new int[]{unnamed.R.attr.colorAccent});
        paint.setColor(a.getColor(0, 0xff888888));
        a.recycle();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (max > 0) {
            // The fraction is clamped to 0..1, so out-of-range progress never overdraws. For
            // example, progress 30, max 120 and width 200 give 0.25 and a 50 px bar.
            float fraction = Math.max(0f, Math.min(1f, progress / (float) max));
            canvas.drawRect(0, 0, getWidth() * fraction, getHeight(), paint);
        }
    }

}
