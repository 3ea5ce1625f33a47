/*
 * Holds one process-wide Store in a volatile static field so the Activity and the foreground
 * service read the same instance; set replaces it, get may return null, and require fails fast.
 */
package com.elrorel.sync.android;

import com.elrorel.sync.Store;

/**
 * One place to put the [Store] the sync server and client work against, so the Activity and
 * the foreground service agree. Set it from your [Application.onCreate] (or before opening
 * the sync screen):
 *
 * ```java
 * SyncStores.set(new DbStore(yourSchemaDb));
 * ```
 */
public final class SyncStores {
    private SyncStores() {}

    private static volatile Store store;

    public static void set(Store s) {
        store = s;
    }

    public static Store get() {
        return store;
    }

    /** The store, or a clear failure if it was never set. */
    public static Store require() {
        // Copies the field once so the null check and the return see the same value.
        Store s = store;
        if (s == null) {
            throw new IllegalStateException(
                "No Store set. Call SyncStores.set(new DbStore(yourDb)) from Application.onCreate().");
        }
        return s;
    }
}
