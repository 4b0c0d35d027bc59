/*
 * Deletes the search adapter's selected items off the UI thread behind a non-cancelable loading
 * dialog. onPreExecute shows the dialog, doInBackground deletes, and onPostExecute dismisses it,
 * toasts string b1 and redraws the list.
 */
package com.example.txtreader;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

class SearchClearTask extends AsyncTask {
   final DeleteConfirmListener owner;
   com.example.txtreader.ui.LoadingDialog progressDialog;

   SearchClearTask(DeleteConfirmListener deleteconfirmlistener) {
      owner = deleteconfirmlistener;
   }


   protected Object doInBackground(Object params[]) {
      owner.activity.adapter.deleteSelected();
      return null;
   }

   protected void onPostExecute(Object obj) {
      super.onPostExecute(obj);
      progressDialog.dismiss();
      Toast.makeText(owner.activity, com.example.txtreader.R.string.b1, Toast.LENGTH_LONG).show();
      owner.activity.adapter.notifyDataSetChanged();
      // When nothing is left, view c8 is shown and the bottom bar hidden; a non-empty list gets no
      // further step.
      if (owner.activity.adapter.getItemCount() == 0) {
         owner.activity.findViewById(com.example.txtreader.R.id.c8).setVisibility(View.VISIBLE);
         owner.activity.hideBottomBar();
      }
   }

   protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new com.example.txtreader.ui.LoadingDialog(owner.activity, com.example.txtreader.R.style.fr);
      progressDialog.setCancelable(false);
      progressDialog.show();
   }
}
