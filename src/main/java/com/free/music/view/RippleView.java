/*
 * A FrameLayout that takes the theme's selectableItemBackground as its foreground, so press
 * feedback draws over its children. It is made clickable so it receives the touches that show it.
 */
package com.free.music.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Clickable row container that shows the theme's touch feedback over its content.
 */
public class RippleView extends FrameLayout {

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        setForeground(a.getDrawable(0));
        a.recycle();
        setClickable(true);
    }

}
