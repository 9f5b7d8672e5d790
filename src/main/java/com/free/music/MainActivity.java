/*
 * Runs the main library screen: a ViewPager of tabs built from the visible tab list, a TabLayout
 * linked to it, a shuffle button, and toolbar sort, view and show menus, all chosen by the type of
 * the tab now on screen. navItems is the shared state. The pager adapter sizes and builds its
 * pages from it, and the page listener, the menus and the shuffle button index it with the pager's
 * current item. As the adapter creates or restores pages it records the song, album, artist and
 * folder fragments, so the activity can pass reloads, visibility and song list or queue changes to
 * them. A play-from-search intent waits until the music service connects, and a navigation intent
 * waits until recreateIfThemeChanged runs. Sort and view choices are stored in the default shared
 * preferences, and the matching fragment reloads only when the stored value actually changes.
 */
package com.free.music;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Toast;

import com.free.music.fragment.AbsSongFragment;
import com.free.music.fragment.AlbumFragment;
import com.free.music.fragment.ArtistFragment;
import com.free.music.fragment.FolderFragment;
import com.free.music.fragment.GenreFragment;
import com.free.music.fragment.PlaylistFragment;
import com.free.music.fragment.SmartPlaylistFragment;
import com.free.music.fragment.SongFragment;
import com.zenui.asus.main.AdManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.R;
import unnamed.DeviceUtils;
import unnamed.MediaComparators;
import unnamed.OptionsPopup;
import unnamed.QueueChange;
import unnamed.RatingPrompt;
import unnamed.Reloadable;
import unnamed.RescanDialog;
import unnamed.SleepTimerDialog;
import unnamed.SongListChange;
import unnamed.TabItem;
import unnamed.TabPreferences;

/**
 * Implements Reloadable so a rescan can reload whichever page is current, through reload() below.
 */
public class MainActivity extends MusicActivity implements Reloadable {

    /**
     * -1 means no exit toast is pending; otherwise it holds the time in ms of the back press that
     * showed the exit toast.
     */
    private long lastBackPressTime = -1;
    /**
     * False until the first recreateIfThemeChanged finishes. That first run defers the page
     * refresh to a pre-draw listener, and later runs refresh the current page at once.
     */
    private boolean initialLoadDone = false;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FloatingActionButton shuffleFab;

    /**
     * These four fields are set by MainPagerAdapter.instantiateItem when the pager creates or
     * restores each page. They stay null until then, so every use below checks for null first.
     */
    private AbsSongFragment songFragment;
    private FolderFragment folderFragment;
    private AlbumFragment albumFragment;
    private ArtistFragment artistFragment;
    private MainPagerAdapter pagerAdapter;
    /**
     * Visible tabs in pager order: index i is page i, and its type picks the fragment, the menu
     * items and the shuffle target. The whole list is replaced when the tab preferences change.
     */
    private List<TabItem> navItems;
    /**
     * A play-from-search intent that came while the music service was not available or had no
     * extras. onServiceConnected plays it and clears it.
     */
    private Intent pendingSearchIntent;
    /**
     * An intent with a navigationItemId extra other than -1. recreateIfThemeChanged applies it,
     * either at once or in its delayed runnable, and then clears it.
     */
    private Intent pendingNavIntent;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        AdManager.init(this);
        setContentView(R.layout.main);


        // Loaded before the adapter exists, because the adapter's getCount, getItem and
        // getPageTitle all index this list.
        navItems = TabPreferences.getVisibleTabs(this);
        viewPager = (ViewPager) findViewById(R.id.pager);

        // A limit of 5 keeps up to five pages alive on each side of the current one, so a pager
        // with six or fewer tabs keeps every page, and its fragment field, alive.
        viewPager.setOffscreenPageLimit(5);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Drawer and menu updates are skipped for a position outside navItems. Ending the
                // action mode below still happens for any position.
                if (position >= 0 && position < navItems.size()) {
                    // Maps the tab type to a drawer menu id. A type with no drawer entry gives -1,
                    // which clears the drawer's checked state instead of checking an item.
                    int navItemId = positionToMenuId.get(navItems.get(position).type, -1);
                    if (navItemId == -1) {
                        clearNavCheckedItems();
                    } else {
                        setCheckedNavItem(navItemId);
                    }
                    // Rebuilds the options menu so onPrepareOptionsMenu hides the sort, view and
                    // show items that do not apply to the newly selected tab.
                    supportInvalidateOptionsMenu();
                    RatingPrompt.showRatePromptIfNeeded(MainActivity.this);
                }

