package ads.inject;

import inject.Provider;

/**
 * Caches the first value returned by the wrapped provider.
 */
public final class ScopedProvider<T> implements Provider<T> {
    /**
     * The sentinel stands apart from every value a provider can return, so a null result is cached
     * too.
     */
    private static final Object UNINITIALIZED = new Object();

    private volatile Object instance = UNINITIALIZED;
    private volatile Provider<T> provider;

    private ScopedProvider(Provider<T> provider) {
        this.provider = provider;
    }

    /**
     * Wraps {@code provider} in a {@link ScopedProvider}, returning it
     * unchanged if {@code provider} is already scoped.
     */
    @SuppressWarnings("unchecked") // cast only happens when result is of type T.
    public static <P extends Provider<T>, T> Provider<T> of(P provider) {
        // A null provider is rejected here, before any wrapping.
        ProviderChecks.checkNotNull(provider);
        // An already scoped provider is returned as is, so wrapping twice never nests two caches.
        return provider instanceof ScopedProvider
                ? (ScopedProvider<T>) provider
                : new ScopedProvider<T>(provider);
    }

    /**
     * Called under the lock after the provider returns. The monitor is reentrant, so a recursive
     * get on the same thread may already have stored a value. Returning the same object again is
     * allowed, but a different one throws.
     */
    public static Object resolve(Object currentValue, Object newValue) {
        boolean isInitialized = currentValue != UNINITIALIZED;
        if (isInitialized && currentValue != newValue) {
            String message =
                    "Scoped provider was invoked recursively returning "
                            + "different results: "
                            + currentValue
                            + " & "
                            + newValue
                            + ". This is likely due to a circular dependency.";
            throw new IllegalStateException(message);
        }
        return newValue;
    }

    @Override
    @SuppressWarnings("unchecked") // cast only happens when result is of type T.
    public T get() {
        // Double-checked locking. The first read skips the lock once a value is set, which relies
        // on instance being volatile.
        Object result = instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == UNINITIALIZED) {
                    result = provider.get();
                    instance = resolve(instance, result);
                    // The provider is dropped after the first value is stored, so its reference is
                    // released and it is never called again.
                    provider = null;
                }
            }
        }
        return (T) result;
    }
}
