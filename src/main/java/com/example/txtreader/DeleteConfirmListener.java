/*
 * Positive-button handler of the delete confirmation dialog in SearchTxtActivity; confirming runs
 * a new SearchClearTask built around this listener.
 */
package com.example.txtreader;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener{

    final SearchTxtActivity activity;
    DeleteConfirmListener(SearchTxtActivity searchTxtActivity){
        this.activity = searchTxtActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i){
        new SearchClearTask(this).execute();
    }
}
