/*
 * Drives the main screen's list tabs through Robolectric, using sample songs copied into a
 * temporary folder and loaded into the media store before each test. The helpers long-press a
 * row's ripple to open its popup, fire a menu item through the shadow's click listener, answer the
 * latest dialog and read back the visible rows. Start.settle runs after each action so that queued
 * work finishes before the asserts. The tests check the UI, the service queue, toasts and files on
 * disk, so every step depends on launch having run first.
 */
package com.free.music.fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.free.music.MainActivity;
import com.free.music.Start;
import com.free.music.TagArtistActivity;
import com.free.music.model.Artist;
import com.free.music.view.FastScroller;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AlbumResolver;
import unnamed.DeviceUtils;
import unnamed.PlayerControls;
import unnamed.R;

import static com.free.music.Start.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Artists and Genres tabs' popups, the fast scroller's letter and the cards' palette tint. */
@RunWith(RobolectricTestRunner.class)
public class CardListTest {

    /**
     * TemporaryFolder gives each test its own copy of the samples, so a delete in one test cannot
     * change another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File music;
    private MainActivity activity;
    private PlayerControls service;

    @Before
    public void launch() throws Exception {
        // Order matters here: the files must exist and be in the media store before the activity
        // launches and loads its lists.
        music = Start.copySamples(tmp.newFolder("music"));
        Start.fillMediaStore(music);
        activity = Start.launch(Start.prepareService());
        service = activity.getMusicService();
    }

    private PopupMenu popup(int position) {
        // The popup opens from a long press on the ripple child, not on the row itself;
        // ShadowPopupMenu then returns the one just shown.
        Start.visibleList(activity).getChildAt(position).findViewById(R.id.ripple).performLongClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void choose(PopupMenu popup, int id) {
        // Calls the popup's listener directly with the item found by id, so no menu needs to be
        // drawn or tapped.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        Start.settle();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Start.settle();
    }

    /**
     * Each visible row string has fields joined by " | "; only the first field, the name, is kept,
     * so rows compare by name alone.
     */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (String row : Start.visibleRows(activity)) {
            names.add(row.split(" \\| ")[0]);
        }
        return names;
    }

    private void addToNewPlaylist(PopupMenu popup) {
        choose(popup, R.id.add2playlist);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the playlist chooser is clicked before confirming; the toasts below show that
        // the new playlist takes the artist's or genre's name.
        dialog.getListView().performItemClick(null, 0, 0);
        Start.settle();
        confirm();
    }

    @Test
    public void artistPopupPlaysQueuesAddsEditsAndDeletes() {
        Start.selectTab(activity, "Artists");
        PopupMenu popup = popup(0);
        // The artist menu has five items and tag editing is visible.
        assertEquals(5, popup.getMenu().size());
        assertTrue(popup.getMenu().findItem(R.id.edit_tag).isVisible());
        choose(popup, R.id.play);
        assertEquals(Arrays.asList("Sunrise", "First Light", "Neon Road"), titles(service.getQueue()));
        choose(popup(0), R.id.add2queue);
        assertEquals("3 songs added to the queue", ShadowToast.getTextOfLatestToast());
        // Play has already queued the first artist's three songs, so adding them again gives 3 + 3
        // = 6.
        assertEquals(6, service.getQueue().size());
        addToNewPlaylist(popup(0));
        assertEquals("3 songs added to Aurora Lane", ShadowToast.getTextOfLatestToast());

        choose(popup(0), R.id.edit_tag);
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TagArtistActivity.class.getName(), edit.intent.getComponent().getClassName());
        // Only the low 16 bits are compared, so bits that the launch path may place above the
        // request code do not affect the check.
        assertEquals(104, edit.requestCode & 0xffff);

        // Row 1 is the second artist, whose files live under basalt; deleting it removes them from
        // disk and from the media store.
        choose(popup(1), R.id.delete);
        confirm();
        assertEquals(Arrays.asList("Aurora Lane"), rows());
        assertFalse(new File(music, "basalt/stone_songs/02_quarry.mp3").exists());
        assertEquals(Arrays.asList("Aurora Lane"), titlesOfArtists());
        // The five sample songs minus the deleted artist's two leave 3.
        assertEquals(3, AlbumResolver.getSongs(activity).size());
    }

    private List<String> titlesOfArtists() {
        List<String> names = new ArrayList<>();
        for (Artist artist : AlbumResolver.getArtists(activity)) {
            names.add(artist.name);
        }
        return names;
    }

    @Test
    public void genrePopupPlaysQueuesAddsAndDeletes() {
        Start.selectTab(activity, "Genres");
        choose(popup(1), R.id.play);
        // Genre row 1 holds two songs, the count that both the queue and the toast show.
        assertEquals(2, service.getQueue().size());
        choose(popup(1), R.id.add2queue);
        assertEquals("2 songs added to the queue", ShadowToast.getTextOfLatestToast());
        addToNewPlaylist(popup(1));
        assertEquals("2 songs added to Pop", ShadowToast.getTextOfLatestToast());

        // Deleting genre row 0 takes one song with it, so 5 songs become 4, and Pop and Rock
        // remain.
        choose(popup(0), R.id.delete);
        confirm();
        assertEquals(Arrays.asList("Pop", "Rock"), rows());
        assertEquals(4, AlbumResolver.getSongs(activity).size());
    }

    @Test
    public void fastScrollerShowsTheLetterOfTheRowAtTheHandle() {
        Start.selectTab(activity, "Songs");
        RecyclerView list = Start.visibleList(activity);
        // The list and scroller get explicit layouts because nothing else measures them here; the
        // scroller is 80 by 100 px, matching the canvas below.
        list.layout(0, 0, 480, 100);
        FastScroller scroller = (FastScroller) ((View) list.getParent()).findViewById(R.id.fast_scroller);
        scroller.layout(400, 0, 480, 100);
        final List<String> drawn = new ArrayList<>();
        // The canvas records every string passed to drawText instead of drawing it, so the test
        // can see which letter the scroller shows.
        Canvas canvas = new Canvas(Bitmap.createBitmap(80, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        };
        long now = SystemClock.uptimeMillis();
        // A touch at local (79, 99), the scroller's bottom right, lands on the last row, Sunrise,
        // so "S" is drawn; moving to y 1 picks the first row, First Light, which gives "F".
        assertTrue(scroller.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 79, 99, 0)));
        scroller.draw(canvas);
        scroller.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 79, 1, 0));
        scroller.draw(canvas);
        scroller.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 79, 1, 0));
        scroller.draw(canvas);
        // Exactly two letters means the draw after ACTION_UP showed no letter.
        assertEquals(Arrays.asList("S", "F"), drawn);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumCardsAreTintedFromTheirArtwork() throws Exception {
        Start.selectTab(activity, "Albums");
        // The theme's card background is the untinted colour that the cards start with.
        int plain = DeviceUtils.getThemeAttrValue(activity, R.attr.cardBackground);
        int[] colors = new int[3];
        // The tint arrives later, so the loop polls up to 20 times, 500 ms apart (about 10 s),
        // until the first two cards differ from the plain colour and from the array's initial
        // zero.
        for (int i = 0; i < 20 && (colors[0] == plain || colors[1] == plain || colors[0] == 0); i++) {
            Thread.sleep(500);
            Start.settle();
            RecyclerView list = Start.visibleList(activity);
            for (int j = 0; j < 3; j++) {
                colors[j] = ((CardView) list.getChildAt(j)).getCardBackgroundColor().getDefaultColor();
            }
        }
        assertEquals(Arrays.asList("Morning Lights", "Night Drive", "Stone Songs"), rows());
        assertNotEquals(plain, colors[0]);
        assertNotEquals(plain, colors[1]);
        // The third album, Stone Songs, is expected to keep the plain colour.
        assertEquals(plain, colors[2]);
    }
}
