/*
 * Keeps one process-wide speech helper. getInstance builds it lazily, and init must run before
 * setPitch, setSpeechRate, playText or stopSpeak, since the engine field stays null until then.
 * onInit then sets the flag that callers read through isSuccess.
 */
package com.mivano.wh_print.TTS;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Speech over the system TextToSpeech engine. init starts the engine, and isSuccess stays false
 * until the engine reports that it came up.
 */
public class TTSUtils implements TextToSpeech.OnInitListener {
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * half-built object.
     */
    private static volatile TTSUtils instance;

    private TextToSpeech textToSpeech;
    private boolean success = false;

    public static TTSUtils getInstance() {
        if (instance == null) {
            synchronized (TTSUtils.class) {
                if (instance == null) {
                    instance = new TTSUtils();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        // This object is passed as the init listener, so the engine's start status later arrives
        // at onInit.
        textToSpeech = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        success = status == TextToSpeech.SUCCESS;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setPitch(float pitch) {
        textToSpeech.setPitch(pitch);
    }

    public void setSpeechRate(float speechRate) {
        textToSpeech.setSpeechRate(speechRate);
    }

    public void playText(String text) {
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, null);
    }

    public void stopSpeak() {
        textToSpeech.stop();
    }
}
