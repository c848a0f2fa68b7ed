// Stand-in for MaterialShowcaseView's MaterialShowcaseSequence (UI library, not served):
// shows its items one at a time, each after the configured delay; once the last one is
// dismissed the sequence id is remembered in SharedPreferences so it never shows again.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final String sequenceId;
    private final SharedPreferences prefs;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ShowcaseConfig config = new ShowcaseConfig();
    private int next;
    private boolean running;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
        prefs = activity.getSharedPreferences("showcase_sequences", Context.MODE_PRIVATE);
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
        return this;
    }

    public MaterialShowcaseSequence addSequenceItem(View target, String content, String dismissText) {
        return addSequenceItem(new MaterialShowcaseView.Builder(activity)
                .setTarget(target).setContentText(content).setDismissText(dismissText).build());
    }

    /** Ignored while running, and once this id has been shown to the end (in any run). */
    public void start() {
        if (running || prefs.getBoolean(sequenceId, false)) return;
        running = true;
        showNext();
    }

    private void showNext() {
        if (next >= items.size()) {
            running = false;
            prefs.edit().putBoolean(sequenceId, true).apply();
            return;
        }
        MaterialShowcaseView item = items.get(next++);
        handler.postDelayed(() -> item.show(activity, this::showNext), config.getDelay());
    }
}
