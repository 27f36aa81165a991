package app.serial;

/**
 * Enabled and visible state of an object.
 */
public interface Stateful {

  boolean isEnabled();

  boolean isVisible();
}
