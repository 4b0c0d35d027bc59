package com.example.txtreader;

import android.speech.tts.TextToSpeech;

import com.example.txtreader.util.Logger;

import java.util.Locale;

/**
 * On a successful init (status 0), it tries Chinese speech. If that fails, it disables TTS and
 * falls back to English. A failed init disables TTS too.
 */
class TtsInitListener implements TextToSpeech.OnInitListener{

    final ReadActivity activity;
    TtsInitListener(ReadActivity readActivity){
        this.activity = readActivity;
    }

    @Override
    public void onInit(int status){
        if(status == TextToSpeech.SUCCESS){
            int l = this.activity.tts.setLanguage(Locale.CHINA);
            if(l == TextToSpeech.LANG_MISSING_DATA || l == TextToSpeech.LANG_NOT_SUPPORTED){
                Logger.info("lanageTag", "not use");
                this.activity.ttsEnabled = false;
                this.activity.tts.setLanguage(Locale.ENGLISH);
            }
        }
        else this.activity.ttsEnabled = false;
    }
}
