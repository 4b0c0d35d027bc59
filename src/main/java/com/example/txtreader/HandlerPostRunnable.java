/*
 * Runnable that sends an empty message with what 0 to the search activity's hideHandler.
 */
package com.example.txtreader;

class HandlerPostRunnable implements Runnable {
   final SearchTxtActivity activity;

   HandlerPostRunnable(SearchTxtActivity searchtxtactivity) {
      activity = searchtxtactivity;
   }

   public void run() {
      activity.hideHandler.sendEmptyMessage(0);
   }
}
