/*
 * RecyclerView adapter base: onCreateViewHolder inflates the single layout given to the
 * constructor and hands the view to the subclass's createViewHolder, and onBindViewHolder passes
 * the item at that position to bindViewHolder.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Adapter over a list of items, each row inflated from one layout and bound by the subclass.
 */
public abstract class BaseSongListAdapter<T, VH extends BaseViewHolder> extends RecyclerView.Adapter<VH> {

    private final int layoutRes;
    private List<T> items;

    public BaseSongListAdapter(int layoutRes, List<T> items) {
        this.layoutRes = layoutRes;
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        // The list is stored by reference, not copied, and no change is announced here; the caller
        // must notify the adapter after swapping it.
        this.items = items;
    }

    public T getItem(int position) {
        // A null list or an out-of-range position gives null, so bindViewHolder must accept a null
        // item.
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        bindViewHolder(holder, getItem(position));
    }

    protected abstract VH createViewHolder(View view);

    protected abstract void bindViewHolder(VH holder, T item);

}
