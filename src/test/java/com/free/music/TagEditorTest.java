/*
 * Drives the song and artist tag editors the way a user reaches them, through a list row's popup.
 * Each test works on a fresh temporary copy of the sample music, so written tags never touch
 * samples/music. ShadowMediaScanner is active so that the media store re-reads the files the
 * editors change. Each test builds the editor activity itself from the intent MainActivity started
 * for a result, then feeds the result back with receiveResult to check that the list refreshes.
 */
package com.free.music;

import android.app.Activity;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.free.music.music.MusicService;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import unnamed.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

// The tag editors as the song and artist popups open them, on copies of the sample music
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class TagEditorTest {

    /**
     * TemporaryFolder gives each test its own empty folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File music;
    private ServiceController<MusicService> service;
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        // Order matters here: the copy must exist before the store is filled, and the service must
        // be prepared before launch binds to it.
        music = Start.copySamples(temp.newFolder("music"));
        Start.fillMediaStore(music);
        service = Start.prepareService();
        main = Start.launch(service);
    }

    // Taps the row's menu button, then "Edit tags"; returns the editor the list started.
    private IntentForResult editTags(int row) {
        Start.visibleList(main).getChildAt(row).findViewById(R.id.button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The edit item's listener is called directly rather than through a click on the popup,
        // and settle then lets the list start the editor.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.edit_tag));
        Start.settle();
        // Reading the started activity removes it from the record. The result is null when no
        // editor was started.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private static String tag(File file, FieldKey key) throws Exception {
        // Reads the file from disk through jaudiotagger, so it sees what the editor wrote rather
        // than what the store holds.
        return AudioFileIO.read(file).getTag().getFirst(key);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void songEditorWritesTheFileAndRefreshesQueueAndList() throws Exception {
        Start.selectTab(main, "Songs");
        // Tapping the first row before editing is what the later getQueue check relies on: the
        // edited title must reach the queue's first song.
        Start.visibleList(main).getChildAt(0).findViewById(R.id.ripple).performClick();
        Start.settle();
        IntentForResult started = editTags(0);
        assertEquals(105, started.requestCode);
        TagSongActivity editor = Robolectric.buildActivity(TagSongActivity.class, started.intent).setup().get();
        Start.settle();
        assertEquals(Arrays.asList("First Light", "Aurora Lane", "Morning Lights"), Arrays.asList(
                text(editor, R.id.edit_title), text(editor, R.id.edit_artist), text(editor, R.id.edit_album)));

        ((EditText) editor.findViewById(R.id.edit_title)).setText("Daybreak");
        editor.findViewById(R.id.fab).performClick();
        Start.settle();

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Songs sort by title, so row 0 is First Light, which is stored in 02_first_light.mp3.
        assertEquals("Daybreak", tag(new File(music, "aurora_lane/morning_lights/02_first_light.mp3"), FieldKey.TITLE));
        assertEquals("Daybreak", service.get().getQueue().get(0).title);
        // Delivering RESULT_OK to MainActivity is what makes its list show the new title in row 0.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        Start.settle();
        assertEquals("Daybreak | Aurora Lane | 0:05", Start.visibleRows(main).get(0));
    }

    @Test
    public void artistEditorRenamesTheArtistInEachOfItsFiles() throws Exception {
        Start.selectTab(main, "Artists");
        IntentForResult started = editTags(0);
        // The mask keeps only the low 16 bits, so any bits set above them do not affect the match.
        assertEquals(104, started.requestCode & 0xffff);
        TagArtistActivity editor = Robolectric.buildActivity(TagArtistActivity.class, started.intent).setup().get();
        assertEquals("Aurora Lane", text(editor, R.id.edit_artist));

        ((EditText) editor.findViewById(R.id.edit_artist)).setText("Aurora Road");
        editor.findViewById(R.id.fab).performClick();
        Start.settle();

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Every Aurora Lane file across both of its albums gets the new artist, while Basalt's
        // file keeps its own.
        for (String path : new String[]{"morning_lights/01_sunrise.mp3", "morning_lights/02_first_light.mp3", "night_drive/01_neon_road.mp3"}) {
            assertEquals("Aurora Road", tag(new File(music, "aurora_lane/" + path), FieldKey.ARTIST));
        }
        assertEquals("Basalt", tag(new File(music, "basalt/stone_songs/01_granite.mp3"), FieldKey.ARTIST));
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        Start.settle();
        // Aurora Road still sorts before Basalt, so the renamed artist stays in row 0, with the
        // name as the row's first column.
        assertEquals("Aurora Road", Start.visibleRows(main).get(0).split(" \\| ")[0]);
    }

    @Test
    public void unreadableFileShowsOperationFailedAndNothingChanges() throws Exception {
        File sunrise = new File(music, "aurora_lane/morning_lights/01_sunrise.mp3");
        byte[] before = Files.readAllBytes(sunrise.toPath());
        // Neon Road is overwritten with three bytes after the store was filled, so the store still
        // lists it while the file can no longer be read as audio.
        Files.write(new File(music, "aurora_lane/night_drive/01_neon_road.mp3").toPath(), new byte[]{1, 2, 3});
        String failed = main.getString(R.string.operation_failed);

        Start.selectTab(main, "Artists");
        TagArtistActivity artistEditor = Robolectric.buildActivity(TagArtistActivity.class, editTags(0).intent).setup().get();
        ((EditText) artistEditor.findViewById(R.id.edit_artist)).setText("Aurora Road");
        artistEditor.findViewById(R.id.fab).performClick();
        Start.settle();
        // The toast starts with the operation_failed text, and only the part before the first
        // colon is compared.
        assertEquals(failed, ShadowToast.getTextOfLatestToast().split(":")[0]);
        assertFalse(artistEditor.isFinishing());
        // Sunrise, another Aurora Lane file, stays byte for byte as it was, so the failed rename
        // wrote nothing to it.
        assertArrayEquals(before, Files.readAllBytes(sunrise.toPath()));

        // Resetting means the next check sees a toast from the song editor, not the one left by
        // the artist editor.
        ShadowToast.reset();
        Start.selectTab(main, "Songs");
        // Songs sort by title: Neon Road is the third row.
        TagSongActivity songEditor = Robolectric.buildActivity(TagSongActivity.class, editTags(2).intent).setup().get();
        Start.settle();
        assertEquals(failed, ShadowToast.getTextOfLatestToast().split(":")[0]);
        // The song editor stays open with an empty title field when its file cannot be read.
        assertEquals("", text(songEditor, R.id.edit_title));
    }
}
