/*
 * Runs two independent per-axis motion simulations, one for X and one for Y, that a view polls
 * each frame to fling, bounce past an edge and spring back into range. Callers start motion with
 * fling, flingWithOverscroll, springBackX or springBackY. They then call computeScrollOffset
 * repeatedly and read getCurrX and getCurrY until it returns false. Each SingleAxisScroller keeps
 * a state number and steps a SplineSolver by the wall time elapsed between polls, swapping solver
 * configs when a fling leaves its range. Fling velocity caps and the flywheel flag are static, so
 * every instance shares them.
 */
package com.vivo.springkit.overscroll;

import android.content.Context;
import android.os.SystemClock;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.vivo.springkit.spring.PhysicsConfig;
import com.vivo.springkit.spring.SpringAnimator;
import com.vivo.springkit.spring.SpringAnimatorUpdater;
import com.vivo.springkit.spring.SplineSolver;
import com.vivo.springkit.spring.solver.BounceSolver;
import com.vivo.springkit.utils.SpringLog;
import com.vivo.springkit.utils.SpringProperties;

import java.lang.ref.SoftReference;

public class ReboundOverScroller {
    private static final String TAG = "ReboundOverScroller";
    /**
     * Set by every flingWithOverscroll call and read by applyThreshold to pick which cap applies;
     * being static, the most recent fling of any instance decides it.
     */
    private static boolean sIsFlywheel;
    /**
     * Default magnitude caps on fling velocity; loadThresholds overwrites both on every
     * construction.
     */
    private static int mThresholdFlingVelocity = 10000;
    private static int mThresholdFlingVelocityFlywheel = 30000;
    private static boolean mThresholdEnabled = true;
    private final SingleAxisScroller mScrollerX;
    private final SingleAxisScroller mScrollerY;
    private Interpolator mInterpolator;
    /**
     * 1 after any fling or spring back, which makes computeScrollOffset step the springs; 0
     * selects the interpolator-driven path.
     */
    private int mScrollMode;
    /**
     * Passed as the flywheel flag by the shorter constructors and also picks the default normal
     * cap in loadThresholds.
     */
    private static boolean mFlywheelDefault = true;
    /**
     * When true, a fling that starts while the previous one is still running may add its velocity
     * to the old one.
     */
    private  final  boolean mFlywheel;
    private SpringAnimator mAnimator;
    private SpringAnimatorUpdater mAnimatorUpdater;
    private SoftReference<Object> mCallbackRef;
    /**
     * Applied to the solver after setConfig on every start, so each motion uses these stiffness
     * and damping values.
     */
    private static int springStiffness = 25;
    private static int springDamping = 5;

    static class ViscousInterpolator implements Interpolator {
        private static final float sStartOffset;
        private static final float sNormalizeScale;

        /**
         * Scales x by 8; below 1 it uses x - (1 - e^-x), above it approaches 1 exponentially, and
         * the two branches meet at about 0.368 when 8x equals 1.
         */
        private static float viscousFluid(float x) {
            float x2 = 8.0f * x;
            if (x2 < 1.0f) {
                x2 -= 1.0f - (float) Math.exp(-x2);
            } else {
                x2 = ((1.0f - (float) Math.exp(1.0f - x2)) * 0.63212055f) + 0.36787945f;
            }
            return x2;
        }

        static {
            // Must run before sStartOffset, which reads sNormalizeScale; with this scale, input 1
            // maps to 1 and the offset comes out as zero or a rounding residue.
            sNormalizeScale = 1.0f / viscousFluid(1.0f);
            sStartOffset = 1.0f - (sNormalizeScale * viscousFluid(1.0f));
        }

        ViscousInterpolator() {
        }

        @Override
        public float getInterpolation(float t) {
            float interpolated = sNormalizeScale * viscousFluid(t);
            // The offset is added only to positive values, so t = 0 still maps to exactly 0.
            return interpolated > 0.0f ? interpolated + sStartOffset : interpolated;
        }
    }
    /**
     * Motion state for one axis; the outer class reads its fields directly for positions,
     * velocities and the finished flag.
     */
    static class SingleAxisScroller {
        private int mDuration;
        private int mFinal;
        private int mCurrPosition;
        private int mStart;

