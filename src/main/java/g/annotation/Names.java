/*
 * Runtime-retained annotation carrying two string arrays, keys and values, each empty by default.
 */
package g.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Names
{
	String[] keys() default {};

	String[] values() default {};
}
