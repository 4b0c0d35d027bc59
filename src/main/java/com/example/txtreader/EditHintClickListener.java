package com.example.txtreader;

import android.content.DialogInterface;

/**
 * Records that the edit hint was read, so onWindowFocusChanged does not show it again.
 */
class EditHintClickListener implements android.content.DialogInterface.OnClickListener {
   final MainActivity activity;

   EditHintClickListener(MainActivity mainactivity) {
      activity = mainactivity;
   }

   public void onClick(DialogInterface dialoginterface, int i) {
      activity.prefs.edit().putBoolean("main_top_know_edit", true).apply();
   }
}
