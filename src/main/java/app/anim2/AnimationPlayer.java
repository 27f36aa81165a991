/*
 * Runs one Track per segment of an AnimationSpec and, on each update, copies the tracks' outputs
 * into one flat array with cycles + 1 entries per track. It then applies each channel with a blend
 * factor from 0 to 1. That factor rises while no track runs and the channel is active or still
 * holds a frame slot, and falls otherwise, timed by the per-channel startTimes and stopTimes.
 * While the blend is nonzero, the channel's points write an oscillating extend and an overlay into
 * results, its handles are published with that alpha, and its events claim frameIndex slots.
 * Tracks are driven between updates through startIfIdle, setTargets and refreshAll.
 */
package app.anim2;

import static java.lang.Math.sin;
import static java.lang.System.currentTimeMillis;

public class AnimationPlayer {
  AnimationSpec spec;
  Track[] tracks;
  Output[] results;
  boolean[] active;
  int[] frameIndex;
  long[] startTimes;
  long[] stopTimes;
  Handle[] handles;
  
  public AnimationPlayer(AnimationSpec spec, int... targets) {
    this.spec = spec;
    // Each target seeds the base position of the track at the same index, so the counts must
    // match.
    if (spec.getSegments().length != targets.length) throw new RuntimeException();
    Segment[] segments = spec.getSegments();
    tracks = new Track[segments.length];
    for (int i = 0; i < segments.length; ++i) tracks[i] = new Track(spec, segments[i], targets[i]);
    active = new boolean[spec.getChannels().length];
    frameIndex = new int[spec.getChannels().length];
    startTimes = new long[spec.getChannels().length];
    stopTimes = new long[spec.getChannels().length];
    int n = 0;
    for (int i = 0; i < spec.getChannels().length; ++i) {
      // -1 means no event owns this slot; frameIndex is indexed by event slot but sized by channel
      // count, so event slots must stay below the channel count.
      frameIndex[i] = -1;
      n += spec.getChannels()[i].getHandles().length;
    }
    // Sized to the total handle count of all channels, filled in channel order by update.
    handles = new Handle[n];
  }
  
  public void activateAll() {
    for (int i = 0; i < active.length; ++i) activate(i);
  }
  
  public void activate(int index) {
    active[index] = true;
  }

  public void setTargets(int... targets) {
    if (tracks.length != targets.length) throw new RuntimeException();
    // Starts nothing unless every track has already begun via startIfIdle.
    for (int i = 0; i < tracks.length; ++i) if (!tracks[i].isRunning()) return;
    for (int i = 0; i < tracks.length; ++i) tracks[i].start(targets[i]);
  }
  
