package com.qihoo.safe.clonemaster.core.hook.proxy;

/**
 * Tells the host's own provider authorities (stub providers, the provider proxy, the core service
 * provider: all under the host package name) from every other one.
 */
public class ProviderAuthorities {
    private static final String HOST_PREFIX = "com.qihoo.safe.clonemaster";

    /** False for null and for an authority of the host, whose calls need no rewriting. */
    public static boolean isExternalAuthority(String auth) {
        return auth != null && !auth.equals(HOST_PREFIX) && !auth.startsWith(HOST_PREFIX + ".");
    }
}
