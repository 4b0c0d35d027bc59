/*
 * Click listener that only closes the BookSettingActivity it was given, by calling its finish().
 */
package com.example.txtreader;

import android.view.View;

class FinishClickListener implements View.OnClickListener{
    final BookSettingActivity activity;

    FinishClickListener(BookSettingActivity bookSettingActivity){
        activity = bookSettingActivity;
    }

    @Override
    public void onClick(View view){
        activity.finish();
    }
}
