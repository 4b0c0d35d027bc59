/*
 * Confirm handler of the follow-up first-read dialog: saves if_first_time_read as false in the
 * settings preferences, hides the reader's guide and redraws the page.
 */
package com.example.txtreader;

import android.content.DialogInterface;

class FirstTimeConfirmListener implements DialogInterface.OnClickListener{
    final FirstTimeDialogListener dialogListener;

    FirstTimeConfirmListener(FirstTimeDialogListener firsttimedialoglistener){
        dialogListener = firsttimedialoglistener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i){
        this.dialogListener.activity.settingsPrefs.edit().putBoolean("if_first_time_read", false).apply();
        this.dialogListener.activity.reader.guideVisible = false;
        this.dialogListener.activity.reader.refreshPage();
    }
}
