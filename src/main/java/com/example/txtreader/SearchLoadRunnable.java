/*
 * Sets up the search screen once listItems and letterSections are loaded: builds the file list
 * adapter, attaches touch, mode and event listeners, fills the letter index from letterSections,
 * and dismisses a showing loading dialog.
 */
package com.example.txtreader;

import android.view.View;
import android.widget.SimpleAdapter;

class SearchLoadRunnable implements Runnable {
   final SearchTxtActivity activity;

   SearchLoadRunnable(SearchTxtActivity searchtxtactivity) {
      activity = searchtxtactivity;
   }

   public void run() {
      // An empty list shows the empty view right away.
      if (activity.listItems.size() == 0) {
         activity.findViewById(com.example.txtreader.R.id.c8).setVisibility(View.VISIBLE);
         activity.hideBottomBar();
      }
      // The adapter is kept in a field, which the tasks and listeners use later.
      activity.recyclerView.setAdapter(activity.adapter = new com.example.txtreader.ui.FileListAdapter(
            activity.listItems, activity.recyclerView, activity));
      // These listeners reach the activity through this runnable's activity field.
      activity.adapter.setTouchListener(new ScrollTouchListener(this));
      activity.adapter.setModeListener(new SearchModeListener(this));
      activity.adapter.setEventListener(new SearchIndexListener(this));
      // Each map in letterSections supplies its letter key to text view dq in layout am.
      activity.listView.setAdapter(new SimpleAdapter(activity.getBaseContext(), activity.letterSections,
            com.example.txtreader.R.layout.am, new String[] { "letter" }, new int[] { com.example.txtreader.R.id.dq }));
      if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
         activity.loadingDialog.dismiss();
      }
   }
}
