/*
 * Packs a hospital's record tables and media files into one passphrase-encrypted archive, and
 * merges such an archive back into a phone's database. export reads the tables in TABLES order and
 * writes each row as a JSON line. It adds the media bytes and a manifest of per-member sha256
 * hashes, zips everything and seals it with AES-GCM under a PBKDF2 key whose parameters travel in
 * a plaintext header. importFile runs the same path backwards: decrypt, unzip, verify every shard,
 * check hospital, account and comments, then merge table by table by revision inside one database
 * transaction before placing media files and linking them to their rows. Conflicts are settled by
 * comparing canonical hashes, so both sides of an exchange pick the same winner.
 */
package rounds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.elrorel.sync.Json;

/**
 * Export and import of .rounds files: an AES-GCM encrypted zip holding a
 * manifest, one JSONL shard per table and the media files.
 */
public final class RoundsModule {

    /** Display string naming this build. */
    public static final String MODULE_BUILD = "rounds-export build 9 - contract v3 + comments + checks.payer_note + synced_rev + one KDF at 600000 - for app 1.62 / versionCode 64";

    /** The only schema this module writes and reads; import raises schema_unsupported for any other. */
    public static final String SCHEMA_VERSION = "2";

    /**
     * Appended by suggestFileName to generated names; neither export nor importFile looks at a
     * file's extension, only at its leading MAGIC bytes.
     */
    public static final String EXTENSION = ".rounds";

    /** "ROUNDS1", written as the first seven bytes of every file, outside the ciphertext. */
    static final byte[] MAGIC = {'R', 'O', 'U', 'N', 'D', 'S', '1'};

    /**
     * A KDF id is the single header byte after MAGIC; decrypt looks that byte up in
     * KDF_ALGORITHMS, so an id with no entry there is refused as kdf_unsupported.
     */
    static final int KDF_SHA256 = 1;
    /**
     * Id 2 takes the platform SecretKeyFactory path in pbkdf2 instead of the hand-written SHA-256
     * routine.
     */
    static final int KDF_SHA1 = 2;

    /** kdf id (one byte) plus the iteration count (four bytes, big-endian). */
    static final int KDF_BLOCK = 5;
    /**
     * Sixteen random salt bytes per file, so the same passphrase yields a different key for every
     * export.
     */
    static final int SALT_LEN = 16;
    /**
     * Twelve bytes is the GCM nonce length; each encrypt call draws a fresh random IV along with
     * the salt.
     */
    static final int IV_LEN = 12;
    /**
     * Sixteen bytes, passed to GCMParameterSpec as 128 bits and stored in the header apart from
     * the ciphertext.
     */
    static final int TAG_LEN = 16;
    /**
     * 256 bits gives a 32-byte AES key; pbkdf2Sha256 receives KEY_BITS / 8 = 32 as its output
     * length.
     */
    static final int KEY_BITS = 256;

    /** Every export writes at this count. */
    static final int ITERATIONS_SHA256 = 600000;
    /** Same count as ITERATIONS_SHA256. */
    static final int ITERATIONS_SHA1 = 600000;

    /** The accepted range for a KDF iteration count read from a header. */
    static final int MIN_ITERATIONS = 50000;
    /**
     * decrypt refuses any header count outside 50000..2000000 as damaged_file before deriving a
     * key, which bounds the work one file can demand; the 600000 that exports write lies inside
     * the range.
     */
    static final int MAX_ITERATIONS = 2000000;

    /**
     * 7 + 5 + 16 + 12 + 16 = 56 bytes: magic at 0–6, kdf id at 7, iterations at 8–11, salt at
     * 12–27, IV at 28–39, tag at 40–55, ciphertext from 56 on.
     */
    static final int HEADER_LEN = MAGIC.length + KDF_BLOCK + SALT_LEN + IV_LEN + TAG_LEN;

    /** Shared by every table. All eleven exist on every row. */
    static final String[] COMMON = {
        "created_at", "created_by", "created_by_name", "updated_at", "updated_by",
        "updated_by_name", "rev", "synced_rev", "deleted", "conflict", "account_id",
    };

    /** Table name -> column list, in the order the columns are exported. */
    static final Map<String, String[]> TABLES = new LinkedHashMap<String, String[]>();
    static {
        // Each entry is the table's own columns followed by COMMON, so users has 6 + 11 = 17
        // columns. The insertion order of TABLES also fixes the order in which tables are
        // exported, merged and created.
        TABLES.put("users",
            concat(new String[]{"id", "name", "role", "phone", "joined_at", "permissions_json"}, COMMON));
        // Patients come before comments, and export relies on this: by the time it reaches the
        // comments table, every patient id in the file has been collected for validateComments.
        TABLES.put("patients",
            concat(new String[]{"id", "hospital_id", "name", "age_years", "sex", "mrn",
                                "ward", "bed", "specialty", "admission_date", "status",
                                "diagnosis_json", "list_key", "note"}, COMMON));
        // Columns ending in _json may hold structured values; sqlValue turns a Map or List into
        // JSON text before storing it.
        TABLES.put("entries",
            concat(new String[]{"id", "patient_id", "phase", "entry_date",
                                "subjective", "findings", "plan",
                                "vitals_json", "labs_json", "imaging_json",
                                "cultures_json", "media_json"}, COMMON));
        // local_path is the one column here that is never exported; sha256 is the value export
        // checks the on-phone file against before copying it into the archive.
        TABLES.put("media",
            concat(new String[]{"id", "patient_id", "entry_id", "kind", "filename",
                                "bytes", "sha256", "captured_at", "captured_by",
                                "local_path"}, COMMON));
        // createSchema makes done an INTEGER column, so sqlValue stores a Boolean arriving here as
        // 1 or 0.
        TABLES.put("checks",
            concat(new String[]{"id", "patient_id", "key", "done", "state", "detail", "payer_note", "at"}, COMMON));
        // slot, card, post and discharge are INTEGER columns in createSchema; at and the ids are
        // TEXT.
        TABLES.put("postop_slots",
            concat(new String[]{"id", "patient_id", "slot", "card", "post", "discharge", "at"}, COMMON));
        // comments comes last, so its rows are checked against patients already gathered; it is
        // also the one table importFile accepts as missing from a file.
        TABLES.put("comments",
            concat(new String[]{"id", "patient_id", "entry_id", "body"}, COMMON));
    }

    /** Columns left out of payload comparisons and canonical hashes: the
     *  conflict flag and the phone-local file path. */
    static final Set<String> NOT_PAYLOAD = new LinkedHashSet<String>(
        Arrays.asList("conflict", "local_path"));

    /** KDF id (the header byte) -> algorithm name. */
    static final Map<Integer, String> KDF_ALGORITHMS = new LinkedHashMap<Integer, String>();
    static {
        // Only these two ids are recognised; kdfAlgorithm returns null for anything else, and
        // encrypt and decrypt turn that null into kdf_unsupported.
        KDF_ALGORITHMS.put(KDF_SHA256, "PBKDF2WithHmacSHA256");
        KDF_ALGORITHMS.put(KDF_SHA1, "PBKDF2WithHmacSHA1");
    }

    /**
     * Every member is static, and the class is never instantiated.
     */
    private RoundsModule() { }

    /** "algorithm/iterations" for a KDF id, or "unknown(id)". */
    static String kdfLabel(int kdfId) {
        // Id 1 gives "PBKDF2WithHmacSHA256/600000" and id 9 gives "unknown(9)"; the count shown is
        // the constant every export writes, not one read from a file.
        String algo = kdfAlgorithm(kdfId);
        if (algo == null) return "unknown(" + kdfId + ")";
        return algo + "/" + ITERATIONS_SHA1;
    }

    // ----------------------------------------------------------- public API

    /** Writes every row of every table, and for media the local file as
     *  media/<id><ext>, with per-shard sha256 in the manifest, encrypted under
     *  the passphrase. The database is only read. */
    public static ExportResult export(Db db, String passphrase, File outFile) throws RoundsException {
        // Zero defers the choice to pickKdfId, which returns KDF_SHA256.
        return export(db, passphrase, outFile, 0);
    }

