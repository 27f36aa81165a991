/*
 * Adds no behaviour: it only passes 75 to AbstractStyle as the slot count, giving indices 0 to 74.
 */
package app.style;

/**
 * The style set that Style.resolve and the widgets read: slot n holds a Style (a preset text
 * format), a SizeRule (a preset skin or size) or an IntValue (a preset colour). DefaultStyle fills
 * slots 1 to 74; read and write transfer all of them.
 */
public class FormatResolver extends AbstractStyle {
    public FormatResolver() {
        super(75);
    }
}
