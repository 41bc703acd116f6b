package ads.inject;

final class ProviderChecks {
    private ProviderChecks() {
    }

    /** Throws {@link NullPointerException} when {@code reference} is null. */
    static void checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
    }
}
