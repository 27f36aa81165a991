/*
 * Combines Persistable and EventListener into one contract: an object that handles Element2 events
 * and also reads and writes its fields through versioned streams, either of which may throw
 * IOException.
 */
package app.handler;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.EventListener;
import app.expr.eval.Element2;
import app.expr.eval.Persistable;

import java.io.IOException;

public interface EventTarget extends Persistable, EventListener {

  @Override
  void handleEvent(Element2 event);

  @Override
  void readFields(VersionedReader reader) throws IOException;

  @Override
  void writeFields(VersionedWriter writer) throws IOException;

}
