/*
 * Callback fired when a fling overshoots an edge and bounce-back begins.
 */
package com.vivo.springkit.overscroll;

public interface SpringBackListener {
    public void onSpringBack();
}
