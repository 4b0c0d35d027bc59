package com.example.txtreader;

import android.widget.Toast;

/**
 * Shows the storage-unavailable toast. It is posted to the UI thread, because toasts need a
 * looper.
 */
class EmptyToastTask implements Runnable{
    final MainActivity activity;

    EmptyToastTask(MainActivity mainActivity){
        activity = mainActivity;
    }

    @Override
    public void run(){
        Toast.makeText(activity.context, R.string.br, Toast.LENGTH_LONG).show();
    }
}
