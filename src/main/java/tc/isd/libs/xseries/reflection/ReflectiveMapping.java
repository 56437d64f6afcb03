/*
 * Experimental contract for a name mapping that reports a category, a name and whether it should
 * be checked, and that rewrites a name for a handle.
 */
package tc.isd.libs.xseries.reflection;

import org.jetbrains.annotations.ApiStatus;

import tc.isd.libs.xseries.reflection.jvm.NamedReflectiveHandle;

@ApiStatus.Experimental
public interface ReflectiveMapping {
    boolean shouldBeChecked();

    String category();

    String name();

    String process(NamedReflectiveHandle handle, String name);
}
