/*
 * Runnable that calls MainActivity.removeMissingBooks when run.
 */
package com.example.txtreader;

class MainLoadRunnable implements Runnable {
   final MainActivity activity;

   MainLoadRunnable(MainActivity mainactivity) {
      activity = mainactivity;
   }

   public void run() {
      activity.removeMissingBooks();
   }
}
