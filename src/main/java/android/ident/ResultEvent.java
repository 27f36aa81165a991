package android.ident;

/**
 * A result the activity hands back to the listener that asked for it: the text of the input
 * dialog (TextResult) or the bytes of a picked or captured picture (ImageResult).
 */
public abstract class ResultEvent {
}
