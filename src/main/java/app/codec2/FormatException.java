/*
 * Reports a received stream that is missing a required part as an IOException, so stream readers
 * handle it like any read failure.
 */
package app.codec2;

import java.io.IOException;

/**
 * Thrown when a received stream lacks a part its format requires, such as a file's name.
 */
public class FormatException extends IOException {

   public FormatException( String message ) {
      super( message );
   }
}
