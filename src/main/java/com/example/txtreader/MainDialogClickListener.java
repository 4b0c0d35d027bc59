/*
 * Handles clicks in a main-screen dialog holding a radio group: view e_ just dismisses, any other
 * view opens SearchTxtActivity when radio e8 is checked, or FileSelectActivity otherwise.
 */
package com.example.txtreader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.example.txtreader.util.Logger;

class MainDialogClickListener implements android.view.View.OnClickListener {
   final MainActivity activity;
   final AlertDialog dialog;
   final RadioGroup group;

   MainDialogClickListener(MainActivity mainactivity, AlertDialog alertdialog, RadioGroup radiogroup) {
      activity = mainactivity;
      dialog = alertdialog;
      group = radiogroup;
   }

   public void onClick(View view) {
      if (view.getId() == R.id.e_) {
         dialog.dismiss();
         return;
      }
      if (group.getCheckedRadioButtonId() == R.id.e8) {
         // While showGuide is set neither screen opens; string v is toasted instead.
         if (activity.showGuide) {
            Toast.makeText(activity.context, R.string.v, Toast.LENGTH_LONG).show();
         } else {
            activity.startActivityForResult(new Intent(activity.context, SearchTxtActivity.class), 1);
         }
      } else if (activity.showGuide) {
         Toast.makeText(activity.context, R.string.v, Toast.LENGTH_LONG).show();
      } else {
         // Started for result with request code 4 (SearchTxtActivity uses 1); a missing activity
         // is logged and toasted instead of crashing.
         Intent intent = new Intent(activity, FileSelectActivity.class);
         try {
            activity.startActivityForResult(intent, 4);
         } catch (ActivityNotFoundException e) {
            Logger.error("MainActivity", e.getMessage());
            Toast.makeText(activity.context, R.string.bm, Toast.LENGTH_LONG).show();
         }
      }
      // The dialog closes after any non-cancel click, including when only a toast was shown.
      dialog.dismiss();
   }
}
