/*
 * Loads a book for ReadActivity behind a loading dialog that cannot be cancelled. onPreExecute
 * shows the dialog, and doInBackground applies settings and loads the book off the UI thread.
 * onPostExecute then sets the night label, brightness, typeface and status-bar color, draws the
 * page, syncs the seek bar, loads chapters and dismisses the dialog. The dialog field is set in
 * onPreExecute and used in onPostExecute.
 */
package com.example.txtreader;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;

import com.example.txtreader.ui.ActivityHelper;
import com.example.txtreader.ui.LoadingDialog;
import com.example.txtreader.util.BrightnessUtils;

import java.io.File;

class ReadLoadTask extends AsyncTask{
    LoadingDialog dialog;
    final ReadActivity activity;

    ReadLoadTask(ReadActivity readActivity){
        this.activity = readActivity ;
    }

    @Override
    protected Object doInBackground(Object[] params){
        activity.applySettings();
        activity.loadBook();
        return null;
    }

    @Override
    protected void onPostExecute(Object result){
        super.onPostExecute(result);
        if(this.activity.night){
            this.activity.readerSettingsPopup.backgroundButton.setText(R.string.c7);
        }
        // Default brightness only changes the popup subtitle's background; a custom brightness is
        // applied only when the activity may write system settings.
        if(this.activity.isDefaultBrightness){
            this.activity.readerSettingsPopup.subtitleView.setBackgroundResource(R.drawable.bs);
        } else if(this.activity.canWriteSettings){
            BrightnessUtils.setBrightness(this.activity, this.activity.brightness);
        }
        // The typeface is set only when a path is stored and the file exists; otherwise the reader
        // keeps its current one.
        if(this.activity.typefaceName != null && (new File(this.activity.typefaceName)).exists()){
            this.activity.reader.setTypeface(Typeface.createFromFile(this.activity.typefaceName));
        }
        // Tinting the status bar needs API 21; older versions get the default bar.
        if(Build.VERSION.SDK_INT >= 21){
            ActivityHelper.setStatusBarColor(this.activity, this.activity.reader.getBackgroundColor());
        } else{
            ActivityHelper.setStatusBarDefault(this.activity);
        }
        this.activity.reader.refreshPage();
        this.activity.readerSettingsPopup.seekBar.setProgress((int)this.activity.progress);
        this.activity.loadChapters();
        this.dialog.dismiss();
        if(this.activity.ready){
            this.activity.ready = false;
        }
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        this.dialog = new LoadingDialog(this.activity.appContext, R.style.fr);
        this.dialog.setCancelable(false);
        this.dialog.show();
    }
}
