/*
 * Removes a book from the recent list at a fixed position, deletes its row from both book tables
 * and deletes the file itself, toasting whether the file deletion worked.
 */
package com.example.txtreader;

import android.content.DialogInterface;
import android.widget.Toast;

import com.example.txtreader.model.AllBookListColumns;
import com.example.txtreader.model.BookListColumns;
import com.example.txtreader.model.BookRecord;

import java.io.File;

class DeleteBookFileListener implements android.content.DialogInterface.OnClickListener {
   final RecentBookHolderCallback owner;
   /**
    * Adapter position captured when the dialog was built; the list must still hold the same book
    * there when the button is clicked.
    */
   final int position;

   DeleteBookFileListener(RecentBookHolderCallback recentbookholdercallback, int i) {
      owner = recentbookholdercallback;
      position = i;
   }

   public void onClick(DialogInterface dialoginterface, int i) {
      BookRecord bookrecord = (BookRecord) owner.activity.bookList.get(position);
      owner.activity.bookList.remove(position);
      owner.activity.adapter.notifyItemRemoved(position);
      owner.activity.contentResolver.delete(BookListColumns.CONTENT_URI, "book_path =? ",
            new String[] { bookrecord.getBookPath() });
      // File.delete reports failure by returning false rather than throwing, which picks toast ay;
      // the AllBookListColumns row is removed either way.
      if ((new File(bookrecord.getBookPath())).delete()) {
         Toast.makeText(owner.activity.context, R.string.b0, Toast.LENGTH_SHORT).show();
      } else {
         Toast.makeText(owner.activity.context, R.string.ay, Toast.LENGTH_SHORT).show();
      }
      owner.activity.contentResolver.delete(AllBookListColumns.CONTENT_URI, "book_path =? ",
            new String[] { bookrecord.getBookPath() });
   }
}
