package app.anim2;

/**
 * A window start to end, in ms within a repeating period, during which the event claims frame slot
 * slot.
 */
public class Event {
  public final long start, end, period;
  public final int slot;
  
  public Event(long start, long end, long period, int slot) {
    this.start = start;
    this.end = end;
    this.period = period;
    this.slot = slot;
  }
}
