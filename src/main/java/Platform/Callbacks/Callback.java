/*
 * Declares the single hook through which an input widget receives a value that something else
 * produced.
 */
package Platform.Callbacks;

/**
 * Takes the value a dialog or the soft keyboard produced for a widget: TextField gets the typed
 * string, TextLabel the finished InputDialog.
 */
public interface Callback {

	void setValue(Object value);
}
