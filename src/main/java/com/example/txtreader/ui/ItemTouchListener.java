/*
 * Receives each touch on a book row that FileListAdapter forwards.
 */
package com.example.txtreader.ui;

import android.view.MotionEvent;
import android.view.View;

public interface ItemTouchListener {
    boolean onItemTouch(View v, MotionEvent event);
}
