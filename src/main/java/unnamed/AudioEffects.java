/*
 * Controls the Android audio effects bound to one audio session: equalizer, bass boost,
 * virtualizer, preset reverb and, on KitKat or later, a loudness enhancer. applyEffects creates
 * each effect the first time it is needed, pushes the current EqualizerSettings values into it and
 * turns it on or off. When the equalizer setting is off, every existing effect is disabled but
 * kept for later reuse. releaseEffects disables and releases them all. After that, a later
 * applyEffects builds fresh instances.
 */
package unnamed;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;

class AudioEffects {

    private final EqualizerSettings settings;
    /**
     * Fixed for this object's lifetime. MusicPlayer builds a new AudioEffects when the player's
     * session id changes.
     */
    private final int audioSessionId;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private PresetReverb reverb;
    /**
     * Held as the base AudioEffect type and cast to LoudnessEnhancer only inside the KitKat check.
     */
    private AudioEffect loudness;


    AudioEffects(EqualizerSettings settings, int audioSessionId) {
        this.settings = settings;
        this.audioSessionId = audioSessionId;
    }

    int getAudioSessionId() {
        return audioSessionId;
    }

    /**
     * All work sits in one try, so a failure in any effect is logged and stops the remaining steps
     * of this call. Nothing is thrown to the caller.
     */
    void applyEffects() {
        // apply new settings if any
        try {
            if (settings.isEqualizerEnabled()) {
                if (equalizer == null)
                    equalizer = new Equalizer(0, audioSessionId);

                short[] eqLevels = settings.getCurrentEqLevels();
                // Entry i of the settings array becomes the level of band i, in the order the
                // array holds.
                for (short i = 0; i < eqLevels.length; i++) {
                    equalizer.setBandLevel(i, eqLevels[i]);
                }

                // The returned status is only inspected for debug logging. A failed enable does
                // not stop the other effects from being set up.
                int status = equalizer.setEnabled(true);

                if (AppLog.debugEnabled) {
                    if (status == AudioEffect.SUCCESS && equalizer.hasControl()) {
                        AppLog.info("Equalizer enabled successfully.");
                    } else {
                        AppLog.errorWithoutThrowable("Equalizer enable failed with status code: " + status + ".");
                    }
                }

                // bass boost
                if (bassBoost == null)
                    bassBoost = new BassBoost(0, audioSessionId);

                int bassGain = settings.getBass();
                bassBoost.setStrength((short) bassGain);
                // A strength of zero turns the effect off instead of leaving it enabled at no
                // strength. The virtualizer and reverb below follow the same rule.
                bassBoost.setEnabled(bassGain != 0);

                // virtualizer
                if (virtualizer == null)
                    virtualizer = new Virtualizer(0, audioSessionId);

                int virtual = settings.getVirtualizer();
                virtualizer.setStrength((short) virtual);
                virtualizer.setEnabled(virtual != 0);

                // reverb
                if (reverb == null)
                    reverb = new PresetReverb(0, audioSessionId);

                int reverbPreset = settings.getReverb();
                reverb.setPreset((short) reverbPreset);
                // Preset value 0 counts as off. For example, getReverb() returning 0 disables the
                // reverb, and any other value enables it.
                reverb.setEnabled(reverbPreset != 0);

                // loudness enhancer
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Has its own catch, so a loudness failure is only logged and does not reach
                    // the outer error log.
                    try {
                        int loudnessGain = settings.getLoudness();
                        // The enhancer is created only once a non-zero gain is asked for. With
                        // gain 0 an existing one is just disabled.
                        if (loudnessGain != 0) {
                            if (loudness == null)
                                loudness = new LoudnessEnhancer(audioSessionId);

                            ((LoudnessEnhancer) loudness).setTargetGain(loudnessGain);
                            loudness.setEnabled(true);
                        } else {
                            if (loudness != null)
                                loudness.setEnabled(false);
                        }
                    } catch (Throwable th) {
                        AppLog.logException(th);
                    }
                }
            } else {
                // disable everything if settings are disabled
                if (equalizer != null) {
                    // The effects are only disabled here, not released, so turning the setting
                    // back on reuses the same instances.
                    equalizer.setEnabled(false);
                }
                if (bassBoost != null) {
                    bassBoost.setEnabled(false);
                }
                if (virtualizer != null) {
                    virtualizer.setEnabled(false);
                }
                if (loudness != null) {
                    loudness.setEnabled(false);
                }
                if (reverb != null) {
                    reverb.setEnabled(false);
                }
            }
        } catch (Throwable e) {
            AppLog.error("Error when applying EQ: ", e);
            AppLog.logException(e);
        }
    }

    /**
     * Each effect is disabled, released and nulled, so a later applyEffects recreates it. The
     * equalizer has its own try, so an error there still lets the other effects be released. The
     * other four share one try, so an error on one skips those after it.
     */
    void releaseEffects() {
        try {
            if (equalizer != null) {
                equalizer.setEnabled(false);
                equalizer.release();
                equalizer = null;
            }
        } catch (Throwable e) {
            AppLog.error("Error when releasing EQ: ", e);
            AppLog.logException(e);
        }

        try {
            if (bassBoost != null) {
                bassBoost.setEnabled(false);
                bassBoost.release();
                bassBoost = null;
            }
            if (virtualizer != null) {
                virtualizer.setEnabled(false);
                virtualizer.release();
                virtualizer = null;
            }
            if (reverb != null) {
                reverb.setEnabled(false);
                reverb.release();
                reverb = null;
            }
            if (loudness != null) {
                loudness.setEnabled(false);
                loudness.release();
                loudness = null;
            }
        } catch (Throwable e) {
            AppLog.error("Error when releasing EQ: ", e);
            AppLog.logException(e);
        }
    }
}
