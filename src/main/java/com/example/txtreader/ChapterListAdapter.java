/*
 * Feeds the reading activity's chapter list into a RecyclerView. Each entry of activity.chapters
 * is a String array: element 0 is the title shown in the row, and element 1 is the position stored
 * as the row's tag, which ChapterClickListener parses to jump the reader. The RecyclerView
 * overrides only delegate to the typed createHolder and bindHolder.
 */
package com.example.txtreader;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.io.File;

class ChapterListAdapter extends RecyclerView.Adapter{
    final ReadActivity activity;
    ChapterListAdapter(ReadActivity readActivity){
        this.activity = readActivity;
    }

    /**
     * Inflates the row without attaching it to the parent, since RecyclerView attaches rows
     * itself.
     */
    public ChapterViewHolder createHolder(ViewGroup viewgroup, int i){
        return new ChapterViewHolder(this,
                LayoutInflater.from(this.activity.appContext).inflate(R.layout.am, viewgroup, false));
    }

    public void bindHolder(ChapterViewHolder holder, int position){
        holder.chapterView.setText(((String[]) this.activity.chapters.get(position))[0]);
        // The custom typeface is applied only when the file exists. Otherwise the row shows the
        // system font.
        if(this.activity.typefaceName != null && (new File(this.activity.typefaceName)).exists()){
            holder.chapterView.setTypeface(Typeface.createFromFile(this.activity.typefaceName));
        }
        else holder.chapterView.setTypeface(Typeface.DEFAULT);
        holder.chapterView.setTag(((String[]) this.activity.chapters.get(position))[1]);
        // Each bind makes a new listener, which reaches the activity through this adapter.
        holder.chapterView.setOnClickListener(new ChapterClickListener(this));
    }

    @Override
    public int getItemCount(){
        return this.activity.chapters.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        bindHolder((ChapterViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewgroup, int i){
        return createHolder(viewgroup, i);
    }
}
