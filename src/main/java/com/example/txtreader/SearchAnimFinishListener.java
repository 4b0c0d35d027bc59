/*
 * Item animator for the search list that lets DefaultItemAnimator finish each animation first and
 * then redraws the whole adapter.
 */
package com.example.txtreader;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

class SearchAnimFinishListener extends DefaultItemAnimator {
   final SearchTxtActivity activity;

   SearchAnimFinishListener(SearchTxtActivity searchtxtactivity) {
      activity = searchtxtactivity;
   }

   public void onAnimationFinished(RecyclerView.ViewHolder holder) {
      super.onAnimationFinished(holder);
      activity.adapter.notifyDataSetChanged();
   }
}
