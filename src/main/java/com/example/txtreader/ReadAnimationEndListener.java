/*
 * When the page-flip animation ends, clears the activity's flip preview and sets its interactive
 * flag back to true.
 */
package com.example.txtreader;

import android.view.animation.Animation;

import com.example.txtreader.model.AnimationListenerAdapter;

class ReadAnimationEndListener extends AnimationListenerAdapter{
    final ReadActivity activity;
    ReadAnimationEndListener(ReadActivity readActivity){
        this.activity = readActivity;
    }

    @Override
    public void onAnimationEnd(Animation animation){
        this.activity.clearFlipPreview();
        this.activity.interactive = true;
    }
}
