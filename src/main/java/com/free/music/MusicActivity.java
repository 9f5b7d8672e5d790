/*
 * Base activity for the app's screens: it builds the navigation drawer with a now-playing header,
 * binds to the music service from onStart to onStop, and keeps the header, the playback fragment
 * and the search results in step with the service's callbacks. onCreate applies the theme before
 * super, reads the artwork preferences and prepares the cast callback. It then calls the
 * subclass's initContent before setupViews, so the layout set in initContent is the one whose
 * toolbar, drawer and search view get looked up. onResume re-reads the preferences, rebuilds the
 * library menu from the visible tabs and restarts the activity when the selected theme differs
 * from the current one. The class also tracks Wi-Fi state through a broadcast receiver, passes
 * configuration changes to registered listeners, and runs the storage-access request through a
 * handler message and an activity result that wakes a waiter on a shared lock.
 */
package com.free.music;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.support.design.internal.NavigationMenuPresenter;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.free.music.fragment.PlaybackFragment;
import com.free.music.model.Album;
import com.free.music.model.Artist;
import com.free.music.model.Song;
import com.free.music.music.MusicService;
import com.free.music.view.SearchResultView;
import com.googles.android.gms.cast.ApplicationMetadata;
import com.googles.android.gms.cast.CastActionProvider;
import com.googles.android.gms.cast.CastConsumer;
import com.googles.android.gms.cast.CastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import unnamed.AlbumResolver;
import unnamed.AnalyticsTracker;
import unnamed.AppLog;
import unnamed.ArtworkCallback;
import unnamed.ArtworkLoader;
import unnamed.ArtworkStoreProvider;
import unnamed.BaseLoaderTask;
import unnamed.ConfigurationListener;
import unnamed.ConfigurationNotifier;
import unnamed.ConnectivityIntents;
import unnamed.DatabaseHelper;
import unnamed.DeviceUtils;
import unnamed.PlaybackListener;
import unnamed.PlaybackModeUtils;
import unnamed.PlayerControls;
import unnamed.QueueChange;
import unnamed.R;
import unnamed.Reloadable;
import unnamed.ServiceBinder;
import unnamed.SongListChange;
import unnamed.StorageAccess;
import unnamed.StorageAccessDialog;
import unnamed.StorageAccessRequester;
import unnamed.TabItem;
import unnamed.TabPreferences;
import unnamed.ThemeUtils;
import unnamed.ThreadPools;
import unnamed.WeakHandler;
import unnamed.WifiStateProvider;

