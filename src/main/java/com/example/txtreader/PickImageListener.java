/*
 * Dialog handler that asks for an image from the external MediaStore images with ACTION_PICK,
 * started for result with request code 3.
 */
package com.example.txtreader;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import com.example.txtreader.util.Logger;

class PickImageListener implements android.content.DialogInterface.OnClickListener {
   final MainActivity activity;

   PickImageListener(MainActivity mainactivity) {
      activity = mainactivity;
   }

   public void onClick(DialogInterface dialoginterface, int i) {
      Intent intent = new Intent(Intent.ACTION_PICK,
            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      try {
         activity.startActivityForResult(intent, 3);
      } catch (ActivityNotFoundException activitynotfoundexception) {
         Logger.error(getClass().getName(), "无程序可以选择图片！");
      }
   }
}
