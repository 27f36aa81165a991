/*
 * A single static instance slot that reset empties.
 */
package app.state;

public class SharedState {
  private static SharedState instance = null;
  
  public static void reset() {
    instance = null;
  }
}
