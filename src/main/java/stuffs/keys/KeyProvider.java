/*
 * Creates one SocialAppKeys at class load and returns that same instance from every get call.
 */
package stuffs.keys;

/**
 * Hands out the key set that the app is built with.
 */
public final class KeyProvider {
    private static final ServiceKeys keys = new SocialAppKeys();

    private KeyProvider() {
    }

    public static ServiceKeys get() {
        return keys;
    }
}
