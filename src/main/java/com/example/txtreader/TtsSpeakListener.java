/*
 * TTS init callback that speaks the stored text in Chinese once the engine is ready; for any
 * status other than 0 (success), nothing is spoken.
 */
package com.example.txtreader;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

class TtsSpeakListener implements TextToSpeech.OnInitListener{
    final String text;
    final ReadActivity activity;
    TtsSpeakListener(ReadActivity readActivity, String s){
        this.activity = readActivity;
        text = s;
    }

    @Override
    public void onInit(int i){
        if(i == 0){
            this.activity.tts.setLanguage(Locale.CHINA);
            // QUEUE_FLUSH drops any speech still pending.
            this.activity.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }
}
