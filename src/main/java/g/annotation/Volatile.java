/*
 * Element-free annotation retained at runtime; Group collects instances of it in its items array.
 */
package g.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Volatile
{
}
