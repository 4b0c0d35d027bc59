/*
 * Navigation-drawer handler for MainActivity: each known menu id runs its action and every branch
 * returns false, so the drawer never shows the item as selected. Unknown ids do nothing.
 */
package com.example.txtreader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.Toast;

import com.example.txtreader.util.Logger;
import com.example.txtreader.util.PinyinUtil;

import java.util.Calendar;

class MainMenuItemListener implements NavigationView.OnNavigationItemSelectedListener {
   final MainActivity activity;

   MainMenuItemListener(MainActivity mainactivity) {
      activity = mainactivity;
   }

   public boolean onNavigationItemSelected(MenuItem menuitem) {
      switch (menuitem.getItemId()) {
         default:
            return false;
         case R.id.el:
            // Stores time_mode 1 when the activity is currently in night mode and 2 otherwise,
            // plus today's day of month, in reader_settings; commit writes synchronously before
            // recreate rebuilds the activity.
            activity.getSharedPreferences("reader_settings", Context.MODE_PRIVATE).edit()
                  .putInt("time_mode", activity.nightMode ? 1 : 2)
                  .putInt("last_time_mode_change_date", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).commit();
            activity.recreate();
            return false;
         case R.id.ej:
            Logger.info("MainActivity", "feedback clicked");
            // The address from string bk is copied to the clipboard before the mail intent, so the
            // user has it even when no app handles mailto; the subject comes from string b2.
            String s = activity.getResources().getString(R.string.bk);
            Toast.makeText(activity.context, R.string.ah, Toast.LENGTH_LONG).show();
            PinyinUtil.copyToClipboard(s, activity.context);
            try {
               Intent intent = new Intent(Intent.ACTION_SENDTO);
               intent.setData(Uri.parse("mailto:" + s));
               intent.putExtra(Intent.EXTRA_SUBJECT,
                     activity.getResources().getString(R.string.b2));
               activity.startActivity(intent);
               return false;
            } catch (ActivityNotFoundException activitynotfoundexception) {
               Toast.makeText(activity.context, R.string.bm, Toast.LENGTH_LONG).show();
            }
            return false;
         case R.id.ei:
            Logger.info("MainActivity", "thumb clicked");
            try {
               Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
               Intent intent = new Intent(Intent.ACTION_VIEW, uri);
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               activity.startActivity(intent);
               return false;
            } catch (ActivityNotFoundException activitynotfoundexception) {
               Toast.makeText(activity.context, R.string.bm, Toast.LENGTH_LONG).show();
            }
            return false;
         // Shows a plain message dialog with string y and one button that only closes it, themed
         // dark or light by nightMode.
         case R.id.eh:
            (new AlertDialog.Builder(activity.context,
                  activity.nightMode
                        ? android.R.style.Theme_Holo_Dialog_NoActionBar
                        : android.R.style.Theme_Holo_Light_Dialog_NoActionBar)).setMessage(R.string.y)
                  .setPositiveButton(R.string.bb, null).create().show();
            return false;
         case R.id.ek:
            activity.startActivity(new Intent(activity.context, BookSettingActivity.class));
            return false;
      }
   }
}
