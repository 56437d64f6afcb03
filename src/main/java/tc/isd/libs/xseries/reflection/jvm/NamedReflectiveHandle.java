/*
 * Exposes the non-null set of names that a reflective handle may be resolved by.
 */
package tc.isd.libs.xseries.reflection.jvm;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface NamedReflectiveHandle {
    @NotNull
    Set<String> getPossibleNames();
}
