/*
 * Holds a row view together with the view type it was built for, fixed at construction in the
 * public final type field.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A plain row holder that remembers the view type it was made for.
 */
public class TypedViewHolder extends RecyclerView.ViewHolder {

    public final int type;

    public TypedViewHolder(View itemView, int type) {
        super(itemView);
        this.type = type;
    }

}
