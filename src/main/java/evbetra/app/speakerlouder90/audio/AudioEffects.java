/*
 * Holds one process-wide pair of audio effects, a loudness enhancer and an equalizer, both on
 * audio session 0, plus the boost and band settings that drive them. initEffects creates the
 * effects. loadSettings and loadBandLevels pull values from SessionManager into fields, and
 * applyLoudnessBoost and applyBandLevels push those fields into the effects. setEffectsEnabled and
 * release switch the effects off. Either effect may be missing after initEffects, so the methods
 * that use one check it for null first.
 */
package evbetra.app.speakerlouder90.audio;

import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.util.Log;

import evbetra.app.speakerlouder90.utils.SessionManager;

import java.util.ArrayList;

public final class AudioEffects {
    public static final Companion Companion = new Companion();
    private static AudioEffects instance;
    /**
     * Boost amount taken from boost2, or 0 while booster_state is off; applyLoudnessBoost scales
     * it by 750/100 into the target gain.
     */
    public int boostValue;
    /**
     * Stored levels for the first five bands, in millibels as read from and written to the
     * equalizer; the length stays five whatever bandCount is.
     */
    private int[] bandLevels = {0, 0, 0, 0, 0};
    /**
     * Band count reported by the equalizer; it stays 0 when the equalizer could not be created,
     * which makes the band loops do nothing.
     */
    private short bandCount;
    private Equalizer equalizer;
    private LoudnessEnhancer loudnessEnhancer;
    /**
     * Band level bounds from the equalizer, both 0 until initEffects succeeds; EqualizerViews uses
     * them as the seek bar span and offset.
     */
    private short maxBandLevel;
    private short minBandLevel;
    /**
     * True until an effect is created and again after release; setEffectsEnabled acts only while
     * it is false.
     */
    private boolean released = true;
    /**
     * Mirrors the shape preference, default true, set by loadSettings.
     */
    private boolean shapeEnabled = true;

    private AudioEffects() {
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Creates the instance on the first call and returns that same object afterwards;
         * setInstance(null) makes the next call build a new one.
         */
        public final AudioEffects getInstance() {
            if (AudioEffects.getInstance() == null) {
                setInstance(new AudioEffects());
            }
            return AudioEffects.getInstance();
        }
    }

