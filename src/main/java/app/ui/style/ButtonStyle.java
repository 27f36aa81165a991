package app.ui.style;

/**
 * Component style of a button (ObjectCodec ids 15 and 26, NodeCodec id 29): the visible and
 * focusable flags and the window fields of ComponentStyle, with nothing added.
 */
public class ButtonStyle extends ComponentStyle {
}
