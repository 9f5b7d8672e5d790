/*
 * Robolectric tests of how TabPreferences reads the "tabs" default preference, a ';'-separated
 * list of type:flag pairs, and writes it back with saveTabs. getAllTabs is expected to keep stored
 * order, and getVisibleTabs to return only enabled tabs.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TabPreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each tab becomes its type plus y or n, so an enabled type-4 tab gives "4y" and whole lists
     * compare as strings.
     */
    private static List<String> describe(List<TabItem> tabs) {
        List<String> list = new ArrayList<>();
        for (TabItem tab : tabs) {
            list.add(tab.type + (tab.enabled ? "y" : "n"));
        }
        return list;
    }

    @Test
    public void storedOrderIsKeptBadPairsSkippedAndOnlyEnabledTabsArePaged() {
        // "junk" has no colon and "x" no numeric type, so both are expected to be dropped, while
        // "3:maybe" is kept as disabled.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("tabs", "4:y;0:n;junk;x:y;2:y;3:maybe").commit();

        // The playlists tab, missing here, is added last and hidden.
        assertEquals(Arrays.asList("4y", "0n", "2y", "3n", "5n"), describe(TabPreferences.getAllTabs(context)));
        List<TabItem> paged = TabPreferences.getVisibleTabs(context);
        assertEquals(Arrays.asList("4y", "2y"), describe(paged));
        assertEquals(R.string.songs, paged.get(0).titleRes);
        assertEquals(R.string.folders, paged.get(1).titleRes);
    }

    @Test
    public void savedTabsParseBackInTheSameOrder() {
        // Robolectric starts each test with empty preferences, so this is the default list.
        List<TabItem> tabs = TabPreferences.getAllTabs(context);
        assertEquals(Arrays.asList("0y", "1y", "2y", "3y", "4y", "5n"), describe(tabs));
        TabItem playlists = tabs.remove(5);
        playlists.enabled = true;
        tabs.add(0, playlists);
        // After the insert, index 2 holds type 1, so the expected visible order is 5, 0, 2, 3, 4.
        tabs.get(2).enabled = false;
        TabPreferences.saveTabs(context, tabs);

        assertEquals(Arrays.asList("5y", "0y", "2y", "3y", "4y"), describe(TabPreferences.getVisibleTabs(context)));
    }
}
