/*
 * Runnable that calls FileSelectActivity.loadBooks on whichever thread runs it.
 */
package com.example.txtreader;

class FileSelectRunnable implements Runnable {
   final FileSelectActivity activity;

   FileSelectRunnable(FileSelectActivity fileselectactivity) {
      activity = fileselectactivity;
   }

   public void run() {
      activity.loadBooks();
   }
}