  public Output[] update(Logger console) {
    if (results == null) {
      // Allocated on the first update only; entry (cycles + 1) * track + row belongs to that track
      // row.
      this.results = new Output[tracks.length * (spec.getCycles() + 1)];
    }
    int index = 0;
    for (int i = 0; i < tracks.length; ++i) {
      for (int j = 0; j < tracks[i].evaluate().length; ++j) {
        // These are the track's own Output objects, so column and extend are written onto them in
        // place.
        results[index] = tracks[i].evaluate()[j];
        results[index].column = i;
        // Cleared every frame so only points of channels with a nonzero blend set extend this
        // frame.
        results[index].extend = 0;
        ++index;
      }
    }
    index = 0;
    for (int channelIndex = 0; channelIndex < active.length; ++channelIndex) {
      float j;
      Channel channel = spec.getChannels()[channelIndex];
      // fade in while the channel is active and no track runs, fade out otherwise
      if (!isAnyActive() && (active[channelIndex] || frameIndex[channelIndex] != -1)) {
        stopTimes[channelIndex] = currentTimeMillis();
        // Linear rise, e.g. weight 0.002 reaches 1 after 500 ms; stopTimes is restamped each frame
        // here, so fading out counts from the last fade-in frame.
        j = (stopTimes[channelIndex] - startTimes[channelIndex]) * channel.getWeight();
        if (j > 1) j = 1;
      } else {
        startTimes[channelIndex] = currentTimeMillis();
        // Mirror of the fade-in: with weight 0.002, 250 ms after fading in stopped, j is 0.5,
        // clamped at 0.
        j = 1 - (startTimes[channelIndex] - stopTimes[channelIndex]) * channel.getWeight();
        if (j < 0) j = 0;
      }
      Point[] points = channel.getPoints();
      for (int i = 0; i < points.length; ++i) {
        Point point = points[i];
        // Points outside the segment count or at y >= cycles are logged and skipped.
        if (point.getX() >= spec.getSegments().length ||
            point.getY() >= spec.getCycles()) {
          console.log("Pset(" + point.getX() + "," + point.getY() + ")=err");
          continue;
        }
        // E.g. cycles 3, x 2, y 1 gives 4 * 2 + 1 = 9.
        int resultIndex = (spec.getCycles() + 1) * point.getX() + point.getY();
        float phase = (currentTimeMillis() % 1000000) + point.getPhase();
        // Wall time in ms plus phase, divided by 1000 and scaled by frequency, so the fraction
        // swings between 0 and 1.
        float fraction = (1 + (float) sin(phase / 1000 * point.getFrequency())) / 2;
        // Result spans min - 1 up to max - 1.
        float value = point.getMin() - 1 + (point.getMax() - point.getMin()) * fraction;
        if (j != 0) {
          results[resultIndex].extend = value * j;
          results[resultIndex].overlay = point.getSlot();
        } else {
          // -1 marks no overlay while the channel is fully faded.
          results[resultIndex].overlay = -1;
        }
      }
      {
        Handle[] other = channel.getHandles();
        for (int i = 0; i < other.length; ++i) {
          if (j != 0) {
            handles[index] = other[i];
            // Sets alpha on the channel's own Handle object, not on a copy.
            handles[index].alpha = j;
          } else {
            handles[index] = null;
          }
          ++index;
        }
      }
      Event[] events = channel.getEvents();
      if (j != 0) {
        // Each event's window is tested against this elapsed time wrapped by its own period.
        long instant = currentTimeMillis() - startTimes[channelIndex];
        for (int i = 0; i < events.length; ++i) {
          long phase = instant % events[i].period;
          // A slot is taken by the first event whose window contains the phase and stays with it
          // until its window ends; e.g. period 1000, start 200, end 400 claims at phase 300.
          if (frameIndex[events[i].slot] == -1 || frameIndex[events[i].slot] == i) {
            if (events[i].start <= phase && phase <= events[i].end) {
              frameIndex[events[i].slot] = i;
            } else {
              frameIndex[events[i].slot] = -1;
            }
          }
        }
      } else {
        // With zero blend, clears each event slot that is free or holds this event index.
        for (int i = 0; i < events.length; ++i) {
          if (frameIndex[events[i].slot] == -1 || frameIndex[events[i].slot] == i) {
            frameIndex[events[i].slot] = -1;
          }
        }
      }
    }
    return results;
  }

  public void deactivateAll() {
    for (int i = 0; i < active.length; ++i) deactivate(i);
  }
  
  public void deactivate(int index) {
    active[index] = false;
  }
  
  public void startIfIdle() {
    for (int i = 0; i < tracks.length; ++i) if (tracks[i].isRunning()) return;
    for (int i = 0; i < tracks.length; ++i) tracks[i].begin();
  }

  public void refreshAll() {
    for (int i = 0; i < tracks.length; ++i) tracks[i].refresh();
  }
  
  public boolean isAnyActive() {
    // True from a track's begin until it finishes its outro and resets.
    boolean ret = false;
    for (int i = 0; i < tracks.length; ++i) {
      if (tracks[i].isRunning()) {
        ret = true;
        break;
      }
    }
    return ret;
  }
  
  public Handle[] getHandles() {
    return handles;
  }
}
