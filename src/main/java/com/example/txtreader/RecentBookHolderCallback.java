/*
 * Touch handler for the recent-book list: a tap opens the book in ReadActivity and moves it to the
 * top, and a long press vibrates and offers reset-progress or delete-file choices.
 */
package com.example.txtreader;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.example.txtreader.model.BookRecord;
import com.example.txtreader.ui.ItemTouchHandler;

class RecentBookHolderCallback extends ItemTouchHandler {
   final MainActivity activity;

   RecentBookHolderCallback(MainActivity mainactivity, RecyclerView recyclerview) {
      super(recyclerview);
      activity = mainactivity;
   }

   public void onItemSingleTap(RecyclerView.ViewHolder holder) {
      Intent intent = new Intent(activity.context, ReadActivity.class);
      BookRecord bookrecord = (BookRecord) activity.bookList.get(holder.getAdapterPosition());
      intent.putExtra("txt_info", bookrecord);
      activity.startActivityForResult(intent, 2);
      // Moves the book to the front: tapping position 3 of [A,B,C,D,E] gives [D,A,B,C,E] and
      // notifyItemMoved(3, 0); the adapter position still reads 3 because the adapter has not been
      // notified yet.
      activity.bookList.remove(bookrecord);
      activity.bookList.add(0, bookrecord);
      activity.adapter.notifyItemMoved(holder.getAdapterPosition(), 0);
      activity.recyclerView.scrollToPosition(0);
   }

   public void onItemLongPress(RecyclerView.ViewHolder holder) {
      activity.vibrator.vibrate(50L);
      // Captured now and handed to both dialog listeners, which read the list at it later.
      int i = holder.getAdapterPosition();
      (new AlertDialog.Builder(activity.context,
            activity.nightMode
                  ? android.R.style.Theme_Holo_Dialog_NoActionBar
                  : android.R.style.Theme_Holo_Light_Dialog_NoActionBar)).setTitle(R.string.ax)
            .setPositiveButton(R.string.av, new ResetBookProgressListener(this, i))
            .setNegativeButton(android.R.string.no, null)
            .setNeutralButton(R.string.az, new DeleteBookFileListener(this, i)).show();
   }
}
