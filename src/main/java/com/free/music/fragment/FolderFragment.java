/*
 * Browses songs by folder, either as a flat list of folders each opening onto its own songs, or as
 * a tree walked one level at a time. reload() snapshots the mode and the opened folder, builds a
 * Content in the background from AlbumResolver, and onPostExecute hands it to FolderAdapter, which
 * flattens it into rows. Tapping a folder or the ".." row changes currentFolder and reloads, and
 * shuffle() plays whatever folder the last load showed. onSongListChanged and onQueueChanged keep
 * playingSongId and playbackState current, so song rows can mark the playing song.
 */
package com.free.music.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.free.music.MusicActivity;
import com.free.music.model.Folder;
import com.free.music.model.Song;
import com.free.music.view.FastScroller;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AlbumResolver;
import unnamed.BaseLoaderTask;
import unnamed.DeviceUtils;
import unnamed.MediaLoaders;
import unnamed.PlaybackHelper;
import unnamed.PlaybackModeUtils;
import unnamed.PlayerControls;
import unnamed.QueueChange;
import unnamed.R;
import unnamed.RatingPrompt;
import unnamed.Reloadable;
import unnamed.SectionProvider;
import unnamed.SongCountFormatter;
import unnamed.SongListChange;
import unnamed.SongViewBinder;
import unnamed.SongViewHolder;
import unnamed.ThreadPools;

/**
 * Songs by folder. "folderShow" 0 (standard): every folder that holds songs, and a folder's own
 * songs once it is opened. 1 (hierarchy): the folder tree from the folder common to all songs,
 * each level showing its subfolders and then its songs (in the order of "folderSort"). A ".."
 * row goes up.
 */
public class FolderFragment extends Fragment implements Reloadable {

    /**
     * Marks the go-up row and is also its title. The adapter tells it apart from folders and songs
     * by its type and by identity.
     */
    private static final String UP = "..";

    private RecyclerView recyclerView;
    private TextView emptyView;
    private FolderAdapter adapter;
    /**
     * The latest load. It is cancelled by a newer reload and when the view is destroyed.
     */
    private AsyncTask<Void, Void, Content> loadTask;

    // The opened folder, null at the top; the mode it was opened in.
    private Folder currentFolder;
    /**
     * Starts at -1, so a first reload that reads 0 or 1 counts as a mode change and starts at the
     * top.
     */
    private int currentShow = -1;
    // The folder shown by the last load (the tree's root at the top of the hierarchy)
    private Folder shownFolder;

    /**
     * The id of the song at the queue position (-1 for none) and the player's state. They are read
     * from the service when the view is made, updated by the change callbacks, and used by the
     * binder to mark rows.
     */
    private long playingSongId = -1;
    private PlaybackModeUtils playbackState = PlaybackModeUtils.STATE_STOPPED;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(DeviceUtils.createLinearLayoutManager(getActivity()));

        emptyView = (TextView) view.findViewById(R.id.empty_view);
        emptyView.setText(R.string.no_songs);

        // A fresh, empty adapter is made with each view, and its rows arrive with the first load.
        adapter = new FolderAdapter();
        recyclerView.setAdapter(adapter);

