/*
 * Static helpers that keep AdvanceBoostFragment's five equalizer seek bars, band labels and on/off
 * icon in step with AudioEffects and SessionManager. A bar's span is the device band range, and
 * its progress is a band level shifted by the minimum, so 0 on a bar means the lowest level.
 * eq_state records whether the equalizer is on. Turning it off writes the default levels back into
 * equ_1 to equ_5, redraws the bars and calls PlayerStateUpdater.updateBoostService. Bars and
 * labels that the fragment returns as null are skipped.
 */
package evbetra.app.speakerlouder90.audio;

import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

import evbetra.app.speakerlouder90.R;
import evbetra.app.speakerlouder90.advanceboost.AdvanceBoostFragment;
import evbetra.app.speakerlouder90.utils.AnalyticsLogger;
import evbetra.app.speakerlouder90.utils.SessionManager;

import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;

public final class EqualizerViews {
    /**
     * Sets every bar's maximum to the width of the band range: with minimum -1500 and maximum 1500
     * it is 3000. Before AudioEffects has an equalizer, both bounds are 0, so the maximum is 0.
     */
    public static final void applySeekBarRange(AdvanceBoostFragment advanceBoostFragment) {
        int maxBandLevel = advanceBoostFragment.getSettings().getMaxBandLevel() - advanceBoostFragment.getSettings().getMinBandLevel();
        SeekBar eqBand1 = advanceBoostFragment.getEqBand1();
        if (eqBand1 != null) {
            eqBand1.setMax(maxBandLevel);
        }
        SeekBar eqBand2 = advanceBoostFragment.getEqBand2();
        if (eqBand2 != null) {
            eqBand2.setMax(maxBandLevel);
        }
        SeekBar eqBand3 = advanceBoostFragment.getEqBand3();
        if (eqBand3 != null) {
            eqBand3.setMax(maxBandLevel);
        }
        SeekBar eqBand4 = advanceBoostFragment.getEqBand4();
        if (eqBand4 != null) {
            eqBand4.setMax(maxBandLevel);
        }
        SeekBar eqBand5 = advanceBoostFragment.getEqBand5();
        if (eqBand5 != null) {
            eqBand5.setMax(maxBandLevel);
        }
    }

    /**
     * With disable false, only the on icon is shown and eq_state true is stored; the stored band
     * levels are left as they are.
     */
    public static final void setEqState(AdvanceBoostFragment advanceBoostFragment, boolean disable) {
        if (!disable) {
            ImageView eqStateIcon = advanceBoostFragment.getEqStateIcon();
            if (eqStateIcon != null) {
                eqStateIcon.setImageResource(R.drawable.button_on);
            }
            advanceBoostFragment.getSessionManager().putBoolean("eq_state", true);
            return;
        }
        ImageView eqStateIcon2 = advanceBoostFragment.getEqStateIcon();
        if (eqStateIcon2 != null) {
            eqStateIcon2.setImageResource(R.drawable.button_off);
        }
        advanceBoostFragment.getSessionManager().putBoolean("eq_state", false);
        // turning the equalizer off restores the default band levels
        SessionManager sessionManager = advanceBoostFragment.getSessionManager();
        // Missing defaults read as 0 here, so if no defaults were seeded yet, the bands reset to
        // 0.
        int defaultLevel1 = sessionManager.getInt("default_eq_1", 0);
        int defaultLevel2 = advanceBoostFragment.getSessionManager().getInt("default_eq_2", 0);
        int defaultLevel3 = advanceBoostFragment.getSessionManager().getInt("default_eq_3", 0);
        int defaultLevel4 = advanceBoostFragment.getSessionManager().getInt("default_eq_4", 0);
        int defaultLevel5 = advanceBoostFragment.getSessionManager().getInt("default_eq_5", 0);
        advanceBoostFragment.getSessionManager().putInt("equ_1", defaultLevel1);
        advanceBoostFragment.getSessionManager().putInt("equ_2", defaultLevel2);
        advanceBoostFragment.getSessionManager().putInt("equ_3", defaultLevel3);
        advanceBoostFragment.getSessionManager().putInt("equ_4", defaultLevel4);
        advanceBoostFragment.getSessionManager().putInt("equ_5", defaultLevel5);
        // Redrawing goes through loadBandLevels, so the bars show the levels just written.
        updateEQSeekBar(advanceBoostFragment);
        AnalyticsLogger.logEvent(advanceBoostFragment.getContext(), advanceBoostFragment.getLogTag(), "eqState", "");
        // Reached only on the off path; the on path returns before this point.
        PlayerStateUpdater.updateBoostService(advanceBoostFragment, true);
    }

