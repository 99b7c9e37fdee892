/*
 * Declares the single notice a speech wrapper sends once its engine has started.
 */
package com.vivo.SmartKey.speech;

/**
 * Told when the speech engine is ready to speak.
 */
public interface SpeakerCallback {
    void onReady();
}
