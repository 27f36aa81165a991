/*
 * Doubles from 4 until the size reaches count. Count 5 gives 8, count 8 gives 8, and a count of 0
 * or below gives 4.
 */
package app.ui.widget2;

/**
 * Picks array capacities: the requested count rounded up to a power of two (at least 4), so an
 * array that grows one entry at a time is copied only now and then.
 */
public class ArraySizer {

    public static int idealSize(int count) {
        int size = 4;
        while (size < count) {
            size <<= 1;
        }
        return size;
    }
}
