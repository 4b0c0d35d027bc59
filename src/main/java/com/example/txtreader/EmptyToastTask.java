/*
 * Shows a long toast in SearchTxtActivity; loadBookList posts it to the UI thread when storage is
 * unavailable.
 */
package com.example.txtreader;

import android.widget.Toast;

class EmptyToastTask implements Runnable{
    final SearchTxtActivity activity;

    EmptyToastTask(SearchTxtActivity searchTxtActivity){
        activity = searchTxtActivity;
    }

    @Override
    public void run(){
        Toast.makeText(activity, R.string.br, Toast.LENGTH_LONG).show();
    }
}
