/*
 * Runnable that calls SearchTxtActivity.loadBookList when run.
 */
package com.example.txtreader;

class SearchRefreshRunnable implements Runnable {
   final SearchTxtActivity activity;

   SearchRefreshRunnable(SearchTxtActivity searchtxtactivity) {
      activity = searchtxtactivity;
   }

   public void run() {
      activity.loadBookList();
   }
}
