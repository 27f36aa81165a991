/*
 * Turns wall-clock time into progress from 0 to 1 according to the phase, and carries the matrix
 * and alpha that frames write into. setPhase starts a warm-up, and a transition's timer starts on
 * the second interpolate call after it. When a transition runs past its duration, the phase moves
 * to the resting endpoint.
 */
package app.animation;

import app.math.Matrix4;

public class Animator {
    AnimationPhase phase = AnimationPhase.START;
    long startTime;
    public Matrix4 matrix = new Matrix4();
    private boolean running = false;
    /**
     * Starts at 2 so no warm-up happens before the first setPhase.
     */
    int warmupFrames = 2;
    public float alpha;

    public float interpolate(long duration) {
        // This is computed from the phase before this call, so it is still true on the call that
        // finishes a transition.
        running = (phase == AnimationPhase.START_TO_END || phase == AnimationPhase.END_TO_START);

        // After a phase change the first frame returns the start value; the timer starts on the next frame.
        if (warmupFrames < 2) {
            warmupFrames++;

            if (warmupFrames == 1) {
                return (phase == AnimationPhase.START_TO_END || phase == AnimationPhase.START) ? 0 : 1;
            }

            startTime = System.currentTimeMillis();
        }

        switch (phase) {
            case START:
                return 0;

            case START_TO_END:
                long time = System.currentTimeMillis() - startTime;

                if (time > duration) {
                    phase = AnimationPhase.END;
                    return 1;
                }

                // For example, 250 ms into a 1000 ms duration gives 0.25.
                return (float) time / duration;

            case END:
                return 1;

            case END_TO_START:
                time = System.currentTimeMillis() - startTime;

                if (time > duration) {
                    phase = AnimationPhase.START;
                    return 0;
                }

                return 1 - (float) time / duration;
        }

        return 0;
    }

    public AnimationPhase getPhase() {
        return phase;
    }

    public void setPhase(AnimationPhase phase) {
        this.phase = phase;
        warmupFrames = 0;
    }

    public boolean isRunning() {
        return running;
    }
}
