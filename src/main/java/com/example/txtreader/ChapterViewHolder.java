/*
 * Holds the single TextView of a chapter row and styles it once at creation: 17sp text, start
 * gravity, and 3dp of side padding from the activity's context.
 */
package com.example.txtreader;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.example.txtreader.util.ScreenUtils;

class ChapterViewHolder extends RecyclerView.ViewHolder{
    TextView chapterView;
    final ChapterListAdapter adapter;

    public ChapterViewHolder(ChapterListAdapter chapterListAdapter, View view){
        super(view);
        this.adapter = chapterListAdapter;
        this.chapterView = (TextView) view.findViewById(R.id.dq);
        this.chapterView.setTextSize(17.0F);
        int space = 3;
        // Only the left and right padding are set; top and bottom are 0.
        this.chapterView.setPadding(ScreenUtils.dpToPx(chapterListAdapter.activity.appContext, space), 0, ScreenUtils
                .dpToPx(chapterListAdapter.activity.appContext, space), 0);
        this.chapterView.setGravity(Gravity.START);
    }
}
