/*
 * Wraps a caller-supplied operation as a reflective handle. reflect runs the operation again on
 * every call and passes on its ReflectiveOperationException, copy builds a new handle over the
 * same operation, and jvm returns this handle itself.
 */
package tc.isd.libs.xseries.reflection.jvm.objects;

import org.jetbrains.annotations.NotNull;

import tc.isd.libs.xseries.reflection.ReflectiveHandle;

public final class ReflectedObjectHandle implements ReflectiveHandle<ReflectedObject> {
    private final ReflectiveOperation jvmGetter;

    public ReflectedObjectHandle(ReflectiveOperation jvmGetter) {
        this.jvmGetter = jvmGetter;
    }

    @Override
    public ReflectiveHandle<ReflectedObject> copy() {
        return new ReflectedObjectHandle(jvmGetter);
    }

    @Override
    @NotNull
    public ReflectedObject reflect() throws ReflectiveOperationException {
        return jvmGetter.get();
    }

    @Override
    @NotNull
    public ReflectiveHandle<ReflectedObject> jvm() {
        return this;
    }

    /**
     * This lets a lambda throw checked reflection exceptions, which a plain Supplier cannot do.
     */
    @FunctionalInterface
    public interface ReflectiveOperation {
        ReflectedObject get() throws ReflectiveOperationException;
    }
}
