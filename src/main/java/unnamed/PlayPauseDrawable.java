/*
 * Draws the icon as two closed four-point polygons whose corners are blended between play and
 * pause positions by a single progress value. animateTo flips the playing flag and moves progress
 * to its new end, either through a short ValueAnimator that redraws on each frame or at once, and
 * draw rebuilds the path from progress every time. The colour changes in onStateChange, which the
 * view calls because isStateful returns true.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Play/pause button icon: a play triangle that morphs into pause bars while playing. Drawn in the
 * normal colour, and in the accent colour while pressed or focused.
 */
public class PlayPauseDrawable extends Drawable {

    /**
     * Tells whether the icon already shows the right state.
     */
    public interface StateCallback {
        boolean check();
    }

    // Corner points (x, y as fractions of the bounds) of the two halves: play, then pause.
    private static final float[] PLAY_LEFT = {0.28f, 0.2f, 0.54f, 0.35f, 0.54f, 0.65f, 0.28f, 0.8f};
    /**
     * The play triangle is split into two quads so each can morph into one pause bar; the right
     * quad repeats its tip point so it also has four corners.
     */
    private static final float[] PLAY_RIGHT = {0.54f, 0.35f, 0.8f, 0.5f, 0.8f, 0.5f, 0.54f, 0.65f};
    private static final float[] PAUSE_LEFT = {0.25f, 0.2f, 0.42f, 0.2f, 0.42f, 0.8f, 0.25f, 0.8f};
    private static final float[] PAUSE_RIGHT = {0.58f, 0.2f, 0.75f, 0.2f, 0.75f, 0.8f, 0.58f, 0.8f};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused across draws and reset each time, so draw allocates nothing.
     */
    private final Path path = new Path();
    private final int normalColor;
    private final int accentColor;

    /**
     * Target state, flipped as soon as animateTo runs, before any animation ends.
     */
    private boolean playing = false;
    // 0 shows play, 1 shows pause.
    private float progress = 0f;
    /**
     * The running animation, kept so a new animateTo can cancel it; since the next one starts from
     * the current progress, a reversal midway carries on from where the icon is.
     */
    private ValueAnimator animator;

    public PlayPauseDrawable(int normalColor, int accentColor) {
        this.normalColor = normalColor;
        this.accentColor = accentColor;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(normalColor);
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Switches to the other state unless the callback says the shown one is right; animated when
     * asked, else at once.
     */
    public void animateTo(boolean animate, StateCallback callback) {
        // A callback returning true means the icon is already right, and nothing changes.
        if (callback != null && callback.check()) {
            return;
        }

        playing = !playing;
        if (animator != null) {
            animator.cancel();
        }

        float target = playing ? 1f : 0f;
        if (animate) {
            // Starts from the current progress, not 0 or 1, e.g. reversing at 0.4 animates from
            // 0.4 down to 0.
            animator = ValueAnimator.ofFloat(progress, target);
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (Float) animation.getAnimatedValue();
                    invalidateSelf();
                }
            });
            animator.start();
        } else {
            // Jumps straight to the end value and redraws once.
            progress = target;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        path.reset();
        addShape(bounds, PLAY_LEFT, PAUSE_LEFT);
        addShape(bounds, PLAY_RIGHT, PAUSE_RIGHT);
        canvas.drawPath(path, paint);
    }

    private void addShape(Rect bounds, float[] from, float[] to) {
        for (int i = 0; i < from.length; i += 2) {
            // Each corner is a linear blend, e.g. the first left corner's x at progress 0.5 is
            // 0.28 + (0.25 - 0.28) × 0.5 = 0.265 of the width, offset by the left edge.
            float x = bounds.left + bounds.width() * (from[i] + (to[i] - from[i]) * progress);
            float y = bounds.top + bounds.height() * (from[i + 1] + (to[i + 1] - from[i + 1]) * progress);
            // The first point starts a new contour, so the two halves stay separate shapes within
            // one path.
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean active = false;
        for (int s : state) {
            // Pressed or focused anywhere in the state set switches to the accent colour.
            if (s == android.R.attr.state_pressed || s == android.R.attr.state_focused) {
                active = true;
            }
        }
        int color = active ? accentColor : normalColor;
        // Returns false when the colour is unchanged, so no redraw is requested.
        if (paint.getColor() == color) {
            return false;
        }
        paint.setColor(color);
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because much of the bounds is left undrawn and alpha can be set.
        return PixelFormat.TRANSLUCENT;
    }

}
