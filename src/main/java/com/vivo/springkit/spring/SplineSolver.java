/*
 * Simulates one spring with small Euler steps: callers set config, start, velocity, final value
 * and rest thresholds, then call update repeatedly and read position and velocity. The finished
 * flag ties these together: setStart, setVelocity and setFinal clear it, update steps only while
 * it is clear and sets it on reaching rest, and reset sets it directly. Thresholds are scaled by
 * the density that attach reads, which stays 1 if attach is never called.
 */
package com.vivo.springkit.spring;

import android.content.Context;

/**
 * A damped spring pulling the position toward the final value: acceleration = tension * (final -
 * position) - friction * velocity, integrated over the time that update is given. With a tension of
 * 0 only friction acts, so the velocity decays and the position rests wherever it stops.
 */
public class SplineSolver {
    private static final double STEP = 0.001d;
    /**
     * Until setConfig is called, tension and friction are 0, so the velocity never changes and the
     * spring stops only if it starts below the speed threshold.
     */
    private PhysicsConfig config = new PhysicsConfig(0.0d, 0.0d);
    private double position;
    private double velocity;
    private double finalPosition;
    // Stiffness and damping are the rest thresholds, in dp: the spring is at rest once its speed is
    // below stiffness per second and (with tension) it is closer than damping to the final value.
    private double stiffness = 1.0d;
    private double damping = 1.0d;
    private float density = 1.0f;
    /**
     * Starts true, so update does nothing until one of the setters clears it.
     */
    private boolean finished = true;

    /** Takes the display density, so that the rest thresholds scale with the screen. */
    public void attach(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setConfig(PhysicsConfig config) {
        this.config = config;
    }

    public void setStart(double start) {
        position = start;
        finished = false;
    }

    public void setVelocity(double velocity) {
        this.velocity = velocity;
        finished = false;
    }

    public void setStiffness(double stiffness) {
        this.stiffness = stiffness;
    }

    public void setDamping(double damping) {
        this.damping = damping;
    }

    public void setFinal(double finalPosition) {
        this.finalPosition = finalPosition;
        finished = false;
    }

    /** Advances the spring by the given seconds, in steps of at most one millisecond. */
    public void update(double seconds) {
        double left = seconds;
        while (!finished && left > 0.0d) {
            // The last step takes whatever remains: update(0.0025) runs steps of 0.001, 0.001 and
            // 0.0005 seconds.
            double dt = Math.min(STEP, left);
            double acceleration = config.tension * (finalPosition - position) - config.friction * velocity;
            // Velocity changes before position, so each position step already uses the new
            // velocity.
            velocity += acceleration * dt;
            position += velocity * dt;
            left -= dt;
            if (isAtRest()) {
                finished = true;
                velocity = 0.0d;
                // Only with tension is there a target to snap to; pure friction leaves the
                // position where the motion died out.
                if (config.tension > 0.0d) {
                    position = finalPosition;
                }
            }
        }
    }

    private boolean isAtRest() {
        // Example: with stiffness 1 and density 2, a speed of 1.5 counts as slow and a speed of
        // 2.5 does not.
        boolean slow = Math.abs(velocity) < stiffness * density;
        return slow && (config.tension == 0.0d || Math.abs(finalPosition - position) < damping * density);
    }

    public double getPosition() {
        return position;
    }

    public double getVelocity() {
        return velocity;
    }

    public boolean isFinished() {
        return finished;
    }

    /** Stops the spring where it is. */
    public void reset() {
        // Position and final value are kept, so update will not move the spring again until a
        // setter clears finished.
        velocity = 0.0d;
        finished = true;
    }
}
