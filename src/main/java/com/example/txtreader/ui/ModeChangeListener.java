/*
 * Reports a switch by FileListAdapter between view and selection mode.
 */
package com.example.txtreader.ui;

//模式切换回调
public interface ModeChangeListener {
    void onModeChanged(int mode);
}
