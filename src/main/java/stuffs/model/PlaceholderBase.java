/*
 * Declares an empty public class with no fields or methods.
 */
package stuffs.model;

public class PlaceholderBase {
}
