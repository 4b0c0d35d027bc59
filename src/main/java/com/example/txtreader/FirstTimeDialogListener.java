/*
 * Dialog click handler that opens a follow-up message dialog. The dialog's Holo theme is dark or
 * light to match the activity's night flag, and its positive button is handled by
 * FirstTimeConfirmListener.
 */
package com.example.txtreader;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

class FirstTimeDialogListener implements DialogInterface.OnClickListener{
    final ReadActivity activity;

    FirstTimeDialogListener(ReadActivity readActivity){
        this.activity = readActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which){
        // The button index is ignored, so any button of the first dialog opens the second.
        int theme = this.activity.night ? android.R.style.Theme_Holo_Dialog_NoActionBar
                : android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
        (new AlertDialog.Builder(this.activity.appContext, theme)).setMessage(R.string.a8).setPositiveButton(R.string.bb,
                new FirstTimeConfirmListener(this)).show();
    }
}
