package tordania.camera2;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * Tracks a fling between bounds over time. The caller polls computeScrollOffset each frame and
 * then reads getCurrX and getCurrY.
 */
public class FlingScroller {
    private int mMode;

    private int mStartX;
    private int mStartY;
    private int mFinalX;
    private int mFinalY;

    private int mMinX;
    private int mMaxX;
    private int mMinY;
    private int mMaxY;

    private int mCurrX;
    private int mCurrY;
    private long mStartTime;
    private int mDuration;
    private float mDurationReciprocal;
    private float mDeltaX;
    private float mDeltaY;
    private boolean mFinished;
    private Interpolator mInterpolator;
    private boolean mFlywheel;

    private float mVelocity;

    private static final int SCROLL_MODE = 0;
    private static final int FLING_MODE = 1;

    private float mDeceleration;

    private static float sViscousFluidScale;
    private static float sViscousFluidNormalize;
    private static float SPLINE_RATIO = 0.4f;
    private static float SPLINE_MIRROR = 1.0f - SPLINE_RATIO;
    private static float GRAVITY = 800.0f;
    /**
     * About 2.73 (ln 0.75 / ln 0.9). It sets both the fling duration and the fling distance below.
     */
    private static float exponent = (float) (Math.log(0.75) / Math.log(0.9));
    private static final float[] SPLINE;

    // Screen density in pixels per inch.
    private final float mPpi;

    static {
        sViscousFluidScale = 8.0f;
        sViscousFluidNormalize = 1.0f;
        // The normalizer must be 1 while viscousFluid(1) is evaluated. Its reciprocal then makes
        // viscousFluid(1) return exactly 1.
        sViscousFluidNormalize = 1.0f / viscousFluid(1.0f);

        // For each time fraction i/100, a bisection finds the curve parameter whose x equals that
        // fraction and stores the curve's y as the distance fraction.
        SPLINE = new float[101];
        // The lower search bound carries over from one sample to the next
        float x_min = 0.0f;
        for (int i=0; i <= 100; i++) {
            float x = (float)i / 100.0f;
            float end = 1.0f;
            while (true) {
                // Carrying x_min over works because the x sampled rises with i, so each solution
                // lies above the previous one.
                float x_mid = x_min + (end - x_min) / 2.0f;
                float coef = 3.0f * x_mid * (1.0f - x_mid);
                float tx = coef * ((1.0f - x_mid) * SPLINE_RATIO + x_mid * SPLINE_MIRROR) + x_mid * x_mid * x_mid - x;
                if (Math.abs(tx) < 0.00001) {
                    float y = coef + x_mid * x_mid * x_mid;
                    SPLINE[i] = y;
                    break;
                } else {
                    if (tx > 0.0f) {
                        end = x_mid;
                    } else {
                        x_min = x_mid;
                    }
                }
            }
        }
        // Forced to exactly 1 so the final sample lands on the end point despite the 1e-5
        // tolerance.
        SPLINE[100] = 1.0f;
    }

    public FlingScroller(Context context) {
        this(context, null);
    }

    /**
     * Create a Scroller with the specified interpolator. If the interpolator is
     * null, the default (viscous) interpolator will be used. "Flywheel" behavior will
     * be in effect for apps targeting Honeycomb or newer.
     *
     * @param context The context
     * @param interpolator The scroller's interpolator
     */
    public FlingScroller(Context context, Interpolator interpolator) {
        this(context, interpolator,
                context.getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB);
    }

    /**
     * Create a Scroller with the specified interpolator. If the interpolator is
     * null, the default (viscous) interpolator will be used. Specify whether or
     * not to support progressive "flywheel" behavior in flinging.
     *
     * @param context The context
     * @param interpolator The scroller's interpolator
     * @param flywheel If true, successive fling motions in the same direction
     * will boost the velocity.
     */
    public FlingScroller(Context context, Interpolator interpolator, boolean flywheel) {
        mFinished = true;
        mInterpolator = interpolator;
        // Density times 160 gives pixels per inch, e.g. density 2.0 gives 320.
        mPpi = context.getResources().getDisplayMetrics().density * 160.0f;
        mDeceleration = computeDeceleration(ViewConfiguration.getScrollFriction());
        mFlywheel = flywheel;
    }


