/*
 * Runtime-retained annotation with no elements, serving only as a presence flag read through
 * reflection.
 */
package g.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Marker
{
}
