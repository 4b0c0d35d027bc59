/*
 * When the import dialog closes, the state of its radio group goes into the activity's
 * preferences, so a later opening can start from the last choice.
 */
package com.example.txtreader;

import android.content.DialogInterface;
import android.widget.RadioGroup;

/**
 * Keeps the import dialog's radio choice as "import_mode": 0 for search (e8), 1 otherwise.
 */
class ImportDialogDismissListener implements android.content.DialogInterface.OnDismissListener {
   final MainActivity activity;
   final RadioGroup group;

   ImportDialogDismissListener(MainActivity mainactivity, RadioGroup radiogroup) {
      activity = mainactivity;
      group = radiogroup;
   }

   public void onDismiss(DialogInterface dialoginterface) {
      // This reads the group at dismiss time, so any way of closing records the last checked
      // button; with none checked the id is -1, which stores 1.
      activity.prefs.edit().putInt("import_mode", group.getCheckedRadioButtonId() == R.id.e8 ? 0 : 1).apply();
   }
}
