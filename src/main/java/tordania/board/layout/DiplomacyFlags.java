/*
 * Four fixed-bit wrappers pass bits 0 to 3 to hasFlag, which throws a NullPointerException when
 * the container or its extendedData is missing.
 */
package tordania.board.layout;

import app.frame.StateContainer;

/**
 * Reads single bits of extendedData.mode from a StateContainer.
 */
public class DiplomacyFlags {

	public static boolean hasFlag(byte bit, StateContainer data) {
		if (data == null || data.extendedData == null) {
			throw new NullPointerException("Failed getting diplomacy parameter.");
		}
		// With mode 5, bits 0 and 2 test true and bits 1 and 3 test false.
		return ((data.extendedData.mode >> bit & 1) == 1);
	}
	
	public static boolean hasFlagBit1(StateContainer data) {
		return hasFlag((byte)1,data);
	}

	public static boolean hasFlagBit2(StateContainer data) {
		return hasFlag((byte)2,data);
	}
	
	public static boolean hasFlagBit0(StateContainer data) {
		return hasFlag((byte)0,data);
	}
	
	public static boolean hasFlagBit3(StateContainer data) {
		return hasFlag((byte)3,data);
	}
}