        FastScroller fastScroller = (FastScroller) view.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);

        if (getActivity() instanceof MusicActivity) {
            PlayerControls service = ((MusicActivity) getActivity()).getMusicService();
            if (service != null) {
                List<Song> queue = service.getQueue();
                int position = service.getQueuePosition();
                // The range check means an empty queue or an out-of-range position leaves
                // playingSongId as it was.
                if (queue != null && position >= 0 && position < queue.size()) {
                    playingSongId = queue.get(position).id;
                }
                playbackState = service.getState();
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void onDestroyView() {
        // Stops a pending load before the views it would fill are torn down.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    private int getShowOption() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("folderShow", 0);
    }

    /**
     * One load's result: the folder shown (null at the top of the standard view), the tree root in
     * hierarchy mode, and the subfolders and songs to list. Both lists start empty, so branches
     * that fill nothing still give valid lists.
     */
    static class Content {
        Folder folder;
        Folder root;
        List<Folder> folders = new ArrayList<>();
        List<Song> songs = new ArrayList<>();
    }

    @Override
    public void reload() {
        if (recyclerView == null || getActivity() == null) {
            return;
        }
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        final int show = getShowOption();
        if (show != currentShow) {
            // A changed view mode starts again from the top.
            currentShow = show;
            currentFolder = null;
        }
        // Captured now, so the background work uses the folder that was current when the load
        // began, even if another folder is opened meanwhile.
        final Folder folder = currentFolder;
        // The background work gets the application context rather than the activity.
        final Context context = getActivity().getApplicationContext();

        loadTask = new BaseLoaderTask<Void, Void, Content>(folder == null ? 10 : 11) {
            @Override
            protected Content runInBackground(Void... params) {
                Content content = new Content();
                if (show == 1) {
                    // The first folder returned for a null parent is taken as the tree's root. If
                    // there is none, root and folder stay null and nothing is listed.
                    List<Folder> roots = AlbumResolver.getSubFolders(context, null);
                    content.root = roots.isEmpty() ? null : roots.get(0);
                    // At the top of the hierarchy the root itself is shown, so this mode has no
                    // separate top-level list.
                    content.folder = folder != null ? folder : content.root;
                    if (content.folder != null) {
                        content.folders = AlbumResolver.getSubFolders(context, content.folder);
                        content.songs = AlbumResolver.getFolderSongs(context, content.folder, false);
                    }
                } else if (folder == null) {
                    // Standard top level: every folder and no songs.
                    content.folders = AlbumResolver.getFolders(context);
                } else {
                    content.folder = folder;
                    content.songs = AlbumResolver.getFolderSongs(context, folder, false);
                }
                return content;
            }

            @Override
            protected void onPostExecute(Content content) {
                if (adapter == null || getActivity() == null || !isAdded()) {
                    return;
                }
                // Remembered for shuffle(). It is null only at the standard top level or when the
                // hierarchy found no root.
                shownFolder = content.folder;
                // canGoUp reads currentFolder here on the main thread, after the load.
                adapter.setContent(content, canGoUp(content));
                emptyView.setVisibility(adapter.getItemCount() <= 0 ? View.VISIBLE : View.INVISIBLE);
            }
        };
        loadTask.executeOnExecutor(ThreadPools.newThreadExecutor);
    }

    private boolean canGoUp(Content content) {
        // At the top (currentFolder null) there is no ".." row.
        if (currentFolder == null) {
            return false;
        }
        // In hierarchy mode the root hides the row too. For example, with root /m, going up from
        // /m/a opens a Folder with path /m, the paths match, and no ".." row is shown. A missing
        // root keeps the row.
        return currentShow != 1 || content.root == null || !TextUtils.equals(currentFolder.path, content.root.path);
    }

    private void openFolder(Folder folder) {
        currentFolder = folder;
        // Scrolls back first, so the new level starts at its first row.
        recyclerView.scrollToPosition(0);
        reload();
    }

    private void goUp() {
        Folder parent = null;
        if (currentShow == 1 && currentFolder != null) {
            // The parent Folder is built from the path alone, e.g. /m/a/b gives path /m/a and name
            // b's parent name "a". In standard mode, or where getParent is null, parent stays null
            // and the top level is shown.
            String parentPath = new File(currentFolder.path).getParent();
            if (parentPath != null) {
                parent = new Folder();
                parent.path = parentPath;
                parent.name = new File(parentPath).getName();
            }
        }
        openFolder(parent);
    }

    public void onPageHidden() {
        // The shuffle button is found through AbsSongFragment and hidden while this page is away.
        FloatingActionButton fab = AbsSongFragment.findShuffleButton(getActivity());
        if (fab != null) {
            fab.hide();
        }
    }

    public void onPageVisible() {
        FloatingActionButton fab = AbsSongFragment.findShuffleButton(getActivity());
        if (fab != null) {
            fab.show();
        }
        // Showing the page also reloads, so changes made elsewhere appear.
        reload();
    }

    /**
     * Plays the shown folder's songs shuffled (with its subfolders in the hierarchy view); at the
     * top of the standard view, every song.
     */
    public void shuffle() {
        if (getActivity() == null) {
            return;
        }
        // Uses shownFolder rather than currentFolder, so at the hierarchy's top the root folder
        // itself is shuffled.
        if (shownFolder != null) {
            new MediaLoaders.FolderSongsTask(getActivity(), shownFolder, 9, currentShow == 1) {
                @Override
                public void onSongsLoaded(List<Song> songs) {
                    playShuffled(songs);
                }
            }.executeOnExecutor(ThreadPools.newThreadExecutor);
        } else {
            final Context context = getActivity().getApplicationContext();
            new BaseLoaderTask<Void, Void, List<Song>>(9) {
                @Override
                protected List<Song> runInBackground(Void... params) {
                    return AlbumResolver.getSongs(context);
                }

                @Override
                protected void onPostExecute(List<Song> songs) {
                    playShuffled(songs);
                }
            }.executeOnExecutor(ThreadPools.newThreadExecutor);
        }
    }

    private void playShuffled(List<Song> list) {
        if (!(getActivity() instanceof MusicActivity)) {
            return;
        }
        PlayerControls service = ((MusicActivity) getActivity()).getMusicService();
        // Copied, so shuffling does not reorder the list the loader returned.
        List<Song> songs = new ArrayList<>(list);
        if (service != null && songs.size() > 0) {
            // The ids in loaded order become the service's shuffle order, and the shuffled copy is
            // then queued from position 0. Nothing happens for an empty list or with no service.
            service.setShuffleOrder(PlaybackHelper.toIds(songs));
            Collections.shuffle(songs);
            service.setQueueAt(songs, 0, true);
            RatingPrompt.showRatePromptIfNeeded(getActivity());
        }
    }

    public void onSongListChanged(SongListChange change) {
        // A change without a song counts as id -1. Rows are redrawn only when the playing id
        // actually changes.
        long songId = change.song != null ? change.song.id : -1;
        if (songId != playingSongId) {
            playingSongId = songId;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void onQueueChanged(QueueChange change) {
        // Rows are redrawn only when the playback state differs from the last one seen.
        if (change.state != playbackState) {
            playbackState = change.state;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    static class FolderHolder extends RecyclerView.ViewHolder {
        final View ripple;
        final ImageView image;
        final TextView title;
        final TextView subtitle;
        final TextView detail;

        FolderHolder(View itemView) {
            super(itemView);
            ripple = itemView.findViewById(R.id.ripple);
            image = (ImageView) itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.text1);
            subtitle = (TextView) itemView.findViewById(R.id.text2);
            detail = (TextView) itemView.findViewById(R.id.text3);
            // Folder rows have no action button, so it is removed from their layout.
            itemView.findViewById(R.id.button).setVisibility(View.GONE);
        }
    }

    /**
     * Rows: the ".." row when not at the top, then folders, then songs.
     */
    class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionProvider {

        /**
         * Mixed rows: the UP string first when present, then Folder objects, then Song objects.
         * Each row's class chooses its view type and its binding.
         */
        private final List<Object> rows = new ArrayList<>();
        /**
         * The current load's song list, which the binder also sees.
         */
        private List<Song> songs = new ArrayList<>();

        private final SongViewBinder binder = new SongViewBinder(getActivity(), null) {
            @Override
            protected List<Song> getSongList() {
                return songs;
            }

            @Override
            protected boolean isSongPlaying(Song song) {
                // A row is marked when its id matches the playing id and playback is not stopped,
                // so a paused song stays marked.
                return song.id == playingSongId && playbackState != PlaybackModeUtils.STATE_STOPPED;
            }

            @Override
            protected boolean isPlaybackActive() {
                return PlaybackModeUtils.isPlayingState(playbackState);
            }

            @Override
            protected void onSongRemoved(Song song) {
                // Called once the song's file has been deleted.
                songs.remove(song);
                // The song is removed from both collections, because rows and songs are separate
                // lists holding the same Song objects.
                rows.remove(song);
                notifyDataSetChanged();
            }
        };

        void setContent(Content content, boolean canGoUp) {
            rows.clear();
            if (canGoUp) {
                rows.add(UP);
            }
            rows.addAll(content.folders);
            rows.addAll(content.songs);
            // songs keeps the Content's own list, so the binder and onSongRemoved work on it
            // directly.
            songs = content.songs;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Songs are type 1. Folders and the ".." row are both type 0 and share the folder
            // layout.
            return rows.get(position) instanceof Song ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 1) {
                return new SongViewHolder(inflater.inflate(R.layout.song, parent, false));
            }
            return new FolderHolder(inflater.inflate(R.layout.item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object row = rows.get(position);
            if (holder instanceof SongViewHolder) {
                binder.bindView((SongViewHolder) holder, (Song) row);
                return;
            }

            FolderHolder folderHolder = (FolderHolder) holder;
            // Every folder-style row, the ".." one included, gets the folder icon tinted with the
            // theme's secondary text color.
            folderHolder.image.setImageDrawable(DeviceUtils.getTintedDrawable(getActivity(), R.drawable.ic_folder_24dp,
                    DeviceUtils.getThemeAttrValue(getActivity(), android.R.attr.textColorSecondary)));
            if (row instanceof Folder) {
                final Folder folder = (Folder) row;
                folderHolder.title.setText(folder.name);
                folderHolder.subtitle.setText(SongCountFormatter.formatSongCount(getResources(), folder.songCount));
                folderHolder.detail.setText(folder.path);
                folderHolder.ripple.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFolder(folder);
                    }
                });
            } else {
                folderHolder.title.setText(UP);
                // The ".." row's subtitle shows the opened folder's path.
                folderHolder.subtitle.setText(currentFolder != null ? currentFolder.path : "");
                folderHolder.detail.setText("");
                folderHolder.ripple.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goUp();
                    }
                });
            }
        }

        @Override
        public String getSectionName(int position) {
            Object row = rows.get(position);
            String name = row instanceof Folder ? ((Folder) row).name : row instanceof Song ? ((Song) row).title : null;
            // Folders use their name and songs their title, e.g. "beatles" gives "B". The ".." row
            // and empty names give no section, and row == UP compares identity with the same
            // constant that setContent put in the list.
            return TextUtils.isEmpty(name) || row == UP ? null : Character.toString(name.charAt(0)).toUpperCase();
        }
    }
}