                // A contextual selection belongs to the page being left, so it is finished on
                // every page change.
                if (actionMode != null) {
                    actionMode.finish();
                }
            }

            @Override
            public void onPageScrollStateChanged(final int i) {
                // While the user drags or the pager settles, both list pages are told they are
                // hidden. Only when the pager comes to rest is the page now showing told it is
                // visible, and only if it is the song (4) or folder (2) page.
                if (i == ViewPager.SCROLL_STATE_DRAGGING || i == ViewPager.SCROLL_STATE_SETTLING) {

                    if (songFragment != null) {
                        songFragment.onPageHidden();
                    }
                    if (folderFragment != null) {
                        folderFragment.onPageHidden();
                    }

                } else if (i == ViewPager.SCROLL_STATE_IDLE) {
                    // navItems.get is called without a range check here, unlike onPageSelected, so
                    // the current item is taken to be a valid index.
                    final int page = viewPager.getCurrentItem();
                    final TabItem tabItem = navItems.get(page);
                    if (songFragment != null && tabItem.type == 4) {
                        songFragment.onPageVisible();
                    }
                    if (folderFragment != null && tabItem.type == 2) {
                        folderFragment.onPageVisible();
                    }
                }
            }
        });

        // Created only after navItems is set, because setAdapter asks the adapter for its count
        // right away.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager makes tabs from the adapter's page titles and keeps tab and page
        // selection in step.
        tabLayout.setupWithViewPager(viewPager);
        DeviceUtils.applyTabPadding(tabLayout);

        shuffleFab = (FloatingActionButton) findViewById(R.id.fab);
        shuffleFab.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ve_shuffle, getTheme()));
        shuffleFab.setContentDescription(getText(R.string.shuffle));
        shuffleFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shuffle goes to whichever of the song or folder pages is current. On any
                // other tab, or before that page's fragment exists, a click does nothing.
                final int page = viewPager.getCurrentItem();
                final TabItem tabItem = navItems.get(page);
                if (songFragment != null && tabItem.type == 4) {
                    songFragment.shuffle();
                } else if (folderFragment != null && tabItem.type == 2) {
                    folderFragment.shuffle();
                }
            }
        });

        // Stores the theme's accent colour in a static field of DeviceUtils for other code to
        // read.
        DeviceUtils.accentColor = DeviceUtils.getThemeAttrValue(this, R.attr.colorAccent);
        // Request code 1011 is the one matched in onRequestPermissionsResult.
        DeviceUtils.requestStoragePermissions(this, 1011);
    }

    @Override
    protected void setupViews(Bundle savedInstanceState) {
        super.setupViews(savedInstanceState);
        // The toolbar can be null. In that case there is no navigation icon and no way to open the
        // drawer from here.
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_menu_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @SuppressLint("RtlHardcoded")
                @Override
                public void onClick(View v) {
                    if (drawerLayout != null) {
                        drawerLayout.openDrawer(Gravity.LEFT);
                    }
                }
            });
        }

        // Handles the launching intent once views exist. A navigation request is only stored here;
        // recreateIfThemeChanged applies it later.
        handleIntent(getIntent());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        if (requestCode == 1011) {
            // The music service is started only when handlePermissionResult returns true and no
            // service is bound yet, so a repeated grant does not start a second one.
            if (DeviceUtils.handlePermissionResult(this, toolbar, grantResults)) {
                if (getMusicService() == null) {
                    startAndBindService();
                }
            }
        } else {
            // Any other request code goes to the superclass unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void applyFullscreenLayout() {
        super.applyFullscreenLayout();

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(null);
        }
    }

    @Override
    protected void recreateIfThemeChanged() {
        // Compares the current tab preferences with the tabs in use. Only a difference rebuilds
        // the tabs and pages.
        List<TabItem> newNavItems = TabPreferences.getVisibleTabs(this);
        boolean recreated = false;
        if (!MediaComparators.tabListsEqual(newNavItems, navItems)) {
            navItems = newNavItems;

            if (tabLayout != null) {
                // Tabs are rebuilt by hand from the new navItems. Passing false adds each tab
                // without selecting it.
                tabLayout.removeAllTabs();
                for (TabItem item : navItems) {
                    tabLayout.addTab(tabLayout.newTab().setText(getString(item.titleRes)), false);
                }
            }

            if (pagerAdapter != null) {
                // Makes the pager call getItemPosition for each live page. Fragments whose type is
                // no longer visible are dropped, and the rest move to their new index.
                pagerAdapter.notifyDataSetChanged();
            }

            if (viewPager != null) {

                // Jumps to the first page without animation before the delayed step runs.
                viewPager.setCurrentItem(0, false);
                // Runs 200 ms after this method returns. It applies a pending navigation request
                // if there is one, and otherwise refreshes the current page, never both.
                viewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (tabLayout != null) {
                            tabLayout.requestLayout();
                        }

                        if (pendingNavIntent != null) {

                            int navId = pendingNavIntent.getIntExtra("navigationItemId", -1);
                            if (navId != -1) {
                                selectNavigationItem(navId);
                            }

                            pendingNavIntent = null;

                        } else {

                            // The fields are checked again because they are read 200 ms later, not
                            // when the runnable was posted.
                            if (viewPager == null || navItems == null) {
                                return;
                            }

                            int index = viewPager.getCurrentItem();
                            TabItem tabItem = navItems.get(index);
                            refreshFragment(tabItem.type);
                        }
                    }
                }, 200);
                // Marks that the delayed runnable now handles the pending navigation and the
                // refresh, so the blocks below skip both.
                recreated = true;
            }
        }

        // With no tab change, a pending navigation is applied right away. The intent is cleared
        // even when its id is -1.
        if (pendingNavIntent != null) {
            if (!recreated) {
                int navId = pendingNavIntent.getIntExtra("navigationItemId", -1);
                if (navId != -1) {
                    // A successful jump already refreshes its target page through
                    // selectNavigationItem, so the refresh below is skipped.
                    recreated = true;
                    selectNavigationItem(navId);
                }
                pendingNavIntent = null;
            }
        }

        if (!recreated) {
            // On the first run the refresh waits for the pager's next pre-draw pass instead of
            // running now.
            if (!initialLoadDone) {
                if (viewPager != null) {
                    viewPager.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            if (viewPager != null) {
                                // The listener removes itself first, so the refresh runs once and
                                // not on every frame.
                                viewPager.getViewTreeObserver().removeOnPreDrawListener(this);

                                if (navItems == null) {
                                    return true;
                                }

                                int index = viewPager.getCurrentItem();
                                TabItem tabItem = navItems.get(index);
                                refreshFragment(tabItem.type);
                            }

                            // Returning true lets the pending draw go ahead.
                            return true;
                        }
                    });
                }
            } else if (viewPager != null && navItems != null) {

                // On later runs with no tab change and no navigation, the current page is
                // refreshed directly.
                int index = viewPager.getCurrentItem();
                refreshFragment(navItems.get(index).type);
            }
        }

        // The superclass step runs after the tab handling. Only then is initialLoadDone set, so
        // later calls skip the pre-draw path.
        super.recreateIfThemeChanged();
        initialLoadDone = true;
    }

    /**
     * Only the song (4) and folder (2) pages get onPageVisible. Any other tab, or either of these
     * before its fragment exists, falls through to hide() on the shuffle button.
     */
    private void refreshFragment(int fragType) {
        if (songFragment != null && fragType == 4) {
            songFragment.onPageVisible();
        } else if (folderFragment != null && fragType == 2) {
            folderFragment.onPageVisible();
        } else if (shuffleFab != null) {
            shuffleFab.hide();
        }
    }

    @Override
    protected int getCurrentNavItemId() {
        // Returns -1 for a null or empty tab list. Otherwise it returns the drawer id for the
        // current tab's type, or -1 if that type has none. It uses page 0 when there is no pager.
        if (navItems == null || navItems.size() <= 0) {
            return -1;
        }
        return positionToMenuId.get(navItems.get(viewPager != null ? viewPager.getCurrentItem() : 0).type, -1);
    }

    @Override
    protected boolean handleBackPressed() {
        // While the action mode value is set, back calls finish() on it and never counts toward
        // exiting.
        if (actionMode != null) {
            actionMode.finish();
        } else {
            // A second press less than 2000 ms after the toast finishes the activity. For example,
            // presses at t=1000 and t=2500 exit. Presses at t=1000 and t=3500 show the toast again
            // and set lastBackPressTime to 3500.
            if (lastBackPressTime != -1 &&
                    System.currentTimeMillis() - lastBackPressTime < 2000L) {
                if (System.currentTimeMillis() - lastBackPressTime < 2000L) {

                    finish();
                } else {
                    lastBackPressTime = -1;
                }
            } else {
                Toast.makeText(this, getString(R.string.exit_desc), Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            }
        }

        // Returns true on every path, so the caller treats the back press as handled here.
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The new intent is either played, kept for the service, or kept as a navigation request
        // for the next recreateIfThemeChanged.
        handleIntent(intent);
    }

    @Override
    protected boolean isNavItemActive(int itemId) {
        // These five drawer items map to tabs inside this activity, so they count as active here.
        return itemId == R.id.album ||
                itemId == R.id.artist ||
                itemId == R.id.folder ||
                itemId == R.id.genre ||
                itemId == R.id.song;
    }

    @Override
    protected void launchNavigationItem(int itemId) {
        if (itemId == R.id.album ||
                itemId == R.id.artist ||
                itemId == R.id.folder ||
                itemId == R.id.genre ||
                itemId == R.id.song) {

            // Switches the pager to the matching tab. All other ids go to the superclass.
            selectNavigationItem(itemId);
        } else {
            super.launchNavigationItem(itemId);

        }
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            // With the service bound and extras present, the search plays now. Otherwise the whole
            // intent is kept for onServiceConnected.
            if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(intent.getAction())) {
                if (getMusicService() != null && intent.getExtras() != null) {

                    Bundle extras = intent.getExtras();
                    String query = extras.getString(SearchManager.QUERY);
                    getMusicService().playFromSearch(query, extras);

                } else {

                    pendingSearchIntent = intent;
                }
            } else {

                // Any other intent is kept only if it names a navigation item. A null intent or an
                // id of -1 leaves pendingNavIntent as it was.
                if (intent.getIntExtra("navigationItemId", -1) != -1) {
                    pendingNavIntent = intent;
                }
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        super.onServiceConnected(componentName, iBinder);

        // Plays a held search once the service is up. The held intent is cleared whether or not it
        // could be played, so it runs at most once.
        if (getMusicService() != null && pendingSearchIntent != null) {
            if (pendingSearchIntent.getExtras() != null) {
                Bundle extras = pendingSearchIntent.getExtras();
                String query = extras.getString(SearchManager.QUERY);
                getMusicService().playFromSearch(query, extras);
            }
        }
        pendingSearchIntent = null;
    }

    /**
     * Set in onSupportActionModeStarted and cleared in onSupportActionModeFinished. Page changes
     * and back presses call finish() on it while it is
     * non-null.
     */
    private ActionMode actionMode;

    @Override
    public void onSupportActionModeStarted(ActionMode actionMode) {
        super.onSupportActionModeStarted(actionMode);

        // Stored so that page changes and back presses can finish the contextual mode.
        this.actionMode = actionMode;
    }

    @Override
    public void onSupportActionModeFinished(ActionMode actionMode) {
        super.onSupportActionModeFinished(actionMode);

        this.actionMode = null;
    }

    private void selectNavigationItem(int itemId) {
        // Turns a drawer id into a tab type, then moves to the first page of that type. If the id
        // has no type, or no visible tab has that type, nothing changes.
        int type = menuIdToPosition.get(itemId, -1);

        if (type != -1) {
            for (int i = 0; i < navItems.size(); i++) {
                if (navItems.get(i).type == type) {
                    // Switches without animation, then refreshes the page directly, since no
                    // scroll-idle callback tells the page it is visible.
                    viewPager.setCurrentItem(i, false);
                    refreshFragment(type);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // The sort item opens a submenu that is rebuilt from scratch each time it opens, based on
        // the current tab. Tabs other than songs, albums and folders get an empty submenu.
        MenuItemCompat.setActionProvider(menu.findItem(R.id.menu_sort), new ActionProvider(this) {
            @Override
            public View onCreateActionView() {
                return null;
            }

            @Override
            public boolean hasSubMenu() {
                return true;
            }

            @Override
            public void onPrepareSubMenu(SubMenu subMenu) {
                // Cleared first so that items from a tab shown before do not pile up.
                subMenu.clear();

                final int page = viewPager.getCurrentItem();
                final TabItem tabItem = navItems.get(page);
                if (tabItem.type == 4) {
                    final MenuItem sortAlphaItem = subMenu.add(0, R.id.sort_alpha, 0, R.string.sort_alpha);
                    final MenuItem sortAlbumItem = subMenu.add(0, R.id.sort_album, 0, R.string.album_uppercase);
                    final MenuItem sortArtistItem = subMenu.add(0, R.id.sort_artist, 0, R.string.artist_uppercase);
                    final MenuItem sortFolderItem = subMenu.add(0, R.id.sort_folder, 0, R.string.folder_uppercase);
                    final MenuItem sortDateItem = subMenu.add(0, R.id.sort_date, 0, R.string.date_added);

                    final MenuItem.OnMenuItemClickListener onSort = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Song sort codes: alphabetical 0, album 1, artist 2, folder 3, date
                            // added 4, stored under songSort. The switch below maps each stored
                            // code back to its item for the check mark.
                            int sort = 0;
                            if (menuItem.getItemId() == R.id.sort_album) {
                                sort = 1;
                            } else if (menuItem.getItemId() == R.id.sort_artist) {
                                sort = 2;
                            } else if (menuItem.getItemId() == R.id.sort_folder) {
                                sort = 3;
                            } else if (menuItem.getItemId() == R.id.sort_date) {
                                sort = 4;
                            }

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            // Writes and reloads only on a change, so picking the option that is
                            // already checked does nothing.
                            if (preferences.getInt("songSort", 0) != sort) {

                                preferences.edit().putInt("songSort", sort).apply();
                                if (songFragment != null) {
                                    songFragment.reload();
                                }
                            }

                            return true;
                        }
                    };

                    sortAlphaItem.setOnMenuItemClickListener(onSort);
                    sortAlbumItem.setOnMenuItemClickListener(onSort);
                    sortArtistItem.setOnMenuItemClickListener(onSort);
                    sortFolderItem.setOnMenuItemClickListener(onSort);
                    sortDateItem.setOnMenuItemClickListener(onSort);

                    // Group 0 is made exclusive so one sort option shows checked. A stored code
                    // outside 1 to 4, such as 7, falls to the default and checks the alphabetical
                    // item.
                    subMenu.setGroupCheckable(0, true, true);
                    MenuItem selected;
                    switch (PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getInt("songSort", 0)) {
                        case 1:
                            selected = sortAlbumItem;
                            break;
                        case 2:
                            selected = sortArtistItem;
                            break;
                        case 3:
                            selected = sortFolderItem;
                            break;
                        case 4:
                            selected = sortDateItem;
                            break;
                        default:
                            selected = sortAlphaItem;
                            break;
                    }

                    selected.setChecked(true);
                } else if (tabItem.type == 0) {
                    final MenuItem sortAlphaItem = subMenu.add(0, R.id.sort_alpha, 0, R.string.sort_alpha);
                    final MenuItem sortArtistItem = subMenu.add(0, R.id.sort_artist, 0, R.string.artist_uppercase);
                    final MenuItem sortReleaseItem = subMenu.add(0, R.id.sort_release, 0, R.string.release_date);

                    final MenuItem.OnMenuItemClickListener onSort = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Album sort codes: alphabetical 0, artist 1, release date 2, stored
                            // under albumMSort and reloading only the album page.
                            int sort = 0;
                            if (menuItem.getItemId() == R.id.sort_artist) {
                                sort = 1;
                            } else if (menuItem.getItemId() == R.id.sort_release) {
                                sort = 2;
                            }

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            if (preferences.getInt("albumMSort", 0) != sort) {

                                preferences.edit().putInt("albumMSort", sort).apply();
                                if (albumFragment != null) {
                                    albumFragment.reload();
                                }
                            }
                            return true;
                        }
                    };
                    sortAlphaItem.setOnMenuItemClickListener(onSort);
                    sortArtistItem.setOnMenuItemClickListener(onSort);
                    sortReleaseItem.setOnMenuItemClickListener(onSort);

                    subMenu.setGroupCheckable(0, true, true);
                    MenuItem selected;
                    switch (PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getInt("albumMSort", 0)) {
                        case 1:
                            selected = sortArtistItem;
                            break;
                        case 2:
                            selected = sortReleaseItem;
                            break;
                        default:
                            selected = sortAlphaItem;
                            break;
                    }

                    selected.setChecked(true);
                } else if (tabItem.type == 2) {
                    final MenuItem sortAlphaItem = subMenu.add(0, R.id.sort_alpha, 0, R.string.sort_alpha);
                    final MenuItem sortAlbumItem = subMenu.add(0, R.id.sort_album, 0, R.string.album_uppercase);
                    final MenuItem sortArtistItem = subMenu.add(0, R.id.sort_artist, 0, R.string.artist_uppercase);
                    final MenuItem sortDateItem = subMenu.add(0, R.id.sort_date, 0, R.string.date_added);
                    final MenuItem sortFileItem = subMenu.add(0, R.id.sort_file, 0, R.string.file_name);

                    final MenuItem.OnMenuItemClickListener onSort = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Folder sort codes: alphabetical 0, album 1, artist 2, date added 3,
                            // file name 4, stored under folderSort. These numbers differ from the
                            // song codes for the same labels; for example, artist is 2 in both but
                            // date added is 3 here and 4 for songs.
                            int sort = 0;
                            if (menuItem.getItemId() == R.id.sort_album) {
                                sort = 1;
                            } else if (menuItem.getItemId() == R.id.sort_artist) {
                                sort = 2;
                            } else if (menuItem.getItemId() == R.id.sort_date) {
                                sort = 3;
                            } else if (menuItem.getItemId() == R.id.sort_file) {
                                sort = 4;
                            }

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            if (preferences.getInt("folderSort", 0) != sort) {

                                preferences.edit().putInt("folderSort", sort).apply();
                                if (folderFragment != null) {
                                    folderFragment.reload();
                                }
                            }
                            return true;
                        }
                    };

                    sortAlphaItem.setOnMenuItemClickListener(onSort);
                    sortAlbumItem.setOnMenuItemClickListener(onSort);
                    sortArtistItem.setOnMenuItemClickListener(onSort);
                    sortDateItem.setOnMenuItemClickListener(onSort);
                    sortFileItem.setOnMenuItemClickListener(onSort);

                    subMenu.setGroupCheckable(0, true, true);
                    MenuItem selected;
                    switch (PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getInt("folderSort", 0)) {
                        case 1:
                            selected = sortAlbumItem;
                            break;
                        case 2:
                            selected = sortArtistItem;
                            break;
                        case 3:
                            selected = sortDateItem;
                            break;
                        case 4:
                            selected = sortFileItem;
                            break;
                        default:
                            selected = sortAlphaItem;
                            break;
                    }

                    selected.setChecked(true);
                }
            }
        });

        // The view item works the same way: a fresh submenu on each open, filled only for the
        // album and folder tabs.
        MenuItemCompat.setActionProvider(menu.findItem(R.id.menu_view), new ActionProvider(this) {
            @Override
            public View onCreateActionView() {
                return null;
            }

            @Override
            public boolean hasSubMenu() {
                return true;
            }

            @Override
            public void onPrepareSubMenu(SubMenu subMenu) {
                subMenu.clear();

                final int page = viewPager.getCurrentItem();
                final TabItem tabItem = navItems.get(page);
                if (tabItem.type == 0) {
                    final MenuItem showGridItem = subMenu.add(0, R.id.show_grid, 0, R.string.grid);
                    final MenuItem showListItem = subMenu.add(0, R.id.show_list, 0, R.string.list);

                    final MenuItem.OnMenuItemClickListener onShow = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // albumShow: 0 is grid and 1 is list. Any other stored value checks
                            // grid.
                            int show = 0;
                            if (menuItem.getItemId() == R.id.show_list) {
                                show = 1;
                            }

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            if (preferences.getInt("albumShow", 0) != show) {

                                preferences.edit().putInt("albumShow", show).apply();
                                if (albumFragment != null) {
                                    albumFragment.reload();
                                }
                            }
                            return true;
                        }
                    };
                    showGridItem.setOnMenuItemClickListener(onShow);
                    showListItem.setOnMenuItemClickListener(onShow);

                    subMenu.setGroupCheckable(0, true, true);
                    MenuItem selected;
                    switch (PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getInt("albumShow", 0)) {
                        case 1:
                            selected = showListItem;
                            break;
                        default:
                            selected = showGridItem;
                            break;
                    }
                    selected.setChecked(true);
                } else if (tabItem.type == 2) {
                    final MenuItem showStandardItem = subMenu.add(0, R.id.show_standard, 0, R.string.standard);
                    final MenuItem showHierarchyItem = subMenu.add(0, R.id.show_hierarchy, 0, R.string.hierarchy);

                    final MenuItem.OnMenuItemClickListener onShow = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // folderShow: 0 is standard and 1 is hierarchy. Any other stored value
                            // checks standard.
                            int show = 0;
                            if (menuItem.getItemId() == R.id.show_hierarchy) {
                                show = 1;
                            }

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            if (preferences.getInt("folderShow", 0) != show) {

                                preferences.edit().putInt("folderShow", show).apply();
                                if (folderFragment != null) {
                                    folderFragment.reload();
                                }
                            }

                            // The menu is rebuilt after each choice, because folderShow also
                            // decides whether the sort item shows on the folder tab.
                            supportInvalidateOptionsMenu();
                            return true;
                        }
                    };

                    showStandardItem.setOnMenuItemClickListener(onShow);
                    showHierarchyItem.setOnMenuItemClickListener(onShow);

                    subMenu.setGroupCheckable(0, true, true);
                    MenuItem selected;
                    switch (PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getInt("folderShow", 0)) {
                        case 1:
                            selected = showHierarchyItem;
                            break;
                        default:
                            selected = showStandardItem;
                            break;
                    }
                    selected.setChecked(true);
                }
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d("TAG::", "onPrepareOptionsMenu");
        AdManager.showAdsAffter(this, "onPrepareOptionsMenu", 5);
        super.onPrepareOptionsMenu(menu);
        // Sort shows for songs and albums, and for folders only when folderShow is 1. View shows
        // for albums and folders. Show appears only on the artist tab. Items are only ever hidden
        // here, never set visible.
        int index = viewPager.getCurrentItem();
        TabItem tabItem = navItems.get(index);
        boolean show = false;
        if (tabItem.type == 4 ||
                tabItem.type == 0) {
            show = true;
        } else if (tabItem.type == 2) {
            show = PreferenceManager.getDefaultSharedPreferences(this).getInt("folderShow", 0) == 1;
        }
        if (!show) {
            MenuItem sortItem = menu.findItem(R.id.menu_sort);
            if (sortItem != null) {
                sortItem.setVisible(false);
            }
        }
        show = false;
        if (tabItem.type == 0 ||
                tabItem.type == 2) {
            show = true;
        }
        if (!show) {
            MenuItem viewItem = menu.findItem(R.id.menu_view);
            if (viewItem != null) {
                viewItem.setVisible(false);
            }
        }
        show = false;
        if (tabItem.type == 1) {
            show = true;
        }
        if (!show) {
            MenuItem showItem = menu.findItem(R.id.menu_show);
            if (showItem != null) {
                showItem.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("TAG::", "onOptionsItemSelected");
        AdManager.onEvent(this, "onOptionsItemSelected");
        if (item.getItemId() == R.id.menu_rescan) {
            // Once a rescan is confirmed, the page now on screen is reloaded through reload().
            RescanDialog rescanDialog = new RescanDialog(MainActivity.this);
            rescanDialog.setOnRescanListener(new RescanDialog.OnRescanListener() {
                @Override
                public void onRescan() {
                    reload();
                }
            });
            rescanDialog.show();
        } else if (item.getItemId() == R.id.menu_timer) {
            new SleepTimerDialog(MainActivity.this).show();
        } else if (item.getItemId() == R.id.menu_show) {
            // Builds a two-group popup. Group 0 picks artist or album artist, and group 1 picks
            // grid or list. Each group gets one checked item taken from preferences.
            List<List<OptionsPopup.Item>> menu = new ArrayList<>();
            List<OptionsPopup.Item> typeGroup = new ArrayList<>();
            List<OptionsPopup.Item> viewGroup = new ArrayList<>();
            menu.add(typeGroup);
            menu.add(viewGroup);

            OptionsPopup.Item showArtist = new OptionsPopup.Item(R.id.show_artist, 0, R.string.artist_uppercase);
            OptionsPopup.Item showAlbumArtist = new OptionsPopup.Item(R.id.show_album_artist, 0, R.string.album_artist);
            OptionsPopup.Item showGrid = new OptionsPopup.Item(R.id.show_grid, 1, R.string.grid);
            OptionsPopup.Item showList = new OptionsPopup.Item(R.id.show_list, 1, R.string.list);

            typeGroup.add(showArtist);
            typeGroup.add(showAlbumArtist);
            viewGroup.add(showGrid);
            viewGroup.add(showList);
            // showOptions defaults to artist. Only the exact string albumArtist checks the
            // album-artist item; any other value checks artist.
            if ("albumArtist".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("showOptions", "artist"))) {
                showAlbumArtist.setChecked(true);
            } else {
                showArtist.setChecked(true);
            }
            switch (PreferenceManager.getDefaultSharedPreferences(this).getInt("artistShow", 0)) {
                case 1:
                    showList.setChecked(true);
                    break;
                default:
                    showGrid.setChecked(true);
                    break;
            }

            OptionsPopup artistOptions = new OptionsPopup(this, R.string.show_options, new OptionsPopup.Listener() {
                @Override
                public void onOptionSelected(int itemId) {
                    // Each group writes its own key, showOptions as a string or artistShow as 0
                    // for grid and 1 for list. The artist page reloads only when the stored value
                    // changes.
                    if (itemId == R.id.show_album_artist ||
                            itemId == R.id.show_artist) {
                        String show = "artist";
                        if (itemId == R.id.show_album_artist) {
                            show = "albumArtist";
                        }
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        if (!TextUtils.equals(show, preferences.getString("showOptions", "artist"))) {

                            preferences.edit().putString("showOptions", show).apply();
                            if (artistFragment != null) {
                                artistFragment.reload();
                            }
                        }
                    } else if (itemId == R.id.show_grid ||
                            itemId == R.id.show_list) {
                        int show = 0;
                        if (itemId == R.id.show_list) {
                            show = 1;
                        }

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        if (preferences.getInt("artistShow", 0) != show) {

                            preferences.edit().putInt("artistShow", show).apply();
                            if (artistFragment != null) {
                                artistFragment.reload();
                            }
                        }
                    }
                }
            }, menu);
            if (toolbar != null) {
                // Placed relative to the toolbar, offset by its width and minus its height. With
                // no toolbar the popup is built but not shown.
                artistOptions.show(toolbar, Gravity.LEFT | Gravity.BOTTOM, toolbar.getWidth(), -toolbar.getHeight());
            }
        } else {
            // Ids not handled above go to the superclass, and its result is returned. Handled ids
            // return true.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void reload() {
        // Reloads only the page the adapter last made primary. Nothing happens if there is no such
        // page yet or if it is not Reloadable.
        if (pagerAdapter != null) {
            Fragment currentFragment = pagerAdapter.getCurrentFragment();
            if (currentFragment instanceof Reloadable) {
                ((Reloadable) currentFragment).reload();
            }
        }
    }

    @Override
    public void onSongListChanged(SongListChange change) {
        super.onSongListChanged(change);

        // Only the song and folder pages receive song list changes here, and queue changes below,
        // in addition to the superclass handling.
        if (songFragment != null) {
            songFragment.onSongListChanged(change);
        }

        if (folderFragment != null) {
            folderFragment.onSongListChanged(change);
        }
    }

    @Override
    public void onQueueChanged(QueueChange change) {
        super.onQueueChanged(change);

        if (songFragment != null) {
            songFragment.onQueueChanged(change);
        }
        if (folderFragment != null) {
            folderFragment.onQueueChanged(change);
        }
    }

    public boolean isCurrentPage(Fragment fragment) {
        // True for every fragment when there is no adapter yet. Otherwise true only for the page
        // last made primary.
        return pagerAdapter == null || pagerAdapter.getCurrentFragment() == fragment;
    }

    @Override
    protected void onSearchOpened() {
        super.onSearchOpened();

        // INVISIBLE keeps the pager's layout space, while GONE removes the tabs from layout.
        // onSearchClosed shows both again before calling the superclass.
        viewPager.setVisibility(View.INVISIBLE);
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onSearchClosed() {
        viewPager.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);

        super.onSearchClosed();
    }

    // Tab types: 0 albums, 1 artists, 2 folders, 3 genres, 4 songs, 5 playlists
    class MainPagerAdapter extends FragmentPagerAdapter {

        /**
         * The page this adapter last recorded through setPrimaryItem. It is null until
         * that first runs.
         */
        private Fragment currentFragment;

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Reads navItems live, so notifyDataSetChanged after a tab change picks up the new
            // count.
            return navItems.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the existing fragment when the manager already holds one for
            // this item id, so the fields are filled again after a restore as well as on first
            // creation.
            Object obj = super.instantiateItem(container, position);

            if (obj instanceof SongFragment) {
                songFragment = (SongFragment) obj;
            } else if (obj instanceof AlbumFragment) {
                albumFragment = (AlbumFragment) obj;
            } else if (obj instanceof ArtistFragment) {
                artistFragment = (ArtistFragment) obj;
            } else if (obj instanceof FolderFragment) {
                folderFragment = (FolderFragment) obj;
            }

            return obj;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the page before delegating. An object that is not a Fragment leaves the
            // previous value in place.
            if (object instanceof Fragment) {
                currentFragment = ((Fragment) object);
            }

            super.setPrimaryItem(container, position, object);
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Maps tab type to fragment class. Any type not listed also gets a FolderFragment.
            switch (navItems.get(position).type) {
                case 4:
                    fragment = new SongFragment();
                    break;
                case 0:
                    fragment = new AlbumFragment();
                    break;
                case 1:
                    fragment = new ArtistFragment();
                    break;
                case 2:
                    fragment = new FolderFragment();
                    break;
                case 3:
                    fragment = new GenreFragment();
                    break;
                case 5:
                    fragment = new SmartPlaylistFragment();
                    break;
                default:
                    fragment = new FolderFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public long getItemId(int position) {
            // Using the tab type as the item id ties each cached fragment to its type. After the
            // tab order changes, FragmentPagerAdapter finds the same fragment again by type rather
            // than by position.
            return navItems.get(position).type;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returns the index of the first tab with the fragment's type. If there is none, the
            // page is dropped (POSITION_NONE).
            int type = getFragmentType(object);
            int size = navItems.size();
            for (int i = 0; i < size; i++) {
                if (navItems.get(i).type == type) {
                    return i;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getText(navItems.get(position).titleRes);
        }

        /**
         * Reverse of getItem: album 0, artist 1, genre 3, folder 2, song 4, smart playlist 5,
         * otherwise -1. The checks run in this order, so the first class that matches sets the
         * type.
         */
        private int getFragmentType(Object fragment) {
            int type = -1;

            if (fragment instanceof AlbumFragment) {
                type = 0;
            } else if (fragment instanceof ArtistFragment) {
                type = 1;
            } else if (fragment instanceof GenreFragment) {
                type = 3;
            } else if (fragment instanceof FolderFragment) {
                type = 2;
            } else if (fragment instanceof SongFragment) {
                type = 4;
            } else if (fragment instanceof SmartPlaylistFragment) {
                type = 5;
            }

            return type;
        }
    }
}
