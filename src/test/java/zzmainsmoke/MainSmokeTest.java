package zzmainsmoke;

import android.Manifest;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.free.music.MainActivity;
import com.free.music.stub.MediaStoreProvider;
import com.free.music.view.SearchResultView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import unnamed.R;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = com.free.music.BaseApplication.class)
public class MainSmokeTest {
    static void idle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(50); } catch (InterruptedException e) { }
        }
        ShadowLooper.idleMainLooper();
    }

    static int rows(View page) {
        RecyclerView rv = (RecyclerView) page.findViewById(R.id.recycler_view);
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    @Test
    public void launches() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        System.out.println("SCANNED " + MediaStoreProvider.scan(RuntimeEnvironment.getApplication(), new File("/work/main/samples/music")));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("tabs", "4:y;0:y;1:y;2:y;3:y;5:y").commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        idle();
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        FloatingActionButton fab = (FloatingActionButton) a.findViewById(R.id.fab);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) sb.append(tabs.getTabAt(i).getText()).append(',');
        System.out.println("TABS " + sb);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            a.getSupportFragmentManager().executePendingTransactions();
            idle();
            Object f = pager.getAdapter().instantiateItem(pager, i);
            View v = ((android.support.v4.app.Fragment) f).getView();
            System.out.println("PAGE " + i + " " + f.getClass().getSimpleName() + " rows=" + (v == null ? "noview" : rows(v)) + " fab=" + fab.getVisibility());
        }
        SearchResultView srv = (SearchResultView) a.findViewById(R.id.search_result);
        srv.search("a");
        idle();
        RecyclerView rv = (RecyclerView) ((ViewGroup) srv).getChildAt(0);
        System.out.println("SEARCH rows=" + rv.getAdapter().getItemCount());
        c.pause().stop().destroy();
    }
}
