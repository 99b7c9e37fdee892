/*
 * Keeps a spring's two constants as final fields. SplineSolver reads them again on every step, so
 * a new pair takes effect only through setConfig.
 */
package com.vivo.springkit.spring;

/**
 * A spring's tension (pull toward the final value, per second squared) and friction (drag on the
 * velocity, per second). A tension of 0 leaves pure friction: the motion only slows down.
 */
public class PhysicsConfig {
    public final double tension;
    public final double friction;

    public PhysicsConfig(double tension, double friction) {
        this.tension = tension;
        this.friction = friction;
    }
}
