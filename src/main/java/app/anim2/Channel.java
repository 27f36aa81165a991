package app.anim2;

/**
 * One blend channel, including its weight, the per-millisecond rate used to fade it in and out,
 * and the points, handles and events it applies while its blend is nonzero.
 */
public class Channel {
  private final float weight;
  private final Point[] points;
  private final Handle[] handles;
  private final Event[] events;
  
  public Channel(float weight, Point[] points, Handle[] handles, Event[] events) {
    this.weight = weight;
    this.points = points;
    this.handles = handles;
    this.events = events;
  }
  
  public Point[] getPoints() {
    return points;
  }
  
  public Handle[] getHandles() {
    return handles;
  }
  
  public Event[] getEvents() {
    return events;
  }
  
  public float getWeight() {
    return weight;
  }
}
