/*
 * Installs the file picker's adapter once bookList is ready, then wires its event and mode
 * listeners, shows the empty view if needed, and dismisses the loading dialog if it is showing.
 */
package com.example.txtreader;

import android.view.View;

import com.example.txtreader.model.BookDetail;

class FileListLoadRunnable implements Runnable {
   final FileSelectActivity activity;

   FileListLoadRunnable(FileSelectActivity fileselectactivity) {
      activity = fileselectactivity;
   }

   public void run() {
      // A single root entry is unwrapped: one folder with 12 chapters makes those 12 the list and
      // the folder's title the root title; zero or several entries keep the list and title it
      // sdcard.
      if (activity.bookList.size() == 1) {
         if (((BookDetail) activity.bookList.get(0)).title != null) {
            activity.getSupportActionBar().setTitle(activity.rootTitle = ((BookDetail) activity.bookList.get(0)).title);
         }
         activity.bookList = ((BookDetail) activity.bookList.get(0)).chapters;
      } else {
         activity.getSupportActionBar().setTitle(activity.rootTitle = "sdcard");
      }
      // The adapter shares bookList, so books removed at the top stay removed after going back there.
      activity.recyclerView.setAdapter(activity.adapter = new com.example.txtreader.ui.FileListAdapter(activity.bookList,
            activity.recyclerView, activity.context, activity.dataListener));
      activity.adapter.setEventListener(new FileListIndexListener(this));
      activity.adapter.setModeListener(new FileListModeListener(this));
      // Only ever turns the empty view on; a non-empty list leaves it as it was.
      if (activity.adapter.getItemCount() == 0) {
         activity.emptyView.setVisibility(View.VISIBLE);
      }
      if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
         activity.loadingDialog.dismiss();
      }
   }
}
