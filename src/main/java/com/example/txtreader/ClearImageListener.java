/*
 * Clears the main screen's cover picture and reloads it.
 */
package com.example.txtreader;

import android.content.DialogInterface;

class ClearImageListener implements android.content.DialogInterface.OnClickListener {
   final MainActivity activity;

   ClearImageListener(MainActivity mainactivity) {
      activity = mainactivity;
   }

   public void onClick(DialogInterface dialoginterface, int i) {
      activity.coverImage.setImageBitmap(null);
      activity.coverPicturePath = null;
      // The bitmap is recycled only after the view has dropped it, so it is never drawn recycled;
      // loadCoverPicture then runs with the path already null.
      if (activity.coverBitmap != null) {
         activity.coverBitmap.recycle();
      }
      activity.loadCoverPicture();
   }
}
