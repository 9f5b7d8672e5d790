/*
 * Manages the set of excluded folders that AlbumResolver stores. loadFolders copies the stored set
 * into the list that backs the adapter, sorted without regard to case. The remove button on a row
 * and the folder picker both read the stored set, change it, write it back, and then reload the
 * list. The picker is an AlertDialog that browses from external storage; its positive button
 * passes the folder shown to addFolder.
 */
package com.free.music;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import unnamed.AlbumResolver;
import unnamed.R;

/**
 * Lists the excluded folders, whose songs the library leaves out; the button adds one picked from
 * the file system and each row's button removes it.
 */
public class ExcludeActivity extends MusicActivity {

    /**
     * The list the adapter shows; it changes only in loadFolders, which then notifies the adapter.
     */
    private final List<String> folders = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView emptyView;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.exclude);
        setTitle(R.string.exclude_folder);

        ListView listView = (ListView) findViewById(R.id.list_view);
        emptyView = (TextView) findViewById(R.id.empty_view);
        emptyView.setText(R.string.no_excluded_folders);
        listView.setEmptyView(emptyView);
        adapter = new ArrayAdapter<String>(this, R.layout.exclude_item, R.id.path, folders) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                final String folder = getItem(position);
                // Row views are reused, so each getView binds the remove button to the folder now
                // at that position.
                view.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The stored set is read, changed and written back, and the list is then
                        // rebuilt from storage.
                        Set<String> excluded = AlbumResolver.getExcludedFolders(ExcludeActivity.this);
                        excluded.remove(folder);
                        AlbumResolver.setExcludedFolders(ExcludeActivity.this, excluded);
                        loadFolders();
                    }
                });
                return view;
            }
        };
        listView.setAdapter(adapter);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Browsing starts at the external storage root.
                new FolderPickerDialog(ExcludeActivity.this, Environment.getExternalStorageDirectory()).show();
            }
        });
        loadFolders();
    }

    private void loadFolders() {
        folders.clear();
        folders.addAll(AlbumResolver.getExcludedFolders(this));
        // Sorted without regard to case, so "b" comes before "C".
        Collections.sort(folders, String.CASE_INSENSITIVE_ORDER);
        adapter.notifyDataSetChanged();
    }

    private void addFolder(String folder) {
        Set<String> excluded = AlbumResolver.getExcludedFolders(this);
        // A set, so adding an already excluded folder leaves it unchanged.
        excluded.add(folder);
        AlbumResolver.setExcludedFolders(this, excluded);
        loadFolders();
    }

    @Override
    protected boolean isCastAvailable() {
        // This screen reports no cast support to MusicActivity.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Browses folders from a starting one: a tap opens a folder, ".." goes up, and the positive
     * button excludes the folder shown in the title.
     */
    private class FolderPickerDialog extends AlertDialog {

        private final List<String> names = new ArrayList<>();
        private final ArrayAdapter<String> namesAdapter;
        /**
         * The folder shown in the title; the positive button excludes this one.
         */
        private File current;

        FolderPickerDialog(Context context, File start) {
            super(context);
            ListView listView = new ListView(context);
            namesAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names);
            listView.setAdapter(namesAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String name = names.get(position);
                    // ".." opens the parent, and any other name opens that child of the current
                    // folder.
                    open("..".equals(name) ? current.getParentFile() : new File(current, name));
                }
            });
            setView(listView);
            setButton(BUTTON_POSITIVE, context.getString(R.string.exclude), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Excludes the folder being viewed, not a tapped row; AlertDialog buttons also
                    // close the dialog.
                    addFolder(current.getAbsolutePath());
                }
            });
            // A null listener makes Cancel just close the dialog.
            setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
            open(start);
        }

        private void open(File folder) {
            current = folder;
            setTitle(folder.getAbsolutePath());
            names.clear();
            // A filesystem root has no parent, so it gets no ".." entry.
            if (folder.getParentFile() != null) {
                names.add("..");
            }
            // listFiles returns null when the folder cannot be read, and then only ".." is shown.
            File[] children = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory() && !file.isHidden();
                }
            });
            if (children != null) {
                List<String> childNames = new ArrayList<>();
                for (File child : children) {
                    childNames.add(child.getName());
                }
                // Children are sorted without regard to case and placed after "..", which stays
                // first.
                Collections.sort(childNames, String.CASE_INSENSITIVE_ORDER);
                names.addAll(childNames);
            }
            namesAdapter.notifyDataSetChanged();
        }
    }
}
