/*
 * One method only; it sees both pages while the old one is still in place.
 */
package app.ui.widget2;

/**
 * Runs when a reload event hands a full-screen page to a CanvasWidget, before the new page
 * replaces the one shown; previous is null when the widget showed no page.
 */
public interface PageTransition {
    void onReplace(CanvasWidget widget, MarkupPage previous, MarkupPage next);
}
