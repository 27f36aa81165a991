/*
 * Parses a layout string into the integer size codes used by the row and column layouts, using a
 * three-state character scanner.
 */
package app.ui.layout;

import java.util.Vector;

public abstract class LayoutParser extends Layout {

	// Codes: 0..100 percent, 101 autosize, 102 fill remainder, 110+n pixels
	public static int[] parseLayout(String layout) {
		// A trailing space is appended so that the final number is always terminated and flushed
		// by one of the space branches.
		char[] chars = (layout + " ").toCharArray();
		final int STATE_0 = 0;
		final int STATE_VALUE = 1;
		final int STATE_REPEAT = 2;
		int state = STATE_0;

		Vector vector = new Vector();
		int value = 0;

		for (int i = 0; i < chars.length; i++) {
			final int ch = chars[i];
			switch (state) {
			case STATE_0:// default
				if ('#' == ch) {
					vector.addElement(new Integer(102));// Fill remainder
					continue;
				}

				if ('-' == ch) {
					vector.addElement(new Integer(101));// Autosize
					continue;
				}

				if (' ' == ch) {
					// skip
					continue;
				}
				// A bare x with no number before it repeats whatever code was added last.
				if ('x' == ch) {
					state = STATE_REPEAT;
					value = 0;
					continue;
				}
				if ('0' <= ch && ch <= '9') {
					value = ch - '0';
					state = STATE_VALUE;
					continue;
				}
				throw new LayoutSyntaxException(layout, i, "Неверный символ '"
						+ ((char) ch)+"'");

			// A number ending in % is a percent of at most 100; one ending in a space or x is a
			// pixel size, stored as 110 plus the value.
			case STATE_VALUE:// number
				if ('%' == ch) {
					if(value>100){
						throw new LayoutSyntaxException(layout, i,
								"Не может быть больше 100%. ="+value+"%");
					}
					vector.addElement(new Integer(value));

					state = STATE_0;
					continue;
				}
				if ('x' == ch) {
					vector.addElement(new Integer(110 + value));// pixels, then repeat count
					value = 0;
					state = STATE_REPEAT;
					continue;
				}

				if (' ' == ch) {
					vector.addElement(new Integer(110 + value));// pixels
					state = STATE_0;
					continue;
				}

				if ('0' <= ch && ch <= '9') {
					value = value * 10 + (ch - '0');
					if (value > 100000) {
						throw new LayoutSyntaxException(layout, i,
								"Слишком больше число.");
					}
					continue;
				}
				throw new LayoutSyntaxException(layout, i, "Неверный символ '"
						+ ((char) ch)+"'");

			// On the closing space the last code is added value minus 1 more times, so the total
			// equals value, and counts 0 and 1 add nothing; e.g. "30% 200x3 #" yields 30, 310,
			// 310, 310, 102.
			case STATE_REPEAT:
				if (' ' == ch) {
					if (vector.isEmpty()) {
						throw new LayoutSyntaxException(layout, i,
								"Не задан параметр повторения");
					}

					Integer lastValue = (Integer) vector.lastElement();
					for (int v = 1; v < value; v++) {
						vector.addElement(lastValue);
					}
					state = STATE_0;
					continue;
				}
				if ('0' <= ch && ch <= '9') {
					value = value * 10 + (ch - '0');
					if (value > 10000) {
						throw new LayoutSyntaxException(layout, i,
								"Слишком больше число.");
					}
					continue;
				}
				throw new LayoutSyntaxException(layout, i, "Неверный символ '"
						+ ((char) ch)+"'");

			default:
				if (' ' != ch) {
					throw new LayoutSyntaxException(layout, i,
							"После символа '#' данных быть не должно. символ='"
									+ ((char) ch) + "'");
				}
				break;
			}
		}
		// An empty or all-space string throws, so callers always get at least one code; position
		// -1 marks the end of the string.
		if (vector.isEmpty()) {
			throw new LayoutSyntaxException(layout, -1,
					"Небыло принято не одного значения.");
		}

		int[] array = new int[vector.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = ((Integer) vector.elementAt(i)).intValue();
		}
		return array;
	}

}
