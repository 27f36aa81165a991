/*
 * Runtime-retained annotation holding an array of Volatile annotations, empty unless items are
 * given.
 */
package g.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Group
{
	Volatile[] items() default {};
}
