/*
 * Draws a handle at the right edge that follows the attached RecyclerView's scroll position.
 * Dragging inside the rightmost touchWidth strip scrolls the list so that the finger's fraction of
 * this view's height selects the same fraction of the adapter's rows. handleTop is written both by
 * list-driven updates, from scroll events and size changes, and by touch-driven scrollTo. The
 * dragging flag decides which of the two wins. Nothing is drawn or dragged until setRecyclerView
 * has been called with a list whose content is taller than its viewport.
 */
package com.free.music.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.SectionProvider;

/**
 * A draggable handle at the right edge of a RecyclerView. While it is dragged, a bubble beside it
 * shows the section name of the row at the handle, taken from a SectionProvider adapter.
 */
public class FastScroller extends View {

    public interface OnFastScrollListener {

        void onFastScrollStart();

        void onFastScrollStop();

    }

    /**
     * The paints and the rect are created once and reused in onDraw, so drawing allocates nothing.
     */
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * Sizes are in pixels, converted from dp in the constructor.
     */
    private final int handleWidth;
    private final int handleHeight;
    private final int touchWidth;
    private final int bubbleSize;
    private final int margin;

    private RecyclerView recyclerView;
    private OnFastScrollListener listener;
    /**
     * While true, list scroll events leave the handle alone, so it stays under the finger instead
     * of jumping to the list's own position.
     */
    private boolean dragging;
    // Top of the handle, in pixels from the top of this view.
    private float handleTop;
    /**
     * The bubble text; it is null when not dragging or when the adapter is not a SectionProvider,
     * and then no bubble is drawn.
     */
    private String section;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // scrollTo's own scrolling also fires onScrolled; skipping it during a drag keeps the
            // finger position in control.
            if (!dragging) {
                updateHandleFromList();
            }
        }
    };

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Example: at density 2 the handle is 12 by 96 px, the touch strip 48 px, the bubble 112
        // px and the margin 16 px.
        float density = getResources().getDisplayMetrics().density;
        handleWidth = (int) (6 * density);
        handleHeight = (int) (48 * density);
        touchWidth = (int) (24 * density);
        bubbleSize = (int) (56 * density);
        margin = (int) (8 * density);

        // Uses the theme's accent colour for the handle and bubble, or the given fallback colour
        // when the attribute is not resolved.
        TypedArray a = context.obtainStyledAttributes(new int[]{unnamed.R.attr.colorAccent});
        int accent = a.getColor(0, 0xff888888);
        // TypedArray must be recycled after use.
        a.recycle();
        handlePaint.setColor(accent);
        bubblePaint.setColor(accent);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(28 * density);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // Removing the listener from the previous list stops that list from still moving this
        // handle.
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
        // Places the handle at the new list's current position at once, without waiting for a
        // scroll.
        updateHandleFromList();
    }

    public void setOnFastScrollListener(OnFastScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Room for the bubble to the left of the handle.
        int width = resolveSize(touchWidth + bubbleSize + margin, widthMeasureSpec);
        // The height comes from the parent's spec, usually the full height of the list beside it.
        setMeasuredDimension(width, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // handleTop is proportional to this view's height, so it must be recomputed when the
        // height changes.
        updateHandleFromList();
    }

    // The list is longer than its view, so there is something to scroll.
    private boolean isScrollable() {
        return recyclerView != null && recyclerView.getAdapter() != null
                && recyclerView.computeVerticalScrollRange() > recyclerView.computeVerticalScrollExtent();
    }

    private void updateHandleFromList() {
        if (recyclerView == null) {
            return;
        }
        // Example: scroll range 3000 and extent 1000 leave 2000 to scroll; an offset of 500 gives
        // fraction 0.25, and in a 1000 px view with a 96 px handle, handleTop = 0.25 * 904 = 226.
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        float fraction = range > 0 ? recyclerView.computeVerticalScrollOffset() / (float) range : 0f;
        handleTop = fraction * (getHeight() - handleHeight);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the handle's strip starts a drag; others go to the list below.
                if (!isScrollable() || event.getX() < getWidth() - touchWidth) {
                    // Returning false lets the touch reach the views below, so the list still
                    // receives taps and swipes outside the strip.
                    return false;
                }
                dragging = true;
                if (getParent() != null) {
                    // Stops ancestors from intercepting the rest of the gesture while the handle
                    // is held.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onFastScrollStart();
                }
                // Jumps straight to the touch point, so a tap on the strip also scrolls.
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    scrollTo(event.getY());
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Clearing the section hides the bubble on the next draw.
                    section = null;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    if (listener != null) {
                        listener.onFastScrollStop();
                    }
                    // Re-syncs the handle with where the list actually stopped, since during the
                    // drag it followed the finger.
                    updateHandleFromList();
                    return true;
                }
                return false;
        }
        return super.onTouchEvent(event);
    }

    // Moves the handle to y and scrolls the list to the matching row.
    private void scrollTo(float y) {
        int height = getHeight();
        if (height <= 0 || recyclerView == null || recyclerView.getAdapter() == null) {
            return;
        }
        // Clamped to 0..1 so a finger dragged above or below the view still maps to the first or
        // last row.
        float fraction = Math.max(0f, Math.min(1f, y / height));
        // The track is the height minus the handle, so at fraction 1 the handle's bottom meets the
        // view's bottom.
        handleTop = fraction * (height - handleHeight);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int count = adapter.getItemCount();
        if (count > 0) {
            // Example: with 200 rows, fraction 0.5 gives row 100, and fraction 1 gives 200, which
            // is capped to 199.
            int position = Math.min(count - 1, (int) (fraction * count));
            RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            // Offset 0 puts the chosen row at the top; other layout managers fall back to
            // scrollToPosition, which only brings the row into view.
            if (manager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) manager).scrollToPositionWithOffset(position, 0);
            } else {
                recyclerView.scrollToPosition(position);
            }
            // The section is looked up for the same row that was scrolled to, so the bubble names
            // what is at the top of the list.
            section = adapter instanceof SectionProvider ? ((SectionProvider) adapter).getSectionName(position) : null;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isScrollable()) {
            return;
        }
        int width = getWidth();
        // The handle is fully opaque while dragged and translucent otherwise.
        handlePaint.setAlpha(dragging ? 255 : 160);
        // The handle sits half a margin in from the right edge and is handleHeight tall, starting
        // at handleTop.
        rect.set(width - margin / 2f - handleWidth, handleTop, width - margin / 2f, handleTop + handleHeight);
        canvas.drawRoundRect(rect, handleWidth / 2f, handleWidth / 2f, handlePaint);

        if (dragging && !TextUtils.isEmpty(section)) {
            // The bubble's centre sits left of the touch strip and margin, so the finger does not
            // cover it.
            float cx = width - touchWidth - margin - bubbleSize / 2f;
            // cy follows the middle of the handle, clamped so the whole circle stays inside the
            // view vertically.
            float cy = Math.max(bubbleSize / 2f, Math.min(getHeight() - bubbleSize / 2f, handleTop + handleHeight / 2f));
            // On a view narrower than the measured width, this keeps the circle from being cut off
            // at the left edge.
            if (cx < bubbleSize / 2f) {
                cx = bubbleSize / 2f;
            }
            canvas.drawCircle(cx, cy, bubbleSize / 2f, bubblePaint);
            // ascent is negative and descent positive, so subtracting their average from cy
            // centres the text vertically in the circle.
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(section, cx, baseline, textPaint);
        }
    }
}
