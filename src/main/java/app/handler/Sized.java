/*
 * Two plain getters; callers read both for the full size.
 */
package app.handler;

/**
 * Something with a size: x is the width and y the height.
 */
public interface Sized {

  int getX();

  int getY();

}