    /** {@code kdf} selects the KDF id the whole file is encrypted with; the id
     *  rides in the header. 0 means pickKdfId(). */
    static ExportResult export(Db db, String passphrase, File outFile, int kdf) throws RoundsException {
        // The passphrase is checked before any table is read, so an empty one fails without
        // touching the database or the disk.
        requirePassphrase(passphrase);
        if (outFile == null) throw new RoundsException("no output file given");
        // The hospital id goes into the manifest and importFile compares it with the receiving
        // phone's id; importFile also refuses a file without one, so such an export could never be
        // imported.
        String hospitalId = db.hospitalId();
        if (hospitalId == null || hospitalId.isEmpty()) {
            throw new RoundsException("this phone has no hospital_id yet; finish setup first");
        }

        // ---- gather the records
        // archive entries, insertion-ordered
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        // counts holds the rows written per table; patientIds collects every patient id in this
        // file so the comments can be validated once their table is reached.
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        Set<String> patientIds = new LinkedHashSet<String>();
        // These tallies feed ExportResult only: mediaRows counts media rows, mediaFiles the files
        // found and archived, mediaMissing the rows whose file was not found.
        int patients = 0, entryCount = 0, mediaRows = 0, mediaFiles = 0, mediaMissing = 0;

        // Each table's records shard is added to entries after that table's rows, so media files
        // of the media table land in the archive just before records/media.jsonl.
        for (String table : TABLES.keySet()) {
            // Rows come back sorted by id, so a table's JSON lines are in a stable order and the
            // same data gives the same shard bytes.
            List<Map<String, Object>> rows = db.query("SELECT * FROM " + table + " ORDER BY id");
            StringBuilder jsonl = new StringBuilder();
            int n = 0;
            for (Map<String, Object> row : rows) {
                // String.valueOf makes a numeric or text id compare the same way as the patient_id
                // strings read from comments.
                if (table.equals("patients")) patientIds.add(String.valueOf(row.get("id")));
                if (table.equals("media")) mediaRows++;
                if (table.equals("patients")) patients++;
                if (table.equals("entries")) entryCount++;
                // Columns are written in TABLES order and only those the table defines; any other
                // column the query returns is left out.
                Map<String, Object> out = new LinkedHashMap<String, Object>();
                for (String col : TABLES.get(table)) {
                    // local_path names a file on this phone only, so it is never exported; on
                    // import adoptLocalPath sets it again.
                    if (col.equals("local_path")) continue;
                    if (row.containsKey(col)) {
                        Object v = row.get(col);
                        // a NULL column is omitted
                        if (v != null) out.put(col, v);
                    }
                }
                // One object per line, each followed by a newline, the shape parseJsonl splits on
                // when importing.
                jsonl.append(Json.write(out)).append('\n');
                n++;

                if (table.equals("media")) {
                    // mediaFile tries local_path, then <id><ext>, then a hash scan of the media
                    // directory; a file it finds is read twice, once for the check and once for
                    // the archive.
                    File f = mediaFile(db, row);
                    if (f != null) {
                        // a file that disagrees with its recorded hash stops the export
                        String want = str(row.get("sha256"));
                        // A row with no recorded sha256 skips the check and its file is exported
                        // as found; the comparison ignores hex case.
                        if (want != null && !want.isEmpty()
                            && !want.equalsIgnoreCase(sha256Hex(readFile(f)))) {
                            throw new RoundsException("media_hash_mismatch",
                                "media " + row.get("id")
                                + " on this phone does not match its recorded sha256. Nothing was exported.");
                        }
                    }
                    // A missing file is not an error: the row is still exported and only the
                    // missing count goes up.
                    if (f == null) {
                        mediaMissing++;
                    } else {
                        // The archive name is rebuilt from the row's id and extension, whatever
                        // the file is called on disk, so importFile can recover the media id from
                        // the name.
                        entries.put("media/" + mediaZipName(row), readFile(f));
                        mediaFiles++;
                    }
                }
            }
            // every comments row must name a patient that is in this file, and
            // a comment with no id is not one. Refuse before anything is written.
            if (table.equals("comments")) validateComments(table, rows, patientIds);
            // n equals rows.size(); every table gets an entry, zero included, which countMap below
            // relies on when it unboxes the value.
            counts.put(table, n);
            // Shards are UTF-8 text; an empty table still produces an empty shard, so importFile
            // finds a shard for every table.
            entries.put("records/" + table + ".jsonl",
                        jsonl.toString().getBytes(StandardCharsets.UTF_8));
        }

        // ---- manifest
        String exportedAt = isoNow();
        // One shard record per archive member except the manifest itself: its path, the sha256 of
        // its bytes and its length as a long.
        List<Map<String, Object>> shards = new ArrayList<Map<String, Object>>();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            Map<String, Object> s = new LinkedHashMap<String, Object>();
            s.put("path", e.getKey());
            s.put("sha256", sha256Hex(e.getValue()));
            s.put("bytes", (long) e.getValue().length);
            shards.add(s);
        }
        // The counts use a fixed order that differs from TABLES; counts.get has a value for each
        // because every table was visited above.
        Map<String, Object> countMap = new LinkedHashMap<String, Object>();
        for (String t : new String[] {"patients", "entries", "media", "users",
                                      "checks", "postop_slots", "comments"}) countMap.put(t, (long) counts.get(t));

        Map<String, Object> manifest = new LinkedHashMap<String, Object>();
        // The schema is written as the number 2; importFile compares its String.valueOf form with
        // SCHEMA_VERSION.
        manifest.put("schema", Long.valueOf(SCHEMA_VERSION));
        manifest.put("hospital_id", hospitalId);
        manifest.put("account_id", db.accountId());
        manifest.put("hospital_name", db.hospitalName());
        manifest.put("exported_by", db.currentUserId());
        manifest.put("exported_at", exportedAt);
        manifest.put("counts", countMap);
        manifest.put("shards", shards);

