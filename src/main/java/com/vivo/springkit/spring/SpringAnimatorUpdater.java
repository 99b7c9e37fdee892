package com.vivo.springkit.spring;

/**
 * Receives the frames of a SpringAnimator.
 */
public interface SpringAnimatorUpdater {
}