        /**
         * Allowed distance past a bound; it clamps where an edge bounce starts and sets the limit
         * isOutOfRange checks.
         */
        private int mOver;
        /**
         * Moved to the current time after each solver step, so it marks the previous frame rather
         * than the start of the motion.
         */
        private long mStartTime;

        private float mCurrVelocity;
        private float mVelocity;
        private float mFriction;

        private boolean mFinished;
        private int mState;

        private int mMaxRange;
        private int mMinRange;

        private Interpolator mDecelerate;
        private SplineSolver mSplineSolver;
        private BounceSolver mBounceSolver;
        private float mDeceleration;
        private SoftReference<SpringBackListener> mListenerRef;
        /**
         * Which config a motion uses: sSplineConfig for edge bounces, sBounceConfig for spring
         * backs, sEdgeConfig for flings.
         */
        private static PhysicsConfig sSplineConfig = new PhysicsConfig(140.0d, 21.5d);
        private static PhysicsConfig sBounceConfig = new PhysicsConfig(250.0d, 28.0d);
        private static PhysicsConfig sEdgeConfig = new PhysicsConfig(0.0d, 2.2d);
        private static PhysicsConfig sCubicConfig = new PhysicsConfig(90.0d, 38.0d);
        /**
         * Multiplies velocities before they reach the solver; at 1.0 they pass unchanged.
         */
        private static double sTimeScale = 1.0d;
        private static float sFrictionRatio = (float) (Math.log(0.78d) / Math.log(0.9d));
        SingleAxisScroller(Context context) {
            this.mFriction = ViewConfiguration.getScrollFriction();
            this.mState = 0;
            this.mMaxRange = Integer.MAX_VALUE;
            this.mMinRange = 0;
            this.mDecelerate = new DecelerateInterpolator();
            this.mSplineSolver = new SplineSolver();
            // Only an initial value; every start overrides damping with springDamping.
            this.mSplineSolver.setDamping(1.0d);
            this.mSplineSolver.attach(context);
            this.mBounceSolver = new BounceSolver(context);
            this.mFinished = true;
            this.mDeceleration = (((160.0f * context.getResources().getDisplayMetrics().density) * 386.0878f) * 0.84f);
        }
        /**
         * Clamps the magnitude and keeps the sign: with the normal cap of 10000, 45000 becomes
         * 10000 and -45000 becomes -10000. With the flywheel flag set and a cap of 30000, 45000
         * becomes 30000. Disabling mThresholdEnabled passes every value through.
         */
        private int applyThreshold(int velocity) {
            SpringLog.log(TAG, "sIsFlywheel="+sIsFlywheel);
            int thresholdVelocity = velocity;
            if (sIsFlywheel) {
                if (mThresholdEnabled && Math.abs(velocity) > mThresholdFlingVelocityFlywheel) {
                    thresholdVelocity = mThresholdFlingVelocityFlywheel * ((int) Math.signum(velocity));
                    SpringLog.log(TAG, "thresholdVelocity >" + mThresholdFlingVelocityFlywheel);
                }
            } else if (mThresholdEnabled && Math.abs(velocity) > mThresholdFlingVelocity) {
                thresholdVelocity = mThresholdFlingVelocity * ((int) Math.signum(velocity));
                SpringLog.log(TAG, "thresholdVelocity >" + mThresholdFlingVelocity);
            }
            SpringLog.log(TAG, "thresholdVelocity velocity=" + thresholdVelocity);
            return thresholdVelocity;
        }

        /**
         * Enters state 1, a spring from start toward end, capping the velocity once more. The
         * duration comes from the BounceSolver estimate for the same inputs.
         */
        private void startSpringBack(int start, int end, int velocity) {
            SpringLog.log(TAG, "start spring back");
            int cappedVelocity = applyThreshold(velocity);
            this.mFinished = false;
            this.mVelocity = cappedVelocity;
            this.mCurrVelocity = cappedVelocity;
            this.mState = 1;
            this.mStart = start;
            this.mCurrPosition = start;
            this.mFinal = end;
            // Fixes the overscroll allowance at 100, whatever over value the caller passed
            // earlier.
            this.mOver = 100;
            this.mStartTime = SystemClock.uptimeMillis();
            this.mSplineSolver.setConfig(sBounceConfig);
            this.mSplineSolver.setStart(start);
            // The scaled velocity goes to both solvers, while mVelocity keeps the unscaled capped
            // value.
            int scaledVelocity = (int) (cappedVelocity * sTimeScale);
            this.mSplineSolver.setVelocity(scaledVelocity);
            this.mSplineSolver.setStiffness(springStiffness);
            this.mSplineSolver.setDamping(springDamping);
            this.mSplineSolver.setFinal(end);
            this.mBounceSolver.init(start, end, scaledVelocity, sBounceConfig, springDamping, springStiffness);
            this.mDuration = (int) this.mBounceSolver.getDuration();
        }

