/*
 * Wraps another drawable and recolours it with a SRC_IN colour filter, so the icon keeps its shape
 * and alpha but takes one flat colour. The framework calls onStateChange whenever the host view's
 * state set changes. That method picks the accent or normal colour, and applyColor installs the
 * filter and requests a redraw. Bounds, size, drawing and alpha all go to the wrapped icon.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws an icon in the normal colour, and in the accent colour while pressed, focused or selected.
 */
public class TintedIconDrawable extends Drawable {

    /**
     * Held as the mutate() result, so the colour filters set here do not spread to other drawables
     * loaded from the same resource.
     */
    private final Drawable icon;
    private final int normalColor;
    private final int accentColor;
    /**
     * The colour now in the filter; it starts as normalColor and lets applyColor skip repeats.
     */
    private int color;

    public TintedIconDrawable(Drawable icon, int normalColor, int accentColor) {
        this.icon = icon.mutate();
        this.normalColor = normalColor;
        this.accentColor = accentColor;
        this.color = normalColor;
        icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Returns true only when the colour really changed, which is what onStateChange must report.
     * An unchanged colour leaves the filter alone and requests no redraw.
     */
    private boolean applyColor(int newColor) {
        if (color == newColor) {
            return false;
        }
        color = newColor;
        icon.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        invalidateSelf();
        return true;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // One of pressed, focused or selected is enough. {state_enabled, state_pressed} gives
        // accentColor, while {state_enabled} alone gives normalColor.
        boolean active = false;
        for (int s : state) {
            if (s == android.R.attr.state_pressed || s == android.R.attr.state_focused
                    || s == android.R.attr.state_selected) {
                active = true;
            }
        }
        return applyColor(active ? accentColor : normalColor);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        icon.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return icon.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return icon.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        icon.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        icon.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        icon.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, without asking the icon.
        return PixelFormat.TRANSLUCENT;
    }

}
