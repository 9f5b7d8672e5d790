/*
 * Lets ItemTouchHelper move rows vertically only, with swiping and long-press drags turned off, so
 * a drag begins only when other code calls startDrag on the helper. Each step over another row
 * goes to the ItemMoveListener with both adapter positions, and its boolean tells the helper
 * whether the move took place. A holder implementing Highlightable hears onItemSelected when a
 * drag begins and onItemClear after the helper has reset its view.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Drags rows up and down (started from a handle, not by a long press) and hands each move to the
 * adapter; a Highlightable row is told when it is picked up and let go.
 */
public class TouchCallback extends ItemTouchHelper.Callback {

    /**
     * Return true only if the data moved; ItemTouchHelper then treats the step as done and calls
     * onMoved.
     */
    public interface ItemMoveListener {
        boolean onItemMove(int fromPosition, int toPosition);
    }

    private final ItemMoveListener listener;

    public TouchCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        return listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The end of a drag arrives as ACTION_STATE_IDLE, often with no holder. The instanceof
        // test also rejects null, so only a starting drag triggers the highlight.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof Highlightable) {
            ((Highlightable) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof Highlightable) {
            ((Highlightable) viewHolder).onItemClear();
        }
    }

}
