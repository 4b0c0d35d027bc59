/*
 * Holds a main-list row's three TextViews, looked up once at creation so
 * MainListAdapter.bindHolder can set name, progress and summary without repeated lookups.
 */
package com.example.txtreader;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

class MainViewHolder extends RecyclerView.ViewHolder {
    TextView nameView;
    TextView progressView;
    TextView dateView;
    final MainListAdapter adapter;
    public MainViewHolder(MainListAdapter mainlistadapter, View view){
        super(view);
        adapter = mainlistadapter;
        nameView = (TextView)view.findViewById(R.id.co);
        progressView = (TextView)view.findViewById(R.id.cp);
        dateView = (TextView)view.findViewById(R.id.cq);
    }
}
