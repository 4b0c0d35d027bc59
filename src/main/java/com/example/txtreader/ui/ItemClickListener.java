package com.example.txtreader.ui;

import android.view.View;

//条目点击回调
public interface ItemClickListener {
    //v -- 被点击的条目
    //position -- 被点击的条目的 adapter position
    //detail -- 被点击的条目所绑定的数据
    void onClick(View v, int position, Object detail);
}
