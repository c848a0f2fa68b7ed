package evbetra.app.speakerlouder90.utils;

import android.content.DialogInterface;

import j.s.c.h_2;

/**
 * Holds no state, so one shared instance serves every dialog. A click only dismisses the dialog.
 */
final class DismissListener implements DialogInterface.OnClickListener {

    public static final DismissListener instance = new DismissListener();

    private DismissListener() {

    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        h_2.e(dialogInterface, "dialog");
        dialogInterface.dismiss();
    }
}
