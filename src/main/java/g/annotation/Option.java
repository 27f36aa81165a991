/*
 * Runtime-retained annotation with a string value plus visible and editable flags, defaulting to
 * false and true.
 */
package g.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Option
{
	String value() default "";

	boolean visible() default false;

	boolean editable() default true;
}
