/*
 * Holds the sync contract as static helpers, with no instances. Table names feed columns,
 * wireColumns and prefixFor, and newId, validId and tableForId depend on those prefixes, so all
 * three must change together. validateRow is the gate for incoming rows: it checks the id shape
 * first, then the attribution columns, then rules for each table, and throws on the first failure.
 * canonicalText and canonicalHash reduce a row to sorted key=value lines, so that equal content
 * yields an equal hash on any device. The only shared mutable state is the SecureRandom used by
 * newUlid.
 */
package com.elrorel.sync;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The shared sync contract: table names, column lists, id rules, closed
 * vocabularies, row validation and canonical hashes.
 */
public final class Contract {

    private Contract() {}

    /** The attribution every synced row carries, in contract order. */
    public static final String[] ATTRIBUTION = {
        "created_at", "created_by", "created_by_name",
        "updated_at", "updated_by", "updated_by_name",
        "rev", "synced_rev", "deleted", "conflict", "account_id"
    };

    /** Closed vocabularies: values outside these sets fail validation. */
    public static final String[] PHASES = {"preop", "postop", "followup"};
    public static final String[] ROLES = {"doctor", "nurse", "secretary"};
    public static final String[] MEDIA_KINDS = {"image", "video", "audio"};
    public static final String[] PATIENT_STATUS = {"active", "discharged", "transferred"};
    public static final String[] LIST_KEYS = {"waiting", "tomorrow", "postop"};
    public static final String[] CHECK_KEYS = {
        "request_labs", "request_ecg", "request_echo", "funding_route",
        "request_blood", "request_file", "request_clots", "request_imaging",
        "request_antibiotic"
    };

    /**
     * These names match the literals that columns, prefixFor and validateRow compare against, so
     * renaming one here alone breaks nothing there and fixes nothing there.
     */
    public static final String T_CHECKS = "checks";
    public static final String T_COMMENTS = "comments";
    public static final String T_ENTRIES = "entries";
    public static final String T_FIELD_DEFS = "field_defs";
    public static final String T_FIELD_VALUES = "field_values";
    public static final String T_MEDIA = "media";
    public static final String T_PATIENTS = "patients";
    public static final String T_POSTOP = "postop_slots";
    public static final String T_USERS = "users";

    /** Synced tables, in contract order. */
    public static final String[] TABLES = {
        "users", "patients", "entries", "media", "checks",
        "postop_slots", "field_defs", "field_values", "comments"
    };

    /**
     * A 32-character alphabet, so each 5-bit group of a number maps to exactly one index from 0 to
     * 31.
     */
    private static final String ULID_CHARS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    /**
     * One generator shared by every newUlid call and every thread.
     */
    private static final SecureRandom RNG = new SecureRandom();
    public static final Charset UTF8 = Charset.forName("UTF-8");

    /** Per-table data columns in contract order (audit columns are appended). */
    public static String[] columns(String table) {
        // Each branch lists only data columns; unknown tables throw instead of returning an empty
        // list.
        String[] cols;
        if ("users".equals(table)) {
            cols = new String[] {"id", "name", "role", "phone", "joined_at", "permissions_json"};
        } else if ("patients".equals(table)) {
            cols = new String[] {"id", "hospital_id", "name", "age_years", "sex",
                "mrn", "ward", "bed", "specialty", "admission_date", "status",
                "diagnosis_json", "list_key", "note"};
        } else if ("entries".equals(table)) {
            cols = new String[] {"id", "patient_id", "phase", "entry_date", "subjective",
                "findings", "plan", "vitals_json", "labs_json", "imaging_json",
                "cultures_json", "media_json"};
        } else if ("comments".equals(table)) {
            cols = new String[] {"id", "patient_id", "entry_id", "body"};
        } else if ("media".equals(table)) {
            cols = new String[] {"id", "patient_id", "entry_id", "kind", "filename",
                "bytes", "sha256", "captured_at", "captured_by", "local_path"};
        } else if ("checks".equals(table)) {
            cols = new String[] {"id", "patient_id", "key", "done", "detail", "at", "payer_note"};
        } else if ("postop_slots".equals(table)) {
            cols = new String[] {"id", "patient_id", "slot", "card", "post", "discharge", "at"};
        } else if ("field_defs".equals(table)) {
            cols = new String[] {"id", "specialty", "phase", "patient_id", "parent_id", "label_ar",
                "label_en", "type", "options_json", "scale", "min_value", "max_value", "unit",
                "hint", "order_index", "source", "pack_key", "hidden"};
        } else if ("field_values".equals(table)) {
            cols = new String[] {"id", "entry_id", "patient_id", "field_id", "value_text",
                "value_num", "value_num2", "value_json", "media_id", "filled_by", "source_text"};
        } else {
            throw new IllegalArgumentException("unknown table " + table);
        }
        // ATTRIBUTION is appended after the data columns, so users yields 6 + 11 = 17 columns,
        // ending with account_id.
        String[] all = new String[cols.length + ATTRIBUTION.length];
        System.arraycopy(cols, 0, all, 0, cols.length);
        System.arraycopy(ATTRIBUTION, 0, all, cols.length, ATTRIBUTION.length);
        return all;
    }

