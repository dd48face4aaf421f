package com.Mellador.bit.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.tellavan.wonderbit.R;

/**
 * Shows the contact details of dialog_contact.
 */
public class ContactDialog extends DialogFragment {

    public static ContactDialog createDialog(FragmentManager fragmentManager) {
        ContactDialog dialog = new ContactDialog();
        dialog.show(fragmentManager, "ContactDialog");
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.main_contact_title)
                .setView(R.layout.dialog_contact)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
