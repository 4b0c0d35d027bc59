/*
 * Drops a book from the recent list and its BookListColumns row, then sets if_opened to 0 on its
 * AllBookListColumns row while keeping that row, unlike DeleteBookFileListener which removes it
 * and the file.
 */
package com.example.txtreader;

import android.content.ContentValues;
import android.content.DialogInterface;

import com.example.txtreader.model.AllBookListColumns;
import com.example.txtreader.model.BookListColumns;
import com.example.txtreader.model.BookRecord;

class ResetBookProgressListener implements android.content.DialogInterface.OnClickListener {
   final RecentBookHolderCallback owner;
   /**
    * Position captured at long press; it must still index the same book when the button is
    * clicked.
    */
   final int position;

   ResetBookProgressListener(RecentBookHolderCallback recentbookholdercallback, int i) {
      owner = recentbookholdercallback;
      position = i;
   }

   public void onClick(DialogInterface dialoginterface, int i) {
      BookRecord bookrecord = (BookRecord) owner.activity.bookList.get(position);
      owner.activity.bookList.remove(position);
      owner.activity.adapter.notifyItemRemoved(position);
      owner.activity.contentResolver.delete(BookListColumns.CONTENT_URI, "book_path =? ",
            new String[] { bookrecord.getBookPath() });
      ContentValues contentvalues = new ContentValues();
      // The file on disk is left untouched.
      contentvalues.put("if_opened", 0);
      owner.activity.contentResolver.update(AllBookListColumns.CONTENT_URI, contentvalues, "book_path =? ",
            new String[] { bookrecord.getBookPath() });
   }
}
