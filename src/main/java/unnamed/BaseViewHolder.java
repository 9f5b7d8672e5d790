/*
 * ViewHolder base that calls the subclass's findViews once, from its constructor.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row holder that looks up its views once, when it is made.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
        // Runs before the subclass's field initializers and constructor body, so findViews must
        // not rely on fields they set.
        findViews(itemView);
    }

    protected abstract void findViews(View itemView);

}
