/*
 * Notifies when FileListAdapter removes rows, header groups or its last entry.
 */
package com.example.txtreader.ui;

//列表事件回调
public interface ListEventListener {
    void onListEmpty();

    boolean onItemRemoved(int position);

    //列表中删去顶栏信息时回调
    void onBookRemoved(String headInfo);
}
