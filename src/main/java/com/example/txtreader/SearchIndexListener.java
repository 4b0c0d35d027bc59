/*
 * List-event callbacks for the search adapter: a removed book's path goes to removeLetter on the
 * UI thread, and an empty list shows view c8 and hides the bottom bar.
 */
package com.example.txtreader;

import android.os.Looper;
import android.view.View;

class SearchIndexListener implements com.example.txtreader.ui.ListEventListener {
   final SearchLoadRunnable owner;

   SearchIndexListener(SearchLoadRunnable searchLoadRunnable) {
      owner = searchLoadRunnable;
   }

   public void onBookRemoved(String path) {
      // Calls off the main looper are reposted through runOnUiThread; on the UI thread
      // removeLetter runs directly.
      if (Looper.myLooper() != Looper.getMainLooper()) {
         owner.activity.runOnUiThread(new MainThreadPostRunnable(this, path));
         return;
      }
      owner.activity.removeLetter(path);
   }

   public boolean onItemRemoved(int i) {
      return false;
   }

   public void onListEmpty() {
      owner.activity.findViewById(com.example.txtreader.R.id.c8).setVisibility(View.VISIBLE);
      owner.activity.hideBottomBar();
   }
}