        /**
         * Snaps the position to the target, so a finished axis always rests on mFinal.
         */
        void finish() {
            this.mCurrPosition = this.mFinal;
            this.mFinished = true;
            this.mSplineSolver.reset();
        }

        /**
         * Linear blend by fraction t: start 0, final 200 and t 0.25 give 50.
         */
        void updatePosition(float t) {
            this.mCurrPosition = this.mStart + Math.round((this.mFinal - this.mStart) * t);
        }

        /**
         * Velocity is capped and scaled before anything else. A start outside [min, max] becomes a
         * spring back toward the nearer bound, and the stored range keeps its previous values.
         * Otherwise state 0 begins with the edge config.
         */
        void startFling(int start, int velocity, int min, int max, int over) {
            SpringLog.log(TAG, "start fling");
            int cappedVelocity = applyThreshold(velocity);
            int scaledVelocity = (int) (cappedVelocity * sTimeScale);
            this.mOver = over;
            this.mFinished = false;
            this.mVelocity = scaledVelocity;
            this.mCurrVelocity = scaledVelocity;
            this.mDuration = 0;
            this.mStart = start;
            this.mCurrPosition = start;
            if (start > max || start < min) {
                startSpringBack(start, start > max ? max : min, scaledVelocity);
                return;
            }
            this.mMaxRange = max;
            this.mMinRange = min;
            this.mState = 0;
            // The target depends only on the start: with min 0 and max 1000, a start of 300
            // targets 1000 and a start of 1000 targets 0.
            this.mFinal = start >= max ? min : max;
            this.mStartTime = SystemClock.uptimeMillis();
            this.mSplineSolver.setStart(start);
            this.mSplineSolver.setVelocity(scaledVelocity);
            this.mSplineSolver.setConfig(sEdgeConfig);
            this.mSplineSolver.setStiffness(springStiffness);
            this.mSplineSolver.setDamping(springDamping);
            this.mSplineSolver.setFinal(start >= max ? min : max);
        }
        /**
         * Always returns true, because startSpringBack clears mFinished.
         */
        boolean springBack(int start, int end, int velocity) {
            this.mFinal = start;
            this.mStart = start;
            this.mCurrVelocity = velocity;
            this.mDuration = 0;
            startSpringBack(start, end, velocity);
            return !this.mFinished;
        }

        /**
         * Starts a zero-velocity spring only when start lies outside [min, max]. With min 0 and
         * max 500, a start of -40 springs to 0 and returns true. A start of 200 leaves the axis
         * finished and returns false.
         */
        boolean springBackTo(int start, int min, int max) {
            this.mFinished = true;
            this.mFinal = start;
            this.mStart = start;
            this.mCurrVelocity = 0.0f;
            this.mDuration = 0;
            if (start < min) {
                startSpringBack(start, min, 0);
            } else if (start > max) {
                startSpringBack(start, max, 0);
            }
            return !this.mFinished;
        }

