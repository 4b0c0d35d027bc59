/*
 * Runs on the UI thread after MainRefreshTask reloads the book list, and tells the main adapter
 * its data changed.
 */
package com.example.txtreader;

class ListRefreshRunnable implements Runnable{
    final MainRefreshTask task;

    ListRefreshRunnable(MainRefreshTask mainRefreshTask){
        task = mainRefreshTask;
    }

    @Override
    public void run(){
        task.activity.adapter.notifyDataSetChanged();
    }
}
