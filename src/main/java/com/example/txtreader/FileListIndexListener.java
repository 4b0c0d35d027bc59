/*
 * List-event callbacks for the file picker's adapter; only onListEmpty acts, showing view c8 and
 * hiding the bottom bar, while removals are ignored and onItemRemoved returns false.
 */
package com.example.txtreader;

import android.view.View;

class FileListIndexListener implements com.example.txtreader.ui.ListEventListener {
   final FileListLoadRunnable owner;

   FileListIndexListener(FileListLoadRunnable filelistloadrunnable) {
      owner = filelistloadrunnable;
   }

   public void onBookRemoved(String s) {
   }

   public boolean onItemRemoved(int i) {
      return false;
   }

   public void onListEmpty() {
      owner.activity.findViewById(com.example.txtreader.R.id.c8).setVisibility(View.VISIBLE);
      owner.activity.hideBottomBar();
   }
}
