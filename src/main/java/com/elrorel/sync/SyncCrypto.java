/*
 * Key derivation, hashing, hex conversion and framed AES-GCM encryption for the sync protocol,
 * built only from JDK MessageDigest, Mac, SecretKeyFactory and Cipher calls. The chain runs from
 * deviceKey to deviceRoot, and the root goes into Session, which splits it into one transport key
 * per direction. seal and open read and write the frame layout through SyncWire's big-endian int
 * helpers, with direction and sequence bound as AAD. Session holds the only mutable state:
 * per-direction send counters and last-accepted sequence numbers, which keep each direction's
 * frames strictly increasing.
 */
package com.elrorel.sync;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto glue over JDK JCE only: PBKDF2 (match key), HMAC-SHA256
 * (per-device pairing key, per-connection session root, KDF steps),
 * AES-GCM (frames). No bundled crypto.
 */
public final class SyncCrypto {

    /**
     * PBKDF2 work factor. Both ends must use the same value or the derived keys differ.
     */
    public static final int KDF_ITERATIONS = 200_000;
    /**
     * Output size in bytes. pbkdf2 asks for 32 * 8 = 256 bits, and hkdf uses it as the length of
     * the zero-filled salt when none is given.
     */
    public static final int KDF_LENGTH = 32;

    /**
     * One shared generator supplies all nonces and random bytes.
     */
    private static final SecureRandom RNG = new SecureRandom();

    private SyncCrypto() {
    }

    /**
     * Returns n fresh random bytes. n = 0 gives an empty array.
     */
    public static byte[] random(int n) {
        byte[] b = new byte[n];
        RNG.nextBytes(b);
        return b;
    }

