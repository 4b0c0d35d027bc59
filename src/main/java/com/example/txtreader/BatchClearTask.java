/*
 * Runs the file list adapter's deleteSelected off the UI thread behind a non-cancelable loading
 * dialog. onPreExecute creates and shows the dialog and keeps it in progressDialog, doInBackground
 * deletes, and onPostExecute dismisses that same dialog, toasts string b1 and redraws the list.
 */
package com.example.txtreader;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

class BatchClearTask extends AsyncTask {
   final BatchClearConfirmListener owner;
   com.example.txtreader.ui.LoadingDialog progressDialog;

   BatchClearTask(BatchClearConfirmListener batchclearconfirmlistener) {
      owner = batchclearconfirmlistener;
   }


   protected Object doInBackground(Object params[]) {
      owner.activity.adapter.deleteSelected();
      return null;
   }

   protected void onPostExecute(Object obj) {
      super.onPostExecute(obj);
      progressDialog.dismiss();
      Toast.makeText(owner.activity.context, com.example.txtreader.R.string.b1, Toast.LENGTH_LONG).show();
      owner.activity.adapter.notifyDataSetChanged();
      // An emptied list shows the empty view and hides the bottom bar if it is visible; otherwise
      // exitModeIfEmpty lets the adapter decide about its mode.
      if (owner.activity.adapter.getItemCount() == 0) {
         owner.activity.emptyView.setVisibility(View.VISIBLE);
         if (owner.activity.bottomBar != null && owner.activity.bottomBar.getVisibility() == View.VISIBLE) {
            owner.activity.bottomBar.setVisibility(View.GONE);
         }
      } else {
         owner.activity.adapter.exitModeIfEmpty();
      }
   }

   protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new com.example.txtreader.ui.LoadingDialog(owner.activity.context, com.example.txtreader.R.style.fr);
      progressDialog.setCancelable(false);
      progressDialog.show();
   }
}
