/*
 * Robolectric tests for EQActivity opened through its drawer item, with the stored values read
 * back through EqualizerSettings built on the main activity. The first test uses a shadow that
 * makes Equalizer construction throw. It checks that the screen still lists presets and bands,
 * stores each control's change, and shows the stored values when opened again. The second test
 * plays a song and reads the service's live Equalizer and BassBoost by reflection.
 * EqualizerPresets keeps a static instance, which is cleared before and after every test.
 */
package com.free.music;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.free.music.music.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.EqualizerPresets;
import unnamed.EqualizerSettings;
import unnamed.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The equalizer screen as the drawer opens it; the service applies what it stores
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

    // A device without an equalizer effect.
    @Implements(Equalizer.class)
    public static class ShadowMissingEqualizer {
        /**
         * Replaces the Equalizer(priority, audioSession) constructor, so any attempt to create one
         * fails.
         */
        @Implementation
        protected void __constructor__(int priority, int audioSession) {
            throw new UnsupportedOperationException("no equalizer");
        }
    }

    private ServiceController<MusicService> service;
    private MainActivity main;
    private EqualizerSettings settings;

    @Before
    public void launch() {
        // Clears any preset instance left behind before the launch can read it.
        forgetPresets();
        Start.fillMediaStore(new File("samples/music"));
        service = Start.prepareService();
        main = Start.launch(service);
        settings = new EqualizerSettings(main);
    }

    @After
    public void forgetPresets() {
        ReflectionHelpers.setStaticField(EqualizerPresets.class, "instance", null);
    }

    private EQActivity open() {
        // The drawer item yields the intent that would start the screen; EQActivity is built from
        // it and taken through setup to resumed.
        EQActivity eq = Robolectric.buildActivity(EQActivity.class, Start.openDrawerItem(main, R.id.equalizer)).setup().get();
        Start.settle();
        return eq;
    }

    private static void stepUp(SeekBar seekBar) {
        // A D-pad right key-down moves the bar by its key increment, like one user step; one step
        // takes bass boost from 0 to 50.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    private static SeekBar band(EQActivity eq, int i) {
        // Each child of R.id.bands is a row whose child 0 is the frequency label and child 1 the
        // band's SeekBar.
        return (SeekBar) ((ViewGroup) ((ViewGroup) eq.findViewById(R.id.bands)).getChildAt(i)).getChildAt(1);
    }

    @Test
    @Config(shadows = ShadowMissingEqualizer.class)
    public void screenStoresEverySettingAndShowsItAgain() {
        EQActivity eq = open();
        Spinner presets = (Spinner) eq.findViewById(R.id.preset);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < presets.getCount(); i++) labels.add(String.valueOf(presets.getItemAtPosition(i)));
        assertEquals(Arrays.asList("Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock", "User"), labels);
        List<String> bands = new ArrayList<>();
        for (int i = 0; i < 5; i++) bands.add(String.valueOf(((TextView) ((ViewGroup) band(eq, i).getParent()).getChildAt(0)).getText()));
        assertEquals(Arrays.asList("60 Hz", "230 Hz", "910 Hz", "3.6 kHz", "14 kHz"), bands);

        ((SwitchCompat) eq.findViewById(R.id.eq_enabled)).setChecked(true);
        assertTrue(settings.isEqualizerEnabled());
        // Switching on starts from the Normal levels: 300, 0, 0, 0, 300.
        assertArrayEquals(new short[]{300, 0, 0, 0, 300}, settings.getCurrentEqLevels());
        // Position 9 is Rock in the label list above.
        presets.setSelection(9);
        Start.settle();
        assertEquals("Rock", settings.getCurrentEqName());
        stepUp(band(eq, 0));
        // Touching a band turns the preset into User. The Rock levels, with band 0 raised to 650,
        // become both the user levels and the current levels.
        assertEquals("User", settings.getCurrentEqName());
        assertArrayEquals(new short[]{650, 300, -100, 300, 500}, settings.getUserEqLevels());
        assertArrayEquals(new short[]{650, 300, -100, 300, 500}, settings.getCurrentEqLevels());
        stepUp((SeekBar) eq.findViewById(R.id.bass_boost));
        stepUp((SeekBar) eq.findViewById(R.id.virtualizer));
        stepUp((SeekBar) eq.findViewById(R.id.loudness));
        ((Spinner) eq.findViewById(R.id.reverb)).setSelection(4);
        Start.settle();
        // One step each gives 50 for bass, virtualizer and loudness, and the reverb spinner
        // position is stored as it is.
        assertEquals(Arrays.asList(50, 50, 50, 4), Arrays.asList(settings.getBass(), settings.getVirtualizer(), settings.getLoudness(), settings.getReverb()));

        EQActivity again = open();
        assertTrue(((SwitchCompat) again.findViewById(R.id.eq_enabled)).isChecked());
        // Position 10 is User.
        assertEquals(10, ((Spinner) again.findViewById(R.id.preset)).getSelectedItemPosition());
        // A band's progress is its level plus 1500, so level 650 shows as 2150.
        assertEquals(650 + 1500, band(again, 0).getProgress());
        assertEquals(50, ((SeekBar) again.findViewById(R.id.bass_boost)).getProgress());
        assertEquals(4, ((Spinner) again.findViewById(R.id.reverb)).getSelectedItemPosition());
    }

    // The effect the service's player has on its audio session (AudioEffects' field of that name).
    private <T extends AudioEffect> T effect(String name) {
        // Reads the service's private playback field, then its effects holder, by reflection; name
        // picks the field there.
        Object player = ReflectionHelpers.getField(service.get(), "playback");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(player, "effects"), name);
    }

    @Test
    public void serviceAppliesTheSettingsToThePlayingSong() {
        // The first song is played before the screen opens, so the effects read below belong to a
        // playing song.
        Start.selectTab(main, "Songs");
        Start.visibleList(main).getChildAt(0).findViewById(R.id.ripple).performClick();
        Start.settle();
        EQActivity eq = open();
        SwitchCompat enable = (SwitchCompat) eq.findViewById(R.id.eq_enabled);
        enable.setChecked(true);
        stepUp((SeekBar) eq.findViewById(R.id.bass_boost));
        Equalizer equalizer = effect("equalizer");
        BassBoost bass = effect("bassBoost");
        assertTrue(equalizer.getEnabled());
        // One bass step of 50 reaches the BassBoost strength unchanged.
        assertEquals(50, bass.getRoundedStrength());
        assertTrue(bass.getEnabled());

        // Switching off disables both the equalizer and the bass boost.
        enable.setChecked(false);
        assertFalse(equalizer.getEnabled());
        assertFalse(bass.getEnabled());
    }
}
