/*
 * Dialog click handler that starts a new BatchClearTask, passing itself so the task reaches the
 * FileSelectActivity through its activity field.
 */
package com.example.txtreader;

import android.content.DialogInterface;

class BatchClearConfirmListener implements android.content.DialogInterface.OnClickListener {
   final FileSelectActivity activity;

   BatchClearConfirmListener(FileSelectActivity fileselectactivity) {
      activity = fileselectactivity;
   }

   public void onClick(DialogInterface dialoginterface, int i) {
      (new BatchClearTask(this)).execute();
   }
}
