/*
 * Handles a tap on a chapter row: jumps the reader to the position stored in the row's tag, then
 * moves the settings seek bar to match.
 */
package com.example.txtreader;

import android.view.View;

class ChapterClickListener implements View.OnClickListener{

    final ChapterListAdapter adapter;
    ChapterClickListener(ChapterListAdapter chapterListAdapter){
        this.adapter = chapterListAdapter;
    }

    @Override
    public void onClick(View view){
        // The tag is the chapter's position as a decimal string; a tag that isn't numeric throws
        // NumberFormatException.
        this.adapter.activity.reader.jumpToPosition(Long.parseLong((String) view.getTag()));
        this.adapter.activity.suppressSeek = true;
        this.adapter.activity.readerSettingsPopup.seekBar.setProgress((int) this.adapter.activity.reader.getProgress());
    }
}
