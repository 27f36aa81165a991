/*
 * Unchecked, so parsing code can throw it without declaring it. The message joins the reason with
 * the quoted spec and the position, for example: bad ("a|b", 1).
 */
package app.ui.layout;

/**
 * A layout spec that LayoutParser cannot read: the spec, the position of the bad character (-1
 * when the spec ends too early) and what is wrong there.
 */
public class LayoutSyntaxException extends RuntimeException {

	public final String layout;
	public final int position;

	public LayoutSyntaxException(String layout, int position, String message) {
		super(message + " (\"" + layout + "\", " + position + ")");
		this.layout = layout;
		this.position = position;
	}
}
