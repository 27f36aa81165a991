/*
 * Fixed configuration for an animation: the segments, one per track, a cycle count that gives each
 * track cycles + 1 rows, a duration added when a stop is scheduled, and the blend channels.
 */
package app.anim2;

public class AnimationSpec {
  private final Segment[] segments;
  private final int cycles;
  private final long duration;
  private final Channel[] channels;
  
  public AnimationSpec(int cycles, long duration, Segment[] segments, Channel[] channels) {
    this.segments = segments;
    this.cycles = cycles;
    this.duration = duration;
    this.channels = channels;
  }
  
  public Segment[] getSegments() {
    return segments;
  }
  
  public int getCycles() {
    return cycles;
  }
  
  public long getDuration() {
    return duration;
  }
  
  public Channel[] getChannels() {
    return channels;
  }
}