    /** PBKDF2-HMAC-SHA256 over the match key. */
    public static byte[] pbkdf2(String passphrase, byte[] salt) throws SyncException {
        try {
            // Key length is given in bits, so 32 bytes becomes 256.
            PBEKeySpec spec =
                    new PBEKeySpec(passphrase.toCharArray(), salt, KDF_ITERATIONS, KDF_LENGTH * 8);
            byte[] out = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec)
                    .getEncoded();
            // Wipes the password copy held inside the spec once the key is derived. The caller's
            // String is untouched.
            spec.clearPassword();
            return out;
        } catch (Exception e) {
            // Any provider or parameter failure is reported as a PROTOCOL sync error with the
            // underlying message attached.
            throw new SyncException(SyncException.PROTOCOL,
                    "this device cannot derive the session key: " + e.getMessage(), e);
        }
    }

    /**
     * A new Mac is built on every call, so concurrent callers share no instance. Output is always
     * 32 bytes.
     */
    public static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(key, "HmacSHA256"));
            return m.doFinal(data);
        } catch (Exception e) {
            // Only a missing algorithm or an unusable key lands here, and it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static byte[] hmac(byte[] key, String data) {
        // Strings are hashed as their UTF-8 bytes.
        return hmac(key, data.getBytes(Contract.UTF8));
    }

    /** The per-device key (32 bytes): HMAC over the SHA-256 of the device token. */
    public static byte[] deviceKey(String deviceToken) {
        try {
            // The SHA-256 digest of the token becomes the HMAC key and the fixed label is the
            // message, so the same token always yields the same key.
            byte[] h = MessageDigest.getInstance("SHA-256").digest(deviceToken.getBytes(Contract.UTF8));
            return hmac(h, "rounds-device-key-v1");
        } catch (Exception e) {
            throw new RuntimeException("SHA-256 is unavailable", e);
        }
    }

    /** Session root = HMAC(device_key, "rounds-device-session-v1|clientNonce|serverNonce"). */
    public static byte[] deviceRoot(byte[] deviceKey, String clientNonce, String serverNonce) {
        // The nonces are joined with '|' in client-then-server order. Both ends must concatenate
        // them identically or the roots differ.
        return hmac(deviceKey, "rounds-device-session-v1|" + clientNonce + "|" + serverNonce);
    }

    /** Single-block HKDF-style derivation: the expand block is PRK ‖ info ‖ 0x01. */
    public static byte[] hkdf(byte[] root, byte[] salt, String info) {
        // Extract step: prk = HMAC(salt, root). A null salt is replaced by a zero-filled array of
        // KDF_LENGTH bytes.
        byte[] prk = hmac(salt == null ? new byte[KDF_LENGTH] : salt, root);
        byte[] infoBytes = info.getBytes(Contract.UTF8);
        // For a one-byte info such as "x" the buffer is 32 + 1 + 1 = 34 bytes, with 0x01 at index
        // 33.
        byte[] data = new byte[prk.length + infoBytes.length + 1];
        System.arraycopy(prk, 0, data, 0, prk.length);
        System.arraycopy(infoBytes, 0, data, prk.length, infoBytes.length);
        data[data.length - 1] = 0x01;
        // The single expand block gives exactly one 32-byte output.
        return hmac(prk, data);
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Produces lowercase hex, two chars per byte. An empty array gives "".
     */
    public static String hex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking undoes sign extension: byte 0xAB is -85, and & 0xFF makes it 171, so 171 >>>
            // 4 = 10 gives 'a' and 171 & 0x0F = 11 gives 'b'.
            int v = bytes[i] & 0xFF;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(out);
    }

    public static byte[] unhex(String s) {
        // An odd length such as "abc" cannot pair into bytes and is rejected, as is null. ""
        // yields an empty array.
        if (s == null || s.length() % 2 != 0) {
            throw new IllegalArgumentException("bad hex");
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit returns -1 for a non-hex char such as 'g', and it accepts uppercase
            // as well, so "AB" decodes to 0xAB.
            int hi = Character.digit(s.charAt(i * 2), 16);
            int lo = Character.digit(s.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("bad hex");
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** Constant-time byte comparison. */
    public static boolean equal(byte[] a, byte[] b) {
        // A length mismatch returns early. Only same-length inputs get the full loop.
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < a.length; i++) {
            // Every byte pair is XORed and ORed in with no early exit, so the loop time does not
            // depend on where the first difference sits.
            diff |= a[i] ^ b[i];
        }
        return diff == 0;
    }

    /**
     * Encrypt one frame: AES-GCM with the sequence number and direction
     * bound as AAD, one transport key per direction, random nonce.
     * Wire layout: u32 seq ‖ 12-byte nonce ‖ ciphertext+tag.
     */
    public static byte[] seal(byte[] key, int seq, byte[] plain, String direction) {
        try {
            // A fresh random 12-byte nonce is drawn for each frame rather than derived from seq.
            byte[] nonce = random(12);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, nonce));
            // AAD is direction + "|" + seq, e.g. "push|3". The receiver must rebuild the same
            // string or the tag check fails.
            c.updateAAD((direction + "|" + seq).getBytes(Contract.UTF8));
            byte[] ct = c.doFinal(plain);
            // Frame size is 4 + 12 + plaintext + 16-byte tag. A 10-byte plaintext gives 42.
            byte[] frame = new byte[4 + 12 + ct.length];
            SyncWire.putInt(frame, 0, seq);
            System.arraycopy(nonce, 0, frame, 4, 12);
            System.arraycopy(ct, 0, frame, 4 + 12, ct.length);
            return frame;
        } catch (Exception e) {
            throw new IllegalStateException("seal failed: " + e, e);
        }
    }

    /** Decrypt one frame; reject replays, reorders, and any tampering. */
    public static byte[] open(byte[] key, byte[] frame, String direction, int lastSeq)
            throws SyncException {
        // 32 = 4-byte seq + 12-byte nonce + 16-byte tag, the size of a frame carrying an empty
        // plaintext.
        if (frame == null || frame.length < 32) {
            throw new SyncException(SyncException.PROTOCOL, "encrypted frame is too short");
        }
        int seq = SyncWire.getInt(frame, 0);
        // Only strictly increasing sequences pass. Gaps are allowed (5 after 2 is accepted), but
        // any equal or lower number is refused before decryption.
        if (seq <= lastSeq) {
            throw new SyncException(SyncException.REPLAY,
                    "message " + seq + " arrived after " + lastSeq + "; refused as a replay");
        }
        try {
            byte[] nonce = new byte[12];
            System.arraycopy(frame, 4, nonce, 0, nonce.length);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, nonce));
            // The seq read from the unauthenticated header is bound into the AAD, so editing it in
            // transit breaks the tag.
            c.updateAAD((direction + "|" + seq).getBytes(Contract.UTF8));
            // Decrypts everything after the nonce. doFinal verifies the tag before returning any
            // plaintext.
            return c.doFinal(frame, 4 + 12,
                    frame.length - 4 - 12);
        } catch (Exception e) {
            // A wrong key, altered bytes and an AAD mismatch all surface as the same
            // DECRYPT_FAILED code.
            throw new SyncException(SyncException.DECRYPT_FAILED,
                    "could not decrypt a message; the code is wrong or the traffic was altered", e);
        }
    }

    /** Per-connection stateful transport keys + sequence tracking. */
    public static final class Session {
        /**
         * 32-byte HMAC outputs, used as AES-256 keys. Distinct labels keep the two directions'
         * keys apart.
         */
        private final byte[] c2s;
        private final byte[] s2c;
        /**
         * Send counters start at 1 and last-seen counters at 0, so the first frame (seq 1) passes
         * open's seq > lastSeq check.
         */
        private int nextC2S = 1;
        private int nextS2C = 1;
        private int lastC2S = 0;
        private int lastS2C = 0;

        public Session(byte[] root) {
            this.c2s = hmac(root, "c2s");
            this.s2c = hmac(root, "s2c");
        }

        /**
         * The aad argument is passed to seal as its direction string. synchronized makes each seq
         * unique when threads share a session.
         */
        public synchronized byte[] sealC2S(byte[] plain, String aad) {
            int seq = nextC2S++;
            return seal(c2s, seq, plain, aad);
        }

        public synchronized byte[] sealS2C(byte[] plain, String aad) {
            int seq = nextS2C++;
            return seal(s2c, seq, plain, aad);
        }

        public synchronized byte[] openC2S(byte[] frame, String aad) throws SyncException {
            // lastC2S is only advanced after open succeeds, because a rejected frame throws first
            // and leaves the counter unchanged.
            byte[] p = open(c2s, frame, aad, lastC2S);
            lastC2S = SyncWire.getInt(frame, 0);
            return p;
        }

        public synchronized byte[] openS2C(byte[] frame, String aad) throws SyncException {
            byte[] p = open(s2c, frame, aad, lastS2C);
            lastS2C = SyncWire.getInt(frame, 0);
            return p;
        }
    }
}
