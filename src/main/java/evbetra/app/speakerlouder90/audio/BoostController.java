/*
 * Stores a boost slider level and the gain derived from it, and pushes that gain into the shared
 * AudioEffects. updateSystemBoost writes both values to SessionManager and then has AudioEffects
 * reload its settings; getBoostValue reads the slider level back. Companion.getInstance keeps the
 * arguments of its first call, and later calls return that instance unchanged.
 */
package evbetra.app.speakerlouder90.audio;

import android.util.Log;

import evbetra.app.speakerlouder90.utils.SessionManager;

public final class BoostController {
    public static final Companion Companion = new Companion();
    private static BoostController instance;
    private final AudioEffects audioEffects;
    private final SessionManager sessionManager;

    private BoostController(AudioEffects audioEffects, SessionManager sessionManager) {
        this.audioEffects = audioEffects;
        this.sessionManager = sessionManager;
    }

    public static final class Companion {
        private Companion() {
        }

        public final BoostController getInstance(AudioEffects settings, SessionManager sessionManager) {
            if (BoostController.getInstance() == null) {
                setInstance(new BoostController(settings, sessionManager));
            }
            BoostController instance = BoostController.getInstance();
            return instance;
        }
    }

    /**
     * Scales a level by 30: level 50 gives 50 * 1500 / 50 = 1500, and level 1 gives 30.
     */
    private final int levelToGain(int i) {
        return (i * 1500) / 50;
    }

    private final int logError(String message, Exception exception) {
        return Log.e(BoostController.class.getSimpleName(), message, exception);
    }

    public final void updateSystemBoost(int i) {
        logError("UpdateSystemBoost " + i, null);
        this.audioEffects.boostValue = levelToGain(i);
        this.sessionManager.putInt("boost2", this.audioEffects.boostValue);
        this.sessionManager.putInt("boostVAlue", i);
        // Reloading lets booster_state decide the final boostValue, so while the booster is off it
        // drops back to 0 even though boost2 keeps the new gain.
        this.audioEffects.loadSettings(this.sessionManager);
    }

    public final int getBoostValue() {
        int i = this.sessionManager.getInt("boostVAlue", 0);
        logError("Boost Value " + i, null);
        return i;
    }

    public static final BoostController getInstance() {
        return instance;
    }

    public static final void setInstance(BoostController boostController) {
        instance = boostController;
    }
}
