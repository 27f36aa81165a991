/*
 * Runtime-retained annotation pairing a string value, empty by default, with an enabled flag that
 * defaults to true.
 */
package g.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Described
{
	String value() default "";

	boolean enabled() default true;
}