public abstract class MusicActivity extends AppCompatActivity implements ConfigurationNotifier, WeakHandler.MessageListener, StorageAccessRequester, WifiStateProvider, ArtworkStoreProvider, ArtworkCallback,
        PlaybackListener, ServiceConnection {

    /**
     * positionToMenuId maps a tab type, as stored in TabItem.type, to a library menu item id;
     * menuIdToPosition holds the reverse mapping for the five library ids.
     */
    protected final static SparseIntArray positionToMenuId, menuIdToPosition;

    // Mapping between menu item id and resource id
    private final static SparseIntArray menuTitleRes, menuIconRes;

    static {

        //region Fields Initialization
        positionToMenuId = new SparseIntArray();

        positionToMenuId.put(0, R.id.album);
        positionToMenuId.put(1, R.id.artist);
        positionToMenuId.put(2, R.id.folder);
        positionToMenuId.put(3, R.id.genre);
        positionToMenuId.put(4, R.id.song);
        // Type 5 has no drawer entry. The -1 matches the default passed to get() in
        // rebuildLibraryMenu, so such a tab is skipped like an unknown type.
        positionToMenuId.put(5, -1);

        menuIdToPosition = new SparseIntArray();

        menuIdToPosition.put(R.id.album, 0);
        menuIdToPosition.put(R.id.artist, 1);
        menuIdToPosition.put(R.id.folder, 2);
        menuIdToPosition.put(R.id.genre, 3);
        menuIdToPosition.put(R.id.song, 4);

        menuTitleRes = new SparseIntArray();

        menuTitleRes.put(R.id.album, R.string.albums_uppercase);
        menuTitleRes.put(R.id.artist, R.string.artists_uppercase);
        menuTitleRes.put(R.id.folder, R.string.folders_uppercase);
        menuTitleRes.put(R.id.genre, R.string.genres);
        menuTitleRes.put(R.id.song, R.string.songs_uppercase);

        menuIconRes = new SparseIntArray();

        menuIconRes.put(R.id.album, R.drawable.ic_album_24dp);
        menuIconRes.put(R.id.artist, R.drawable.ic_artist_24dp);
        menuIconRes.put(R.id.folder, R.drawable.ic_folder_24dp);
        menuIconRes.put(R.id.genre, R.drawable.ic_genre_24dp);
        menuIconRes.put(R.id.song, R.drawable.ic_song_24dp);
        //endregion
    }

    protected Toolbar toolbar;

    protected DrawerLayout drawerLayout;

    protected ArtworkLoader artworkLoader;
    /**
     * Set once in onCreate. It gates the cast work in onCreate, onResume, onPause,
     * onCreateOptionsMenu and dispatchKeyEvent.
     */
    private boolean castAvailable;

    /**
     * Reflects only the Wi-Fi connection, as read by updateNetworkState. It stays at its initial
     * true until onStart first reads the real state.
     */
    private boolean networkConnected;
    private CastConsumer castCallback;
    private CastManager castManager;

    private NavigationView navigationView;

    private ImageView backgroundView, avatarView;
    private TextView nameView, artistView, albumView;

    /**
     * currentAlbum, currentArtist and currentSong are what the drawer header shows. A null album
     * or artist means the placeholder image is in place. refreshArtwork only reloads images whose
     * data is non-null.
     */
    private Album currentAlbum;
    private Artist currentArtist;
    private Song currentSong;
    private PlaybackFragment playbackFragment;

    // The handler is to launch an action after the drawer is closed
    private final Handler navHandler = new Handler();

    /**
     * Delivers posted messages back to onMessage. It is used for the storage-access dialog and to
     * defer finish() after a theme restart.
     */
    private final WeakHandler handler;

    private SQLiteOpenHelper dbHelper;

    private boolean showArtwork;
    private boolean downloadArtwork;

    private List<ConfigurationListener> listeners;

    /**
     * Id of the drawer item last launched or checked, or -1 for none. A tap on the item with this
     * id only closes the drawer.
     */
    private int navItemId;

    private MusicService musicService;

    private SearchView searchView;
    private SearchResultView searchResultView;
    /**
     * The pending lookup of the now-playing artist. It is cancelled and replaced when a song with
     * a different artist id arrives.
     */
    private AsyncTask<Song, Void, Artist> artistLoadTask;

    {
        // Set in the instance initializer, so these fields exist before onCreate or any callback
        // runs.
        handler = new WeakHandler(this);
        listeners = new ArrayList<>();
        navItemId = -1;
        // Assume network is connected
        networkConnected = true;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, so that every view inflated afterwards
        // picks up its attributes.
        setTheme(ThemeUtils.getThemeResId(this));

        super.onCreate(savedInstanceState);

        applyFullscreenLayout();

        // Checked once. If it is false, castManager and castCallback stay null for the activity's
        // whole life.
        castAvailable = DeviceUtils.isGooglePlayServicesAvailable(this);

        dbHelper = new DatabaseHelper(this);
        artworkLoader = new ArtworkLoader(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        showArtwork = preferences.getBoolean("showArtwork", true);
        downloadArtwork = preferences.getBoolean("downloadArtwork", true);

        //region Cast
        if (isCastAvailable()) {
            try {
                // Any throwable from the cast setup is logged rather than rethrown, so the
                // activity still starts without cast support.
                castManager = CastManager.getInstance();

                castCallback = new CastConsumer() {
                    @Override
                    public void onApplicationConnected(ApplicationMetadata applicationMetadata, String sessionId, boolean wasLaunched) {
                        // Invalidating the options menu makes onCreateOptionsMenu run again, which
                        // rebuilds the cast button for the new connection state.
                        MusicActivity.this.supportInvalidateOptionsMenu();
                    }

                    @Override
                    public void onDisconnected() {
                        MusicActivity.this.supportInvalidateOptionsMenu();
                    }
                };
            } catch (Throwable e) {
                AppLog.logException(e);
            }
        }
        //endregion

        initContent(savedInstanceState);
        // Runs after initContent, so the views it looks up come from the subclass's layout. A
        // layout without a toolbar, drawer, search result view or player fragment leaves that
        // field null, and the features tied to it stay off.
        setupViews(savedInstanceState);
    }

    /**
     * On API 21 and above the content is laid out behind the status bar. Below that the method
     * does nothing. Subclasses may override it to opt out.
     */
    protected void applyFullscreenLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lay out the content behind the status bar
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Declared final and only delegates, so subclasses cannot take the persistable-state creation
     * path.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * Registering the consumer and incrementing the UI counter here is paired with the decrement
     * and removal in onPause, so the counter rises by one per visible period.
     */
    @Override
    protected final void onResume() {
        super.onResume();

        //region Cast
        if (isCastAvailable()) {
            try {
                castManager = CastManager.getInstance();
                if (castManager != null) {
                    castManager.addCastConsumer(castCallback);
                    castManager.incrementUiCounter();
                }
            } catch (Throwable e) {
                AppLog.logException(e);
            }
        }
        //endregion

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean optShowArtwork, optDownloadArtwork;

        optShowArtwork = prefs.getBoolean("showArtwork", true);
        optDownloadArtwork = prefs.getBoolean("downloadArtwork", true);

        // Refresh artwork on changes
        if (optShowArtwork != showArtwork || optDownloadArtwork != downloadArtwork) {
            // The cached flags are updated and the images reloaded only when a setting actually
            // changed, so a plain resume does not reload artwork.
            showArtwork = optShowArtwork;
            downloadArtwork = optDownloadArtwork;
            refreshArtwork();
        }

        // This call also rebuilds the library menu, so tab visibility changed on another screen
        // shows up when the user comes back.
        recreateIfThemeChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();

        //region Cast
        if (isCastAvailable() && castManager != null) {
            // Undoes exactly what onResume did. It is guarded by castManager being non-null,
            // because onResume may have failed to obtain it.
            castManager.decrementUiCounter();
            castManager.removeCastConsumer(castCallback);
        }
        //endregion
    }

    /**
     * Reloads each header image only when both its view and its data exist. A null song or artist
     * leaves that image on its placeholder. The search results are then asked to refresh their own
     * artwork.
     */
    protected void refreshArtwork() {
        if (backgroundView != null && currentSong != null) {
            artworkLoader.loadSong(
                    currentSong,
                    currentAlbum,
                    null,
                    backgroundView,
                    R.drawable.img_drawer_bg,
                    false);
        }

        if (avatarView != null && currentArtist != null) {
            artworkLoader.loadArtist(
                    currentArtist,
                    null,
                    avatarView,
                    R.drawable.img_avatar,
                    true,
                    false);
        }

        if (searchResultView != null) {
            searchResultView.refreshArtwork();
        }
    }

    /**
     * Recreate this activity if theme has been changed
     */
    protected void recreateIfThemeChanged() {

        // Rebuild the library menu
        rebuildLibraryMenu();

        // When the selected theme differs and applies, the activity launches a new copy of its own
        // intent and finishes itself on the next handler turn, so the new instance starts before
        // this one goes away. The zero transition replaces the fade that the startActivity
        // override sets. Any throwable is logged and the current theme stays.
        try {
            final String currentThemeId = ThemeUtils.getCurrentThemeId(this);
            String newThemeId = ThemeUtils.getSelectedThemeId(this);

            // Apply the new theme if user changing to other theme
            if (!TextUtils.equals(newThemeId, currentThemeId) && ThemeUtils.applyTheme(this, newThemeId)) {
                startActivity(getIntent());
                overridePendingTransition(0, 0);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        } catch (Throwable e) {
            AppLog.logException(e);
        }
    }

    @SuppressLint("SetTextI18n")
    protected void setupViews(Bundle savedInstanceState) {
        // The toolbar is optional. Without it there is no action bar and no up arrow.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        searchResultView = (SearchResultView) findViewById(R.id.search_result);

        if (navigationView != null) {
            // The header is inflated without a parent and added in code, so the header views can
            // be looked up from it directly.
            View header = LayoutInflater.from(this)
                    .inflate(R.layout.drawer_header, null);

            navigationView.addHeaderView(header);

            nameView = (TextView) header.findViewById(R.id.name);

            nameView.setText(DeviceUtils.getDisplayName(this));
            artistView = (TextView) header.findViewById(R.id.artist);
            albumView = (TextView) header.findViewById(R.id.album);

            avatarView = (ImageView) header.findViewById(R.id.avatar);
            backgroundView = (ImageView) header.findViewById(R.id.background);
            // Resetting album and artist to null marks the header as showing placeholders. If
            // decoding the placeholders runs out of memory, a collection is requested and the
            // header is left without images.
            try {
                backgroundView.setImageResource(R.drawable.img_drawer_bg);
                currentAlbum = null;

                avatarView.setImageResource(R.drawable.img_avatar);
                currentArtist = null;
            } catch (OutOfMemoryError error) {
                System.gc();
            }

            // The version text and app label fill the header until updateNowPlaying writes the
            // song's artist and album over them.
            artistView.setText("Ver. " + DeviceUtils.getVersionName(this));
            albumView.setText("ZenUi Player");


            //region Navigation Menu Tinting
            int defaultTextColor = DeviceUtils.getThemeAttrValue(this, android.R.attr.textColorSecondary);
            int activatedTextColor = DeviceUtils.getThemeAttrValue(this, R.attr.colorAccent);

            // A ColorStateList uses the first matching state set: checked items get the accent
            // colour, and the empty set matches everything else. For example, the current screen's
            // item is drawn in accent and the others in the secondary text colour.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[]{}
                    },
                    new int[]{
                            activatedTextColor,
                            defaultTextColor
                    });

            navigationView.setItemTextColor(colorStateList);
            navigationView.setItemIconTintList(colorStateList);
            //endregion

            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    closeDrawer();

                    // Choosing a different item schedules its launch after the drawer animation.
                    // Choosing the item already current only closes the drawer.
                    if (navItemId != menuItem.getItemId()) {
                        // Launch the target Activity after a short delay,
                        // to allow the close animation to play
                        final int navItem = menuItem.getItemId();
                        // Dropping pending callbacks first means that, of several quick taps, only
                        // the last one launches.
                        navHandler.removeCallbacksAndMessages(null);
                        navHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                launchNavigationItem(navItem);
                            }
                        }, 300);

                        // Only checkable items update navItemId. rebuildLibraryMenu makes only the
                        // current screen's item checkable, so tapping another item leaves
                        // navItemId unchanged.
                        if (menuItem.isCheckable()) {
                            navItemId = menuItem.getItemId();
                        }
                    }

                    return true;
                }
            });

            // Reflection on the private field names "presenter" and "menuView" (design 28.0.0). If
            // the design library renames them, the exception is logged and the scrollbar stays visible.
            try {
                Field mPresenterField = NavigationView.class.getDeclaredField("presenter");
                mPresenterField.setAccessible(true);
                Object mPresenter = mPresenterField.get(navigationView);

                Field mMenuViewField = NavigationMenuPresenter.class.getDeclaredField("menuView");
                mMenuViewField.setAccessible(true);
                NavigationMenuView mMenuView = (NavigationMenuView) mMenuViewField.get(mPresenter);

                mMenuView.setVerticalScrollBarEnabled(false);
            } catch (Throwable th) {
                AppLog.logException(th);
            }
        } // End if() - NavigationView

        // The player fragment, if the layout has one, starts hidden.
        playbackFragment = (PlaybackFragment) getSupportFragmentManager().findFragmentById(R.id.player);
        if (playbackFragment != null) {
            getSupportFragmentManager().beginTransaction().hide(playbackFragment).commit();
        }
    }

    /**
     * Each library id opens MainActivity with the id in the "navigationItemId" extra. The other
     * ids open their own screens. CLEAR_TOP reuses an existing instance in the task and removes
     * the screens above it. An id not listed here does nothing.
     */
    protected void launchNavigationItem(int navItem) {
        if (navItem == R.id.album
                || navItem == R.id.artist
                || navItem == R.id.folder
                || navItem == R.id.genre
                || navItem == R.id.song) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("navigationItemId", navItem);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else if (navItem == R.id.queue) {
            Intent intent = new Intent(this, QueueActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else if (navItem == R.id.playlist) {
            Intent intent = new Intent(this, PlaylistsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else if (navItem == R.id.equalizer) {
            Intent intent = new Intent(this, EQActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else if (navItem == R.id.settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * Checks the item only when it belongs to this screen, and records it as navItemId so that a
     * tap on it does not relaunch.
     */
    protected final void setCheckedNavItem(int itemId) {
        if (navigationView != null && isNavItemActive(itemId)) {
            navigationView.setCheckedItem(itemId);
            navItemId = itemId;
        }
    }

    /**
     * Unchecks every item, then resets navItemId to -1, so the next tap on any item launches it
     * again.
     */
    protected final void clearNavCheckedItems() {
        if (navigationView != null) {
            Menu menu = navigationView.getMenu();
            if (menu != null) {
                final int count = menu.size();
                for (int i = 0; i < count; i++) {
                    menu.getItem(i).setChecked(false);
                }
            }

            navigationView.invalidate();
        }

        navItemId = -1;
    }

    /**
     * -1 means this screen owns no drawer item. Subclasses return their own item id.
     */
    protected int getCurrentNavItemId() {
        return -1;
    }

    protected boolean isNavItemActive(int navItemId) {
        // True when the item is this screen's own.
        return getCurrentNavItemId() == navItemId;
    }

    /**
     * Removes the library group and re-adds one item for each visible tab, in the order the tab
     * settings return them. Items that share order 0 keep their insertion order. For example,
     * visible tabs of types 1 and 4 give an Artists item followed by a Songs item, each with its
     * title and icon. Afterwards only the current screen's item is left checkable and is checked.
     */
    public void rebuildLibraryMenu() {
        if (navigationView != null && navigationView.getMenu() != null) {
            Menu menu = navigationView.getMenu();
            menu.removeGroup(R.id.group_library);

            List<TabItem> tabItems = TabPreferences.getVisibleTabs(this);

            // Rebuild the Library menu from Tabs settings
            for (TabItem tabItem : tabItems) {
                // A type outside 0 to 4, including type 5, yields -1 and adds no item.
                int menuId = positionToMenuId.get(tabItem.type, -1);

                if (menuId != -1) {
                    int title = menuTitleRes.get(menuId, -1);
                    int icon = menuIconRes.get(menuId, -1);

                    if (title != -1) {
                        // An item is added only when a title is mapped, and it gets an icon only
                        // when one is mapped too.
                        MenuItem menuItem = menu.add(R.id.group_library, menuId, 0, title);

                        if (icon != -1) {
                            menuItem.setIcon(icon);
                        }
                    }
                }
            } // End for() - TabPreferences.getVisibleTabs(this)

            // Set NavigationMenuItemView checkable
            final int count = menu.size();
            // The loop covers every item in the menu, not just the library group. So items from
            // other groups also lose checkability unless they are this screen's own item.
            for (int i = 0; i < count; i++) {
                MenuItem menuItem = menu.getItem(i);
                menuItem.setCheckable(isNavItemActive(menuItem.getItemId()));
            }

            // Check the Navigation Item of current Activity (if any)
            int navItemId = getCurrentNavItemId();
            if (navItemId != -1) {
                setCheckedNavItem(navItemId);
            }
        } // End if() - navigationView
    }

    @SuppressLint("RtlHardcoded")
    private boolean closeDrawer() {
        // Reports whether a drawer was open, so the back key is consumed only when it actually
        // closed something.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
            return true;
        }
        return false;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key tries, in order, closing the drawer, collapsing search and the subclass
        // hook. The first that acts consumes the key, and only if none acts does the system handle
        // it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (closeDrawer()) {
                return true;
            }

            if (searchView != null && !searchView.isIconified()) {
                // Collapsing the action view fires onMenuItemActionCollapse, which runs
                // onSearchClosed.
                toolbar.collapseActionView();
                return true;
            }

            if (handleBackPressed()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Subclasses return true to consume the back key after the drawer and search checks have
     * passed.
     */
    protected boolean handleBackPressed() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The network state is read directly before the receiver is registered, so
        // isNetworkConnected is current from the start.
        startAndBindService();
        updateNetworkState();

        // Register BroadcastReceiver for network connectivity changes
        registerReceiver(networkReceiver, ConnectivityIntents.connectivityChangeFilter);
    }

    /**
     * Starting the service as well as binding keeps it alive after the binding ends. With flags 0
     * the bind does not create the service itself, which is why startService comes first.
     */
    protected final void startAndBindService() {
        Intent intent = new Intent(this, MusicService.class);
        startService(intent);
        bindService(intent, this, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // unbindService throws when no binding is held. Here that is logged and the teardown
        // continues.
        try {
            unbindService(this);
        } catch (Throwable e) {
            AppLog.logException(e);
        }

        // onServiceDisconnected is not called for a normal unbind, so the listeners are removed
        // and the reference cleared explicitly.
        unbindMusicService();

        // Unregister network state receiver
        try {
            unregisterReceiver(networkReceiver);
        } catch (Throwable e) {
            AppLog.logException(e);
        }
    }

    /**
     * Returns null while the service is unbound, which is before the connection and after onStop.
     */
    public PlayerControls getMusicService() {
        return musicService;
    }

    /**
     * Removes this activity's progress and artwork listeners before dropping the reference, so the
     * service stops calling back.
     */
    protected final void unbindMusicService() {
        if (musicService != null) {
            musicService.removeProgressListener(this);
            musicService.removeArtworkListener(this);
            musicService = null;
        }
    }

    @Override
    public void onSongListChanged(SongListChange change) {
        if (playbackFragment != null) {
            playbackFragment.onSongListChanged(change);
        }

        if (searchResultView != null) {
            searchResultView.onSongListChanged(change);
        }

        // The header update runs after the fragment and search view have been notified.
        updateNowPlaying(change.album, change.song);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onQueueChanged(QueueChange change) {

        if (playbackFragment != null) {
            playbackFragment.onQueueChanged(change);
        }

        if (searchResultView != null) {
            searchResultView.onQueueChanged(change);
        }

        // When playback stops, the header goes back to the placeholders and the version text. A
        // layout with no drawer has no header.
        if (change.state == PlaybackModeUtils.STATE_STOPPED && navigationView != null) {
            // These two texts are cleared and then overwritten below, unless the image reset runs
            // out of memory, which can still happen after they are cleared.
            albumView.setText("");
            artistView.setText("");
            nameView.setVisibility(View.VISIBLE);
            try {
                backgroundView.setImageResource(R.drawable.img_drawer_bg);
                currentAlbum = null;

                avatarView.setImageResource(R.drawable.img_avatar);
                currentArtist = null;
            } catch (OutOfMemoryError error) {
                System.gc();
            }

            artistView.setText("Ver. " + DeviceUtils.getVersionName(this));
            albumView.setText("ZenUi Player");
        }
    }

    @Override
    public void onArtworkLoaded(Song song, Bitmap bitmap) {
        // Results for any song other than currentSong are dropped, so a late load for an older
        // song cannot replace the current background. A null bitmap restores the placeholder.
        if (song == null || currentSong == null || currentSong.id != song.id)
            return;

        if (bitmap == null) {
            backgroundView.setImageResource(R.drawable.img_drawer_bg);
        } else {
            backgroundView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only a ServiceBinder gives access to the service. Any other binder leaves musicService
        // null.
        if (service instanceof ServiceBinder) {
            musicService = ((ServiceBinder) service).getService();
            if (musicService != null) {
                musicService.addProgressListener(this, true);
                musicService.addArtworkListener(this, true);
            }
        }
    }

    /**
     * Does nothing without a song or a drawer. The literal "<unknown>" artist is shown as the
     * localized unknown-artist string. The name view is made invisible but keeps its space, so the
     * header layout does not shift.
     */
    private void updateNowPlaying(Album album, Song song) {
        if (song == null || navigationView == null) return;

        artistView.setText("<unknown>".equals(song.artist) ? getString(R.string.unknown_artist) : song.artist);
        nameView.setVisibility(View.INVISIBLE);

        albumView.setText(song.album);

        currentAlbum = album;

        // Load the background artwork only for the first song
        if (currentSong == null) {
            artworkLoader.loadSong(
                    song,
                    currentAlbum,
                    null,
                    backgroundView,
                    R.drawable.img_drawer_bg,
                    false);
        }

        currentSong = song;

        // A lookup starts only when the artist id changes. For example, a second song by the
        // artist already shown reuses currentArtist and its avatar.
        if (currentArtist == null || currentArtist.id != song.artistId) {
            // Cancel previous load task, if any
            if (artistLoadTask != null && artistLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
                artistLoadTask.cancel(true);
            }

            // The artist is resolved off the main thread, and onPostExecute applies it on the main
            // thread. A cancelled AsyncTask does not deliver onPostExecute, so an older lookup
            // cannot overwrite a newer artist.
            artistLoadTask = new BaseLoaderTask<Song, Void, Artist>(11) {
                @Override
                protected Artist runInBackground(Song... songs) {
                    return AlbumResolver.getArtistById(MusicActivity.this, songs[0].artistId);
                }

                @Override
                protected void onPostExecute(Artist artist) {
                    if (artist == null) return;

                    // Skip loading if the service is stopped
                    if (musicService == null || musicService.getState() != PlaybackModeUtils.STATE_STOPPED) {
                        // When no service is bound the artist is still applied. It is skipped only
                        // when a bound service reports that playback has stopped.
                        currentArtist = artist;

                        artworkLoader.loadArtist(
                                currentArtist,
                                null,
                                avatarView,
                                R.drawable.img_avatar,
                                true,
                                false);
                    }
                }
            };
            //noinspection unchecked
            artistLoadTask.executeOnExecutor(ThreadPools.newThreadExecutor, song);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Called when the service process dies rather than on unbind. The reference is dropped so
        // no calls reach the dead service.
        unbindMusicService();
    }

    @Override
    public void addListener(ConfigurationListener listener) {
        // Null and duplicate listeners are ignored, so each listener is notified once, in the
        // order it was added.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(ConfigurationListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The system calls this only for configuration changes the activity handles itself. Each
        // registered listener receives the same configuration.
        super.onConfigurationChanged(newConfig);
        for (ConfigurationListener listener : listeners) {
            listener.onConfigurationChanged(newConfig);
        }
    }

    @SuppressLint("PrivateResource")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The cast item's action provider uses a context themed with getThemeResId, so subclasses
        // that override the theme id also restyle the provider.
        if (isCastAvailable()) {
            MenuItem castMenuItem = menu.add(0, R.id.menu_cast, 0, "Cast");
            MenuItemCompat.setActionProvider(castMenuItem,
                    new CastActionProvider(new ContextThemeWrapper(this, getThemeResId())));
            castMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (castManager != null) {
                castManager.addMediaRouterButton(menu, R.id.menu_cast);
            }
        }

        // The search item exists only when the layout has a search results view. A new SearchView
        // is built each time the menu is rebuilt, including after the cast callbacks invalidate
        // it.
        if (searchResultView != null) {
            MenuItem searchItem = menu.add(0, R.id.menu_search, 0, R.string.search);
            searchItem.setIcon(R.drawable.ic_search_24dp);
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                    | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            searchView = new SearchView(new ContextThemeWrapper(this, R.style.SearchViewStyle));
            // Making the search plate transparent removes its default underline background.
            View searchPlate = searchView.findViewById(android.support.v7.appcompat.R.id.search_plate);
            if (searchPlate != null) {
                searchPlate.setBackgroundColor(Color.TRANSPARENT);
            }
            searchView.setIconifiedByDefault(true);

            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Called when the action item is expanded
                    onSearchOpened();
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Called when the action item is collapsed
                    onSearchClosed();
                    return true;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Submitting does nothing more, because results already update on every text
                // change.
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    if (searchResultView != null) {
                        searchResultView.search(newText);
                    }

                    return true;
                }
            });

            searchItem.setActionView(searchView);
        }

        return true;
    }

    /**
     * Hides the results and cancels their background searches. If the results changed data, a
     * Reloadable screen reloads and the dirty flag is cleared, so the reload happens once per
     * change.
     */
    protected void onSearchClosed() {
        if (searchResultView != null) {
            searchResultView.setVisibility(View.INVISIBLE);

            // Stop all background search tasks
            searchResultView.cancelSearch();

            // Refresh this Activity if the search results view was marked dirty
            if (searchResultView.isDirty()) {
                if (this instanceof Reloadable) {
                    ((Reloadable) this).reload();
                }
                searchResultView.setDirty(false);
            }
        }
    }

    protected void onSearchOpened() {
        if (searchResultView != null) {
            searchResultView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must set the content view. It runs before setupViews, which looks the views up in that
     * layout.
     */
    protected abstract void initContent(Bundle savedInstanceState);

    /**
     * Used here only to theme the cast action provider.
     */
    public int getThemeResId() {
        return R.style.AppTheme;
    }

    @Override
    public final SQLiteOpenHelper getDatabase() {
        // Returns null once onDestroy has closed the helper.
        return dbHelper;
    }

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy. getDatabase returns null afterwards.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public final boolean isNetworkConnected() {
        return networkConnected;
    }

    /**
     * Only the Wi-Fi network counts, so a device on mobile data alone reads as not connected. Any
     * failure, such as a missing service, is logged and treated as not connected.
     */
    private void updateNetworkState() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            networkConnected = info != null && info.isConnected();
        } catch (Throwable e) {
            AppLog.logException(e);
            networkConnected = false;
        }
    }

    protected final boolean isShowArtwork() {
        return showArtwork;
    }

    protected boolean isCastAvailable() {
        return castAvailable;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // While cast is in use the cast manager gets the first chance at the key, and if it
        // handles the volume key the event goes no further.
        if (isCastAvailable() && castManager != null) {
            if (castManager.onDispatchVolumeKeyEvent(keyEvent, 0.05)) {
                return true;
            }
        }

        // An IllegalStateException from normal dispatch is logged and the key is reported as
        // handled, so it does not propagate.
        try {
            return super.dispatchKeyEvent(keyEvent);
        } catch (IllegalStateException ex) {
            AppLog.logException(ex);
            return true;
        }
    }

    @Override
    public final void requestStorageAccess(StorageAccessRequester.Reason reason) {
        // The reason is not used. The request is queued on the handler and the method returns at
        // once, while onMessage shows the dialog later.
        handler.sendMessage(Message.obtain(handler, 101));
    }

    @Override
    public final void onMessage(Message msg) {
        if (101 == msg.what) {
            // The dialog is given the same code that onActivityResult checks, which ties the
            // dialog to the result that follows.
            StorageAccessDialog dialog = new StorageAccessDialog(this, 101);

            if (!isFinishing()) {
                dialog.show();
            } else {
                // Handle like a normal cancel the dialog, but user won't see it
                dialog.onCancel(dialog);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A tree URI is saved and kept only when it names a whole non-primary volume on the
        // external storage provider. For example, a path of tree/XXXX-XXXX: splits into one id and
        // is stored. tree/XXXX-XXXX:Music splits into two and is ignored, and tree/primary: is
        // ignored as the primary volume.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    AnalyticsTracker.trackEvent("file", "grant access", uri.toString());

                    String authority = uri.getAuthority();
                    List<String> pathSegments = uri.getPathSegments();

                    // Check if this URI refers to external storage volume
                    if ("com.android.externalstorage.documents".equals(authority)
                            && pathSegments != null && pathSegments.size() == 2) {
                        if ("tree".equals(pathSegments.get(0))) {
                            String[] ids = pathSegments.get(1).split(":");

                            // It's the external storage volume (except the primary storage)
                            // because of the id (/storage/XXXX-XXXX)
                            if (ids.length == 1) {
                                if (!"primary".equalsIgnoreCase(ids[0])) {
                                    // Save it to use later
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                                    prefs.edit().putString("extSdUri", uri.toString()).apply();

                                    // Keep access to this URI (This method requires API 19+)
                                    takeUriPermission(uri);

                                    AnalyticsTracker.trackEvent("file", "tree volume", ids[0]);
                                }
                            }
                        }
                    }
                }
            }

            // The lock is notified for every result, including cancel and rejection, so the thread
            // waiting on StorageAccess.lock always resumes. notify wakes one waiter.
            synchronized (StorageAccess.lock) {
                StorageAccess.lock.notify();
            }
        } else if (requestCode == 105 && resultCode == RESULT_OK && this instanceof Reloadable) {
            // TagSongActivity changed a song's tags.
            ((Reloadable) this).reload();
        }
    }

    /**
     * Asks for persistable read and write access so it survives restarts. A failure is logged, but
     * the URI already saved in preferences stays.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void takeUriPermission(Uri uri) {
        try {
            getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Throwable e) {
            AppLog.logException(e);
        }
    }

    /**
     * This override and the start overrides below replace the default transition with a fade each
     * time a screen opens or closes.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * startActivity(Intent) also reaches this override, so launches from the drawer get the fade
     * too.
     */
    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void startActivityFromFragment(Fragment callbacks, Intent intent, int requestCode, Bundle options) {
        super.startActivityFromFragment(callbacks, intent, requestCode, options);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Registered in onStart and unregistered in onStop. Each connectivity broadcast re-reads the
     * Wi-Fi state.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkState();
        }
    }; // End BroadcastReceiver
}
