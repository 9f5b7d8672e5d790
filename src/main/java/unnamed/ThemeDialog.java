/*
 * Lists the theme labels with the stored choice checked; a tap stores that theme id under
 * ThemeUtils.PREF_THEME and closes the list. When shown from an activity whose running theme
 * differs from the pick, that activity is recreated so it is built again with the new style.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * Picks the app theme. The screen showing the dialog restarts with it at once; the other open
 * screens do when they resume.
 */
public class ThemeDialog extends AlertDialog {

    /**
     * Must keep the same order as R.array.theme_labels, since a row's position picks the id that
     * is stored.
     */
    private static final String[] THEMES = {ThemeUtils.THEME_LIGHT, ThemeUtils.THEME_DARK};

    public ThemeDialog(final Context context) {
        super(context);
        setTitle(R.string.theme);

        ListView listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice,
                context.getResources().getStringArray(R.array.theme_labels)));
        // getSelectedThemeId falls back to light, so with no stored choice the light row is
        // checked.
        listView.setItemChecked(Arrays.asList(THEMES).indexOf(ThemeUtils.getSelectedThemeId(context)), true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String themeId = THEMES[position];
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString(ThemeUtils.PREF_THEME, themeId).apply();
                dismiss();
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    // Compares with the theme the activity is running rather than the stored
                    // preference, so picking the theme already in use causes no restart.
                    if (!themeId.equals(ThemeUtils.getCurrentThemeId(activity)) && ThemeUtils.applyTheme(activity, themeId)) {
                        activity.recreate();
                    }
                }
            }
        });
        setView(listView);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
    }
}
