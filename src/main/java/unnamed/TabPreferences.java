/*
 * Stores the order and visibility of the main tabs as one preference string of "id:y" or "id:n"
 * entries separated by semicolons. parseTabs reads that string into TabItem objects, using each id
 * as the type as well and mapping it to a title resource through a static table. saveTabs writes a
 * list back in the same format.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class TabPreferences {

    private static final SparseIntArray tabTitles = new SparseIntArray();

    static {
        tabTitles.put(0, R.string.albums);
        tabTitles.put(1, R.string.artists);
        tabTitles.put(2, R.string.folders);
        tabTitles.put(3, R.string.genres);
        tabTitles.put(4, R.string.songs);
        tabTitles.put(5, R.string.playlists);
    }

    public static List<TabItem> getAllTabs(Context context) {
        return parseTabs(context, false);
    }

    public static List<TabItem> getVisibleTabs(Context context) {
        return parseTabs(context, true);
    }

    /**
     * Parses tab definitions from preferences
     *
     * @param context
     * @return a list of the tabs, only the enabled ones when enabledOnly is set.
     */
    private static List<TabItem> parseTabs(Context context, boolean enabledOnly) {
        List<TabItem> list = new ArrayList<>();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String def = "0:y;1:y;2:y;3:y;4:y;5:n";

        String s = pref.getString("tabs", def);
        // check if the playlists tab (5) is already present
        if (!s.contains("5")) {
            // The check looks for the character '5' anywhere in the string; when it is absent, a
            // disabled playlists entry is appended. An empty stored string thus becomes ";5:n" and
            // parses to a single disabled tab.
            s += ";5:n";
        }

        String[] defs = s.split(";");
        for (String s0 : defs) {
            String[] def0 = s0.split(":");
            // Entries that do not split into exactly two parts are skipped silently, including the
            // empty first piece in the ";5:n" case.
            if (def0.length == 2) {
                TabItem item;
                try {
                    int id = Integer.parseInt(def0[0]);

                    item = new TabItem();
                    item.id = id;
                    item.type = id;
                    // An id missing from the table gets 0 from SparseIntArray.get.
                    item.titleRes = tabTitles.get(id);
                    item.enabled = "y".equals(def0[1]);
                    if (enabledOnly) {
                        if (item.enabled) {
                            list.add(item);
                        }
                    } else {
                        list.add(item);
                    }
                } catch (Throwable err) {
                    // A non-numeric id is logged, and only that entry is dropped.
                    AppLog.error("Error when parsing action definitions: ", err);
                }
            }
        }

        return list;
    }

    public static void saveTabs(Context context, List<TabItem> tabs) {
        StringBuilder sb = new StringBuilder();
        int len = tabs.size();
        TabItem item;
        for (int i = 0; i < len; i++) {
            item = tabs.get(i);
            sb.append(item.id);
            sb.append(":");
            sb.append(item.enabled ? "y" : "n");
            // No trailing separator is written. For example, tab 4 enabled followed by tab 0
            // disabled saves as "4:y;0:n".
            if (i != len - 1) {
                sb.append(";");
            }
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit()
                .putString("tabs", sb.toString())
                .apply();
    }
}