        // The zip is built entirely in memory, manifest first and then the entries in gathering
        // order, so the whole archive and its encrypted copy must fit in memory together.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try {
            ZipOutputStream zip = new ZipOutputStream(zipped);
            putEntry(zip, "manifest.json",
                     Json.write(manifest).getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                putEntry(zip, e.getKey(), e.getValue());
            }
            zip.close();
        } catch (IOException e) {
            throw new RoundsException("could not build the export archive: " + e.getMessage(), e);
        }

        // Any non-zero kdf is passed on as given; encrypt rejects an id missing from
        // KDF_ALGORITHMS before anything is written.
        int kdfId = (kdf == 0) ? pickKdfId() : kdf;
        // Encryption happens before the output folder or file is touched, so a failed KDF or
        // cipher leaves nothing on disk.
        byte[] file = encrypt(zipped.toByteArray(), passphrase, kdfId);

        // The absolute path gives a parent even for a bare file name; missing folders are created,
        // and if that fails the export stops.
        File parent = outFile.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) throw new RoundsException("could not create the folder " + parent.getPath());
        }
        try {
            FileOutputStream fos = new FileOutputStream(outFile);
            try {
                fos.write(file);
                // The descriptor is synced before the stream closes, so a reported export has
                // reached storage and is not just sitting in the OS cache.
                fos.getFD().sync();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            throw new RoundsException("could not write " + outFile.getPath() + ": " + e.getMessage(), e);
        }

        // bytes is the size of the encrypted file, header included, not the size of the zip inside
        // it.
        return new ExportResult(outFile, file.length, patients, entryCount,
                                mediaRows, mediaFiles, mediaMissing,
                                hospitalId, exportedAt, kdfLabel(kdfId));
    }

    /**
     * File name: rounds-YYYYMMDD-<6 hex>.rounds, the date in UTC.
     */
    public static String suggestFileName(Date now) {
        // UTC with a US locale, so the date part is always eight ASCII digits whatever the phone's
        // zone or language.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] r = new byte[3];
        // Three random bytes give six hex characters, so two exports made on the same day get
        // different names.
        new SecureRandom().nextBytes(r);
        StringBuilder hex = new StringBuilder();
        // Each byte prints as two lowercase hex digits, bytes with the high bit set included.
        for (int i = 0; i < 3; i++) hex.append(String.format("%02x", r[i]));
        // A null date falls back to the current time.
        return "rounds-" + day.format(now == null ? new Date() : now) + "-" + hex + EXTENSION;
    }

    /**
     * Opens a .rounds file and merges it in by revision. Failure codes:
     *   wrong_passphrase     — the GCM tag did not verify.
     *   not_a_rounds_file    — wrong header, no manifest, or no hospital_id.
     *   schema_unsupported   — the manifest names a schema we do not read.
     *   hospital_mismatch    — a different hospital's file.
     *   account_mismatch     — the file carries another account's id, or none.
     *   damaged_file         — a shard missing, its hash or length not the
     *                          manifest's, an out-of-range iteration count,
     *                          or a media name outside the media directory.
     *   kdf_unsupported      — a KDF this phone does not have.
     *   comment_invalid      — a comments row failed validation.
     *
     * All table merges and media writes run in one database transaction,
     * rolled back on any error. Nothing is written before the hospital,
     * account and comment checks pass.
     */
    public static ImportResult importFile(Db db, File file, String passphrase)
            throws RoundsException {
        requirePassphrase(passphrase);
        // The path must name an existing regular file; a directory or a missing path both give
        // no_file.
        if (file == null || !file.isFile()) {
            throw new RoundsException("no_file", "no import file found");
        }
        // The whole file is read into memory; decrypt checks the header and the GCM tag, so a
        // wrong passphrase or an altered byte is refused before anything is unzipped.
        byte[] blob = readFile(file);
        byte[] plain = decrypt(blob, passphrase);
        // Directory entries are dropped, and a repeated member name keeps its last body.
        Map<String, byte[]> zip = unzip(plain);

        // A missing manifest is reported as not_a_rounds_file even though the tag verified.
        byte[] manifestBytes = zip.get("manifest.json");
        if (manifestBytes == null) {
            throw new RoundsException("not_a_rounds_file",
                "not a .rounds file: manifest.json is missing");
        }
        Map<String, Object> manifest;
        try {
            manifest = Json.parseObject(new String(manifestBytes, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            // A manifest that does not parse gets the generic "error" code, not one of the
            // documented codes.
            throw new RoundsException("manifest.json is not readable: " + e.getMessage(), e);
        }

        Object schema = manifest.get("schema");
        // String.valueOf turns a missing schema into "null", which fails the comparison and
        // reports schema_unsupported.
        if (!SCHEMA_VERSION.equals(String.valueOf(schema))) {
            throw new RoundsException("schema_unsupported",
                "this file is schema " + schema + "; this app reads schema " + SCHEMA_VERSION);
        }

        // ---- every shard is what the manifest says it is, before any read.
        Object shardsObj = manifest.get("shards");
        // Without a list there is nothing to verify the shards against, so the file is refused
        // with the generic code.
        if (!(shardsObj instanceof List)) {
            throw new RoundsException("manifest.json has no shard list");
        }
        // Every listed path must exist in the archive and hash to its recorded value before any
        // record is parsed.
        for (Map<String, Object> shard : (List<Map<String, Object>>) shardsObj) {
            String path = String.valueOf(shard.get("path"));
            byte[] body = zip.get(path);
            if (body == null) {
                throw new RoundsException("damaged_file",
                    "the file is incomplete: " + path + " is missing");
            }
            // A missing sha256 becomes the string "null", which never matches a 64-character
            // digest, so the shard is reported damaged.
            String want = String.valueOf(shard.get("sha256"));
            if (!want.equalsIgnoreCase(sha256Hex(body))) {
                throw new RoundsException("damaged_file",
                    "the file is damaged: " + path + " does not match its sha256");
            }
            Object n = shard.get("bytes");
            // The length is checked only when bytes is a number.
            if (n instanceof Number && ((Number) n).longValue() != body.length) {
                throw new RoundsException("damaged_file",
                    "the file is damaged: " + path + " has the wrong length");
            }
        }

        // ---- the file must be from this phone's hospital
        String fileHospital = (manifest.get("hospital_id") == null) ? null
                               : String.valueOf(manifest.get("hospital_id"));
        // A phone whose own hospital id is null or empty accepts a file from any hospital;
        // otherwise the two ids must be equal strings.
        String ourHospital = db.hospitalId();
        if (fileHospital == null || fileHospital.isEmpty()) {
            throw new RoundsException("not_a_rounds_file", "the file has no hospital_id");
        }
        if (ourHospital != null && !ourHospital.isEmpty()
            && !ourHospital.equals(fileHospital)) {
            throw new RoundsException("hospital_mismatch",
                "this file is from another hospital (" + fileHospital
                + "); this phone belongs to " + ourHospital + ". Nothing was imported.");
        }

        // ---- …and must carry an account id that matches this phone's account.
        String fileAccount = (manifest.get("account_id") == null) ? null
                               : String.valueOf(manifest.get("account_id"));
        // Unlike the hospital id, the file's account id is required; a phone with no account id of
        // its own accepts any non-empty one.
        String ourAccount = db.accountId();
        if (fileAccount == null || fileAccount.isEmpty()) {
            throw new RoundsException("account_mismatch",
                "the file carries no account id, so this app cannot tell whose records they are. "
                + "Nothing was imported.");
        }
        if (ourAccount != null && !ourAccount.isEmpty()
            && !ourAccount.equals(fileAccount)) {
            throw new RoundsException("account_mismatch",
                "the account id in this file does not match this phone's account. "
                + "Nothing was imported.");
        }

        // ---- parse every table's shard before anything is written
        Map<String, List<Map<String, Object>>> sections =
            new LinkedHashMap<String, List<Map<String, Object>>>();
        // Every table's shard is parsed now, so a JSON error in a late table stops the import
        // before the first write.
        for (String table : TABLES.keySet()) {
            byte[] body = zip.get("records/" + table + ".jsonl");
            if (body == null) {
                // comments is the one table a file may lack; that reads as an empty table.
                if (table.equals("comments")) { sections.put(table, new ArrayList<Map<String, Object>>()); continue; }
                // Every table except comments must be present; this refusal uses the generic error
                // code.
                throw new RoundsException("the file is incomplete: records/" + table + ".jsonl is missing");
            }
            sections.put(table, parseJsonl(table, new String(body, StandardCharsets.UTF_8)));
        }

        // every comments row must name a patient that exists, in this file or on
        // this phone, and a comment with no id or a blank body is not one.
        // Refuse before the transaction begins — nothing is written on a bad file.
        {
            // Patient ids from the phone and from the file go into one set, so a comment may name
            // a patient that arrives in the same file.
            Set<String> knownPatients = new LinkedHashSet<String>();
            for (Map<String, Object> r : db.query("SELECT id FROM patients")) knownPatients.add(String.valueOf(r.get("id")));
            for (Map<String, Object> r : sections.get("patients")) knownPatients.add(String.valueOf(r.get("id")));
            validateComments("comments", sections.get("comments"), knownPatients);
        }

        // The merges below fill in the report; its origin fields come straight from the manifest.
        ImportResult rep = new ImportResult();
        rep.hospitalId = fileHospital;
        rep.exportedAt = manifest.get("exported_at") == null ? null
                          : String.valueOf(manifest.get("exported_at"));
        rep.exportedBy = manifest.get("exported_by") != null
                          ? String.valueOf(manifest.get("exported_by")) : null;

        // From here on every change goes through the transaction, and the catch blocks roll it
        // back on any failure, removing the media files written so far.
        List<File> written = new ArrayList<File>();
        db.begin();
        try {
            // Tables merge in TABLES order, so patients exist before the entries, media and
            // comments that name them are merged.
            for (String table : TABLES.keySet()) {
                mergeTable(db, table, sections.get(table), rep);
            }
            // ---- media bytes: write first, then adopt the path
            for (String member : zip.keySet()) {
                if (!member.startsWith("media/")) continue;
                String rest = member.substring("media/".length());
                // For "media/abc.jpg", rest is "abc.jpg", mediaId "abc" and ext ".jpg", which
                // rebuilds the name mediaZipName produced on export.
                String mediaId = rest.lastIndexOf('.') > 0 ? rest.substring(0, rest.lastIndexOf('.')) : rest;
                String ext = member.substring(member.lastIndexOf('.'));
                File dest = new File(db.mediaDir(), mediaId + ext);
                // The resolved destination must lie below the media directory before any byte is
                // written; a name that leads outside it aborts the import and rolls it back.
                requireInside(db.mediaDir(), dest, member);
                // An existing file of that name is left untouched and not counted, but the row may
                // still be pointed at it.
                if (!dest.exists()) {
                    written.add(dest);
                    writeFile(dest, zip.get(member));
                    rep.mediaFilesWritten++;
                }
                adoptLocalPath(db, mediaId, dest);
            }
            // Commits only once every table and every media member has succeeded.
            db.commit();
        } catch (RoundsException e) {
            // A RoundsException keeps its code after the rollback; any other runtime failure, such
            // as one from the database, is wrapped under the generic code.
            safeRollback(db);
            for (File f : written) f.delete();
            throw e;
        } catch (RuntimeException e) {
            safeRollback(db);
            for (File f : written) f.delete();
            throw new RoundsException("import failed and was rolled back: " + e.getMessage(), e);
        }
        return rep;
    }

    // ------------------------------------------------------------- merging

    /** Merges the incoming rows of one table, in id order. Per row:
     *    - a row whose account_id is not this phone's account, when it has one, is dropped;
     *    - unknown id                         → insert;
     *    - equal rev, same payload            → unchanged;
     *    - equal rev, different payload       → conflict;
     *    - our rev greater                    → keep ours;
     *    - their rev greater, ours deleted
     *      and theirs not                     → conflict;
     *    - their rev greater otherwise        → update the incoming cells.
     *  Only the payload columns the incoming row carries are compared and written.
     */
    static void mergeTable(Db db, String table, List<Map<String, Object>> incoming,
                           ImportResult rep) throws RoundsException {
        // cols is the full column list used for inserts; payloadCols drops conflict and local_path
        // and is used for comparing and updating.
        String[] cols = TABLES.get(table);
        // Copy so the caller's list is never reordered.
        incoming = new ArrayList<Map<String, Object>>(incoming);
        // Apply in id order, so the result does not depend on the order the
        // file happened to write its rows.
        Collections.sort(incoming, new java.util.Comparator<Map<String, Object>>() {
            // Ids compare as strings, so "10" sorts before "9"; the order is fixed but not
            // numeric.
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return String.valueOf(a.get("id")).compareTo(String.valueOf(b.get("id")));
            }
        });
        // every column this table has that is not in NOT_PAYLOAD
        List<String> payloadCols = new ArrayList<String>();
        for (String c : cols) if (!NOT_PAYLOAD.contains(c)) payloadCols.add(c);

        for (Map<String, Object> v : incoming) {
            // A row with no id cannot be matched, and it aborts the whole import, which rolls back
            // the tables already merged.
            String id = str(v.get("id"));
            if (id == null || id.isEmpty()) {
                throw new RoundsException("a " + table + " row has no id");
            }
            // a row naming another account is not merged into this one
            String rowAccount = str(v.get("account_id"));
            // A row with no account_id counts as this phone's, and a phone with no account id of
            // its own takes every row, as importFile does; db.accountId() is read again for every
            // row.
            if (rowAccount != null && !rowAccount.isEmpty()
                && db.accountId() != null && !db.accountId().isEmpty()
                && !rowAccount.equals(db.accountId())) {
                rep.dropped++;
                continue;
            }
            // One lookup by id per incoming row; since id is the primary key, at most the first
            // row is used.
            List<Map<String, Object>> here = db.query(
                "SELECT * FROM " + table + " WHERE id = ?", id);
            if (here.isEmpty()) {
                // New rows get this phone's account id, conflict 0 and a null local_path; media
                // paths are filled in later by adoptLocalPath.
                insertRow(db, table, cols, v, id, null, 0);
                rep.bump(table, 1, 0, 0, 0);
                continue;
            }
            Map<String, Object> ours = here.get(0);
            // the payload cells the incoming row actually carries
            List<String> cells = new ArrayList<String>();
            // Only columns the incoming row carries take part, so a column the exporter left out
            // as NULL neither counts as a difference nor gets overwritten.
            for (String c : payloadCols) if (v.containsKey(c)) cells.add(c);
            // a missing rev counts as 1, a missing deleted as 0
            long ourRev = num(ours.get("rev"), 1);
            long theirRev = num(v.get("rev"), 1);
            boolean ourDeleted = num(ours.get("deleted"), 0) == 1;
            boolean theirDeleted = num(v.get("deleted"), 0) == 1;
            // Both sides are compared over the same cells through payload, where a null cell and a
            // missing one are equal.
            boolean samePayload = payload(ours, cells).equals(payload(v, cells));

            // With ours at rev 4: theirs at rev 4 with identical cells is unchanged, with
            // different cells a conflict; theirs at rev 5 updates; theirs at rev 3 is ignored.
            if (ourRev == theirRev) {
                if (samePayload) {
                    rep.bump(table, 0, 0, 0, 1);             // a replay
                } else {
                    // same id and revision, different content: the row forked
                    resolveConflict(db, table, cols, cells, id, ourRev, ours, v, rep);
                }
            } else if (ourRev > theirRev) {
                rep.bump(table, 0, 0, 0, 1);                 // ours is newer
            } else if (ourDeleted && !theirDeleted) {
                // A newer incoming row would bring a locally deleted record back, so this case is
                // settled as a conflict and not applied.
                resolveConflict(db, table, cols, cells, id, ourRev, ours, v, rep);
            } else {
                // When both are deleted, or theirs is the deletion, a higher incoming rev simply
                // overwrites the carried cells, deleted included.
                updateRow(db, table, cells, v, id);
                rep.bump(table, 0, 1, 0, 0);
            }
        }
    }

    /** The version with the smaller canonical hash wins the id; the other is
     *  kept as a conflict copy. The choice depends only on the two payloads,
     *  not on which phone runs the import. */
    private static void resolveConflict(Db db, String table, String[] cols,
                                        List<String> cells, String id, long rev,
                                        Map<String, Object> ours, Map<String, Object> theirs,
                                        ImportResult rep) throws RoundsException {

        // Digests of equal length compare lexically, so whichever payload hashes lower wins,
        // whichever side is local.
        boolean theirsWins = canonicalHash(theirs, cells).compareTo(
            canonicalHash(ours, cells)) < 0;
        Map<String, Object> win = theirsWins ? theirs : ours;
        Map<String, Object> lose = theirsWins ? ours : theirs;

        // When ours wins the row stays as it is, and only the losing version is written elsewhere.
        if (theirsWins) updateRow(db, table, cells, win, id);
        // the losing version survives in full, as its own row
        boolean kept = storeLoser(db, table, cols, cells, id, rev, lose);
        // Theirs winning with a new copy counts one update and one conflict; ours winning with a
        // new copy counts one conflict; a copy already stored leaves just the update, or one
        // unchanged when ours won.
        rep.bump(table, 0, theirsWins ? 1 : 0, kept ? 1 : 0, (theirsWins || kept) ? 0 : 1);
    }

    /** Every comments row must carry an id that is not blank or repeated, name a
     *  patient that is in this file or on this phone, and carry a non-blank
     *  body. All checked before anything is written. */
    static void validateComments(String table, List<Map<String, Object>> rows,
                                 Set<String> knownPatients) throws RoundsException {
        // A null list passes; importFile always passes a list, empty when the shard is missing.
        if (rows == null) return;
        // seen catches an id repeated within this list only; an id already on the phone is a
        // normal merge target.
        Set<String> seen = new LinkedHashSet<String>();
        for (Map<String, Object> r : rows) {
            String id = str(r.get("id"));
            String patient = str(r.get("patient_id"));
            String body = str(r.get("body"));
            if (id == null || id.isEmpty()) {
                throw new RoundsException("comment_invalid",
                    "a comment row has no id. Nothing was written.");
            }
            if (!seen.add(id)) {
                throw new RoundsException("comment_invalid",
                    "comment " + id + " appears twice in this file. Nothing was written.");
            }
            // The patient id must match a known id exactly, as a string.
            if (patient == null || patient.isEmpty() || !knownPatients.contains(patient)) {
                throw new RoundsException("comment_invalid",
                    "comment " + id + " names patient " + patient
                    + ", which is not a patient in this file or on this phone. Nothing was written.");
            }
            // A body of only whitespace counts as empty.
            if (body == null || body.trim().isEmpty()) {
                throw new RoundsException("comment_invalid",
                    "comment " + id + " has an empty body. Nothing was written.");
            }
        }
    }

    /** Stores the losing version as a conflict row under <id>__c<rev>, or
     *  <id>__c<rev>_<n> when that id is taken by a different payload. Returns
     *  false when an identical copy already exists. */
    private static boolean storeLoser(Db db, String table, String[] cols, List<String> cells,
                                      String id, long rev, Map<String, Object> lose)
            throws RoundsException
    {
        // For id "p7" at rev 3 the copies are tried as "p7__c3", "p7__c3_2", "p7__c3_3" and so on,
        // up to "p7__c3_1000".
        String baseId = id + "__c" + rev;
        // The loser's payload is computed once and compared with each occupied candidate.
        String wanted = payload(lose, cells);
        for (int i = 1; i <= 1000; i++) {
            String candidateId = i == 1 ? baseId : baseId + "_" + i;
            List<Map<String, Object>> there = db.query(
                "SELECT * FROM " + table + " WHERE id = ?", candidateId);
            if (there.isEmpty()) {
                // The copy is flagged conflict 1 and gets this phone's account id; its other
                // columns, rev and deleted included, come from the losing version.
                insertRow(db, table, cols, lose, candidateId, null, 1);
                return true;
            }
            // A copy of the stored row is changed, leaving the query result as it was.
            Map<String, Object> theirs = new LinkedHashMap<String, Object>(there.get(0));
            // re-key the candidate so the payloads compare by content, not by id
            theirs.put("id", lose.get("id"));
            // An identical copy means an earlier import already recorded this conflict, so
            // replaying a file does not pile up duplicates.
            if (wanted.equals(payload(theirs, cells))) {
                // this copy is already stored
                return false;
            }
        }
        // Reached only when all thousand candidate ids hold other payloads.
        throw new RoundsException("too many conflict copies for " + id);
    }

    /** canonicalHash over every payload column of {@code table}. */
    public static String canonicalHashOf(String table, Map<String, Object> row) {
        // Uses every payload column of the table, not just the ones the row carries, so missing
        // columns hash as empty values.
        List<String> payload = new ArrayList<String>();
        for (String c : TABLES.get(table)) if (!NOT_PAYLOAD.contains(c)) payload.add(c);
        return canonicalHash(row, payload);
    }

    /** sha256 hex of canonicalString, UTF-8. */
    static String canonicalHash(Map<String, Object> row, List<String> cells) {
        // Returns 64 lowercase hex characters, which resolveConflict compares as strings.
        return sha256Hex(canonicalString(row, cells).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * "col1=val1\ncol2=val2\n…", columns sorted alphabetically. NULL is the
     * empty string; a Map or List value is written as canonical JSON; any
     * other value as its String.valueOf.
     */
    static String canonicalString(Map<String, Object> row, List<String> cells) {
        // The caller's list is copied before sorting, so its order is left as it was.
        List<String> sorted = new ArrayList<String>(cells);
        Collections.sort(sorted);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < sorted.size(); i++) {
            String c = sorted.get(i);
            Object v = row.get(c);
            // Nested Map and List values become Json.canonical text; strings, numbers and booleans
            // are written with String.valueOf.
            if (v instanceof Map || v instanceof List) v = Json.canonical(v);
            // Null and missing cells both write an empty value, so a null note gives the line
            // "note=".
            String repr = v == null ? "" : String.valueOf(v);
            // Lines are joined by newlines with none after the last, so cells a=1 and b=2 give
            // "a=1\nb=2".
            if (i > 0) out.append('\n');
            out.append(c).append('=').append(repr);
        }
        return out.toString();
    }

    /** canonicalString over every payload column of {@code table}. */
    public static String canonicalStringOf(String table, Map<String, Object> row) {
        List<String> payload = new ArrayList<String>();
        for (String c : TABLES.get(table)) if (!NOT_PAYLOAD.contains(c)) payload.add(c);
        return canonicalString(row, payload);
    }

    /** Sorted-key canonical JSON of the non-null cells, used for equality
     *  comparisons. */
    private static String payload(Map<String, Object> row, List<String> cells) {
        // A TreeMap orders the keys, so the result does not depend on the order of cells.
        Map<String, Object> keep = new TreeMap<String, Object>();
        for (String c : cells) {
            Object v = row.get(c);
            if (v == null) continue;                 // NULL === absent
            if (v instanceof Map || v instanceof List) v = Json.canonical(v);
            keep.put(c, v);
        }
        return Json.canonical(keep);
    }

    // ----------------------------------------------------------- row writes

    /**
     * Inserts every column of the table: id as given, account_id from this
     * phone's account, conflict and local_path from the arguments, and every
     * other column from {@code v}.
     */
    private static void insertRow(Db db, String table, String[] cols,
                                  Map<String, Object> v, String id,
                                  Object localPath, int conflict) {
        // Every column of the table is listed, so a column missing from v is inserted as NULL.
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
        StringBuilder ph = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (int i = 0; i < cols.length; i++) {
            if (i > 0) { sql.append(','); ph.append(','); }
            sql.append(cols[i]); ph.append('?');
            // id, account_id, conflict and local_path come from the arguments or this phone, never
            // from v.
            if (cols[i].equals("id")) args.add(id);
            else if (cols[i].equals("account_id")) args.add(db.accountId());
            else if (cols[i].equals("conflict")) args.add(Long.valueOf(conflict));
            else if (cols[i].equals("local_path")) args.add(localPath);
            else args.add(sqlValue(v.get(cols[i])));
        }
        sql.append(") VALUES (").append(ph).append(')');
        db.exec(sql.toString(), args.toArray());
    }

    /** Writes the given cells: id is the key and never changes; account_id is
     *  set to this phone's own account. */
    private static void updateRow(Db db, String table, List<String> cells,
                                  Map<String, Object> v, String id) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        List<Object> args = new ArrayList<Object>();
        for (int i = 0; i < cells.size(); i++) {
            String c = cells.get(i);
            // The id is the WHERE key and is never rewritten, even when it is among the cells.
            if (c.equals("id")) continue;
            if (c.equals("account_id")) {
                // args.size() counts the SET clauses already written, so commas go only between
                // clauses.
                if (args.size() > 0) sql.append(',');
                sql.append("account_id = ?"); args.add(db.accountId());
            } else {
                if (args.size() > 0) sql.append(',');
                sql.append(c).append(" = ?"); args.add(sqlValue(v.get(c)));
            }
        }
        sql.append(" WHERE id = ?"); args.add(id);
        db.exec(sql.toString(), args.toArray());
    }

    /** Points the media row at the file's name in the media directory, unless
     *  its current local_path already names an existing file. */
    private static void adoptLocalPath(Db db, String mediaId, File f) {
        List<Map<String, Object>> r = db.query("SELECT * FROM media WHERE id = ?", mediaId);
        if (r.isEmpty()) return;                             // file with no row
        // A local_path that names an existing file is kept, so a phone's own copy is not
        // repointed at the imported one.
        Object current = r.get(0).get("local_path");
        if (current != null && !String.valueOf(current).isEmpty()
            && new File(db.mediaDir().getParentFile(), String.valueOf(current)).exists()) return;
        // Stored as "media/<name>", relative to the media directory's parent, the form the app
        // writes and reads and that mediaFile and the check above resolve.
        db.exec("UPDATE media SET local_path = ? WHERE id = ?", "media/" + f.getName(), mediaId);
    }

    // --------------------------------------------------------------- crypto

    /** Seal a zip under the passphrase with pickKdfId(). Fresh salt and IV
     *  each call, so repeated exports of the same data produce different bytes. */
    static byte[] encrypt(byte[] zipBytes, String passphrase) throws RoundsException {
        return encrypt(zipBytes, passphrase, 0);
    }

    /** kdf = 0 means pickKdfId(). */
    static byte[] encrypt(byte[] zipBytes, String passphrase, int kdf) throws RoundsException {
        // Every export is written at the fixed count of 600000, which decrypt's range accepts.
        return encrypt(zipBytes, passphrase, kdf == 0 ? pickKdfId() : kdf, ITERATIONS_SHA1);
    }

    static byte[] encrypt(byte[] zipBytes, String passphrase, int kdf, int iterations) throws RoundsException {
        String algo = kdfAlgorithm(kdf);
        if (algo == null) throw new RoundsException("kdf_unsupported", "unknown key derivation " + kdf);
        try {
            byte[] salt = new byte[SALT_LEN];
            byte[] iv = new byte[IV_LEN];
            // One SecureRandom fills both the salt and the IV.
            SecureRandom rnd = new SecureRandom();
            rnd.nextBytes(salt);
            rnd.nextBytes(iv);

            byte[] key = pbkdf2(passphrase, salt, algo, iterations);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                        new GCMParameterSpec(TAG_LEN * 8, iv));
            byte[] joined = cipher.doFinal(zipBytes);   // ciphertext ++ tag
            // ctLen strips the 16 tag bytes from the end of the cipher output.
            int ctLen = joined.length - TAG_LEN;

            // header: magic, kdf id, iterations, salt, iv, tag; then the ciphertext
            byte[] out = new byte[HEADER_LEN + ctLen];
            int p = 0;
            System.arraycopy(MAGIC, 0, out, p, MAGIC.length);                    p += MAGIC.length;
            // The id is written as one byte, so only ids 0–255 survive the round trip.
            out[p++] = (byte) kdf;
            // The count is stored big-endian: 600000 is 0x000927C0, written as 00 09 27 C0.
            out[p++] = (byte) (iterations >>> 24);
            out[p++] = (byte) (iterations >>> 16);
            out[p++] = (byte) (iterations >>> 8);
            out[p++] = (byte) iterations;
            System.arraycopy(salt, 0, out, p, SALT_LEN);                         p += SALT_LEN;
            System.arraycopy(iv, 0, out, p, IV_LEN);                             p += IV_LEN;
            // The tag is taken from the end of the cipher output and stored ahead of the
            // ciphertext.
            System.arraycopy(joined, ctLen, out, p, TAG_LEN);                    p += TAG_LEN;
            System.arraycopy(joined, 0, out, p, ctLen);
            // The derived key is zeroed once the output is assembled.
            Arrays.fill(key, (byte) 0);
            return out;
        } catch (RoundsException e) {
            throw e;
        } catch (Exception e) {
            throw new RoundsException("could not encrypt the export: " + e.getMessage(), e);
        }
    }

    /** The file's own header selects its KDF and iteration count. An unknown
     *  KDF id raises kdf_unsupported; a tag that does not verify raises
     *  wrong_passphrase. */
    static byte[] decrypt(byte[] file, String passphrase) throws RoundsException {
        // At least one ciphertext byte must follow the 56-byte header.
        if (file == null || file.length <= HEADER_LEN) {
            throw new RoundsException("not_a_rounds_file", "not a .rounds file: too short");
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (file[i] != MAGIC[i]) {
                throw new RoundsException("not_a_rounds_file", "not a .rounds file: wrong header");
            }
        }
        int p = MAGIC.length;
        // & 0xff reads the id byte as 0–255.
        int kdf = file[p++] & 0xff;
        // A count with the top bit set comes out negative here and fails the range check below.
        int iterations =
            ((file[p++] & 0xff) << 24) | ((file[p++] & 0xff) << 16)
          | ((file[p++] & 0xff) << 8)  |  (file[p++] & 0xff);
        // The KDF id and the iteration range are both checked before any derivation, so a bad
        // header costs no PBKDF2 work.
        String algo = kdfAlgorithm(kdf);
        if (algo == null) {
            throw new RoundsException("kdf_unsupported",
                "this file was written with key derivation " + kdf
                + ", which this phone does not have. Nothing was imported.");
        }
        if (iterations < MIN_ITERATIONS || iterations > MAX_ITERATIONS) {
            throw new RoundsException("damaged_file",
                "this file names " + iterations
                + " key derivation rounds, which is not a value this app writes. Nothing was imported.");
        }
        byte[] salt = Arrays.copyOfRange(file, p, p + SALT_LEN);                 p += SALT_LEN;
        byte[] iv = Arrays.copyOfRange(file, p, p + IV_LEN);                     p += IV_LEN;
        byte[] tag = Arrays.copyOfRange(file, p, p + TAG_LEN);                   p += TAG_LEN;
        byte[] ciphertext = new byte[file.length - p];
        System.arraycopy(file, p, ciphertext, 0, ciphertext.length);

        // The tag goes back after the ciphertext because the GCM cipher expects ciphertext
        // followed by tag when decrypting.
        byte[] joined = new byte[ciphertext.length + TAG_LEN];
        System.arraycopy(ciphertext, 0, joined, 0, ciphertext.length);
        System.arraycopy(tag, 0, joined, ciphertext.length, TAG_LEN);

        try {
            byte[] key = pbkdf2(passphrase, salt, algo, iterations);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                        new GCMParameterSpec(TAG_LEN * 8, iv));
            // doFinal checks the tag before returning any plaintext; a failed check throws
            // AEADBadTagException.
            byte[] plain = cipher.doFinal(joined);
            Arrays.fill(key, (byte) 0);
            return plain;
        } catch (AEADBadTagException e) {
            // a wrong passphrase and an altered file look the same here
            throw new RoundsException("wrong_passphrase",
                "wrong passphrase (or the file was altered). Nothing was imported.");
        } catch (NoSuchAlgorithmException e) {
            // Raised when the platform lacks the SecretKeyFactory or cipher algorithm the lookup
            // asks for.
            throw new RoundsException("kdf_unsupported",
                "this phone does not have the key derivation this file uses. Nothing was imported.");
        } catch (Exception e) {
            // Any other failure gets the generic code with the underlying message.
            throw new RoundsException("could not open the file: " + e.getMessage(), e);
        }
    }

    static boolean hasAlgorithm(String algo) {
        try {
            SecretKeyFactory.getInstance(algo);
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /** The algorithm name for a KDF id, or null when the id is unknown. */
    static String kdfAlgorithm(int kdf) {
        // Autoboxes the id; for example 2 returns "PBKDF2WithHmacSHA1".
        return KDF_ALGORITHMS.get(kdf);
    }

    private static byte[] pbkdf2(String passphrase, byte[] salt, String algo, int iterations) throws Exception {
        // The SHA-256 id is always derived by the routine below, so it does not need the platform
        // to offer PBKDF2WithHmacSHA256.
        if ("PBKDF2WithHmacSHA256".equals(algo)) {
            // PBKDF2 with an HMAC-SHA256 PRF over the passphrase's UTF-8 bytes
            byte[] pass = passphrase.getBytes(StandardCharsets.UTF_8);
            try {
                return pbkdf2Sha256(pass, salt, iterations, KEY_BITS / 8);
            } finally {
                // The byte copy of the passphrase is wiped even when derivation throws.
                Arrays.fill(pass, (byte) 0);
            }
        }
        // every other algorithm goes through the platform's SecretKeyFactory
        SecretKeyFactory skf = SecretKeyFactory.getInstance(algo);
        // KEY_BITS is given as the key length, so the factory yields 32 bytes, as the SHA-256 path
        // does.
        PBEKeySpec spec = new PBEKeySpec(
            passphrase.toCharArray(), salt, iterations, KEY_BITS);
        try {
            return skf.generateSecret(spec).getEncoded();
        } finally {
            // clearPassword wipes the spec's char copy of the passphrase.
            spec.clearPassword();
        }
    }

    /**
     * PBKDF2 (RFC 2898) with HMAC-SHA256 as the PRF, written out over raw
     * password bytes. The intermediate buffer is zeroed before returning.
     */
    static byte[] pbkdf2Sha256(byte[] password, byte[] salt, int iterations, int dkLen)
            throws RoundsException {
        try {
            // The HMAC is keyed with the password once; doFinal resets its data but keeps the key,
            // so the one Mac serves every round. SecretKeySpec rejects an empty key, which
            // requirePassphrase rules out.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(password, "HmacSHA256"));
            int hLen = mac.getMacLength();
            // Ceiling division: dkLen 32 with hLen 32 gives one block; dkLen 40 would give two.
            int blocks = (dkLen + hLen - 1) / hLen;
            byte[] dk = new byte[blocks * hLen];
            for (int i = 1; i <= blocks; i++) {
                // U1 is the HMAC of the salt followed by the block index i as a four-byte
                // big-endian integer, counting from 1.
                mac.update(salt);
                mac.update(new byte[] {
                    (byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i });
                byte[] u = mac.doFinal();
                byte[] t = u.clone();
                // Each later U is the HMAC of the one before, XORed into t; with iterations 1 the
                // loop does not run and t is U1.
                for (int j = 1; j < iterations; j++) {
                    u = mac.doFinal(u);
                    for (int k = 0; k < hLen; k++) t[k] ^= u[k];
                }
                // Block i fills bytes (i−1)·hLen onward, so block 1 fills 0..31.
                System.arraycopy(t, 0, dk, (i - 1) * hLen, hLen);
            }
            // The block buffer is cut down to dkLen and then zeroed.
            byte[] out = new byte[dkLen];
            System.arraycopy(dk, 0, out, 0, dkLen);
            Arrays.fill(dk, (byte) 0);
            return out;
        } catch (Exception e) {
            // Any failure, a missing HmacSHA256 provider included, is reported as kdf_unsupported.
            throw new RoundsException("kdf_unsupported",
                "this phone cannot derive a key: " + e.getMessage(), e);
        }
    }

    private static String[] concat(String[] a, String[] b) {
        // Copies a into a longer array, then appends b after it.
        String[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Collects everything the stream yields into memory until a read returns no bytes.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ------------------------------------------------------ host-app schema

    /**
     * Creates the record tables (when they do not already exist) with the
     * columns of TABLES, in order. The listed numeric columns are INTEGER,
     * id is the TEXT primary key, every other column is TEXT. Also creates
     * the patient_id and sha256 indexes.
     */
    public static void createSchema(Db db) {
        // Tables are created in TABLES order with IF NOT EXISTS, so on an existing database
        // nothing changes, even for a table whose columns differ from TABLES.
        for (String table : TABLES.keySet()) {
            StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(table).append(" (");
            String[] cols = TABLES.get(table);
            for (int i = 0; i < cols.length; i++) {
                String c = cols[i];
                if (i > 0) ddl.append(", ");
                // id is the only primary key, and every table uses text ids.
                if (c.equals("id")) {
                    ddl.append("id TEXT PRIMARY KEY");
                } else if (c.equals("rev") || c.equals("synced_rev") || c.equals("deleted") || c.equals("conflict")
                           || c.equals("bytes") || c.equals("age_years") || c.equals("done") || c.equals("slot")
                           || c.equals("card") || c.equals("post") || c.equals("discharge")) {
                    // For example patients.age_years and media.bytes become INTEGER, while
                    // patients.note and entries.vitals_json become TEXT.
                    ddl.append(c).append(" INTEGER");
                } else {
                    ddl.append(c).append(" TEXT");
                }
            }
            db.exec(ddl.append(')').toString());
        }
        // The indexes serve the patient_id and sha256 lookups; IF NOT EXISTS guards each one as
        // well.
        db.exec("CREATE INDEX IF NOT EXISTS ix_entries_patient ON entries(patient_id)");
        db.exec("CREATE INDEX IF NOT EXISTS ix_media_patient ON media(patient_id)");
        db.exec("CREATE INDEX IF NOT EXISTS ix_media_sha ON media(sha256)");
        db.exec("CREATE INDEX IF NOT EXISTS ix_checks_patient ON checks(patient_id)");
        db.exec("CREATE INDEX IF NOT EXISTS ix_slots_patient ON postop_slots(patient_id)");
    }

    // -------------------------------------------------------------- helpers

    private static List<Map<String, Object>> parseJsonl(String table, String text)
            throws RoundsException {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        // The -1 limit keeps trailing empty strings; the newline export writes after the last row
        // leaves one, and the blank-line skip below drops it.
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            // trim also removes a carriage return, so CRLF line endings parse too.
            String line = lines[i].trim();
            if (line.isEmpty()) continue;
            try {
                out.add(Json.parseObject(line));
            } catch (RuntimeException e) {
                // Line numbers start at 1 and count blank lines, so they match a text editor's
                // numbering.
                throw new RoundsException(
                    "records/" + table + ".jsonl line " + (i + 1) + " is not valid JSON");
            }
        }
        return out;
    }

    /** Every non-directory entry the zip holds, by name, read fully. */
    private static Map<String, byte[]> unzip(byte[] zip) throws RoundsException {
        Map<String, byte[]> out = new LinkedHashMap<String, byte[]>();
        try {
            ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip));
            ZipEntry e;
            byte[] buf = new byte[8192];
            // Each member is read to its end into memory; a repeated name overwrites the earlier
            // body in out.
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                int got;
                while ((got = zin.read(buf)) > 0) body.write(buf, 0, got);
                out.put(e.getName(), body.toByteArray());
            }
            zin.close();
        } catch (IOException e) {
            // A zip that cannot be read after the tag verified gets the generic code.
            throw new RoundsException("the archive inside the file is damaged: " + e.getMessage(), e);
        }
        return out;
    }

    private static void putEntry(ZipOutputStream zip, String name, byte[] body) throws IOException {
        ZipEntry e = new ZipEntry(name);
        // a fixed timestamp, not the clock
        e.setTime(0L);
        // With every entry stamped at time 0, the zip bytes depend only on names and contents.
        zip.putNextEntry(e);
        zip.write(body);
        zip.closeEntry();
    }

    /** Where this phone's copy of a media row is: the row's local_path, else
     *  <id><ext> in the media directory, else any file there whose sha256
     *  matches the row's. null when none is found. */
    private static File mediaFile(Db db, Map<String, Object> row) {
        Object lp = row.get("local_path");
        if (lp != null && !String.valueOf(lp).isEmpty()) {
            // local_path ("media/<name>") is resolved against the media directory's parent, the
            // same way adoptLocalPath stores it.
            File f = new File(db.mediaDir().getParentFile(), String.valueOf(lp));
            if (f.isFile()) return f;
        }
        File byIdName = new File(db.mediaDir(), mediaZipName(row));
        if (byIdName.isFile()) return byIdName;
        // The hash scan reads every file in the directory in full until one matches, which makes
        // it the slowest fallback.
        String want = str(row.get("sha256"));
        if (want != null) {
            // listFiles returns null when the directory cannot be listed, and then the scan is
            // skipped.
            File[] all = db.mediaDir().listFiles();
            if (all != null) for (File f : all)
                if (f.isFile() && want.equalsIgnoreCase(sha256Hex(readFile(f)))) return f;
        }
        return null;
    }

    /** <id><ext>: the extension of the original filename, or one chosen by
     *  kind when the filename has none. */
    public static String mediaZipName(Map<String, Object> row) {
        String id = str(row.get("id"));
        String name = str(row.get("filename"));
        String ext = "";
        // The extension keeps its dot: filename "IMG_1.jpeg" gives ".jpeg", so id "m1" becomes
        // "m1.jpeg".
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot >= 0) ext = name.substring(dot);
        // With no dot in the filename, kind picks the extension: "video" gives "m1.mp4", "audio"
        // gives "m1.m4a", anything else "m1.jpg".
        if (ext.isEmpty()) {
            String kind = str(row.get("kind"));
            ext = "video".equals(kind) ? ".mp4" : "audio".equals(kind) ? ".m4a" : ".jpg";
        }
        return id + ext;
    }

    /** A Map or List is stored as JSON text, a Boolean as 1 or 0. */
    private static Object sqlValue(Object v) {
        // Null stays null, so the column is written as SQL NULL.
        if (v == null) return null;
        if (v instanceof Map || v instanceof List) return Json.write(v);
        // Boolean true becomes 1 and false 0, matching the INTEGER flag columns.
        if (v instanceof Boolean) return Long.valueOf(Boolean.TRUE.equals(v) ? 1 : 0);
        return v;
    }

    /**
     * Unlike String.valueOf, keeps null as null, so callers can tell a missing cell from the text
     * "null".
     */
    static String str(Object v) { return v == null ? null : String.valueOf(v); }

    /**
     * A Number is truncated to long and a numeric string is parsed; anything else, including null,
     * "x" or "1.5", gives dflt.
     */
    static long num(Object v, long dflt) {
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) {
            try { return Long.parseLong((String) v); } catch (NumberFormatException e) { return dflt; }
        }
        return dflt;
    }

    static String isoNow() {
        // UTC with a literal Z and seconds precision; a new formatter is made per call because
        // SimpleDateFormat instances are not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    static String sha256Hex(byte[] data) {
        try {
            // Always 64 lowercase hex characters; callers compare with equalsIgnoreCase, so
            // recorded uppercase hashes still match.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // SHA-256 is a required algorithm on every Java platform, so its absence is reported
            // as an unchecked failure.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Failures come out as IllegalStateException, not RoundsException, so callers in export see
     * them as unchecked errors.
     */
    static byte[] readFile(File f) {
        try {
            InputStream in = new FileInputStream(f);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("could not read " + f.getPath() + ": " + e.getMessage(), e);
        }
    }

    private static void writeFile(File f, byte[] data) throws RoundsException {
        File parent = f.getAbsoluteFile().getParentFile();
        // Missing parent folders are created first; a failure there or in the write becomes a
        // RoundsException with the generic code.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new RoundsException("could not create " + parent.getPath());
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            try { out.write(data); } finally { out.close(); }
        } catch (IOException e) {
            throw new RoundsException("could not write " + f.getPath() + ": " + e.getMessage(), e);
        }
    }

    /** Refuses a file whose resolved path is not below {@code dir}. */
    private static void requireInside(File dir, File f, String member) throws RoundsException {
        try {
            // Canonical paths resolve .. segments and symbolic links on both sides before they are
            // compared.
            String base = dir.getCanonicalPath();
            // Ending the base with a separator keeps a sibling folder such as media2 from passing
            // as inside media.
            if (!base.endsWith(File.separator)) base += File.separator;
            // With base /x/media/, the member media/../a.jpg resolves to /x/a.jpg and is refused.
            if (!f.getCanonicalPath().startsWith(base)) {
                throw new RoundsException("damaged_file",
                    "the file is damaged: " + member + " is not a media file name. Nothing was imported.");
            }
        } catch (IOException e) {
            throw new RoundsException("could not resolve " + f.getPath() + ": " + e.getMessage(), e);
        }
    }

    private static void requirePassphrase(String p) throws RoundsException {
        // Null and empty are refused; a passphrase of only whitespace is accepted.
        if (p == null || p.isEmpty()) throw new RoundsException("a passphrase is required");
    }

    private static void safeRollback(Db db) {
        try { db.rollback(); } catch (RuntimeException e) { /* already failing; the original error is reported */ }
    }

    /** The KDF id every export writes by default. */
    static int pickKdfId() {
        // export and encrypt both turn a kdf of 0 into this id.
        return KDF_SHA256;
    }

    // ----------------------------------------------------------------- types

    /** Thrown for every refusal the module makes. {@code code} is a stable
     *  identifier ({@code schema_unsupported | kdf_unsupported |
     *  wrong_passphrase | hospital_mismatch | account_mismatch |
     *  not_a_rounds_file | damaged_file | comment_invalid |
     *  media_hash_mismatch | no_file}), or "error" otherwise. */
    public static final class RoundsException extends Exception {
        /**
         * Callers branch on code; the constructors that take only a message set it to "error".
         */
        public final String code;
        public RoundsException(String msg) { this("error", msg, null); }
        public RoundsException(String msg, Throwable cause) { this("error", msg, cause); }
        public RoundsException(String code, String msg) { this(code, msg, null); }
        public RoundsException(String code, String msg, Throwable cause) {
            super(msg, cause);
            this.code = code;
        }
    }

    /** The export report: that file, that many bytes, that many rows, from
     *  that hospital, under that key derivation. */
    public static final class ExportResult {
        /**
         * bytes is the encrypted file's length; kdf is the kdfLabel text, such as
         * "PBKDF2WithHmacSHA256/600000".
         */
        public final File file;
        public final long bytes;
        public final int patients, entries, mediaRows, mediaFiles, mediaMissing;
        public final String hospitalId, exportedAt, kdf;

        ExportResult(File file, long bytes, int patients, int entries,
                     int mediaRows, int mediaFiles, int mediaMissing,
                     String hospitalId, String exportedAt, String kdf) {
            this.file = file;
            this.bytes = bytes;
            this.patients = patients;
            this.entries = entries;
            this.mediaRows = mediaRows;
            this.mediaFiles = mediaFiles;
            this.mediaMissing = mediaMissing;
            this.hospitalId = hospitalId;
            this.exportedAt = exportedAt;
            this.kdf = kdf;
        }

        @Override public String toString() {
            // Reads file.getPath(), so it needs the non-null file that export always passes.
            return "export: " + file.getPath() + " (" + bytes + " bytes), "
                   + "patients=" + patients + " entries=" + entries
                   + " media=" + mediaRows + " (files " + mediaFiles
                   + ", missing " + mediaMissing + ") hospital=" + hospitalId
                   + " at " + exportedAt + " kdf=" + kdf;
        }
    }

    /** The import report: totals, per-table counts and the file's origin. */
    public static final class ImportResult {
        /**
         * dropped and mediaFilesWritten are totals only, with no per-table slot.
         */
        public int added, updated, conflicts, unchanged, dropped, mediaFilesWritten;
        public String hospitalId, exportedBy, exportedAt;
        /** table -> [added, updated, conflicts, unchanged] */
        public final Map<String, int[]> perTable = new LinkedHashMap<String, int[]>();

        /**
         * Adds to one table's four-slot array, created on first use, and to the matching totals,
         * so the perTable columns always sum to the totals.
         */
        void bump(String table, int add, int upd, int con, int same) {
            int[] r = perTable.get(table);
            if (r == null) { r = new int[4]; perTable.put(table, r); }
            r[0] += add; r[1] += upd; r[2] += con; r[3] += same;
            added += add; updated += upd; conflicts += con; unchanged += same;
        }

        @Override public String toString() {
            // dropped is not part of this summary.
            return "import: added=" + added + " updated=" + updated
                   + " conflicts=" + conflicts + " unchanged=" + unchanged
                   + " mediaFilesWritten=" + mediaFilesWritten;
        }
    }
}
