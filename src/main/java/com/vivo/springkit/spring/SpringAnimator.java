/*
 * Declares the one control a spring animation exposes, which is stopping it.
 */
package com.vivo.springkit.spring;

/**
 * An animation driven by a spring.
 */
public interface SpringAnimator {
    void stop();
}
