/*
 * Hosts a tab strip and pager whose pages come from PlaylistPagerAdapter: a PlaylistFragment at
 * position 0 and four AbsSongFragment pages at positions 1 to 4. When the adapter instantiates a
 * page, it stores each song page in a field of the activity. The scroll listener, the shuffle
 * button and the song-list and queue callbacks then reach those pages through these fields. The
 * adapter's setPrimaryItem records the visible page, so onChanged and isCurrentFragment act only
 * on that page. A started action mode is kept so that switching pages ends it, and opening search
 * hides both the pager and the tabs.
 */
package com.free.music;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.free.music.fragment.AbsSongFragment;
import com.free.music.fragment.FavoriteFragment;
import com.free.music.fragment.MostPlayedFragment;
import com.free.music.fragment.NewlyAddedFragment;
import com.free.music.fragment.PlaylistFragment;
import com.free.music.fragment.RecentPlayedFragment;

import unnamed.R;
import unnamed.ChangeListener;
import unnamed.DeviceUtils;
import unnamed.QueueChange;
import unnamed.SongListChange;

public class PlaylistsActivity extends MusicActivity implements ChangeListener {
    private ViewPager pager;
    private TabLayout tabLayout;

    /**
     * Stays null until initContent runs; isCurrentFragment and onChanged both handle that case.
     */
    private PlaylistPagerAdapter pagerAdapter;

    /**
     * Set by PlaylistPagerAdapter.instantiateItem when it creates or restores the matching page,
     * and null before then, which is why each use checks for null.
     */
    private AbsSongFragment favoriteFragment;
    private AbsSongFragment mostPlayedFragment;
    private AbsSongFragment recentPlayedFragment;

