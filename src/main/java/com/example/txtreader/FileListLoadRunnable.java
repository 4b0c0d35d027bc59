package com.example.txtreader;

import com.example.txtreader.model.BookDetail;

import java.util.ArrayList;

/**
 * Builds the file list adapter once the book data is ready.
 */
class FileListLoadRunnable implements Runnable {
   final FileSelectActivity activity;

   FileListLoadRunnable(FileSelectActivity fileselectactivity) {
      super();
      activity = fileselectactivity;
   }

   public void run() {
      // A single root entry is unwrapped, so its chapters are shown directly.
      if (activity.bookList.size() == 1) {
         activity.bookList = ((BookDetail) activity.bookList.get(0)).chapters;
         if (((BookDetail) activity.bookList.get(0)).title != null) {
            activity.getSupportActionBar().setTitle(activity.rootTitle = ((BookDetail) activity.bookList.get(0)).title);
         }
      } else {
         // With several roots the title falls back to "sdcard".
         activity.getSupportActionBar().setTitle(activity.rootTitle = "sdcard");
      }
      // The adapter gets a copy, so its edits leave bookList unchanged.
      ArrayList arraylist = new ArrayList(activity.bookList);
      activity.recyclerView.setAdapter(activity.adapter = new com.example.txtreader.ui.FileListAdapter(arraylist,
            activity.recyclerView, activity.context, activity.dataListener));
      activity.adapter.setEventListener(new FileListIndexListener(this));
      activity.adapter.setModeListener(new FileListModeListener(this));
      if (activity.adapter.getItemCount() == 0) {
         activity.emptyView.setVisibility(0);
      }
      if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
         activity.loadingDialog.dismiss();
      }
   }
}