    /**
     * Copies the equalizer's current level for each of the first five bands into both default_eq_N
     * and equ_N, so the defaults also become the starting levels. With no equalizer, bandCount is
     * 0 and nothing is written, so loadBandLevels tries again on its next call; bands past the
     * fifth are skipped.
     */
    private final void saveDefaultBandLevels(SessionManager sessionManager) {
        int count = this.bandCount;
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                sessionManager.putInt("default_eq_1", this.equalizer != null ? this.equalizer.getBandLevel((short) 0) : 0);
                sessionManager.putInt("equ_1", this.equalizer != null ? this.equalizer.getBandLevel((short) 0) : 0);
            } else if (i == 1) {
                sessionManager.putInt("default_eq_2", this.equalizer != null ? this.equalizer.getBandLevel((short) 1) : 0);
                sessionManager.putInt("equ_2", this.equalizer != null ? this.equalizer.getBandLevel((short) 1) : 0);
            } else if (i == 2) {
                sessionManager.putInt("default_eq_3", this.equalizer != null ? this.equalizer.getBandLevel((short) 2) : 0);
                sessionManager.putInt("equ_3", this.equalizer != null ? this.equalizer.getBandLevel((short) 2) : 0);
            } else if (i == 3) {
                sessionManager.putInt("default_eq_4", this.equalizer != null ? this.equalizer.getBandLevel((short) 3) : 0);
                sessionManager.putInt("equ_4", this.equalizer != null ? this.equalizer.getBandLevel((short) 3) : 0);
            } else if (i == 4) {
                sessionManager.putInt("default_eq_5", this.equalizer != null ? this.equalizer.getBandLevel((short) 4) : 0);
                sessionManager.putInt("equ_5", this.equalizer != null ? this.equalizer.getBandLevel((short) 4) : 0);
            }
        }
    }

    /**
     * Logs at error priority, tagged with the class name and this object's hash code so messages
     * from separate instances can be told apart; a null exception logs the message alone.
     */
    private final int logError(String message, Exception exception) {
        return Log.e("" + AudioEffects.class.getSimpleName() + ' ' + hashCode(), message, exception);
    }

    /**
     * Does nothing unless create is true and neither effect exists yet, so repeated calls keep the
     * current pair. Each effect is built in its own try block, so a failure of one still leaves
     * the other usable.
     */
    public final void initEffects(boolean create) {
        if (create && this.loudnessEnhancer == null && this.equalizer == null) {
            try {
                logError("Trying LoudnessEnhancer", null);
                this.loudnessEnhancer = new LoudnessEnhancer(0);
                if (!this.loudnessEnhancer.getEnabled()) {
                    this.loudnessEnhancer.setEnabled(true);
                }
                // Cleared here so setEffectsEnabled will act on the new enhancer.
                this.released = false;
                logError("LE set", null);
            } catch (Exception e) {
                logError("LoudnessEnhancer Exception " + e, null);
                // A failed enhancer leaves the field null, which the boost methods treat as having
                // no enhancer.
                this.loudnessEnhancer = null;
            }
            try {
                // priority 87654325 on audio session 0 (the global output mix)
                this.equalizer = new Equalizer(87654325, 0);
                if (!this.equalizer.getEnabled()) {
                    this.equalizer.setEnabled(true);
                }
                this.bandCount = this.equalizer.getNumberOfBands();
                logError("Set up equalizer, have " + ((int) this.bandCount) + " bands", null);
                // Index 0 of the range is the lowest allowed band level and index 1 the highest,
                // both in millibels.
                this.minBandLevel = this.equalizer.getBandLevelRange()[0];
                this.maxBandLevel = this.equalizer.getBandLevelRange()[1];
                logError("range " + ((int) this.minBandLevel) + ' ' + ((int) this.maxBandLevel), null);
                this.released = false;
            } catch (Exception e) {
                logError("Eq Exception ", e);
                // If construction succeeded but a later query threw, the partly set up equalizer
                // is released before the field is cleared.
                if (this.equalizer != null) {
                    this.equalizer.release();
                }
                this.equalizer = null;
            }
        }
    }

    /**
     * Disables both effects before releasing them. This order matters because setEffectsEnabled
     * does nothing once released is true. The fields are then nulled so initEffects can create a
     * fresh pair.
     */
    public final void release() {
        setEffectsEnabled(false);
        if (this.loudnessEnhancer != null) {
            logError("Destroying le", null);
            this.loudnessEnhancer.release();
            this.released = true;
            this.loudnessEnhancer = null;
        }
        if (this.equalizer != null) {
            logError("Destroying equalizer", null);
            this.equalizer.release();
            this.released = true;
            this.equalizer = null;
        }
    }

    /**
     * Returns the internal array itself, so callers see later loadBandLevels updates, and writes
     * through it change what applyBandLevels sends.
     */
    public final int[] getBandLevels() {
        return this.bandLevels;
    }

    /**
     * Builds one label per band from its center frequency, which the equalizer reports in
     * milliHertz. After dividing by 1000, a whole-Hz value of four or more digits becomes kHz. For
     * example, 14000 Hz gives 14.0, an even value, so 14KHz; 3600 Hz gives 3.6KHz; 3000 Hz gives
     * 3.0, which is odd, so 3.0KHz; 230 Hz stays 230Hz. Without an equalizer the list is empty,
     * and if a call throws it holds only the labels built before that point.
     */
    public final ArrayList<String> getBandFrequencyLabels() {
        ArrayList<String> arrayList = new ArrayList<>();
        try {
            Equalizer equalizer2 = this.equalizer;
            if (equalizer2 != null) {
                int count = this.bandCount;
                for (int i = 0; i < count; i++) {
                    float centerFreq = ((float) equalizer2.getCenterFreq((short) i)) / 1000.0f;
                    int hz = (int) centerFreq;
                    String label = String.valueOf(hz).length() > 3 ? (centerFreq / 1000.0f) % 2.0f == 0.0f ? (int) (centerFreq / 1000.0f) + "KHz" : (centerFreq / 1000.0f) + "KHz" : hz + "Hz";
                    arrayList.add(label);
                }
            }
        } catch (RuntimeException e) {
            logError("setEqualizer Exception", e);
        }
        return arrayList;
    }

    public final short getMaxBandLevel() {
        return this.maxBandLevel;
    }

    public final short getMinBandLevel() {
        return this.minBandLevel;
    }

    /**
     * True for any positive boost; loadSettings forces the value to 0 while booster_state is off.
     */
    public final boolean isBoosted() {
        return this.boostValue > 0;
    }

    public final boolean hasEqualizer() {
        return this.equalizer != null;
    }

    /**
     * booster_state gates the boost: when it is false, boostValue becomes 0 even though boost2 may
     * still hold a value.
     */
    public final void loadSettings(SessionManager pref) {
        this.boostValue = pref.getBoolean("booster_state", false) ? pref.getInt("boost2", 0) : 0;
        this.shapeEnabled = pref.getBoolean("shape", true);
        logError("BoostValue -> " + this.boostValue + " Shape " + this.shapeEnabled, null);
    }

    /**
     * Defaults are read from the equalizer only while none are stored, so a device band really at
     * 0 does not overwrite the stored levels on every load.
     */
    public final void loadBandLevels(SessionManager sessionManager) {
        // Integer.MIN_VALUE marks a missing default. Because saveDefaultBandLevels writes equ_N as
        // well, the reads below then return the device levels on that first load.
        if (sessionManager.getInt("default_eq_1", Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            saveDefaultBandLevels(sessionManager);
        }
        // Missing keys read as 0.
        this.bandLevels[0] = sessionManager.getInt("equ_1", 0);
        this.bandLevels[1] = sessionManager.getInt("equ_2", 0);
        this.bandLevels[2] = sessionManager.getInt("equ_3", 0);
        this.bandLevels[3] = sessionManager.getInt("equ_4", 0);
        this.bandLevels[4] = sessionManager.getInt("equ_5", 0);
    }

    /**
     * Re-enables any disabled effect first, then writes each stored level to the matching band;
     * indices at or past bandCount are skipped.
     */
    public final void applyBandLevels() {
        try {
            if (this.equalizer != null && !this.equalizer.getEnabled()) {
                this.equalizer.setEnabled(true);
            }
            if (this.loudnessEnhancer != null && !this.loudnessEnhancer.getEnabled()) {
                this.loudnessEnhancer.setEnabled(true);
            }
            for (int i = 0; i < this.bandLevels.length; i++) {
                if (i < this.bandCount && this.equalizer != null && this.equalizer.getEnabled()) {
                    // Levels are cast to short; values outside the range read in initEffects are
                    // passed on as they are, and the equalizer's rejection switches it off.
                    this.equalizer.setBandLevel((short) i, (short) this.bandLevels[i]);
                }
            }
        } catch (UnsupportedOperationException | IllegalArgumentException e) {
            logError("setEqualizer Exception", e);
            if (this.equalizer != null) {
                // A rejected level leaves the equalizer off until the next applyBandLevels or
                // applyLoudnessBoost switches it back on.
                this.equalizer.setEnabled(false);
            }
        }
    }

    /**
     * Turns boostValue into a gain with integer division: 300 becomes 300 * 750 / 100 = 2250, and
     * 0 gives 0. With forceState, the enhancer is switched on or off to match whether the gain is
     * positive. Without it, an enabled enhancer stays on even at gain 0, and a disabled one is
     * enabled only for a positive gain. Does nothing when no enhancer exists.
     */
    public final void applyLoudnessBoost(boolean forceState) {
        if (this.loudnessEnhancer != null) {
            // target gain in millibels
            int i = this.boostValue * 750 / 100;
            LoudnessEnhancer stateEnhancer = this.loudnessEnhancer;
            LoudnessEnhancer controlEnhancer;
            logError("setting loudness boost to Boost value " + this.boostValue + ' ' + i + " in state "
                    + (stateEnhancer != null ? Boolean.valueOf(stateEnhancer.getEnabled()) : null) + " "
                    + ((controlEnhancer = this.loudnessEnhancer) != null ? Boolean.valueOf(controlEnhancer.hasControl()) : null), null);
            try {
                if (forceState) {
                    LoudnessEnhancer loudnessEnhancer2 = this.loudnessEnhancer;
                    if (loudnessEnhancer2 != null) {
                        loudnessEnhancer2.setEnabled(i > 0);
                    }
                } else {
                    LoudnessEnhancer loudnessEnhancer3 = this.loudnessEnhancer;
                    if (loudnessEnhancer3 != null && !loudnessEnhancer3.getEnabled()) {
                        LoudnessEnhancer loudnessEnhancer4 = this.loudnessEnhancer;
                        if (loudnessEnhancer4 != null) {
                            loudnessEnhancer4.setEnabled(i > 0);
                        }
                    }
                }
                // Also re-enables a disabled equalizer, so applying the boost undoes an earlier
                // setEffectsEnabled(false) for it too.
                Equalizer equalizer2 = this.equalizer;
                if (equalizer2 != null && !equalizer2.getEnabled()) {
                    Equalizer equalizer3 = this.equalizer;
                    if (equalizer3 != null) {
                        equalizer3.setEnabled(true);
                    }
                }
                LoudnessEnhancer loudnessEnhancer5 = this.loudnessEnhancer;
                if (loudnessEnhancer5 != null) {
                    // The target gain is set even when the enhancer was left disabled; failures
                    // are only logged.
                    loudnessEnhancer5.setTargetGain(i);
                }
            } catch (Exception e) {
                logError("setEqualizer Exception", e);
            }
        }
    }

    /**
     * Acts only on effects that exist while released is false; release relies on calling this
     * before it sets released.
     */
    public final void setEffectsEnabled(boolean enabled) {
        if (!(this.loudnessEnhancer == null || this.released)) {
            logError("loudnessEnhancer state -> " + enabled, null);
            LoudnessEnhancer loudnessEnhancer2 = this.loudnessEnhancer;
            if (loudnessEnhancer2 != null) {
                loudnessEnhancer2.setEnabled(enabled);
            }
        }
        if (this.equalizer != null && !this.released) {
            logError("equalizer state -> " + enabled, null);
            Equalizer equalizer2 = this.equalizer;
            if (equalizer2 != null) {
                equalizer2.setEnabled(enabled);
            }
        }
    }

    public static final AudioEffects getInstance() {
        return instance;
    }

    /**
     * Passing null makes the next Companion.getInstance call build a new object.
     */
    public static final void setInstance(AudioEffects audioEffects) {
        instance = audioEffects;
    }
}
