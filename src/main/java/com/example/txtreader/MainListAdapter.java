/*
 * Shows MainActivity's bookList in a RecyclerView, one row per BookRecord with its name, summary
 * text and read percentage. The RecyclerView overrides delegate to the typed createHolder and
 * bindHolder. The item count is read live from bookList, so notifyDataSetChanged must follow any
 * change to that list.
 */
package com.example.txtreader;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.example.txtreader.model.BookRecord;

class MainListAdapter extends RecyclerView.Adapter {
    final MainActivity activity;
    public MainViewHolder createHolder(ViewGroup parent, int viewType){
        return new MainViewHolder(this, LayoutInflater.from(activity.context).inflate(R.layout.a4,
                parent, false));
    }
    public void bindHolder(MainViewHolder holder, int position){
        BookRecord book = (BookRecord) activity.bookList.get(position);
        holder.nameView.setText(book.getBookName());
        holder.dateView.setText(book.getSummaryText());
        // The label means "read to N%"; for example, progress 42 shows 阅读至 42%.
        holder.progressView.setText("阅读至 " + book.getProgress() + "%");
    }

    MainListAdapter(MainActivity mainactivity){
        activity = mainactivity;
    }

    @Override
    public int getItemCount(){
        return activity.bookList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i){
        bindHolder((MainViewHolder) holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewgroup, int i){
        return createHolder(viewgroup, i);
    }
}
