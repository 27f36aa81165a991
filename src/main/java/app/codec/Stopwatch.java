/*
 * Measures wall-clock milliseconds: recordLap stores the time since construction or the last lap
 * and restarts counting, and getElapsed reads the time since that restart.
 */
package app.codec;

public class Stopwatch {
    private long startTime;
    private long lastLap;

    public Stopwatch() {
        this.startTime = System.currentTimeMillis();
        this.lastLap = 0L;
    }

    public void recordLap() {
        long now = System.currentTimeMillis();
        this.lastLap = now - this.startTime;
        this.startTime = now;
    }

    public int getLastLap() {
        return (int) this.lastLap;
    }

    public int getElapsed() {
        return (int) (System.currentTimeMillis() - this.startTime);
    }
}
