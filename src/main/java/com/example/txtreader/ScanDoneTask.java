/*
 * UI-thread step after ScanTask: dismisses its loading dialog, then shows the import dialog.
 */
package com.example.txtreader;

class ScanDoneTask implements Runnable{
    final ScanTask task;

    ScanDoneTask(ScanTask scantask){
        task = scantask;
    }

    @Override
    public void run(){
        task.dialog.dismiss();
        task.activity.showImportDialog();
    }
}
