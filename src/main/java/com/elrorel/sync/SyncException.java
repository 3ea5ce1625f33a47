/*
 * Checked exception carrying one of a fixed set of string codes alongside its message. Callers
 * compare the public code field against the constants, and userMessage turns a code into a
 * recovery sentence, falling back to the exception message.
 */
package com.elrorel.sync;

/**
 * One sync failure mode with a stable code, so the caller can show the
 * right recovery message and tests can branch on the exact reason.
 */
public class SyncException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Stable codes compared with equals by callers, for example AutoSync tests HOSPITAL_MISMATCH.
     */
    public static final String BAD_CODE = "bad_code";
    public static final String CODE_EXPIRED = "code_expired";
    public static final String CODE_LOCKED = "code_locked";
    public static final String HOSPITAL_MISMATCH = "hospital_mismatch";
    public static final String DECRYPT_FAILED = "decrypt_failed";
    public static final String REPLAY = "replay";
    public static final String PROTOCOL = "protocol";
    public static final String MEDIA_HASH_MISMATCH = "media_hash_mismatch";
    public static final String SCHEMA_MISMATCH = "schema_mismatch";
    public static final String PAIRING_VERSION = "pairing_version";
    public static final String PAIRING_MALFORMED = "pairing_malformed";
    public static final String NO_SESSION = "no_session";
    public static final String INVALID_ROW = "invalid_row";

    /**
     * May be null, and userMessage handles that case.
     */
    public final String code;

    public SyncException(String code, String message) {
        super(message);
        this.code = code;
    }

    public SyncException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /** The phone and the host belong to different hospitals; names the host's when known. */
    public static SyncException hospitalMismatch(String hostHospitalHint) {
        // A null or empty hint leaves the message without the parenthesized host name.
        String from =
                (hostHospitalHint != null && !hostHospitalHint.isEmpty())
                        ? " (the host is '" + hostHospitalHint + "')"
                        : "";
        return new SyncException(
                HOSPITAL_MISMATCH,
                "This phone and the host belong to different hospitals"
                        + from
                        + ". Nothing was sent or taken.");
    }

    public static String badCodeMessage() {
        return "Wrong code. Ask the host phone to read its 8-digit code again.";
    }

    /** A clean sentence for the recovery screen. */
    public String userMessage() {
        // With no code there is nothing to map, so the raw message is returned.
        if (code == null) {
            return getMessage();
        }
        switch (code) {
            case BAD_CODE:
                return badCodeMessage();
            case CODE_EXPIRED:
                return "That code has expired. Ask the host for a new one.";
            case CODE_LOCKED:
                return "Too many wrong codes. The host must start hosting again for a fresh code.";
            case HOSPITAL_MISMATCH:
                // The message built by hospitalMismatch already carries the host hint, so it is
                // shown as is.
                return getMessage();
            case MEDIA_HASH_MISMATCH:
                return "A photo arrived damaged and was thrown away. Run the sync again.";
            case NO_SESSION:
                return "The session ended. Run the sync again.";
            // Codes without a case, such as REPLAY or DECRYPT_FAILED, show the message given at
            // construction.
            default:
                return getMessage();
        }
    }
}
