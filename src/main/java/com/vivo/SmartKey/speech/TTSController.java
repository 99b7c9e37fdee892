/*
 * Creates a TextToSpeech in the constructor, with itself as the init listener, so the engine
 * starts binding at once and reports its result later in onInit. A successful start is passed on
 * as onReady, and speak, stop and shutdown go straight to the engine.
 */
package com.vivo.SmartKey.speech;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Speaker over the platform's TextToSpeech, bound to the given engine package. The callback hears
 * onReady once the engine reports a successful start.
 */
public class TTSController implements Speaker, TextToSpeech.OnInitListener {
    private final SpeakerCallback callback;
    private final TextToSpeech textToSpeech;

    public TTSController(Context context, SpeakerCallback callback, String enginePackage) {
        this.callback = callback;
        this.textToSpeech = new TextToSpeech(context, this, enginePackage);
    }

    @Override
    public void onInit(int status) {
        // A failed start, or a null callback, ends here and no onReady is ever sent.
        if (status == TextToSpeech.SUCCESS && callback != null) {
            callback.onReady();
        }
    }

    @Override
    public void speak(String text) {
        // QUEUE_FLUSH drops anything still queued or speaking, so each text replaces the one
        // before it; every utterance uses the same fixed id.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "smartkey_time");
    }

    @Override
    public void stop() {
        textToSpeech.stop();
    }

    @Override
    public void shutdown() {
        textToSpeech.shutdown();
    }
}
