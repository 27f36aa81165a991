/*
 * Reports an unreadable encoded stream as an IOException, so the handling that readers already
 * have for IOException also covers it.
 */
package app.codec;

import java.io.IOException;

/**
 * Thrown when a stream holds a node, value or layout code that the codec has no rule for.
 */
public class CodecException extends IOException {

    public CodecException(String message) {
        super(message);
    }
}
