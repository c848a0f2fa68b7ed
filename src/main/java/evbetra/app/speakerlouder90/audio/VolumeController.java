package evbetra.app.speakerlouder90.audio;

import android.media.AudioManager;
import android.os.Build;

import evbetra.app.speakerlouder90.utils.SessionManager;

/**
 * Maps the 0..50 level of the sliders and dials onto the music stream's volume index range.
 */
public final class VolumeController {

    public static final VolumeController.Factory factory = new Factory();
    private static VolumeController instance;

    // The scale used by the sliders and dials (dial value - 1).
    private static final int MAX_LEVEL = 50;

    private final AudioManager audioManager;

    private VolumeController(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * Arguments count only on the first call; later calls return the first instance unchanged.
         * The SessionManager is accepted for the callers' sake; no volume state is stored there.
         */
        public VolumeController getOrCreate(AudioManager audioManager, SessionManager sessionManager) {
            if (instance == null) {
                instance = new VolumeController(audioManager);
            }
            return instance;
        }
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    private int minIndex() {
        // getStreamMinVolume exists only from API 28, so older releases take the range to start at
        // 0.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC) : 0;
    }

    /**
     * Level 0..50 (clamped) becomes the nearest stream index, e.g. with indexes 0..15 level 7 sets 2.
     */
    public void setVolume(int level) {
        int min = minIndex();
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int clamped = Math.max(0, Math.min(MAX_LEVEL, level));
        // Float division happens before rounding. With indexes 0..15, level 9 gives 2.7, which
        // rounds to 3 where integer division would give 2.
        int index = min + Math.round(clamped * (max - min) / (float) MAX_LEVEL);
        // Flags 0: the change shows no system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
    }

    /**
     * The current stream index on the 0..50 scale, rounded, e.g. with indexes 0..15 index 2 gives 7.
     */
    public int getVolumeLevel() {
        int min = minIndex();
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Guards the division below when the device reports no usable range.
        if (max <= min) {
            return 0;
        }
        int index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - min;
        int level = Math.round(index * MAX_LEVEL / (float) (max - min));
        // Keeps the result within 0..50 even if the reported index lies outside min..max.
        return Math.max(0, Math.min(MAX_LEVEL, level));
    }

    @SuppressWarnings("deprecation")
    public void setMute(boolean mute) {
        // ADJUST_MUTE and ADJUST_UNMUTE exist from API 23; older releases use the deprecated
        // setStreamMute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
        } else {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
        }
    }

    /**
     * Takes updateVolumeState's flag: true means the user switched volume off, so the stream is
     * muted; false unmutes it.
     */
    public void setVolumeEnabled(boolean off) {
        setMute(off);
    }
}
