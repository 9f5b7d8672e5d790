/*
 * Edits, in place, the list of TabItem loaded from TabPreferences. Dragging a row's handle starts
 * an ItemTouchHelper drag whose moves shift items in the list, and toggling a check box sets that
 * item's enabled flag. Nothing is stored until OK, which saves the whole list in its current
 * order; Cancel saves nothing.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

/**
 * Reorders (drag the handle) and shows or hides (check box) the main screen's tabs; OK saves them
 * to the "tabs" preference.
 */
public class TabsDialog extends AlertDialog {

    /**
     * The list being edited; its indexes are the adapter positions, and OK saves it as it stands.
     */
    private final List<TabItem> tabs;
    /**
     * Kept as a field so the row handles can start drags on it.
     */
    private final ItemTouchHelper touchHelper;

    public TabsDialog(final Context context) {
        super(context);
        setTitle(R.string.change_tabs);
        tabs = TabPreferences.getAllTabs(context);

        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        final TabAdapter adapter = new TabAdapter(context);
        recyclerView.setAdapter(adapter);
        // Up and down drags only, with no swipe directions, so rows cannot be swiped away.
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                // Returning true tells the helper the move was made, so it keeps reporting moves
                // as the row passes others.
                moveTab(adapter, from.getAdapterPosition(), to.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });
        touchHelper.attachToRecyclerView(recyclerView);
        setView(recyclerView);

        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TabPreferences.saveTabs(context, tabs);
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
    }

    private void moveTab(RecyclerView.Adapter adapter, int from, int to) {
        // Moves one item and shifts the ones between by one. For example, moving 0 to 3 in
        // [A,B,C,D] swaps (0,1), (1,2), (2,3) and gives [B,C,D,A], which a single swap of 0 and 3
        // would not.
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(tabs, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(tabs, i, i - 1);
            }
        }
        // Reports the same move the list made, so adapter positions stay in step with tabs for the
        // rest of the drag.
        adapter.notifyItemMoved(from, to);
    }

    private boolean hasCheckedTab() {
        for (TabItem tab : tabs) {
            if (tab.enabled) {
                return true;
            }
        }
        return false;
    }

    private class TabAdapter extends RecyclerView.Adapter<TabHolder> {

        /**
         * Tinted once per adapter and shared by every row's handle.
         */
        private final Drawable dragHandle;

        TabAdapter(Context context) {
            dragHandle = DeviceUtils.getTintedDrawable(context, R.drawable.ve_drag,
                    DeviceUtils.getThemeAttrValue(context, android.R.attr.textColorSecondary));
        }

        @Override
        public TabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TabHolder holder = new TabHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tab_item, parent, false));
            holder.handle.setImageDrawable(dragHandle);
            holder.handle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The drag starts as soon as the handle is pressed; returning false lets the
                    // touch go on to other handlers.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        touchHelper.startDrag(holder);
                    }
                    return false;
                }
            });
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Uses the holder's current adapter position because rows move; NO_POSITION,
                    // given while the position is unknown, skips the update.
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        tabs.get(position).enabled = isChecked;
                        // The main screen needs one tab at least, so the last checked tab stays checked.
                        if (!hasCheckedTab()) {
                            tabs.get(position).enabled = true;
                            buttonView.setChecked(true);
                        }
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(TabHolder holder, int position) {
            TabItem tab = tabs.get(position);
            holder.checkBox.setText(tab.titleRes);
            holder.checkBox.setChecked(tab.enabled);
        }

        @Override
        public int getItemCount() {
            return tabs.size();
        }
    }

    private static class TabHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final ImageView handle;

        TabHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            handle = (ImageView) itemView.findViewById(R.id.drag_handle);
        }
    }
}
