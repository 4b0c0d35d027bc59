/*
 * Opens a nested entry in the file picker: pushes the clicked position onto pathStack, shows the
 * entry's chapters in the adapter and uses its summary as the title.
 */
package com.example.txtreader;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.example.txtreader.model.BookDetail;

class FileItemClickListener implements com.example.txtreader.ui.ItemClickListener {
   final FileSelectActivity activity;

   FileItemClickListener(FileSelectActivity fileselectactivity) {
      activity = fileselectactivity;
   }

   public void onClick(View view, int i, Object obj) {
      // Navigation is refused with a toast while the adapter is in mode 1.
      if (activity.adapter.getMode() == 1) {
         Toast.makeText(activity.context, "请先退出批量模式", Toast.LENGTH_LONG).show();
         return;
      }
      BookDetail bookdetail = (BookDetail) obj;
      activity.pathStack.add(i);
      activity.adapter.setItems(bookdetail.chapters);
      activity.adapter.notifyDataSetChanged();
      // An entry with no chapters shows the empty view; any other hides it.
      activity.emptyView.setVisibility(bookdetail.chapters.isEmpty() ? View.VISIBLE : View.GONE);
      // An empty or null summary keeps the current title.
      if (!TextUtils.isEmpty(bookdetail.summary)) {
         activity.getSupportActionBar().setTitle(bookdetail.summary);
      }
   }
}
