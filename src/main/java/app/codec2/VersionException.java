/*
 * Reports, as an IOException, content that the stream's protocol version cannot carry, so writers
 * handle it with their other write failures.
 */
package app.codec2;

import java.io.IOException;

/**
 * Thrown when something cannot be written in the protocol version of the stream.
 */
public class VersionException extends IOException {

   public VersionException( String message ) {
      super( message );
   }
}
