/*
 * A stateless click listener shared through its single instance; its only action is to dismiss the
 * dialog whose button was pressed.
 */
package evbetra.app.speakerlouder90.utils;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

final class DismissListener implements DialogInterface.OnClickListener {

    public static final DismissListener instance = new DismissListener();

    private DismissListener() {

    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
        dialogInterface.dismiss();
    }
}
