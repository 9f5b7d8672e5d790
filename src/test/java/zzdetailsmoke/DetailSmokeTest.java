package zzdetailsmoke;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.free.music.*;
import com.free.music.model.*;
import com.free.music.music.MusicService;
import com.free.music.stub.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import unnamed.AlbumResolver;
import unnamed.DeviceUtils;
import unnamed.R;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = com.free.music.BaseApplication.class)
public class DetailSmokeTest {
    MusicService service;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaStoreProvider.scan(app, new File("/work/main/samples/music"));
        service = Robolectric.buildService(MusicService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, MusicService.class));
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), binder);
    }

    void idle() {
        for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); try { Thread.sleep(50); } catch (Exception e) {} }
        ShadowLooper.idleMainLooper();
    }

    void dump(String tag, RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        System.out.println(tag + " count=" + rv.getAdapter().getItemCount());
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.text1);
            TextView t2 = rv.getChildAt(i).findViewById(R.id.title);
            System.out.println(tag + " row " + i + " " + (t != null ? t.getText() : t2 != null ? "HEADER " + t2.getText() : rv.getChildAt(i)));
        }
    }

    @Test
    public void screens() {
        Application app = RuntimeEnvironment.getApplication();
        List<Album> albums = AlbumResolver.getAlbums(app);
        Intent i = new Intent(app, AlbumActivity.class);
        DeviceUtils.putParcelableInBundle(i, "album", albums.get(0));
        ActivityController<AlbumActivity> c = Robolectric.buildActivity(AlbumActivity.class, i).setup();
        idle();
        AlbumActivity a = c.get();
        System.out.println("ALBUM title=" + ((TextView) a.findViewById(R.id.title)).getText() + " sub=" + ((TextView) a.findViewById(R.id.subtitle)).getText() + " count=" + ((TextView) a.findViewById(R.id.count)).getText() + " fab=" + a.findViewById(R.id.fab).getVisibility());
        dump("ALBUM", (RecyclerView) a.findViewById(R.id.recycler_view));
        a.findViewById(R.id.fab).performClick();
        idle();
        System.out.println("QUEUE after shuffle " + service.getQueue().size() + " idx=" + service.getQueuePosition() + " shuffle=" + service.isPlaying() + " state=" + service.getState());

        Intent ia = new Intent(app, ArtistActivity.class);
        DeviceUtils.putParcelableInBundle(ia, "artist", AlbumResolver.getArtists(app).get(0));
        ActivityController<ArtistActivity> ca = Robolectric.buildActivity(ArtistActivity.class, ia).setup();
        idle();
        System.out.println("ARTIST title=" + ((TextView) ca.get().findViewById(R.id.title)).getText() + " sub=" + ((TextView) ca.get().findViewById(R.id.subtitle)).getText() + " count=" + ((TextView) ca.get().findViewById(R.id.count)).getText());
        dump("ARTIST", (RecyclerView) ca.get().findViewById(R.id.recycler_view));

        List<Genre> genres = AlbumResolver.queryGenres(app.getContentResolver(), null);
        System.out.println("GENRES " + genres.size());
        if (!genres.isEmpty()) {
            Intent ig = new Intent(app, GenreActivity.class);
            DeviceUtils.putParcelableInBundle(ig, "genre", genres.get(0));
            ActivityController<GenreActivity> cg = Robolectric.buildActivity(GenreActivity.class, ig).setup();
            idle();
            System.out.println("GENRE title=" + ((TextView) cg.get().findViewById(R.id.title)).getText() + " info=" + ((TextView) cg.get().findViewById(R.id.info)).getText());
            dump("GENRE", (RecyclerView) cg.get().findViewById(R.id.recycler_view));
        }

        for (int type = 0; type < 4; type++) {
            SmartPlaylist sp = new SmartPlaylist();
            sp.type = type; sp.name = "smart" + type;
            Intent is = new Intent(app, SmartPlaylistActivity.class);
            DeviceUtils.putParcelableInBundle(is, "playlist", sp);
            ActivityController<SmartPlaylistActivity> cs = Robolectric.buildActivity(SmartPlaylistActivity.class, is).setup();
            idle();
            dump("SMART" + type, (RecyclerView) cs.get().findViewById(R.id.recycler_view));
        }

        ActivityController<QueueActivity> cq = Robolectric.buildActivity(QueueActivity.class).setup();
        idle();
        dump("QUEUEACT", (RecyclerView) cq.get().findViewById(R.id.recycler_view));

        ActivityController<PlaylistsActivity> cp = Robolectric.buildActivity(PlaylistsActivity.class).setup();
        idle();
        android.support.design.widget.TabLayout tabs = cp.get().findViewById(R.id.tabs);
        System.out.println("PLAYLISTS tabs=" + tabs.getTabCount() + " " + tabs.getTabAt(3).getText());

        Intent ip = new Intent(app, PlayerActivity.class);
        DeviceUtils.putParcelableInBundle(ip, "song", service.getQueue().get(service.getQueuePosition()));
        ActivityController<PlayerActivity> cpl = Robolectric.buildActivity(PlayerActivity.class, ip).setup();
        idle();
        PlayerActivity p = cpl.get();
        System.out.println("PLAYER title=" + ((TextView) p.findViewById(R.id.title)).getText() + " artist=" + ((TextView) p.findViewById(R.id.subtitle)).getText() + " album=" + ((TextView) p.findViewById(R.id.info)).getText() + " dur=" + ((TextView) p.findViewById(R.id.duration)).getText());
        p.findViewById(R.id.button3).performClick();
        idle();
        System.out.println("PLAYER after next title=" + ((TextView) p.findViewById(R.id.title)).getText() + " idx=" + service.getQueuePosition());
        p.findViewById(R.id.button2).performClick();
        idle();
        System.out.println("PLAYER after play/pause state=" + service.getState());
    }
}
