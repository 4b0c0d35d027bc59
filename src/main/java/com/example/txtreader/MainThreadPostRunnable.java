/*
 * Carries a removed book path to the UI thread and calls SearchTxtActivity.removeLetter with it
 * there, reached through SearchIndexListener's owner.
 */
package com.example.txtreader;

class MainThreadPostRunnable implements Runnable {
   final SearchIndexListener owner;
   final String text;

   MainThreadPostRunnable(SearchIndexListener searchindexlistener, String text) {
      owner = searchindexlistener;
      this.text = text;
   }

   public void run() {
      owner.owner.activity.removeLetter(text);
   }
}
