package app.event;

import app.codec2.CountingReader;
import app.codec2.CountingWriter;

/**
 * Base for processors that are attached to a counting reader and writer.
 */
public abstract class Processor {

  /**
   * Reader this processor takes its input from.
   */
  public CountingReader owner;

  /**
   * Writer this processor writes its output to.
   */
  public CountingWriter state;

  /**
   * The reader and writer start out unset; they have to be assigned before the processor is used.
   */
  protected Processor() {
    owner = null;
    state = null;
  }

  public abstract void setMode(int new_state);

  public abstract boolean isActive();
}
