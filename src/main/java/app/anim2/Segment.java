package app.anim2;

import app.ui.widget.SlotMachine;

/**
 * Timing for one track: an intro curve, the length of one scroll step in ms, an outro curve and
 * the target symbols the track cycles through. While SlotMachine.stopRequested is set, the outro
 * is swapped for a copy that is one sample shorter.
 */
public class Segment {
  private final Curve inCurve;
  private final long length;
  private final Curve outCurve;
  private final Curve loopCurve;
  private final int[] targets;
  
  public Segment(Curve inCurve, long length, Curve outCurve, int... targets) {
    this.inCurve = inCurve;
    this.length = length;
    this.outCurve = outCurve;
    // Built once here so getOutCurve only chooses between two ready curves.
    this.loopCurve = outCurve.trimmed();
    this.targets = targets;
  }
  
  public Curve getInCurve() {
    return inCurve;
  }
  
  public long getLength() {
    return length;
  }
  
  public Curve getOutCurve() {
    return SlotMachine.stopRequested ? loopCurve : outCurve;
  }
  
  public int[] getTargets() {
    return targets;
  }
}
