package com.example.txtreader;

/**
 * Posted task that drops books whose files are missing.
 */
class MainLoadRunnable implements Runnable {
   final MainActivity activity;

   MainLoadRunnable(MainActivity mainactivity) {
      super();
      activity = mainactivity;
   }

   public void run() {
      activity.removeMissingBooks();
   }
}
