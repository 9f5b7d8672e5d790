/*
 * Shows the equalizer controls and writes every change straight into EqualizerSettings, then asks
 * the bound service to apply the settings again. initContent restores the preset index and band
 * levels, builds one seek bar per device band, and wires the bass, virtualizer, reverb and
 * loudness controls. levels and presetIndex are shared by the switch, spinner and band listeners.
 * Moving any band switches the preset to the last, user entry. updateControls turns all controls
 * on or off with the switch.
 */
package com.free.music;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.EqualizerPresets;
import unnamed.EqualizerSettings;
import unnamed.PlayerControls;
import unnamed.R;

/**
 * Equalizer screen: on/off, preset, band levels, bass boost, virtualizer, reverb and loudness, kept
 * in EqualizerSettings. After each change the service applies them again.
 */
public class EQActivity extends MusicActivity {

    /**
     * Bass boost and virtualizer seek bars run from 0 to this strength.
     */
    private static final int MAX_STRENGTH = 1000;
    private static final int MAX_LOUDNESS = 1000;

    private EqualizerSettings settings;
    private EqualizerPresets presets;
    private SwitchCompat enableSwitch;
    private Spinner presetSpinner, reverbSpinner;
    private SeekBar bassSeekBar, virtualizerSeekBar, loudnessSeekBar;
    private final List<SeekBar> bandSeekBars = new ArrayList<>();
    /**
     * One level per band in the band-level range units; the array the band seek bars edit.
     */
    private short[] levels;
    /**
     * Index into presetNames; indexes at or past presets.presetCount mean the user preset.
     */
    private int presetIndex;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.equalizer);
        setTitle(R.string.equalizer);

        settings = new EqualizerSettings(this);
        presets = EqualizerPresets.getInstance(this);

        // The stored preset, else the first one; "User" is the last entry.
        presetIndex = 0;
        String name = settings.getCurrentEqName();
        // There is no break, so the last matching name wins; with no match the index stays 0.
        for (int i = 0; i < presets.presetNames.length; i++) {
            if (presets.presetNames[i].equals(name)) {
                presetIndex = i;
            }
        }
        levels = settings.getCurrentEqLevels();
        // Stored levels are only used when their count matches the band count, for example 5
        // stored levels on a 10-band device fall back to the preset's levels.
        if (levels == null || levels.length != presets.bandCount) {
            levels = getPresetLevels(presetIndex);
        }

        enableSwitch = (SwitchCompat) findViewById(R.id.eq_enabled);
        enableSwitch.setChecked(settings.isEqualizerEnabled());
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning off stores only the flag; the preset and levels remain as last saved.
                if (isChecked) {
                    // The effects read the current preset and levels, so they are stored as shown.
                    settings.setCurrentEqName(presets.presetNames[presetIndex]);
                    settings.setCurrentEqLevels(levels);
                }
                settings.setEqualizerEnabled(isChecked);
                updateControls();
                applyEffects();
            }
        });

        presetSpinner = (Spinner) findViewById(R.id.preset);
        presetSpinner.setAdapter(createAdapter(presets.presetLabels));
        // The selection is set before the listener is attached, so the restored preset does not
        // count as a change.
        presetSpinner.setSelection(presetIndex, false);
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The guard ignores re-selection of the current preset, including the call from a
                // band move that has already set presetIndex.
                if (position != presetIndex) {
                    presetIndex = position;
                    levels = getPresetLevels(position);
                    settings.setCurrentEqName(presets.presetNames[position]);
                    settings.setCurrentEqLevels(levels);
                    showBandLevels();
                    applyEffects();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        LinearLayout bandsView = (LinearLayout) findViewById(R.id.bands);
        // The seek bar works from 0, so levels are shifted by the lowest band level.
        final short minLevel = presets.bandLevelRange[0];
        for (int i = 0; i < presets.bandCount; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView label = new TextView(this);
            label.setText(presets.bandFrequencyLabels[i]);
            row.addView(label, new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.eq_label_width), ViewGroup.LayoutParams.WRAP_CONTENT));
            SeekBar seekBar = new SeekBar(this);
            // Example: a range of [-1500, 1500] gives a max of 3000, and progress 1800 stores
            // level 300.
            seekBar.setMax(presets.bandLevelRange[1] - minLevel);
            // A final copy of the loop index so each listener edits its own band.
            final int band = i;
            seekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user moves count; showBandLevels sets progress in code and must not
                    // switch to the user preset.
                    if (fromUser) {
                        // A moved band turns the levels into the user preset.
                        levels[band] = (short) (progress + minLevel);
                        // presetIndex is set before setSelection, so the spinner callback sees no
                        // change and does not reload the levels.
                        presetIndex = presets.presetNames.length - 1;
                        presetSpinner.setSelection(presetIndex);
                        // Saved as the user levels too, so choosing "User" later returns these
                        // values through getPresetLevels.
                        settings.setUserEqLevels(levels);
                        settings.setCurrentEqName(presets.presetNames[presetIndex]);
                        settings.setCurrentEqLevels(levels);
                        applyEffects();
                    }
                }
            });
            // Zero width with weight 1 lets the seek bar fill the row beside the fixed-width
            // label.
            row.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            bandsView.addView(row);
            bandSeekBars.add(seekBar);
        }
        showBandLevels();

        bassSeekBar = (SeekBar) findViewById(R.id.bass_boost);
        bassSeekBar.setMax(MAX_STRENGTH);
        bassSeekBar.setProgress(settings.getBass());
        bassSeekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    settings.setBass(progress);
                    applyEffects();
                }
            }
        });

        virtualizerSeekBar = (SeekBar) findViewById(R.id.virtualizer);
        virtualizerSeekBar.setMax(MAX_STRENGTH);
        virtualizerSeekBar.setProgress(settings.getVirtualizer());
        virtualizerSeekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    settings.setVirtualizer(progress);
                    applyEffects();
                }
            }
        });

        // PresetReverb presets: 0 none, 1-3 rooms, 4-5 halls, 6 plate.
        reverbSpinner = (Spinner) findViewById(R.id.reverb);
        reverbSpinner.setAdapter(createAdapter(getResources().getStringArray(R.array.reverb_presets)));
        // The stored reverb value is used directly as the spinner position, without animation and
        // before the listener is set.
        reverbSpinner.setSelection(settings.getReverb(), false);
        reverbSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Re-selecting the stored value does nothing, so layout callbacks do not trigger
                // an apply.
                if (position != settings.getReverb()) {
                    settings.setReverb(position);
                    applyEffects();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The loudness gain is in millibels.
        loudnessSeekBar = (SeekBar) findViewById(R.id.loudness);
        loudnessSeekBar.setMax(MAX_LOUDNESS);
        loudnessSeekBar.setProgress(settings.getLoudness());
        loudnessSeekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    settings.setLoudness(progress);
                    applyEffects();
                }
            }
        });

        // Run once after all controls exist, because it touches every one of them.
        updateControls();
    }

    @Override
    protected int getCurrentNavItemId() {
        return R.id.equalizer;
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
     * A built-in preset's levels, or for "User" the stored user levels (flat until set).
     */
    private short[] getPresetLevels(int index) {
        // A built-in preset is cloned, so band edits never change the shared preset table.
        if (index < presets.presetCount) {
            return presets.presetBandLevels[index].clone();
        }
        short[] userLevels = settings.getUserEqLevels();
        // Missing or mismatched user levels become all-zero levels, one per band.
        if (userLevels == null || userLevels.length != presets.bandCount) {
            userLevels = new short[presets.bandCount];
        }
        return userLevels;
    }

    private void showBandLevels() {
        for (int i = 0; i < bandSeekBars.size(); i++) {
            // Each level is shifted back by the lowest level into seek-bar progress.
            bandSeekBars.get(i).setProgress(levels[i] - presets.bandLevelRange[0]);
        }
    }

    private void updateControls() {
        boolean enabled = enableSwitch.isChecked();
        presetSpinner.setEnabled(enabled);
        for (SeekBar seekBar : bandSeekBars) {
            seekBar.setEnabled(enabled);
        }
        bassSeekBar.setEnabled(enabled);
        virtualizerSeekBar.setEnabled(enabled);
        reverbSpinner.setEnabled(enabled);
        loudnessSeekBar.setEnabled(enabled);
    }

    private ArrayAdapter<String> createAdapter(String[] labels) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    // The service applies the stored settings to its player again.
    private void applyEffects() {
        // Without a connected service the change is only saved in settings.
        PlayerControls musicService = getMusicService();
        if (musicService != null) {
            musicService.applyEffects();
        }
    }

    /**
     * Lets the seek bar listeners above override only onProgressChanged.
     */
    private static abstract class SimpleSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
