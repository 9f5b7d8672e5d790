/*
 * Builds its whole view tree in the constructor: a vertical layout with an accent-coloured title
 * and one RadioGroup per option group, all inside a focusable PopupWindow. Each Item's id becomes
 * its radio button's view id, which is how RadioGroup.check marks the preselected option and what
 * a click reports back. show only positions the window already built, so items must be marked
 * checked before the popup is constructed.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.widget.PopupWindowCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

/**
 * A popup with a title and groups of options, one checked per group. Picking an option dismisses
 * the popup and reports the option's id.
 */
public class OptionsPopup {

    /**
     * Called with the clicked option's id after the popup has been dismissed.
     */
    public interface Listener {

        void onOptionSelected(int itemId);

    }

    /**
     * id becomes the radio button's view id and is the value the listener receives; the popup
     * takes its grouping from the nested lists.
     */
    public static class Item {

        public final int id;
        public final int group;
        public final int titleRes;
        /**
         * Read only while the popup is being built; changing it afterwards does not move the
         * check.
         */
        private boolean checked;

        public Item(int id, int group, int titleRes) {
            this.id = id;
            this.group = group;
            this.titleRes = titleRes;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }

    private final PopupWindow popup;

    public OptionsPopup(Context context, int titleRes, final Listener listener, List<List<Item>> groups) {
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, padding / 2, 0, padding / 2);

        // Theme colours: the accent for the title and the card background for the window, which is
        // white when the theme has none.
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorAccent, R.attr.cardBackground});
        int accent = a.getColor(0, 0);
        int background = a.getColor(1, 0xffffffff);
        a.recycle();

        TextView title = new TextView(context);
        title.setText(titleRes);
        title.setTextColor(accent);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setPadding(padding, padding / 2, padding, padding / 2);
        content.addView(title);

        // The last argument makes the window focusable, so together with setOutsideTouchable and a
        // background drawable, touching outside or pressing back dismisses it.
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(background));
        popup.setOutsideTouchable(true);
        // Elevation exists only from Lollipop; older versions show no shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.setElevation(8 * density);
        }

        for (List<Item> group : groups) {
            RadioGroup radioGroup = new RadioGroup(context);
            radioGroup.setOrientation(RadioGroup.VERTICAL);
            radioGroup.setPadding(padding / 2, 0, padding, 0);
            for (final Item item : group) {
                AppCompatRadioButton button = new AppCompatRadioButton(context);
                button.setId(item.id);
                button.setText(item.titleRes);
                button.setMinHeight((int) (48 * density));
                radioGroup.addView(button);
                // Checking after addView lets the group find the button by its id.
                if (item.checked) {
                    radioGroup.check(item.id);
                }
                // Each button dismisses the popup first and then reports its item's id, captured
                // as final for the listener.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        if (listener != null) {
                            listener.onOptionSelected(item.id);
                        }
                    }
                });
            }
            content.addView(radioGroup);
        }
    }

    // Drops the popup below anchor, moved by xoff/yoff; gravity aligns it to the anchor's edge.
    public void show(View anchor, int gravity, int xoff, int yoff) {
        // PopupWindowCompat passes gravity on every version, whereas the platform's showAsDropDown
        // with gravity needs API 19.
        PopupWindowCompat.showAsDropDown(popup, anchor, xoff, yoff, gravity);
    }
}