        /**
         * Acts only in fling state. Any position below the minimum counts, but past the maximum
         * only while velocity is nonzero. It notifies the listener, then hands off to
         * notifyEdgeReached with a start clamped to at most mOver beyond the bound. Returns true
         * when that switch happened.
         */
        boolean springBackIfOver() {
            if (this.mState != 0) {
                return false;
            }
            if (this.mCurrPosition < this.mMinRange || (this.mCurrPosition > this.mMaxRange && this.mCurrVelocity != 0.0f)) {
                SpringLog.log(TAG, "over fling need to spring back");
                // The listener is held softly and skipped when none is set or it has been cleared.
                if (null != mListenerRef && null != mListenerRef.get()) {
                    mListenerRef.get().onSpringBack();
                }
                SpringLog.log(TAG, "mOverflingMinRange="+mMinRange+" , mOverflingMaxRange="+mMaxRange+ " , mCurrentPosition="+mCurrPosition + " , mOver="+mOver);
                // Caps where the bounce starts. With max 1000 and over 100, a position of 1250
                // bounces from 1100; with min 0, a position of -250 bounces from -100.
                int fixOver = mMaxRange + mOver;
                if (this.mCurrPosition < this.mMinRange) {
                    if (this.mCurrPosition < this.mMinRange - this.mOver) {
                        notifyEdgeReached(this.mMinRange - this.mOver, this.mMinRange, this.mOver);
                    } else {
                        notifyEdgeReached(this.mCurrPosition, this.mMinRange, this.mOver);
                    }
                }
                if (this.mCurrPosition > this.mMaxRange) {
                    if (this.mCurrPosition > fixOver) {
                        notifyEdgeReached(fixOver, this.mMaxRange, this.mOver);
                    } else {
                        notifyEdgeReached(this.mCurrPosition, this.mMaxRange, this.mOver);
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * In state 0, restarts the solver from start toward the bound with the edge-bounce config
         * and enters state 3. In state 4 it snaps to 0 and finishes; other states are left
         * untouched.
         */
        void notifyEdgeReached(int start, int end, int over) {
            SpringLog.log(TAG, "start notify edge reached");
            if (this.mState == 0) {
                this.mOver = over;
                // Captured before the solver is reconfigured and restarted, then passed back in,
                // so the bounce carries the fling's speed.
                float currentVelocity = (float) this.mSplineSolver.getVelocity();
                this.mSplineSolver.setConfig(sSplineConfig);
                this.mState = 3;
                this.mStart = start;
                this.mStartTime = SystemClock.uptimeMillis();
                this.mSplineSolver.setStart(start);
                this.mSplineSolver.setVelocity(currentVelocity);
                this.mSplineSolver.setStiffness(springStiffness);
                this.mSplineSolver.setDamping(springDamping);
                this.mSplineSolver.setFinal(end);
                this.mFinal = end;
            } else if (this.mState == 4) {
                this.mCurrPosition = 0;
                this.mFinal = 0;
                this.mFinished = true;
            }
        }
        /**
         * True past the bound plus the allowance: with max 1000 and over 100, a position of 1101
         * is out, 1100 is not.
         */
        protected boolean isOutOfRange() {
            if (mCurrPosition > mMaxRange + mOver || mCurrPosition < mMinRange - mOver) {
                return true;
            } else {
                return false;
            }
        }
        /**
         * Returns true while the axis is still moving. State 4 follows a timed decelerating curve,
         * and every other state steps the spring solver.
         */
        boolean update() {
            long time = SystemClock.uptimeMillis();
            if (this.mState == 4) {
                long elapsed = time - this.mStartTime;
                if (elapsed < this.mDuration) {
                    float t = this.mDecelerate.getInterpolation((float) elapsed / this.mDuration);
                    if (!this.mFinished) {
                        updatePosition(t);
                    }
                    return true;
                }
                finish();
                return false;
            }
            // Steps by the seconds since the previous poll, because mStartTime moves to now right
            // after; a 16 ms frame passes 0.016.
            this.mSplineSolver.update((time - this.mStartTime) / 1000.0d);
            this.mCurrVelocity = (float) this.mSplineSolver.getVelocity();
            this.mVelocity = this.mCurrVelocity;
            SpringLog.log("test_log >>", "UPDATE : mVelocity="+this.mCurrVelocity);
            this.mStartTime = time;
            // States: 0 spline fling, 1 spring back, 3 bounce at an edge
            switch (this.mState) {
                case 0:
                    this.mCurrPosition = (int) Math.round(this.mSplineSolver.getPosition());
                    SpringLog.log("test_log >>", "SPLINE : mCurrentPosition="+this.mCurrPosition);
                    if (springBackIfOver()) {
                        // notifyEdgeReached has just set mFinal to the crossed bound, so this
                        // frame shows the bound itself.
                        this.mCurrPosition = this.mFinal;
                    } else if (this.mSplineSolver.isFinished()) {
                        // When the fling settles in range, the resting spot becomes the target so
                        // finish() keeps it.
                        this.mFinal = this.mCurrPosition;
                    }
                    return !this.mSplineSolver.isFinished();
                case 1:
                    this.mCurrPosition = (int) Math.round(this.mSplineSolver.getPosition());
                    SpringLog.log("test_log >>", "CUBIC : mCurrentPosition="+this.mCurrPosition);
                    if (!this.mSplineSolver.isFinished()) {
                        return true;
                    }
                    SpringLog.log(TAG, "case CUBIC : spring is reset");
                    // The caller's finish() then replaces this 0 with mFinal when update is driven
                    // by computeScrollOffset.
                    this.mCurrPosition = 0;
                    if (!this.mSplineSolver.isFinished()) {
                        this.mSplineSolver.reset();
                    }
                    return false;
                case 3:
                    this.mCurrPosition = (int) Math.round(this.mSplineSolver.getPosition());
                    SpringLog.log("test_log >>", "BOUNCE : mCurrentPosition="+this.mCurrPosition);
                    if (isOutOfRange()) {
                        SpringLog.log(TAG, "case BOUNCE : current position is too over");
                        if (!this.mSplineSolver.isFinished()) {
                            this.mSplineSolver.reset();
                        }
                        // A bounce that overshoots the allowance is clamped to bound plus or minus
                        // mOver, then springs back from there in state 1.
                        if (this.mCurrPosition < this.mMinRange) {
                            this.mCurrPosition = this.mMinRange - this.mOver;
                            springBackTo(this.mCurrPosition, this.mMinRange, this.mMaxRange);
                        } else if (this.mCurrPosition > this.mMaxRange) {
                            this.mCurrPosition = this.mMaxRange + this.mOver;
                            springBackTo(this.mCurrPosition, this.mMinRange, this.mMaxRange);
                        }
                    }
                    if (!this.mSplineSolver.isFinished()) {
                        return true;
                    }
                    SpringLog.log(TAG, "case BOUNCE : spring is reset");
                    this.mCurrPosition = 0;
                    if (!this.mSplineSolver.isFinished()) {
                        this.mSplineSolver.reset();
                    }
                    return false;
                default:
                    // Any other state has its position left unchanged and keeps reporting motion.
                    return true;
            }
        }
    }
    public ReboundOverScroller(Context context) {
        this(context, null);
    }

    public ReboundOverScroller(Context context, Interpolator interpolator) {
        this(context, interpolator, mFlywheelDefault);
    }

    public ReboundOverScroller(Context context, Interpolator interpolator, boolean isFlywheel) {
        SpringLog.log(TAG, "flywheel="+isFlywheel);
        // A null interpolator falls back to ViscousInterpolator, which only scroll mode 0 uses.
        this.mInterpolator = interpolator == null ? new ViscousInterpolator() : interpolator;
        this.mFlywheel = isFlywheel;
        this.mScrollerX = new SingleAxisScroller(context);
        this.mScrollerY = new SingleAxisScroller(context);

        // Rewrites the static caps, so constructing any scroller resets them for all existing ones
        // too.
        loadThresholds();
    }


    /**
     * The normal cap defaults to 10000 while mFlywheelDefault is true, else 30000, and the
     * flywheel cap to 30000. Each value is looked up by key through SpringProperties with that
     * default. A non-numeric result would make Integer.valueOf throw NumberFormatException.
     */
    void loadThresholds() {
        String thresholdVelocity = String.valueOf(10000);
        if (!mFlywheelDefault) {
            thresholdVelocity = String.valueOf(30000);
        }
        mThresholdFlingVelocity = Integer.valueOf(
                SpringProperties.get("persist.debug.threshold_fling_velocity", thresholdVelocity)).intValue();
        SpringLog.log(TAG, "THRESHOLD_FLING_VELOCITY=" + mThresholdFlingVelocity);
        mThresholdFlingVelocityFlywheel = Integer.valueOf(
                SpringProperties.get("persist.debug.threshold_fling_velocity_flywheel", String.valueOf(30000))).intValue();
        SpringLog.log(TAG, "THRESHOLD_FLING_VELOCITY_FLYWHEEL=" + mThresholdFlingVelocityFlywheel);
        mThresholdEnabled = true;
    }

    /**
     * Same as flingWithOverscroll with no overscroll allowance on either axis.
     */
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        flingWithOverscroll(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
    }

    public void flingWithOverscroll(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
        int flingVelocityX = velocityX;
        int flingVelocityY = velocityY;
        SpringLog.log(TAG, "mFlywheel="+mFlywheel+" , isFinished()="+isFinished());
        // Velocities add only when flywheel is enabled, the previous motion is still running, and
        // both axes keep their direction. For a running X velocity of 8000 and a new 9000, X
        // flings at 17000, within the flywheel cap of 30000. Since signum of 0 is 0, an axis at
        // rest must stay at zero to match.
        if (!this.mFlywheel || isFinished()) {
            sIsFlywheel = false;
        } else {
            float oldVelocityX = this.mScrollerX.mVelocity;
            float oldVelocityY = this.mScrollerY.mVelocity;
            SpringLog.log(TAG, "if="+(Math.signum(velocityX) == Math.signum(oldVelocityX) && Math.signum(velocityY) == Math.signum(oldVelocityY)));
            if (Math.signum(velocityX) != Math.signum(oldVelocityX) || Math.signum(velocityY) != Math.signum(oldVelocityY)) {
                sIsFlywheel = false;
            } else {
                // A fling in the same direction as the running one adds up the velocities
                sIsFlywheel = true;
                flingVelocityX = (int) (velocityX + oldVelocityX);
                flingVelocityY = (int) (velocityY + oldVelocityY);
            }
        }
        SpringLog.log(TAG, "sIsFlywheel="+sIsFlywheel);
        // Both axes restart on every call, even one whose velocity is zero.
        this.mScrollMode = 1;
        this.mScrollerX.startFling(startX, flingVelocityX, minX, maxX, overX);
        this.mScrollerY.startFling(startY, flingVelocityY, minY, maxY, overY);
    }

    /**
     * Only the X axis changes; returns whether a spring back started.
     */
    public boolean springBackX(int startX, int minX, int maxX) {
        this.mScrollMode = 1;
        return this.mScrollerX.springBackTo(startX, minX, maxX);
    }

    public final boolean isFinished() {
        return this.mScrollerX.mFinished && this.mScrollerY.mFinished;
    }

    public boolean springBackY(int startY, int minY, int maxY) {
        this.mScrollMode = 1;
        return this.mScrollerY.springBackTo(startY, minY, maxY);
    }

    public final int getCurrX() {
        return this.mScrollerX.mCurrPosition;
    }

    public final int getCurrY() {
        return this.mScrollerY.mCurrPosition;
    }

    /**
     * The solver's velocity during spring motion, or the value set when a motion starts.
     */
    public float getCurrVelocityY() {
        return this.mScrollerY.mCurrVelocity;
    }

    public float getCurrVelocityX() {
        return this.mScrollerX.mCurrVelocity;
    }

    /**
     * Returns false only if both axes were already finished before the call. The frame on which an
     * axis finishes still returns true. In mode 0 both axes share X's start time and duration. In
     * mode 1 each unfinished axis is stepped, and finish() snaps it to mFinal once update returns
     * false.
     */
    public boolean computeScrollOffset() {
        SpringLog.log("test_log >>", "computeScrollOffset");
        if (isFinished()) {
            return false;
        }
        switch (this.mScrollMode) {
            case 0:
                long timePassed = AnimationUtils.currentAnimationTimeMillis() - this.mScrollerX.mStartTime;
                int duration = this.mScrollerX.mDuration;
                if (timePassed < duration) {
                    float q = this.mInterpolator.getInterpolation((float) timePassed / duration);
                    if (!this.mScrollerX.mFinished) {
                        this.mScrollerX.updatePosition(q);
                    }
                    if (!this.mScrollerY.mFinished) {
                        this.mScrollerY.updatePosition(q);
                    }
                } else {
                    abortAnimation();
                }
                break;
            case 1:
                if (!this.mScrollerX.mFinished && !this.mScrollerX.update()) {
                    this.mScrollerX.finish();
                }
                if (!this.mScrollerY.mFinished && !this.mScrollerY.update()) {
                    this.mScrollerY.finish();
                }
                break;
        }
        return true;
    }

    /**
     * Snaps both axes to their targets before releasing the callback and animator.
     */
    public void abortAnimation() {
        this.mScrollerX.finish();
        this.mScrollerY.finish();
        cancel();
    }

    /**
     * Leaves the axis scrollers untouched; it only drops the callback reference and stops the
     * animator when one is present.
     */
    public void cancel() {
        if (null != mCallbackRef) {
            mCallbackRef.clear();
            mCallbackRef = null;
        }
        if (mAnimator != null) {
            SpringLog.log(TAG,"cancel and removeAllListeners");
            mAnimator.stop();
            if (mAnimatorUpdater != null) {
                mAnimatorUpdater = null;
            }
        }

    }
}
