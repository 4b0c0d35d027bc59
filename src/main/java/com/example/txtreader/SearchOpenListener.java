/*
 * Click handler that calls SearchTxtActivity.finishWithResult for whatever view it is attached to.
 */
package com.example.txtreader;

import android.view.View;

class SearchOpenListener implements android.view.View.OnClickListener {
   final SearchTxtActivity activity;

   SearchOpenListener(SearchTxtActivity searchtxtactivity) {
      activity = searchtxtactivity;
   }

   public void onClick(View view) {
      activity.finishWithResult();
   }
}
