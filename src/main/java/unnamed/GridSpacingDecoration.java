/*
 * Item decoration that spaces grid cells, reading the span count from the layout manager on every
 * call so a change in column count is picked up.
 */
package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces grid cards: each gets the spacing on its right and bottom, the first row also on top (the
 * list itself is padded on the left by the same amount).
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public GridSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Any other layout manager counts as a single column, so only the first item gets top
        // spacing.
        int spanCount = 1;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        }
        int position = parent.getChildAdapterPosition(view);
        // Positions below the span count form the first row, e.g. with 3 columns items 0 to 2 get
        // top spacing; a view with no adapter position reports NO_POSITION (-1) and gets none.
        outRect.set(0, position >= 0 && position < spanCount ? spacing : 0, spacing, spacing);
    }

}
