/*
 * Item animator for the file picker that redraws the whole adapter after each item animation ends,
 * before letting DefaultItemAnimator finish its own bookkeeping.
 */
package com.example.txtreader;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

class FileSelectAnimFinishListener extends DefaultItemAnimator {
   final FileSelectActivity activity;

   FileSelectAnimFinishListener(FileSelectActivity fileselectactivity) {
      activity = fileselectactivity;
   }

   public void onAnimationFinished(RecyclerView.ViewHolder holder) {
      activity.adapter.notifyDataSetChanged();
      super.onAnimationFinished(holder);
   }
}
