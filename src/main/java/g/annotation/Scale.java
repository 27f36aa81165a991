/*
 * Runtime-retained annotation holding a double scale factor that defaults to 1.0.
 */
package g.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Scale
{
	double scale() default 1.0;
}