    /*
     * Deceleration in pixels per second squared for the given friction.
     */
    private float computeDeceleration(float friction) {
        return 386.0878f * mPpi * friction;
    }


    /**
     * Ease curve for x in 0..1, scaled by 8. 0.36787945 is the first branch's value at scaled x =
     * 1, so the two branches meet there.
     */
    static float viscousFluid(float x)
    {
        x *= sViscousFluidScale;
        if (x < 1.0f) {
            x -= (1.0f - (float)Math.exp(-x));
        } else {
            float start = 0.36787945f;
            x = 1.0f - (float)Math.exp(1.0f - x);
            x = start + x * (1.0f - start);
        }
        x *= sViscousFluidNormalize;
        return x;
    }
    /**
     *
     * Returns the current X offset in the scroll.
     *
     * @return The new X offset as an absolute distance from the origin.
     */
    public final int getCurrX() {
        return mCurrX;
    }

    /**
     *
     * Returns the current Y offset in the scroll.
     *
     * @return The new Y offset as an absolute distance from the origin.
     */
    public final int getCurrY() {
        return mCurrY;
    }

    /**
     * Passing true makes the next computeScrollOffset return false without moving the position.
     */
    public final void setFinished(boolean finished)
    {
        mFinished = finished;
    }

       /**
     *
     * Call this when you want to start the scroller.
     *
     * @param startX The starting X offset for this scroller.
     * @param startY The starting Y offset for this scroller.
     * @param velocityX The initial velocity along X.
     * @param velocityY The initial velocity along Y.
     * @param minX Minimum X value allowable.
     * @param maxX Maximum X value allowable.
     * @param minY Minimum Y value allowable.
     * @param maxY Maximum Y value allowable.
     *
     */
    public void fling(int startX, int startY, int velocityX, int velocityY,
            int minX, int maxX, int minY, int maxY) {
        // Continue a scroll or fling in progress
        if (mFlywheel && !mFinished) {
            // Flywheel: the speed still left from the running fling is projected onto that fling's
            // direction.
            float oldVel = getCurrVelocity();

            float dx = (mFinalX - mStartX);
            float dy = (mFinalY - mStartY);
            // If the old fling had zero length, hyp is 0 and the signum tests below see NaN and
            // fail, so nothing is added.
            float hyp = (float) Math.sqrt(dx * dx + dy * dy);

            float ndx = dx / hyp;
            float ndy = dy / hyp;

            float oldVelocityX = ndx * oldVel;
            float oldVelocityY = ndy * oldVel;
            if (Math.signum(velocityX) == Math.signum(oldVelocityX) &&
                    Math.signum(velocityY) == Math.signum(oldVelocityY)) {
                // Compound assignment truncates the float sum back to int. The boost applies only
                // when both axes keep their sign.
                velocityX += oldVelocityX;
                velocityY += oldVelocityY;
            }
        }

        mMode = FLING_MODE;
        mFinished = false;

        float velocity = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY);

        mVelocity = velocity;

        // Example: velocity 2000 gives ln(0.4 * 2000 / 800) = 0, so the duration is 1000 ms and
        // the distance is 800. Velocity 0 gives log 0 = -infinity, so both the duration and the
        // distance are 0.
        final double l = Math.log(SPLINE_RATIO * velocity / GRAVITY);
        mDuration = (int) (1000.0 * Math.exp(l / (exponent - 1.0)));

        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mStartX = startX;
        mStartY = startY;

        // The fallback 1 cannot move anything, because a zero velocity gives a total distance of
        // 0.
        final float coeffX = velocity == 0 ? 1.0f : velocityX / velocity;
        final float coeffY = velocity == 0 ? 1.0f : velocityY / velocity;