    /** The columns the wire speaks: everything except file bookkeeping. */
    public static String[] wireColumns(String table) {
        // Order is preserved, and only the media table has a local_path column to drop.
        String[] cols = columns(table);
        List<String> out = new ArrayList<String>();
        for (String c : cols) {
            if (!"local_path".equals(c)) out.add(c);
        }
        return out.toArray(new String[0]);
    }

    /** Integer columns: the wire speaks numbers, never floats. */
    public static boolean isIntegerColumn(String column) {
        // A column counts as integer by name alone, whatever its table, so adding a numeric flag
        // to any table means adding its name here.
        return "rev".equals(column) || "synced_rev".equals(column) || "deleted".equals(column)
            || "conflict".equals(column) || "hidden".equals(column) || "age_years".equals(column)
            || "bed".equals(column) || "bytes".equals(column) || "done".equals(column)
            || "slot".equals(column) || "card".equals(column)
            || "post".equals(column) || "discharge".equals(column);
    }

    /**
     * Normalize a row in place: every non-null *_json column that is not
     * already text becomes canonical JSON text.
     */
    @SuppressWarnings("unchecked")
    public static void normalizeJsonColumns(Row row) {
        // Only values that are not strings are converted, so JSON text already stored as a String
        // is left exactly as it is, without re-canonicalizing.
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String key = e.getKey();
            if (key.endsWith("_json") && e.getValue() != null && !(e.getValue() instanceof String)) {
                e.setValue(Json.canonical(e.getValue()));
            }
        }
    }

    /**
     * Must stay the inverse of tableForId; the field_values prefix is three characters while the
     * others are four, which validId handles by using prefix.length().
     */
    public static String prefixFor(String table) {
        if ("patients".equals(table)) return "pat_";
        if ("entries".equals(table)) return "ent_";
        if ("media".equals(table)) return "med_";
        if ("users".equals(table)) return "usr_";
        if ("checks".equals(table)) return "chk_";
        if ("comments".equals(table)) return "cmt_";
        if ("postop_slots".equals(table)) return "pos_";
        if ("field_defs".equals(table)) return "fld_";
        if ("field_values".equals(table)) return "fv_";
        return null;
    }

    /**
     * Returns null for null or unrecognized prefixes and does not check that the ULID part is
     * valid.
     */
    public static String tableForId(String id) {
        if (id == null) return null;
        if (id.startsWith("pat_")) return "patients";
        if (id.startsWith("ent_")) return "entries";
        if (id.startsWith("med_")) return "media";
        if (id.startsWith("usr_")) return "users";
        if (id.startsWith("chk_")) return "checks";
        if (id.startsWith("pos_")) return "postop_slots";
        if (id.startsWith("cmt_")) return "comments";
        if (id.startsWith("fld_")) return "field_defs";
        if (id.startsWith("fv_")) return "field_values";
        return null;
    }

    /**
     * Checks only length and alphabet, so lowercase letters and the excluded letters I, L, O and U
     * are rejected.
     */
    public static boolean isUlid(String id) {
        if (id == null || id.length() != 26) return false;
        for (int i = 0; i < 26; i++) {
            if (ULID_CHARS.indexOf(id.charAt(i)) < 0) return false;
        }
        return true;
    }

    /** A row id may carry an optional `__c<digits>[_<digits>]` conflict suffix. */
    public static boolean validId(String table, String id) {
        String prefix = prefixFor(table);
        if (prefix == null || id == null || !id.startsWith(prefix)) return false;
        String rest = id.substring(prefix.length());
        // Only the first "__c" counts; ULID characters never contain an underscore, so this cannot
        // cut inside the ULID itself.
        int cut = rest.indexOf("__c");
        if (cut >= 0) {
            // Example: for pat_<26 chars>__c12_3 the suffix is "12_3", the counter after the
            // underscore is "3", and the suffix becomes "12". Both must be all digits and
            // non-empty.
            String suffix = rest.substring(cut + 3);
            int us = suffix.indexOf('_');
            if (us >= 0) {
                String counter = suffix.substring(us + 1);
                if (counter.isEmpty()) return false;
                for (int i = 0; i < counter.length(); i++) {
                    if (counter.charAt(i) < '0' || counter.charAt(i) > '9') return false;
                }
                suffix = suffix.substring(0, us);
            }
            // Rejects ids such as ..__c and ..__c_5, where no digits come before the optional
            // underscore.
            if (suffix.isEmpty()) return false;
            for (int i = 0; i < suffix.length(); i++) {
                if (suffix.charAt(i) < '0' || suffix.charAt(i) > '9') return false;
            }
            // Only the part before the conflict suffix must be a ULID, so a conflict copy keeps
            // its source row's ULID.
            rest = rest.substring(0, cut);
        }
        return isUlid(rest);
    }

    /**
     * A plain substring test that does not check the prefix or the digits; use validId for the
     * full shape.
     */
    public static boolean isConflictId(String id) {
        return id != null && id.contains("__c");
    }

    /** Hospitals carry the hos_ prefix followed by a ULID. */
    public static boolean validHospitalId(String id) {
        // Four characters are skipped for the hos_ prefix, so the rest must be exactly a
        // 26-character ULID.
        return id != null && id.startsWith("hos_") && isUlid(id.substring(4));
    }

    public static String newHospitalId() {
        return "hos_" + newUlid();
    }

    /**
     * Throws for tables that prefixFor does not know, so no id without a prefix is ever produced.
     */
    public static String newId(String table) {
        String prefix = prefixFor(table);
        if (prefix == null) throw new IllegalArgumentException("unknown table " + table);
        return prefix + newUlid();
    }

    /** Crockford base32 ULID: 10 ms-timestamp chars then 16 random chars. */
    public static String newUlid() {
        // The timestamp fills the first 10 characters, taking 5 bits each from the least
        // significant end. For example, time 33 gives out[9] = '1' and out[8] = '1', and every
        // earlier character is '0'.
        long time = System.currentTimeMillis();
        char[] out = new char[26];
        // Ten characters hold 50 bits of time, so current millisecond values fit and the leading
        // characters stay '0'.
        for (int i = 9; i >= 0; i--) {
            out[i] = ULID_CHARS.charAt((int) (time & 31L));
            time >>>= 5;
        }
        // Sixteen characters of 5 random bits each give 80 random bits after the timestamp.
        for (int i = 10; i < 26; i++) {
            out[i] = ULID_CHARS.charAt(RNG.nextInt(32));
        }
        return new String(out);
    }

    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
     * callers. Precision is whole seconds in UTC.
     */
    public static String nowIso() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /**
     * Milliseconds are dropped by the pattern, so iso(1000) and iso(1500) return the same text.
     */
    public static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** First 16 hex chars of SHA-256("rounds-hospital|" + name). */
    public static String hospitalFingerprint(String name) {
        // Any digest failure is rethrown unchecked, so callers never handle a checked exception.
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] digest = sha.digest(("rounds-hospital|" + name).getBytes(UTF8));
            // Sixteen hex characters cover the first 8 bytes of the 32-byte digest.
            return SyncCrypto.hex(digest).substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The canonical text of a row: lines sorted by key, each "key=value",
     * with conflict, local_path and synced_rev excluded and JSON values as
     * canonical text.
     */
    public static String canonicalText(Row row) {
        // A TreeMap sorts the keys, so the map's own iteration order never affects the text or the
        // hash.
        TreeMap<String, String> lines = new TreeMap<String, String>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String key = e.getKey();
            // These three columns are left out, so two copies that differ only in them give the
            // same text and hash.
            if ("conflict".equals(key) || "local_path".equals(key) || "synced_rev".equals(key)) {
                continue;
            }
            lines.put(key, canonicalValue(e.getValue()));
        }
        StringBuilder sb = new StringBuilder();
        // Example: {rev=2, id=x, note=null} becomes "id=x\nnote=\nrev=2". A null value and an
        // empty string give the same line.
        for (Map.Entry<String, String> e : lines.entrySet()) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    public static String canonicalHash(Row row) {
        return sha256Hex(canonicalText(row).getBytes(UTF8));
    }

    /**
     * Example: an Integer 2 and a Long 2 both render as "2", but a Double 2.0 renders as "2.0", so
     * a float in an integer column changes the hash.
     */
    private static String canonicalValue(Object value) {
        if (value == null) return "";
        if (value instanceof String) return (String) value;
        // Booleans are tested before Number because they are not Numbers and would otherwise fall
        // through to canonical JSON.
        if (value instanceof Boolean) return ((Boolean) value) ? "true" : "false";
        // Floating types are handled before the general Number branch, because longValue would
        // turn 2.5 into 2.
        if (value instanceof Double || value instanceof Float) {
            return Double.toString(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return Long.toString(((Number) value).longValue());
        }
        // anything structured is hashed as canonical JSON
        return Json.canonical(value);
    }

    /**
     * Shares the digest and error handling of hospitalFingerprint but returns the full hex string.
     */
    public static String sha256Hex(byte[] data) {
        try {
            return SyncCrypto.hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rejects a row that breaks the contract for its table. */
    public static void validateRow(String table, Row row) throws SyncException {
        // Checks run in order and the first failure throws, so the message names only one problem
        // even when several exist.
        if (row == null) throw new SyncException("invalid_row", "empty row in " + table);
        String id = row.id();
        if (!validId(table, id)) {
            throw new SyncException("invalid_row", "row id '" + id + "' is not a " + table
                + " id (" + prefixFor(table) + "<ulid>)");
        }
        // Presence is tested with containsKey, so a key mapped to null passes here and is judged
        // by the checks that follow.
        for (String field : ATTRIBUTION) {
            if (!row.containsKey(field)) {
                throw new SyncException("invalid_row", "row " + id + " has no " + field);
            }
        }
        // The fallback 0 is below 1, so a rev that num cannot read as a number is rejected.
        if (row.num("rev", 0L) < 1L) {
            throw new SyncException("invalid_row", "row " + id + " has rev < 1");
        }
        // Only the usr_ prefix is checked here, not a full user id.
        if (row.str("created_by") == null || !row.str("created_by").startsWith("usr_")) {
            throw new SyncException("invalid_row", "row " + id + " has no usr_ author");
        }
        if (row.str("created_by_name") == null || row.str("created_by_name").trim().isEmpty()) {
            throw new SyncException("invalid_row", "row " + id + " has no author name");
        }
        // The fallback -1 lies outside {0, 1}, so any value that num cannot turn into 0 or 1 is
        // rejected. The same rule applies to conflict, done and the slot flags.
        if (row.num("deleted", -1L) != 0L && row.num("deleted", -1L) != 1L) {
            throw new SyncException("invalid_row", "row " + id + " deleted must be 0 or 1");
        }
        if (row.num("conflict", -1L) != 0L && row.num("conflict", -1L) != 1L) {
            throw new SyncException("invalid_row", "row " + id + " conflict must be 0 or 1");
        }
        // Only patients, entries, comments, media, checks, postop_slots and users get rules per
        // table; field_defs and field_values pass with the common checks alone.
        if ("patients".equals(table)) {
            if (row.str("name") == null || row.str("name").trim().isEmpty()) {
                throw new SyncException("invalid_row", "patient " + id + " has no name");
            }
            if (!validHospitalId(row.str("hospital_id"))) {
                throw new SyncException("invalid_row", "patient " + id + " has no valid hospital_id");
            }
            String sex = row.str("sex");
            // Sex, status and list_key are optional: null or empty is accepted, and only a
            // non-empty value must be in its set.
            if (sex != null && !sex.isEmpty() && !"m".equals(sex) && !"f".equals(sex)) {
                throw new SyncException("invalid_row", "patient " + id + " sex must be m or f");
            }
            String status = row.str("status");
            if (status != null && !status.isEmpty() && !oneOf(status, PATIENT_STATUS)) {
                throw new SyncException("invalid_row", "patient " + id + " status '" + status + "' is not in the contract");
            }
            String list = row.str("list_key");
            if (list != null && !list.isEmpty() && !oneOf(list, LIST_KEYS)) {
                throw new SyncException("invalid_row", "patient " + id + " list_key '" + list + "' is not waiting/tomorrow/postop");
            }
        } else if ("entries".equals(table)) {
            // Only the id shape is checked; the code never looks up whether the patient exists.
            if (!validId("patients", row.str("patient_id"))) {
                throw new SyncException("invalid_row", "entry " + id + " has no valid patient_id");
            }
            if (!oneOf(row.str("phase"), PHASES)) {
                throw new SyncException("invalid_row", "entry " + id + " phase '" + row.str("phase") + "' is not preop/postop/followup");
            }
        } else if ("comments".equals(table)) {
            if (!validId("patients", row.str("patient_id"))) {
                throw new SyncException("invalid_row", "comment " + id + " has no valid patient_id");
            }
            // A comment may have no entry; when entry_id is given it must have the shape of an
            // entries id.
            if (row.str("entry_id") != null && !row.str("entry_id").isEmpty()
                && !validId("entries", row.str("entry_id"))) {
                throw new SyncException("invalid_row", "comment " + id + " has an entry_id that is not an entry");
            }
            if (row.str("body") == null || row.str("body").trim().isEmpty()) {
                throw new SyncException("invalid_row", "comment " + id + " has no body");
            }
        } else if ("media".equals(table)) {
            if (!validId("patients", row.str("patient_id"))) {
                throw new SyncException("invalid_row", "media " + id + " has no valid patient_id");
            }
            if (!oneOf(row.str("kind"), MEDIA_KINDS)) {
                throw new SyncException("invalid_row", "media " + id + " kind '" + row.str("kind") + "' is not image/video/audio");
            }
            // Only the length of 64 is checked, not whether the characters are hex.
            if (row.str("sha256") == null || row.str("sha256").length() != 64) {
                throw new SyncException("invalid_row", "media " + id + " has no sha256");
            }
        } else if ("checks".equals(table)) {
            if (!validId("patients", row.str("patient_id"))) {
                throw new SyncException("invalid_row", "check " + id + " has no valid patient_id");
            }
            if (!oneOf(row.str("key"), CHECK_KEYS)) {
                throw new SyncException("invalid_row", "check " + id + " key '" + row.str("key") + "' is not one of the nine circles");
            }
            if (row.num("done", -1L) != 0L && row.num("done", -1L) != 1L) {
                throw new SyncException("invalid_row", "check " + id + " done must be 0 or 1");
            }
        } else if ("postop_slots".equals(table)) {
            if (!validId("patients", row.str("patient_id"))) {
                throw new SyncException("invalid_row", "postop slot " + id + " has no valid patient_id");
            }
            // The fallback 0 fails the range, so a missing or unreadable slot is rejected along
            // with values outside 1 to 10.
            long slot = row.num("slot", 0L);
            if (slot < 1 || slot > 10) {
                throw new SyncException("invalid_row", "postop slot " + id + " slot must be 1 to 10");
            }
            String[] flags = {"card", "post", "discharge"};
            for (String flag : flags) {
                if (row.num(flag, -1L) != 0L && row.num(flag, -1L) != 1L) {
                    throw new SyncException("invalid_row", "postop slot " + id + " " + flag + " must be 0 or 1");
                }
            }
        } else if ("users".equals(table)) {
            // For users only the role is checked, beyond the common checks.
            if (!oneOf(row.str("role"), ROLES)) {
                throw new SyncException("invalid_row", "user " + id + " role '" + row.str("role") + "' is not doctor/nurse/secretary");
            }
        }
    }

    /**
     * A null value is never a member, so a required closed-vocabulary field that is missing fails.
     */
    private static boolean oneOf(String value, String[] set) {
        if (value == null) return false;
        for (String allowed : set) {
            if (allowed.equals(value)) return true;
        }
        return false;
    }

    /** The wire row for a media record: a copy without local_path. */
    public static Map<String, Object> wireMediaRow(Row row) {
        // The work is done on a copy, so the caller's row keeps its local_path.
        Row copy = row.copy();
        copy.remove("local_path");
        return copy;
    }

    /** Counts per table in TABLES order, missing tables as 0. */
    public static Map<String, Object> countsJson(Map<String, Integer> counts) {
        // A LinkedHashMap keeps TABLES order in the output. Tables absent from counts become 0,
        // and keys in counts that are not in TABLES are dropped.
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (String t : TABLES) {
            Integer n = counts.get(t);
            out.put(t, n == null ? 0 : n);
        }
        return out;
    }

    public static final int SCHEMA = 3;
}
