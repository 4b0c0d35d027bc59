/*
 * Caches the views of one row in the list built by FileListAdapter. Each view is looked up by id
 * once in the constructor, so binding code reads fields instead of searching the row's view tree
 * each time. One holder type serves header, summary and book rows, so views absent from a row's
 * layout stay null.
 */
package com.example.txtreader.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.txtreader.R;

//FileListAdapter 的条目 ViewHolder
class BookViewHolder extends RecyclerView.ViewHolder {
    TextView countView;         //包含的书籍数
    TextView headerView;        //顶栏
    TextView titleView;         //文件名或概括
    TextView sizeView;          //文本大小
    /**
     * FileListAdapter fills this view with the book's parent directory path.
     */
    TextView dateView;
    TextView divider;           //分割线
    TextView pathView;          //文件所在目录
    TextView importButton;      //导入到书库
    TextView openButton;        //打开文件
    CheckBox checkBox;          //多选书籍
    final FileListAdapter owner;

    public BookViewHolder(FileListAdapter owner, View itemView) {
        super(itemView);
        this.owner = owner;
        headerView = (TextView) itemView.findViewById(R.id.eb);
        titleView = (TextView) itemView.findViewById(R.id.b6);
        sizeView = (TextView) itemView.findViewById(R.id.ec);
        dateView = (TextView) itemView.findViewById(R.id.ed);
        divider = (TextView) itemView.findViewById(R.id.dp);
        pathView = (TextView) itemView.findViewById(R.id.ee);
        countView = (TextView) itemView.findViewById(R.id.su);
        importButton = (TextView) itemView.findViewById(R.id.eg);
        openButton = (TextView) itemView.findViewById(R.id.ef);
        checkBox = (CheckBox) itemView.findViewById(R.id.bk);
    }
}
