package app.anim2;

/**
 * Receives text diagnostics, such as out-of-range points reported during updates.
 */
public interface Logger {
  void log(String text);
}
