/*
 * Runtime-retained annotation with a string value, source and target classes defaulting to
 * void.class, and hidden and visible flags defaulting to false and true.
 */
package g.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Mapping
{
	String value() default "";

	Class source() default void.class;

	Class target() default void.class;

	boolean hidden() default false;

	boolean visible() default true;
}
