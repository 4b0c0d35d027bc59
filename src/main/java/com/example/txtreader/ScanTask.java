/*
 * Runs MainActivity.startScan, then posts ScanDoneTask to the UI thread, so the loading dialog
 * given here is dismissed only after the scan returns.
 */
package com.example.txtreader;

import com.example.txtreader.ui.LoadingDialog;

class ScanTask implements Runnable{
    final LoadingDialog dialog;
    final MainActivity activity;

    ScanTask(MainActivity mainActivity, LoadingDialog loadingdialog){
        activity = mainActivity;
        dialog = loadingdialog;
    }

    @Override
    public void run(){
        activity.startScan();
        activity.runOnUiThread(new ScanDoneTask(this));
    }
}
