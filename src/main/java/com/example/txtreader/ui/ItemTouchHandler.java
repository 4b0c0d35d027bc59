/*
 * Base for RecyclerView item clicks. A subclass supplies the single-tap and long-press callbacks,
 * and the constructor attaches a gesture detector whose ItemGestureListener calls back into this
 * object through the recyclerView field.
 */
package com.example.txtreader.ui;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

public abstract class ItemTouchHandler implements RecyclerView.OnItemTouchListener {

    private GestureDetectorCompat gestureDetector;
    RecyclerView recyclerView;

    public abstract void onItemSingleTap(RecyclerView.ViewHolder holder);
    public abstract void onItemLongPress(RecyclerView.ViewHolder holder);

    public ItemTouchHandler(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        gestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new ItemGestureListener(this));
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning false lets the detector see each event while RecyclerView keeps handling
        // scrolls and child clicks itself.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
    }

}