    /**
     * Each bar's progress is its level minus the minimum band level, matching applySeekBarRange:
     * level -300 with minimum -1500 gives 1200.
     */
    public static final void updateEQSeekBar(AdvanceBoostFragment advanceBoostFragment) {
        // loadBandLevels may first seed default_eq_N and equ_N from the device when no defaults
        // are stored yet.
        advanceBoostFragment.getSettings().loadBandLevels(advanceBoostFragment.getSessionManager());
        VerticalSeekBar eqBand1 = advanceBoostFragment.getEqBand1();
        if (eqBand1 != null) {
            eqBand1.setProgress(advanceBoostFragment.getSettings().getBandLevels()[0] - advanceBoostFragment.getSettings().getMinBandLevel());
        }
        VerticalSeekBar eqBand2 = advanceBoostFragment.getEqBand2();
        if (eqBand2 != null) {
            eqBand2.setProgress(advanceBoostFragment.getSettings().getBandLevels()[1] - advanceBoostFragment.getSettings().getMinBandLevel());
        }
        VerticalSeekBar eqBand3 = advanceBoostFragment.getEqBand3();
        if (eqBand3 != null) {
            eqBand3.setProgress(advanceBoostFragment.getSettings().getBandLevels()[2] - advanceBoostFragment.getSettings().getMinBandLevel());
        }
        VerticalSeekBar eqBand4 = advanceBoostFragment.getEqBand4();
        if (eqBand4 != null) {
            eqBand4.setProgress(advanceBoostFragment.getSettings().getBandLevels()[3] - advanceBoostFragment.getSettings().getMinBandLevel());
        }
        VerticalSeekBar eqBand5 = advanceBoostFragment.getEqBand5();
        if (eqBand5 != null) {
            eqBand5.setProgress(advanceBoostFragment.getSettings().getBandLevels()[4] - advanceBoostFragment.getSettings().getMinBandLevel());
        }
    }

    /**
     * Re-applies the stored state: eq_state true leads to setEqState with disable false, while a
     * missing or false eq_state runs the full off path, including the reset to defaults.
     */
    public static final void updateEqState(AdvanceBoostFragment advanceBoostFragment) {
        if (advanceBoostFragment.getSessionManager().getBoolean("eq_state", false)) {
            setEqState(advanceBoostFragment, false);
        } else {
            setEqState(advanceBoostFragment, true);
        }
    }

    /**
     * Fills the five labels from getBandFrequencyLabels, which builds a fresh list on each call,
     * here twice. An empty list, as when no equalizer exists, leaves the labels untouched, and
     * labels past the fifth are ignored.
     */
    public static final void updateEqText(AdvanceBoostFragment advanceBoostFragment) {
        if (advanceBoostFragment.getSettings().getBandFrequencyLabels().size() > 0) {
            Iterator<IndexedValue<String>> it = CollectionsKt.withIndex(advanceBoostFragment.getSettings().getBandFrequencyLabels()).iterator();
            while (it.hasNext()) {
                IndexedValue<String> next = it.next();
                if (next.getIndex() == 0) {
                    TextView eqLabel1 = advanceBoostFragment.getEqLabel1();
                    if (eqLabel1 != null) {
                        eqLabel1.setText(next.getValue());
                    }
                }
                if (next.getIndex() == 1) {
                    TextView eqLabel2 = advanceBoostFragment.getEqLabel2();
                    if (eqLabel2 != null) {
                        eqLabel2.setText(next.getValue());
                    }
                }
                if (next.getIndex() == 2) {
                    TextView eqLabel3 = advanceBoostFragment.getEqLabel3();
                    if (eqLabel3 != null) {
                        eqLabel3.setText(next.getValue());
                    }
                }
                if (next.getIndex() == 3) {
                    TextView eqLabel4 = advanceBoostFragment.getEqLabel4();
                    if (eqLabel4 != null) {
                        eqLabel4.setText(next.getValue());
                    }
                }
                if (next.getIndex() == 4) {
                    TextView eqLabel5 = advanceBoostFragment.getEqLabel5();
                    if (eqLabel5 != null) {
                        eqLabel5.setText(next.getValue());
                    }
                }
            }
        }
    }
}
