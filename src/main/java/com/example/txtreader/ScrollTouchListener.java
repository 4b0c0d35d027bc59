/*
 * Touching a list item while the letter index is visible asks for it to be hidden at once;
 * returning false leaves the touch to the item.
 */
package com.example.txtreader;

import android.view.MotionEvent;
import android.view.View;

class ScrollTouchListener implements com.example.txtreader.ui.ItemTouchListener {
   final SearchLoadRunnable owner;

   ScrollTouchListener(SearchLoadRunnable searchLoadRunnable) {
      owner = searchLoadRunnable;
   }

   public boolean onItemTouch(View view, MotionEvent motionevent) {
      if (owner.activity.listView.getVisibility() == View.VISIBLE) {
         owner.activity.scheduleHide(0L);
      }
      return false;
   }
}
