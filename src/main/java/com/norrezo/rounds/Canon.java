/*
 * Keeps the *_json columns in canonical form, so the same content stored on two phones is the same
 * text and hashes the same when it syncs.
 */
package com.norrezo.rounds;

import com.elrorel.sync.Json;

/** Canonical text for the JSON columns Db writes. */
public final class Canon {

    private Canon() {}

    public static boolean isJsonColumn(String name) {
        return name != null && name.endsWith("_json");
    }

    /** The JSON text with sorted keys; text that is not JSON is kept as it is. */
    public static String of(String text) {
        try { return Json.canonical(Json.parse(text)); } catch (RuntimeException e) { return text; }
    }
}
