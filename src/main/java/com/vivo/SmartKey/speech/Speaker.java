/*
 * Declares the three calls a speech wrapper offers: speak a text, stop speaking, and release the
 * engine.
 */
package com.vivo.SmartKey.speech;

/**
 * Speaks text aloud through a speech engine.
 */
public interface Speaker {
    void speak(String text);

    void stop();

    void shutdown();
}
