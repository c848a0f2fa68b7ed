package evbetra.app.speakerlouder90.utils;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

/**
 * Dismisses the dialog first and only then calls callback.invoke(), so the callback runs after the
 * dialog has closed.
 */
final class DismissCallbackListener implements DialogInterface.OnClickListener {

    final Function0 callback;

    DismissCallbackListener(Function0 callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        callback.invoke();
    }
}
