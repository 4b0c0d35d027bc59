/*
 * Timer task that only posts message 1 to ReadActivity's handler, which hides the progress label
 * on the handler's thread.
 */
package com.example.txtreader;

import java.util.TimerTask;

class ScreenTickTask extends TimerTask{
    final ReadActivity activity;

    ScreenTickTask(ReadActivity readActivity){
        this.activity = readActivity;
    }

    @Override
    public void run(){
        this.activity.handler.sendEmptyMessage(1);
    }
}
