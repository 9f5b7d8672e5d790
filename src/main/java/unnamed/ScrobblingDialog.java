/*
 * Shows a single-choice list whose rows come from the scrobble_labels array and whose stored
 * values come from VALUES, matched by position. The current preference checks its row. Tapping a
 * row saves that value and closes the dialog, while Cancel leaves the preference untouched.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * Picks where the Scrobbler sends plays (preference "scrobble"): auto, last.fm or simple.last.fm.
 */
public class ScrobblingDialog extends AlertDialog {

    /**
     * Must keep the same order and length as R.array.scrobble_labels, since a tapped row's
     * position indexes this array.
     */
    private static final String[] VALUES = {"auto", "last.fm", "simple.last.fm"};

    public ScrobblingDialog(final Context context) {
        super(context);
        setTitle(R.string.scrobbling_via);

        ListView listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice,
                context.getResources().getStringArray(R.array.scrobble_labels)));
        // A missing preference reads as auto, so the first row is checked.
        String current = PreferenceManager.getDefaultSharedPreferences(context).getString("scrobble", "auto");
        listView.setItemChecked(Arrays.asList(VALUES).indexOf(current), true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // apply writes in the background, so the dialog closes without waiting for the
                // write.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("scrobble", VALUES[position]).apply();
                dismiss();
            }
        });
        setView(listView);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
    }
}
