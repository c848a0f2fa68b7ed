package evbetra.app.speakerlouder90.utils;

import android.content.DialogInterface;

/**
 * Dismisses the dialog first and only then calls callback.b(), so the callback runs after the
 * dialog has closed.
 */
final class DismissCallbackListener implements DialogInterface.OnClickListener {

    final j.s.b.a callback;

    DismissCallbackListener(j.s.b.a callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        callback.b();
    }
}
