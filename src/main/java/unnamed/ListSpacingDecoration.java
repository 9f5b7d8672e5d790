/*
 * Adds vertical gaps between list rows and no side offsets.
 */
package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces list rows: the spacing above the first row and below every row.
 */
public class ListSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public ListSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only adapter position 0 gets top spacing, so the gap between two rows is never doubled.
        outRect.set(0, parent.getChildAdapterPosition(view) == 0 ? spacing : 0, 0, spacing);
    }

}
