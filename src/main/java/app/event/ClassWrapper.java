/*
 * Adapts an EventListener to EventSource messaging: fire sends an Element2 through the inherited
 * multiplexer with this wrapper as the sender, and each incoming message is rebuilt as an Element2
 * from the stream and handed to the wrapped listener.
 */
package app.event;

import app.codec2.VersionedReader;
import protocol.EventSource;
import app.expr.eval.Element2;

import java.io.IOException;

public class ClassWrapper extends EventSource {

  private EventListener _wrapped;

  public ClassWrapper(EventListener xiWrapped) {
    _wrapped = xiWrapped;
  }

  public void fire(Element2 xiEvent) throws IOException {
    multiplexer.send(this, xiEvent, false, true);
  }

  @Override
  protected void handleMessage(byte xiSource[], VersionedReader xiNodeStream)
      throws IOException {
    _wrapped.handleEvent(new Element2(xiNodeStream));
  }

  @Override
  public String toString() {
    return "CLASS{37}";
  }

}
