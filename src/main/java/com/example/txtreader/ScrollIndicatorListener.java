/*
 * Scroll listener that slides the search screen's letter index back in from the left whenever the
 * list scrolls while the index is hidden.
 */
package com.example.txtreader;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.TranslateAnimation;

class ScrollIndicatorListener extends RecyclerView.OnScrollListener {
   final SearchTxtActivity activity;

   ScrollIndicatorListener(SearchTxtActivity searchtxtactivity) {
      activity = searchtxtactivity;
   }

   public void onScrolled(RecyclerView recyclerview, int i, int j) {
      super.onScrolled(recyclerview, i, j);
      // Only acts when the index is hidden, so scrolling does not restart the animation.
      if (activity.listView.getVisibility() == View.GONE) {
         // Enters from x = -100 over 200 ms, mirroring HideIndexHandler's slide-out;
         // scheduleHide(3000) then queues a hide three seconds later.
         TranslateAnimation translateanimation = new TranslateAnimation(-100F, 0.0F, 0.0F, 0.0F);
         translateanimation.setDuration(200L);
         activity.listView.startAnimation(translateanimation);
         activity.listView.setVisibility(View.VISIBLE);
         activity.scheduleHide(3000L);
      }
   }
}
