/*
 * Timer check that ends keep-screen-on after 8 minutes (480000 ms) without a touch. It sends
 * message 3 to the activity's handler and marks the activity inactive.
 */
package com.example.txtreader;

import com.example.txtreader.util.Logger;

import java.util.TimerTask;

class ScreenOnTimeoutTask extends TimerTask{
    final ReadActivity activity;
    ScreenOnTimeoutTask(ReadActivity readActivity){
        this.activity = readActivity;
    }

    @Override
    public void run(){
        if(System.currentTimeMillis() - this.activity.lastTouchTime >= 480000L){
            this.activity.handler.sendEmptyMessage(3);
            this.activity.active = false;
            Logger.debug("ReadActivity", "quit keep screen on");
        }
    }
}
