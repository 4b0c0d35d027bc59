/*
 * Dialog click handler for SearchTxtActivity that starts a SearchRebuildTask, which imports the
 * adapter's selected items, passing itself as owner.
 */
package com.example.txtreader;

import android.content.DialogInterface;

class ClearConfirmListener implements android.content.DialogInterface.OnClickListener {
   final SearchTxtActivity activity;

   ClearConfirmListener(SearchTxtActivity searchtxtactivity) {
      activity = searchtxtactivity;
   }

   public void onClick(DialogInterface dialoginterface, int i) {
      (new SearchRebuildTask(this)).execute();
   }
}
