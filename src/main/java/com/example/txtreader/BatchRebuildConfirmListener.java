/*
 * Dialog click handler that starts a new BatchRebuildTask, passing itself so the task reaches the
 * FileSelectActivity through its activity field.
 */
package com.example.txtreader;

import android.content.DialogInterface;

class BatchRebuildConfirmListener implements android.content.DialogInterface.OnClickListener {
   final FileSelectActivity activity;

   BatchRebuildConfirmListener(FileSelectActivity fileselectactivity) {
      activity = fileselectactivity;
   }

   public void onClick(DialogInterface dialoginterface, int i) {
      (new BatchRebuildTask(this)).execute();
   }
}
