/*
 * Item animator for the recent-book list that redraws the whole adapter when a remove animation
 * ends, then lets DefaultItemAnimator finish.
 */
package com.example.txtreader;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

class MainAnimFinishListener extends DefaultItemAnimator {
   final MainActivity activity;

   MainAnimFinishListener(MainActivity mainactivity) {
      activity = mainactivity;
   }

   public void onRemoveFinished(RecyclerView.ViewHolder holder) {
      activity.adapter.notifyDataSetChanged();
      super.onRemoveFinished(holder);
   }
}
