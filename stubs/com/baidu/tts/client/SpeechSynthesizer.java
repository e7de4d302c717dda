// Stand-in for the Baidu TTS SDK: there is no Baidu speech engine here, so initialising it fails and nothing is spoken.
package com.baidu.tts.client;

import android.content.Context;

public class SpeechSynthesizer {
    public static final String PARAM_SPEED = "spd";

    /** the engine is not available */
    public static final int ERROR_NO_ENGINE = -1;

    private static SpeechSynthesizer instance;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null)
            instance = new SpeechSynthesizer();
        return instance;
    }

    public void setContext(Context context) {
    }

    public int setParam(String key, String value) {
        return ERROR_NO_ENGINE;
    }

    public int initTts() {
        return ERROR_NO_ENGINE;
    }

    public int speak(String text, String utteranceId) {
        return ERROR_NO_ENGINE;
    }

    public int stop() {
        return 0;
    }

    public int release() {
        return 0;
    }
}
