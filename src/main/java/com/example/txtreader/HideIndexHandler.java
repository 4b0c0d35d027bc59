/*
 * Handler that hides the letter index of SearchTxtActivity when it gets a message with what 0;
 * other codes do nothing. It holds the activity only weakly, so queued messages do not keep it
 * alive.
 */
package com.example.txtreader;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.TranslateAnimation;

import java.lang.ref.WeakReference;

class HideIndexHandler extends Handler {
   private final WeakReference activityRef;

   public HideIndexHandler(Activity activity) {
      activityRef = new WeakReference(activity);
   }

   public void handleMessage(Message message) {
      super.handleMessage(message);
      SearchTxtActivity searchtxtactivity = (SearchTxtActivity) activityRef.get();
      // The activity may already have been collected
      if (searchtxtactivity == null) {
         return;
      }
      if (message.what == 0) {
         // Slides the index 100 px to the left over 200 ms, the reverse of the slide-in in
         // ScrollIndicatorListener.
         TranslateAnimation translateanimation = new TranslateAnimation(0.0F, -100F, 0.0F, 0.0F);
         translateanimation.setDuration(200L);
         searchtxtactivity.listView.startAnimation(translateanimation);
         searchtxtactivity.listView.setVisibility(View.GONE);
         if (searchtxtactivity.letterOverlay.getVisibility() == View.VISIBLE) {
            searchtxtactivity.letterOverlay.setVisibility(View.GONE);
         }
         // Cancels any pending overlay-hide callback on this handler and drops the reference.
         removeCallbacks(searchtxtactivity.hideOverlayRunnable);
         searchtxtactivity.hideOverlayRunnable = null;
      }
   }
}
