/*
 * Keeps at most one indeterminate, non-cancelable progress dialog per FragmentManager and finds it
 * again by its fixed tag. show either rewrites the message and title of the dialog already
 * showing, or adds a new fragment whose arguments carry them to onCreateDialog. dismiss removes
 * the dialog.
 */
package com.selbetix.lib.whatsappmigrator;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * One progress dialog per screen: a second show updates the dialog already shown.
 */
public class ProgressDialogs extends DialogFragment {
    private static final String TAG = "progress";

    public static void show(FragmentManager fragmentManager, String message, String title) {
        ProgressDialogs shown = (ProgressDialogs) fragmentManager.findFragmentByTag(TAG);
        // The existing fragment is reused only while its dialog is showing; otherwise a new
        // fragment is added. A null title keeps the old title.
        if (shown != null && shown.getDialog() != null && shown.getDialog().isShowing()) {
            ProgressDialog dialog = (ProgressDialog) shown.getDialog();
            dialog.setMessage(message);
            if (title != null) {
                dialog.setTitle(title);
            }
            return;
        }
        ProgressDialogs dialog = new ProgressDialogs();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("title", title);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        // showNow adds the fragment at once, so a findFragmentByTag right after this call finds
        // it.
        dialog.showNow(fragmentManager, TAG);
    }

    public static void dismiss(FragmentManager fragmentManager) {
        ProgressDialogs shown = (ProgressDialogs) fragmentManager.findFragmentByTag(TAG);
        if (shown != null) {
            // Allowing state loss lets a task dismiss the dialog after the activity has saved its
            // state without throwing.
            shown.dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(requireArguments().getString("message"));
        dialog.setTitle(requireArguments().getString("title"));
        return dialog;
    }
}