    private AbsSongFragment newlyAddedFragment;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.main);
        setTitle(R.string.playlists);
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new PlaylistPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // With a limit of 4 the pager keeps up to four pages alive on each side of the current
        // one, which covers all five positions, so no page is torn down while swiping.
        pager.setOffscreenPageLimit(4);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // actionMode is null until onSupportActionModeStarted registers one and
                // again after onSupportActionModeFinished, so the call is guarded.
                super.onPageSelected(position);

                if (actionMode != null) {
                    actionMode.finish();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // While the user drags or the pager settles, every captured song page is told it
                // is hidden. Once the pager is idle, only the page at the current position is told
                // it is visible. Example: swiping from 1 to 3 hides all four pages on DRAGGING,
                // then calls recentPlayedFragment.onPageVisible() on IDLE. Position 0 has no
                // captured page, so landing there leaves all of them hidden.
                if (state != ViewPager.SCROLL_STATE_DRAGGING && state != ViewPager.SCROLL_STATE_SETTLING) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        int position = pager.getCurrentItem();
                        if (position == 1 && favoriteFragment != null) {
                            favoriteFragment.onPageVisible();
                        } else if (position == 2 && mostPlayedFragment != null) {
                            mostPlayedFragment.onPageVisible();
                        } else if (position == 3 && recentPlayedFragment != null) {
                            recentPlayedFragment.onPageVisible();
                        } else if (position == 4 && newlyAddedFragment != null) {
                            newlyAddedFragment.onPageVisible();
                        }
                    }
                } else {
                    if (favoriteFragment != null) {
                        favoriteFragment.onPageHidden();
                    }
                    if (mostPlayedFragment != null) {
                        mostPlayedFragment.onPageHidden();
                    }
                    if (recentPlayedFragment != null) {
                        recentPlayedFragment.onPageHidden();
                    }
                    if (newlyAddedFragment != null) {
                        newlyAddedFragment.onPageHidden();
                    }
                }
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ve_shuffle, getTheme()));
        fab.setContentDescription(getText(R.string.shuffle));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shuffles the page the pager is showing. On position 0, or on a page not yet
                // captured, the click does nothing.
                int position = pager.getCurrentItem();
                if (position == 1 && favoriteFragment != null) {
                    favoriteFragment.shuffle();
                } else if (position == 2 && mostPlayedFragment != null) {
                    mostPlayedFragment.shuffle();
                } else if (position == 3 && recentPlayedFragment != null) {
                    recentPlayedFragment.shuffle();
                } else if (position == 4 && newlyAddedFragment != null) {
                    newlyAddedFragment.shuffle();
                }
            }
        });

        DeviceUtils.applyTabPadding(tabLayout);
    }

    @Override
    protected void applyFullscreenLayout() {
        super.applyFullscreenLayout();

        // Runs after super, so the null background is the last one set on the window.
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(null);
        }
    }

    @Override
    protected int getCurrentNavItemId() {
        return R.id.playlist;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only home is handled, by finishing the activity. The method still returns true for every
        // item, so no item is passed on to other handlers.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Returns true while the adapter does not exist yet. After that it compares identity with the
     * fragment last recorded by setPrimaryItem.
     */
    public boolean isCurrentFragment(Fragment fragment) {
        return pagerAdapter == null || pagerAdapter.getCurrentFragment() == fragment;
    }

    @Override
    public void onChanged() {
        if (pagerAdapter != null) {
            Fragment fragment = pagerAdapter.getCurrentFragment();
            if (fragment instanceof ChangeListener) {
                ((ChangeListener) fragment).onChanged();
            }
        }
    }

    @Override
    public void onSongListChanged(SongListChange change) {
        super.onSongListChanged(change);

        if (favoriteFragment != null) {
            favoriteFragment.onSongListChanged(change);
        }
        if (mostPlayedFragment != null) {
            mostPlayedFragment.onSongListChanged(change);
        }
        if (recentPlayedFragment != null) {
            recentPlayedFragment.onSongListChanged(change);
        }
        if (newlyAddedFragment != null) {
            newlyAddedFragment.onSongListChanged(change);
        }
    }

    @Override
    public void onQueueChanged(QueueChange change) {
        super.onQueueChanged(change);

        if (favoriteFragment != null) {
            favoriteFragment.onQueueChanged(change);
        }
        if (mostPlayedFragment != null) {
            mostPlayedFragment.onQueueChanged(change);
        }
        if (recentPlayedFragment != null) {
            recentPlayedFragment.onQueueChanged(change);
        }
        if (newlyAddedFragment != null) {
            newlyAddedFragment.onQueueChanged(change);
        }
    }

    @Override
    protected void onSearchOpened() {
        super.onSearchOpened();

        // INVISIBLE keeps the pager's layout space, while GONE removes the tab strip from layout.
        pager.setVisibility(View.INVISIBLE);
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onSearchClosed() {
        // Visibility is restored before super runs, the reverse of the order used in
        // onSearchOpened.
        pager.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);

        super.onSearchClosed();
    }

    /**
     * Holds the running support action mode so that onPageSelected can finish it when the page
     * changes.
     */
    private ActionMode actionMode;

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);

        actionMode = mode;
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);

        // Clears the field whatever mode is passed, even one that was never the registered
        // one.
        actionMode = null;
    }

    class PlaylistPagerAdapter extends FragmentPagerAdapter {
        /**
         * Loaded once when the adapter is built in initContent.
         */
        private String[] titles = getResources().getStringArray(R.array.playlist_titles);
        private Fragment currentFragment;

        public PlaylistPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from playlist_titles. getCount() returns its length, so that array also
            // sets the page count and must line up with the five cases in getItem(int).
            return titles[position];
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        /**
         * FragmentPagerAdapter calls this only when the FragmentManager has no fragment yet for a
         * position. Restored fragments skip it, which is why the fields are captured in
         * instantiateItem instead. Positions other than 0 to 4 yield null.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new PlaylistFragment();
                case 1:
                    return new FavoriteFragment();
                case 2:
                    return new MostPlayedFragment();
                case 3:
                    return new RecentPlayedFragment();
                case 4:
                    return new NewlyAddedFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a fragment restored from the FragmentManager or one newly made
            // by getItem. Capturing here sets the activity's fields in both cases, including after
            // recreation.
            Object object = super.instantiateItem(container, position);
            if (object instanceof FavoriteFragment) {
                favoriteFragment = (AbsSongFragment) object;
            } else if (object instanceof MostPlayedFragment) {
                mostPlayedFragment = (AbsSongFragment) object;
            } else if (object instanceof RecentPlayedFragment) {
                recentPlayedFragment = (AbsSongFragment) object;
            } else if (object instanceof NewlyAddedFragment) {
                newlyAddedFragment = (AbsSongFragment) object;
            }
            return object;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (object instanceof Fragment) {
                // The current fragment is recorded before super runs. Objects that are not Fragment
                // leave it unchanged.
                currentFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }
    }
}
