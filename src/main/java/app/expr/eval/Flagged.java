/*
 * Lets a resource fill itself from text named by a link, instead of going through the binary
 * codec.
 */
package app.expr.eval;

import java.io.IOException;

/**
 * A resource that parses itself from a bundled text asset by name (the name without its leading
 * "!"), instead of being read from a binary stream.
 */
public interface Flagged {

    void parseLink(String link) throws IOException;
}
