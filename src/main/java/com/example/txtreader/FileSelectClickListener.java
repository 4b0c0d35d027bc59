/*
 * Click handler that calls FileSelectActivity.navigateBack for whatever view it is attached to.
 */
package com.example.txtreader;

import android.view.View;

class FileSelectClickListener implements android.view.View.OnClickListener {
   final FileSelectActivity activity;

   FileSelectClickListener(FileSelectActivity fileselectactivity) {
      activity = fileselectactivity;
   }

   public void onClick(View view) {
      activity.navigateBack();
   }
}
