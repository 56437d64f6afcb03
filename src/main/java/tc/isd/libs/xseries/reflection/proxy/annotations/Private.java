/*
 * Marker annotation with no elements, allowed on methods and fields and kept at runtime so
 * reflection can detect it.
 */
package tc.isd.libs.xseries.reflection.proxy.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Private {
}
