package inject;

/**
 * Provides instances of {@code T}.
 */
public interface Provider<T> extends javax.inject.Provider<T> {
}
