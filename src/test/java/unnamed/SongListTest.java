/*
 * Exercises the Songs tab of MainActivity on a temporary copy of the samples, so the tests that
 * delete files leave the originals alone. Rows are tapped, long-pressed and opened through their
 * popup menus by position. Results are read from the MusicService queue, the action-mode bar,
 * dialogs, toasts and started intents. Every helper that triggers UI calls Start.settle()
 * afterwards so the effects are in place before the assertions run.
 */
package unnamed;

import android.app.Dialog;
import android.content.Intent;
import android.app.Activity;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.free.music.AlbumActivity;
import com.free.music.ArtistActivity;
import com.free.music.ExternalStorageDocuments;
import com.free.music.MainActivity;
import com.free.music.QueueActivity;
import com.free.music.Start;
import com.free.music.TagSongActivity;
import com.free.music.model.Album;
import com.free.music.model.Artist;
import com.free.music.model.Playlist;
import com.free.music.model.Song;
import com.free.music.music.MusicService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.free.music.Start.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Songs tab's rows: First Light, Granite, Neon Road, Quarry, Sunrise. */
@RunWith(RobolectricTestRunner.class)
public class SongListTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File music;
    private MainActivity activity;
    private PlayerControls service;
    /**
     * Kept so that QueueActivity can be opened against the same service in
     * popupHidesWhatTheHostDoesNotAllow.
     */
    private ServiceController<MusicService> controller;

    @Before
    public void openSongsTab() throws Exception {
        // Copying first means both the store and the deletion tests work on files under tmp.
        music = Start.copySamples(tmp.newFolder("music"));
        Start.fillMediaStore(music);
        controller = Start.prepareService();
        activity = Start.launch(controller);
        service = activity.getMusicService();
        Start.selectTab(activity, "Songs");
    }

    /**
     * This is a child index of the visible list, and it matches the song position only while all
     * five rows are laid out.
     */
    private View row(int position) {
        return Start.visibleList(activity).getChildAt(position);
    }

    private void tap(int position) {
        row(position).findViewById(R.id.ripple).performClick();
        Start.settle();
    }

    private void press(int position) {
        row(position).findViewById(R.id.ripple).performLongClick();
        Start.settle();
    }

    /**
     * Clicks the row's menu button and returns the most recent popup, without settling.
     */
    private PopupMenu popup(int position) {
        row(position).findViewById(R.id.button).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * Calls the popup's listener directly with the item, as a tap on it would.
     */
    private void choose(PopupMenu popup, int id) {
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        Start.settle();
    }

    private String current() {
        return service.getQueue().get(service.getQueuePosition()).title;
    }

    /**
     * Returns the resource id the row's icon drawable was created from, such as ve_play or
     * ve_pause.
     */
    private int icon(int position) {
        return shadowOf(((ImageView) row(position).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Breadth-first search: views grows while it is scanned, so children are checked level by
     * level after their parents. The root itself is tested first, and null means no match.
     */
    private static <T> T find(View root, Class<T> type) {
        List<View> views = new ArrayList<>(Arrays.asList(root));
        for (int i = 0; i < views.size(); i++) {
            if (type.isInstance(views.get(i))) {
                return type.cast(views.get(i));
            }
            for (int j = 0; views.get(i) instanceof ViewGroup && j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                views.add(((ViewGroup) views.get(i)).getChildAt(j));
            }
        }
        return null;
    }

    private ActionBarContextView modeBar() {
        return find(activity.getWindow().getDecorView(), ActionBarContextView.class);
    }

    /**
     * Returns null when no mode bar exists or it is hidden, which the tests treat as the selection
     * mode having ended.
     */
    private String modeTitle() {
        ActionBarContextView bar = modeBar();
        return bar != null && bar.getVisibility() == View.VISIBLE ? String.valueOf(bar.getTitle()) : null;
    }

    /**
     * Runs the action through the mode bar's menu, the same path a tap on its item takes.
     */
    private void act(int id) {
        find(modeBar(), ActionMenuView.class).getMenu().performIdentifierAction(id, 0);
        Start.settle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks every row whose item equals name, then settles once; a name that is not listed clicks
     * nothing.
     */
    private void pick(String name) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        Start.settle();
    }

    private void confirm() {
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        Start.settle();
    }

    @Test
    public void tapPlaysTheListFromTheSongAndATapOnThePlayingSongPauses() {
        tap(2);
        // The queue takes the whole visible list, not just the tapped song.
        assertEquals(Start.visibleRows(activity).size(), service.getQueue().size());
        assertEquals("Neon Road", current());
        assertEquals(PlaybackModeUtils.STATE_PLAYING, service.getState());
        // Only the playing row shows the pause icon, and the others keep the play icon.
        assertEquals(R.drawable.ve_pause, icon(2));
        assertEquals(R.drawable.ve_play, icon(0));
        assertEquals(R.drawable.selected_active,
                shadowOf(row(2).findViewById(R.id.ripple).getBackground()).getCreatedFromResId());

        // Tapping the playing song again pauses it instead of restarting it.
        tap(2);
        assertEquals(PlaybackModeUtils.STATE_PAUSED, service.getState());
        assertEquals(R.drawable.ve_play, icon(2));
    }

    @Test
    public void popupPlaysQueuesAndPlaysNext() {
        tap(0);
        PopupMenu popup = popup(3);
        // In the Songs tab every menu item is visible, and the item's title serves as the failure
        // message.
        for (int i = 0; i < popup.getMenu().size(); i++) {
            assertTrue(popup.getMenu().getItem(i).getTitle().toString(), popup.getMenu().getItem(i).isVisible());
        }
        choose(popup, R.id.play_next);
        // play_next puts Quarry right after the playing First Light, giving six entries.
        assertEquals("Quarry", service.getQueue().get(1).title);

        choose(popup(3), R.id.add2queue);
        assertEquals("1 song added to the queue", ShadowToast.getTextOfLatestToast());
        // add2queue appends, making seven entries, without changing the playing song.
        assertEquals(7, service.getQueue().size());
        assertEquals("First Light", current());

        choose(popup(3), R.id.play);
        // play replaces the whole queue with the one song.
        assertEquals(Arrays.asList("Quarry"), titles(service.getQueue()));
        assertEquals(PlaybackModeUtils.STATE_PLAYING, service.getState());
    }

    @Test
    public void popupOpensArtistAlbumTagEditorAndShare() {
        ShadowActivity shadow = shadowOf(activity);
        choose(popup(1), R.id.artist);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(ArtistActivity.class.getName(), intent.getComponent().getClassName());
        // Each target receives its model object as a parcelable extra, under the keys artist,
        // album and song.
        assertEquals("Basalt", ((Artist) DeviceUtils.getParcelableFromBundle(intent, "artist")).name);

        choose(popup(1), R.id.album);
        intent = shadow.getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Stone Songs", ((Album) DeviceUtils.getParcelableFromBundle(intent, "album")).name);

        choose(popup(1), R.id.edit_tag);
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        assertEquals(TagSongActivity.class.getName(), forResult.intent.getComponent().getClassName());
        // The tag editor is started for a result, with request code 105.
        assertEquals(105, forResult.requestCode);
        assertEquals("Granite", ((Song) DeviceUtils.getParcelableFromBundle(forResult.intent, "song")).title);

        choose(popup(1), R.id.share);
        // The started intent carries the send intent in EXTRA_INTENT, and the stream is a file Uri
        // to the copied Granite.
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.fromFile(new File(music, "basalt/stone_songs/01_granite.mp3")),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void longPressSelectsAndTheActionsEndTheMode() {
        press(0);
        // A long press starts the selection mode with that row selected.
        assertEquals("1 selected", modeTitle());
        // While selecting, a tap toggles the row instead of playing it.
        tap(2);
        assertEquals("2 selected", modeTitle());
        // A selected row shows a foreground on its frame.
        assertNotNull(((FrameLayout) row(2).findViewById(R.id.frame)).getForeground());
        act(R.id.selection_play);
        // The selection is queued in list order, and the mode ends, clearing the foreground.
        assertEquals(Arrays.asList("First Light", "Neon Road"), titles(service.getQueue()));
        assertNull(modeTitle());
        assertNull(((FrameLayout) row(2).findViewById(R.id.frame)).getForeground());

        press(3);
        act(R.id.selection_add_queue);
        assertEquals("1 song added to the queue", ShadowToast.getTextOfLatestToast());
        // selection_add_queue appends Quarry behind the two songs already queued.
        assertEquals(Arrays.asList("First Light", "Neon Road", "Quarry"), titles(service.getQueue()));
        assertNull(modeTitle());

        press(4);
        act(R.id.selection_add_favorite);
        assertEquals(activity.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());
        // The favorite is stored by file path in the activity's database.
        assertTrue(FavoritesHelper.isFavorite(activity.getDatabase(),
                new File(music, "aurora_lane/morning_lights/01_sunrise.mp3").getPath()));
        assertNull(modeTitle());
    }

    @Test
    public void selectionTogglesAndEndsWhenEmptied() {
        press(1);
        tap(3);
        // Tapping a selected row deselects it and removes its foreground.
        tap(1);
        assertEquals("1 selected", modeTitle());
        assertNull(((FrameLayout) row(1).findViewById(R.id.frame)).getForeground());
        // A long press on the last selected row empties the selection, which ends the mode.
        press(3);
        assertNull(modeTitle());

        // With the mode over, a tap plays the song again.
        tap(3);
        assertEquals("Quarry", current());
    }

    @Test
    public void addToPlaylistTakesAnExistingOrANewPlaylist() {
        AlbumResolver.createPlaylist(activity.getContentResolver(), "Road trip");
        choose(popup(1), R.id.add2playlist);
        pick("Road trip");
        assertEquals("1 song added to Road trip", ShadowToast.getTextOfLatestToast());

        press(0);
        tap(2);
        act(R.id.selection_add_playlist);
        // Choosing the new-playlist entry opens a second dialog with a name field, which is found
        // by its type in that dialog's window.
        pick(activity.getString(R.string.new_playlist));
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Mix");
        confirm();
        assertEquals("2 songs added to Mix", ShadowToast.getTextOfLatestToast());

        List<String> found = new ArrayList<>();
        for (Playlist playlist : AlbumResolver.getPlaylists(activity.getContentResolver())) {
            found.add(playlist.name + " " + titles(AlbumResolver.getPlaylistSongs(activity.getContentResolver(), playlist)));
        }
        // The playlists are listed by name, Mix before Road trip.
        assertEquals(Arrays.asList("Mix [First Light, Neon Road]", "Road trip [Granite]"), found);
    }

    @Test
    public void popupDeleteRemovesTheFileTheRowAndTheQueueEntry() {
        // Quarry is playing when Granite is deleted.
        tap(3);
        choose(popup(1), R.id.delete);
        // The confirm message ends with the song's title on a line of its own.
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().endsWith("\nGranite"));
        confirm();

        assertFalse(new File(music, "basalt/stone_songs/01_granite.mp3").exists());
        assertFalse(titles(AlbumResolver.getSongs(activity)).contains("Granite"));
        // The queue loses Granite but stays on Quarry.
        assertEquals(Arrays.asList("First Light", "Neon Road", "Quarry", "Sunrise"), titles(service.getQueue()));
        assertEquals("Quarry", current());
        assertEquals(4, Start.visibleRows(activity).size());
    }

    @Test
    public void selectionDeleteKeepsTheQueueOnThePlayingSong() {
        // Neon Road plays, then First Light, Granite and Sunrise are selected and deleted.
        tap(2);
        press(0);
        tap(1);
        tap(4);
        act(R.id.selection_delete);
        confirm();

        // Only the unselected songs remain, and the playing one stays current.
        assertEquals(Arrays.asList("Neon Road", "Quarry"), titles(service.getQueue()));
        assertEquals("Neon Road", current());
        // Each row reads title | artist | duration.
        assertEquals(Arrays.asList("Neon Road | Aurora Lane | 0:04", "Quarry | Basalt | 0:06"),
                Start.visibleRows(activity));
        assertFalse(new File(music, "aurora_lane/morning_lights/01_sunrise.mp3").exists());
        // Only the selected files are deleted.
        assertTrue(new File(music, "aurora_lane/night_drive/01_neon_road.mp3").exists());
        assertNull(modeTitle());
    }

    @Test
    public void popupHidesWhatTheHostDoesNotAllow() {
        tap(0);
        // The queue screen opens against the same service, so it shows the queue that tap(0)
        // started.
        QueueActivity queue = Start.open(QueueActivity.class, new Intent(activity, QueueActivity.class), controller);
        RecyclerView list = (RecyclerView) queue.findViewById(R.id.recycler_view);
        Start.rows(list);
        list.getChildAt(1).findViewById(R.id.button).performClick();
        List<String> shown = new ArrayList<>();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).isVisible()) {
                shown.add(popup.getMenu().getItem(i).getTitle().toString());
            }
        }
        // Exactly these six titles are visible in the queue's popup, in this order, ending with
        // Remove from queue.
        assertEquals(Arrays.asList("Play", "Add to playlist", "Artist", "Album", "Share", "Remove from queue"), shown);
    }

    @Test
    public void aFileThatCannotBeDeletedAsksForStorageAccess() throws Exception {
        File granite = new File(music, "basalt/stone_songs/01_granite.mp3");
        // Replacing the file with a non-empty directory makes deleting it fail, which sends the
        // delete down the storage-access path.
        assertTrue(granite.delete() && granite.mkdir() && new File(granite, "part").createNewFile());
        choose(popup(1), R.id.delete);
        confirm();
        // The failed delete opens StorageAccessDialog, and confirming it asks for a document tree.
        assertTrue(ShadowDialog.getLatestDialog() instanceof StorageAccessDialog);
        confirm();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/ABCD-1234%3A");
        // The tree Uri is returned as the activity result for that request.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
        Start.settle();

        // The granted tree is saved under extSdUri.
        assertEquals(tree.toString(), PreferenceManager.getDefaultSharedPreferences(activity).getString("extSdUri", null));
        // The row is gone even though the file itself was not removed.
        assertEquals(4, Start.visibleRows(activity).size());

        // The card's files sit in music; the song's path on the card is removed through the granted tree.
        ExternalStorageDocuments.mount("ABCD-1234", music);
        // A path on another volume is not covered by the granted tree, so the file stays.
        StorageAccess.removeFile(activity, "/storage/EFGH-5678/basalt/stone_songs/01_granite.mp3", false);
        assertTrue(granite.exists());
        StorageAccess.removeFile(activity, "/storage/ABCD-1234/basalt/stone_songs/01_granite.mp3", false);
        // On the mounted volume the path maps to the copy in music and is removed through the
        // tree, while its sibling Quarry stays.
        assertFalse(granite.exists());
        assertTrue(new File(music, "basalt/stone_songs/02_quarry.mp3").exists());
    }
}
