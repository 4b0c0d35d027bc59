/*
 * Reloads MainActivity's book list on the calling thread, then posts ListRefreshRunnable so the
 * adapter is notified on the UI thread.
 */
package com.example.txtreader;

class MainRefreshTask implements Runnable{
    final MainActivity activity;

    MainRefreshTask(MainActivity mainActivity){
        activity = mainActivity;
    }

    @Override
    public void run(){
        activity.loadBookList();
        activity.runOnUiThread(new ListRefreshRunnable(this));
    }
}
