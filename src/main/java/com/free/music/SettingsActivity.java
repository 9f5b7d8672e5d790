/*
 * Shows the settings layout under the settings navigation item, reports casting as unavailable on
 * this screen, and finishes on the home button.
 */
package com.free.music;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import unnamed.R;

public class SettingsActivity extends MusicActivity {

    @Override
    protected void initContent(Bundle savedInstanceState) {
        com.zenui.asus.main.b.b(this, "SettingsActivity");
        setContentView(R.layout.settings);
        setTitle(R.string.settings);
        Log.d("TAG::","SettingsActivity");
    }

    @Override
    protected int getCurrentNavItemId() {
        return R.id.settings;
    }

    @Override
    protected boolean isCastAvailable() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, though only home does anything.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

}
