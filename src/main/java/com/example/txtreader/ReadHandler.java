/*
 * Carries ReadActivity UI updates onto this handler's thread. ScreenTickTask sends message 1,
 * which hides the progress label and cancels its timer. Message 2 releases keep-screen-on and
 * shows a snackbar. ScreenOnTimeoutTask sends message 3, which only releases keep-screen-on.
 */
package com.example.txtreader;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.view.View;

import java.lang.ref.WeakReference;

class ReadHandler extends Handler {
    /**
     * Held weakly so that a queued message does not keep a finished activity in memory.
     */
    private final WeakReference activityRef;
    public ReadHandler(Activity activity) {
        activityRef = new WeakReference(activity);
    }
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // get() returns null once the activity is collected; the message is then dropped.
        ReadActivity activity = (ReadActivity) activityRef.get();
        if (activity == null) {
            return;
        }
        if(msg.what == 1){
            activity.progressLabel.setVisibility(View.GONE);
            activity.hideLabelTimer.cancel();
        } else if(msg.what == 2){
            activity.releaseScreenOn();
            Snackbar.make(activity.getWindow().getDecorView(), R.string.ch, Snackbar.LENGTH_LONG).show();
        } else if(msg.what == 3){
            activity.releaseScreenOn();
        }
    }
}
