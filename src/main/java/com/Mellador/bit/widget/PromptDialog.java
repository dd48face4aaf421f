package com.Mellador.bit.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;

/**
 * A confirm/cancel prompt. The listener receives DialogInterface.BUTTON_POSITIVE on confirm and
 * BUTTON_NEGATIVE on cancel.
 */
public class PromptDialog {

    /**
     * The dialog is a plain AlertDialog on the activity, so fragmentManager is not used.
     */
    public static AlertDialog create(Activity activity, FragmentManager fragmentManager, String title,
                                     String content, DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create();
        dialog.show();
        return dialog;
    }
}
