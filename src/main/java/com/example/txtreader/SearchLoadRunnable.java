package com.example.txtreader;

import android.view.View;
import android.widget.SimpleAdapter;

/**
 * Builds the search list and index adapters once the letter data is ready.
 */
class SearchLoadRunnable implements Runnable {
   final SearchTxtActivity activity;

   SearchLoadRunnable(SearchTxtActivity searchtxtactivity) {
      super();
      activity = searchtxtactivity;
   }

   public void run() {
      // An empty index shows the empty view right away.
      if (activity.letterIndex.size() == 0) {
         activity.findViewById(com.example.txtreader.R.id.c8).setVisibility(View.VISIBLE);
         activity.hideBottomBar();
      }
      // The adapter is kept in selector, which the tasks and listeners use later.
      activity.recyclerView.setAdapter(activity.selector = new com.example.txtreader.ui.FileListAdapter(
            activity.letterIndex, activity.recyclerView, activity));
      activity.selector.setTouchListener(new ScrollTouchListener(this));
      activity.selector.setModeListener(new SearchModeListener(this));
      activity.selector.setEventListener(new SearchIndexListener(this));
      activity.listView.setAdapter(new SimpleAdapter(activity.getBaseContext(), activity.letterSections,
            com.example.txtreader.R.layout.am, new String[] { "letter" }, new int[] { com.example.txtreader.R.id.dq }));
      // The dialog may be null or already closed.
      if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
         activity.loadingDialog.dismiss();
      }
   }
}
