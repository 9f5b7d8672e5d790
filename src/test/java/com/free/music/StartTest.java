/*
 * Checks a plain launch against the bundled samples: the five tabs must appear in order, and the
 * Songs page must list the title, artist and duration of every sample file.
 */
package com.free.music;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityListsTheSampleSongsOnTheSongsTab() {
        Start.fillMediaStore(new File("samples/music"));
        MainActivity activity = Start.launch(Start.prepareService());

        assertEquals(Arrays.asList("Albums", "Artists", "Folders", "Genres", "Songs"), Start.tabTitles(activity));
        Start.selectTab(activity, "Songs");
        // Rows come in title order, and each reads title | artist | m:ss.
        assertEquals(Arrays.asList(
                "First Light | Aurora Lane | 0:05",
                "Granite | Basalt | 0:03",
                "Neon Road | Aurora Lane | 0:04",
                "Quarry | Basalt | 0:06",
                "Sunrise | Aurora Lane | 0:04"), Start.visibleRows(activity));
    }
}
