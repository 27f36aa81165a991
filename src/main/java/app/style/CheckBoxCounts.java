/*
 * Both counters start at zero and are raised directly by the counting code; the constructor leaves
 * them untouched.
 */
package app.style;

/**
 * The tally AbstractStyle.countCheckBoxes makes over a style set's NamedSize images: hits are
 * images the resource cache has loaded, misses are images still to load.
 */
public class CheckBoxCounts {
    public int hits;
    public int misses;

    /**
     * @param style the style set being counted
     */
    public CheckBoxCounts(AbstractStyle style) {
    }
}