        int totalDistance = (int) (GRAVITY * Math.exp(exponent / (exponent - 1.0) * l));

        mMinX = minX;
        mMaxX = maxX;
        mMinY = minY;
        mMaxY = maxY;

        // If minX > maxX, the max call wins and the result is minX.
        mFinalX = mStartX + Math.round(totalDistance * coeffX);
        // Pin to mMinX <= mFinalX <= mMaxX
        mFinalX = Math.min(mFinalX, mMaxX);
        mFinalX = Math.max(mFinalX, mMinX);

        mFinalY = mStartY + Math.round(totalDistance * coeffY);
        // Pin to mMinY <= mFinalY <= mMaxY
        mFinalY = Math.min(mFinalY, mMaxY);
        mFinalY = Math.max(mFinalY, mMinY);
    }

    /**
     * Returns the time in milliseconds since the current fling started.
     */
    public int getElapsedTime() {
        return (int) (AnimationUtils.currentAnimationTimeMillis() - mStartTime);
    }

    /**
     * Falls linearly with elapsed time and is not clamped at zero.
     */
    public float getCurrVelocity() {
        return mVelocity - mDeceleration * getElapsedTime() / 2000.0f;
    }

    public boolean computeScrollOffset() {
        if (mFinished) {
            return false;
        }

        int timePassed = (int)(AnimationUtils.currentAnimationTimeMillis() - mStartTime);

        if (timePassed < mDuration) {
            switch (mMode) {
            case SCROLL_MODE:
                final float sc = (timePassed) * mDurationReciprocal;

                final float interpolatedX;
                final float interpolatedY;
                final float outReal;
                if (mInterpolator == null) {
                    outReal = viscousFluid(sc);
                } else {
                    outReal = mInterpolator.getInterpolation(sc);
                }

                interpolatedX = outReal;
                interpolatedY = outReal;

                mCurrX = mStartX + Math.round(interpolatedX * mDeltaX);

                mCurrY = mStartY + Math.round(interpolatedY * mDeltaY);

                break;
            case FLING_MODE:
                final float timeCurrent = timePassed;
                final float aDuration = mDuration;
                final float timeFraction = timeCurrent / aDuration;
                // timePassed < mDuration keeps timeFraction below 1, so index is at most 99 and
                // index + 1 stays inside SPLINE. For example, 0.374 interpolates 40% of the way
                // from SPLINE[37] to SPLINE[38].
                final int index = (int) (100 * timeFraction);
                final float t_inf = index / 100.0f;
                final float t_sup = (index + 1) / 100.0f;
                final float d_inf = SPLINE[index];
                final float d_sup = SPLINE[index + 1];
                final float distanceCoef = d_inf + (timeFraction - t_inf) / (t_sup - t_inf) * (d_sup - d_inf);

                mCurrX = mStartX + Math.round(distanceCoef * (mFinalX - mStartX));
                // Pin to mMinX <= mCurrX <= mMaxX
                mCurrX = Math.min(mCurrX, mMaxX);
                mCurrX = Math.max(mCurrX, mMinX);

                mCurrY = mStartY + Math.round(distanceCoef * (mFinalY - mStartY));
                // Pin to mMinY <= mCurrY <= mMaxY
                mCurrY = Math.min(mCurrY, mMaxY);
                mCurrY = Math.max(mCurrY, mMinY);

                // Ends early when clamping pins both axes at the target.
                if (mCurrX == mFinalX && mCurrY == mFinalY) {
                    mFinished = true;
                }

                break;
            }
        } else {
            // Once the duration has passed, snap to the target regardless of mode.
            mCurrX = mFinalX;
            mCurrY = mFinalY;
            mFinished = true;
        }
        // Returns true even on the call that finishes; false comes only once the scroller is
        // already finished.
        return true;
    }
}
