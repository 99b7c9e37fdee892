/*
 * Times how long a spring takes to settle by stepping a private SplineSolver one millisecond at a
 * time until it finishes. init does all the work and getDuration only reports the result, which is
 * 0 before any init.
 */
package com.vivo.springkit.spring.solver;

import android.content.Context;

import com.vivo.springkit.spring.PhysicsConfig;
import com.vivo.springkit.spring.SplineSolver;

/**
 * Tells how long a spring from start to end takes to settle, by running it to rest.
 */
public class BounceSolver {
    private static final double MAX_SECONDS = 10.0d;
    private final SplineSolver solver = new SplineSolver();
    private long duration;

    public BounceSolver(Context context) {
        solver.attach(context);
    }

    public void init(double start, double end, double velocity, PhysicsConfig config, double damping,
            double stiffness) {
        solver.setConfig(config);
        solver.setStart(start);
        solver.setVelocity(velocity);
        solver.setStiffness(stiffness);
        solver.setDamping(damping);
        solver.setFinal(end);
        int millis = 0;
        // The setters have just cleared finished, so at least one step always runs and the
        // shortest result is 1 ms. A spring still moving after ten seconds stops the count at
        // 10000.
        while (!solver.isFinished() && millis < MAX_SECONDS * 1000) {
            solver.update(0.001d);
            millis++;
        }
        duration = millis;
    }

    /** The settling time in milliseconds. */
    public long getDuration() {
        return duration;
    }
}
