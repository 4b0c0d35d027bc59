/*
 * Turns gestures detected over a RecyclerView into item callbacks on its ItemTouchHandler owner.
 * For a long press or a single tap it finds the child view under the touch point, gets that
 * child's view holder and passes it to the owner. A touch that lands outside every child produces
 * no callback, and the other overrides only defer to the default behavior.
 */
package com.example.txtreader.ui;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class ItemGestureListener extends GestureDetector.SimpleOnGestureListener {

    final ItemTouchHandler owner;

    ItemGestureListener(ItemTouchHandler owner) {
        this.owner = owner;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return super.onDown(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // A null view means the press landed between or outside the items, so no callback fires.
        View view = owner.recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (view != null) {
            // The view holder is looked up through the RecyclerView's getChildViewHolder(view).
            RecyclerView.ViewHolder viewHolder = owner.recyclerView.getChildViewHolder(view);
            owner.onItemLongPress(viewHolder);
        }
        super.onLongPress(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public void onShowPress(MotionEvent e) {
        super.onShowPress(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        View view = owner.recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (view != null) {
            RecyclerView.ViewHolder viewHolder = owner.recyclerView.getChildViewHolder(view);
            owner.onItemSingleTap(viewHolder);
            return true;
        }
        // Returns true whether or not an item was hit, so the tap counts as consumed either way.
        return true;
    }

}
