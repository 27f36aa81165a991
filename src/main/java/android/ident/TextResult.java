/*
 * Carries an accept flag and the typed string together, so a listener can check isAccepted before
 * it uses the text.
 */
package android.ident;

/**
 * The outcome of the text input dialog: accepted with the typed text, or cancelled.
 */
public class TextResult extends ResultEvent {
	private final boolean accepted;
	private final String text;

	public TextResult(boolean accepted, String text) {
		this.accepted = accepted;
		this.text = text;
	}

	public boolean isAccepted() {
		return accepted;
	}

	public String getText() {
		return text;
	}
}
