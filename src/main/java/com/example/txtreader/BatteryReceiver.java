/*
 * Listens for battery-change broadcasts and passes the new charge level to the reading activity's
 * reader, then redraws the page so the shown level stays current.
 */
package com.example.txtreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BatteryReceiver extends BroadcastReceiver {
    final ReadActivity activity;

    BatteryReceiver(ReadActivity readActivity){
        this.activity = readActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent){
        if(this.activity.reader != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())){
            // A broadcast without a "level" extra is read as level 0.
            int i = intent.getIntExtra("level", 0);
            this.activity.reader.setBatteryLevel(i);
            // The reader is redrawn only once a page has been laid out.
            if(this.activity.reader.lines != null && !this.activity.reader.lines.isEmpty()){
                this.activity.reader.refreshPage();
            }
        }
    }
}
