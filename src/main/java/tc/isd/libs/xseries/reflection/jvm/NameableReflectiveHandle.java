/*
 * A named handle that can take more names, either plain ones through named or names tied to a
 * MinecraftMapping through map. Each name must match the Java identifier pattern, and both methods
 * return a handle so calls can be chained.
 */
package tc.isd.libs.xseries.reflection.jvm;

import org.intellij.lang.annotations.Pattern;

import tc.isd.libs.xseries.reflection.minecraft.MinecraftMapping;

public interface NameableReflectiveHandle extends NamedReflectiveHandle {
    NameableReflectiveHandle map(MinecraftMapping type, @Pattern("\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*") String name);

    NameableReflectiveHandle named(@Pattern("\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*") String... names);
}
