/*
 * Exposes only a width and a height, with no position.
 */
package app.handler;

/**
 * Something that occupies a box of the given width and height.
 */
public interface Bounded {

  int getWidth();

  int getHeight();

}
