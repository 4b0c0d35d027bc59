/*
 * Animation callback that sets the file picker's bottom bar to VISIBLE once the animation ends;
 * the other animation callbacks fall through to AnimationListenerAdapter.
 */
package com.example.txtreader;

import android.view.View;
import android.view.animation.Animation;

import com.example.txtreader.model.AnimationListenerAdapter;

class FileSelectAnimationListener extends AnimationListenerAdapter {
   final FileSelectActivity activity;

   FileSelectAnimationListener(FileSelectActivity fileselectactivity) {
      activity = fileselectactivity;
   }

   public void onAnimationEnd(Animation animation) {
      super.onAnimationEnd(animation);
      activity.bottomBar.setVisibility(View.VISIBLE);
   }
}
