/*
 * Byte-level helpers and fixed strings both sides of the connection must agree on: the transfer
 * chunk size, the AAD labels for each message kind and for media frames, a 4-byte big-endian int
 * codec used for frame headers, and a strict SHA-256 hex check.
 */
package com.elrorel.sync;

/** Shared wire constants + byte helpers. */
public final class SyncWire {

    private SyncWire() {
    }

    /**
     * 32 * 1024 = 32768 bytes.
     */
    public static final int CHUNK = 32 * 1024;
    public static final String AAD_HELLO = "hello";
    public static final String AAD_INFO = "info";
    public static final String AAD_PUSH = "push";
    public static final String AAD_PULL = "pull";

    /**
     * Big-endian, most significant byte first: 258 is written as 00 00 01 02.
     */
    public static void putInt(byte[] buf, int off, int v) {
        buf[off] = (byte) (v >>> 24);
        buf[off + 1] = (byte) (v >>> 16);
        buf[off + 2] = (byte) (v >>> 8);
        buf[off + 3] = (byte) v;
    }

    /**
     * Each byte is masked before shifting so sign extension cannot spill into higher bits. It
     * reverses putInt exactly, including negative values.
     */
    public static int getInt(byte[] buf, int off) {
        return ((buf[off] & 0xFF) << 24)
                | ((buf[off + 1] & 0xFF) << 16)
                | ((buf[off + 2] & 0xFF) << 8)
                | (buf[off + 3] & 0xFF);
    }

    /** The AAD bound to a media frame for the given media id. */
    public static String mediaAad(String mediaId) {
        // Prefixing the id gives each media item its own AAD, so a frame sealed for one id fails
        // to open under another.
        return "media:" + mediaId;
    }

    /** True for a lowercase hex sha256 of the exact expected length. */
    public static boolean isSha256(String s) {
        // 64 chars = 32 bytes in hex.
        if (s == null || s.length() != 64) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Uppercase is rejected, unlike SyncCrypto.unhex, which accepts it.
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) {
                return false;
            }
        }
        return true;
    }
}
