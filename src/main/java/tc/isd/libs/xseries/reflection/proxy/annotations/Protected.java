/*
 * Marker annotation with no elements, allowed only on methods and kept at runtime for reflective
 * lookup.
 */
package tc.isd.libs.xseries.reflection.proxy.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Protected {
}
