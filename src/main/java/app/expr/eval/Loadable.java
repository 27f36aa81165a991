/*
 * Lets a resource fill itself from a named asset and report the format byte that chooses its
 * record store.
 */
package app.expr.eval;

import java.io.IOException;

/**
 * A resource that loads itself from a bundled asset by name (the name without its leading "!"),
 * and tells which record store keeps it: format 1 the plain store, any other the rolling store.
 */
public interface Loadable {

    void load(String resourceName) throws IOException;

    byte getFormat();
}
