/*
 * Pairs a style with its hash, taken once when constructed.
 */
package app.format;

class FormatEntry {
    Style format;
    int hash;

    public FormatEntry(Style style) {
        format = style;
        hash = style.hashCode();
    }
}
