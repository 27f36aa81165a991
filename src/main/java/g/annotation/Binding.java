/*
 * Runtime-retained annotation with an ElementType element defaulting to FIELD and an enabled flag
 * defaulting to true.
 */
package g.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Binding
{
	ElementType target() default ElementType.FIELD;

	boolean enabled() default true;
}
