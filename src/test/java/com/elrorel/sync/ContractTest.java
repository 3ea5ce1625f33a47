/*
 * Checks Contract's row validation and canonical hashing, plus the Json helper they depend on. row
 * builds one row that holds the columns of every table and passes validation for any of them, so
 * each test changes a single column and sees that column refused. refused asserts that validateRow
 * throws INVALID_ROW and that the message names the reason. The later tests build rows that differ
 * only in columns or key order that must not count, and compare their canonical text and hashes.
 */
package com.elrorel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ContractTest {

  /**
   * Every id in these rows is a table prefix followed by this ULID.
   */
  static final String ULID = "01J00000000000000000000000";
  static final String PAT = "pat_" + ULID;

  /** A row of the table that passes, with the given columns changed. */
  static Row row(String table, Object... changes) {
    // The row carries every table's columns at once. validRowsOfEveryTablePass shows that
    // validateRow accepts columns a table does not use.
    Row r = new Row();
    r.put("id", Contract.prefixFor(table) + ULID);
    r.put("created_at", "2026-01-01T00:00:00Z");
    r.put("created_by", "usr_" + ULID);
    r.put("created_by_name", "Dr Nour");
    r.put("updated_at", "2026-01-01T00:00:00Z");
    r.put("updated_by", "usr_" + ULID);
    r.put("updated_by_name", "Dr Nour");
    r.put("rev", 1L);
    r.put("synced_rev", 0L);
    r.put("deleted", 0L);
    r.put("conflict", 0L);
    r.put("account_id", "acct_" + ULID);
    r.put("patient_id", PAT);
    r.put("name", "Mona");
    r.put("hospital_id", "hos_" + ULID);
    r.put("phase", "preop");
    r.put("body", "seen");
    r.put("kind", "image");
    r.put("sha256", "ab12000000000000000000000000000000000000000000000000000000000000");
    r.put("key", "request_labs");
    r.put("done", 0L);
    r.put("slot", 3L);
    r.put("card", 0L);
    r.put("post", 1L);
    r.put("discharge", 0L);
    r.put("role", "nurse");
    // changes is read as name/value pairs. A value of Row.class removes the column, because null
    // already means "set to null". For example, ("slot", Row.class) drops slot, and a trailing
    // name with no value throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < changes.length; i += 2) {
      if (changes[i + 1] == Row.class) r.remove(changes[i]);
      else r.put((String) changes[i], changes[i + 1]);
    }
    return r;
  }

  static void refused(String table, String why, Object... changes) {
    try {
      Contract.validateRow(table, row(table, changes));
      // fail throws an AssertionError, which the catch below does not take, so a row that passes
      // fails the test.
      fail(table + " row passed: " + Arrays.toString(changes));
    } catch (SyncException e) {
      assertEquals(SyncException.INVALID_ROW, e.code);
      assertTrue(e.getMessage(), e.getMessage().contains(why));
    }
  }

  @Test public void validRowsOfEveryTablePass() throws Exception {
    for (String t : Contract.TABLES) Contract.validateRow(t, row(t));
    // A patients id may carry a suffix "__c" followed by digits, "_" and digits. Empty sex and
    // null status are both accepted.
    Contract.validateRow("patients", row("patients", "id", PAT + "__c12_3", "sex", "", "status", null));
  }

  @Test public void idsAndAttributionAreChecked() {
    refused("patients", "is not a patients id", "id", "ent_" + ULID);
    // Each of these three suffixes lacks one of the two digit runs, so the id is refused.
    refused("patients", "is not a patients id", "id", PAT + "__c");
    refused("patients", "is not a patients id", "id", PAT + "__c_5");
    refused("patients", "is not a patients id", "id", PAT + "__c2_");
    // This id is refused only because its last character is I.
    refused("patients", "is not a patients id", "id", "pat_01J0000000000000000000000I");
    refused("comments", "has no account_id", "account_id", Row.class);
    refused("users", "rev < 1", "rev", 0L);
    // rev must be a number of at least 1. Text is refused with the same message as 0.
    refused("users", "rev < 1", "rev", "one");
    refused("entries", "has no usr_ author", "created_by", "acct_x");
    refused("entries", "has no author name", "created_by_name", " ");
    refused("media", "deleted must be 0 or 1", "deleted", 2L);
    // A null flag is refused in the same way as an out-of-range one.
    refused("media", "conflict must be 0 or 1", "conflict", null);
  }

  @Test public void eachTableKeepsItsVocabulariesAndRanges() {
    refused("patients", "has no name", "name", "");
    refused("patients", "has no valid hospital_id", "hospital_id", "hos_1");
    refused("patients", "sex must be m or f", "sex", "x");
    refused("patients", "status 'gone'", "status", "gone");
    refused("patients", "list_key 'later'", "list_key", "later");
    refused("entries", "has no valid patient_id", "patient_id", "usr_" + ULID);
    refused("entries", "phase 'icu'", "phase", "icu");
    // An entry_id holding a patient id is refused.
    refused("comments", "has an entry_id that is not an entry", "entry_id", PAT);
    refused("comments", "has no body", "body", " ");
    refused("media", "kind 'photo'", "kind", "photo");
    refused("media", "has no sha256", "sha256", "ab12");
    refused("checks", "key 'request_x'", "key", "request_x");
    refused("checks", "done must be 0 or 1", "done", 2L);
    refused("postop_slots", "slot must be 1 to 10", "slot", 11L);
    // A missing slot gives the same message as slot 11.
    refused("postop_slots", "slot must be 1 to 10", "slot", Row.class);
    refused("postop_slots", "discharge must be 0 or 1", "discharge", 3L);
    refused("users", "role 'admin'", "role", "admin");
  }

  @Test public void canonicalTextLeavesOutLocalColumnsAndSortsKeys() {
    // a and b differ only in local_path, conflict, synced_rev and a null versus an empty note.
    // Their equal canonical texts show that those columns are left out and that null and "" are
    // written alike.
    Row a = row("media", "local_path", "media/a.jpg", "conflict", 1L, "synced_rev", 4L, "note", null);
    Row b = row("media", "note", "");
    assertEquals(Contract.canonicalText(a), Contract.canonicalText(b));
    assertTrue(Contract.canonicalText(a).startsWith("account_id=acct_"));
    assertTrue(!Contract.canonicalText(a).contains("local_path"));
    // rev is part of the hash, so raising it from 1 to 2 changes the hash.
    assertNotEquals(Contract.canonicalHash(a), Contract.canonicalHash(row("media", "rev", 2L)));
  }

  @Test public void equalRowsBuiltInAnotherKeyOrderHashTheSame() {
    Map<String, Object> dx = new LinkedHashMap<String, Object>();
    dx.put("primary", "appendicitis");
    // The nested value is built with keys "primary" then "codes", while b parses it from JSON with
    // the keys sorted. Both must hash the same.
    dx.put("codes", Arrays.<Object>asList(Json.map("icd", "K35", "at", 1L)));
    Row a = row("patients", "diagnosis_json", dx);
    List<String> keys = new ArrayList<String>(a.keySet());
    Collections.reverse(keys);
    Row b = new Row();
    for (String k : keys) b.put(k, a.get(k));
    b.put("diagnosis_json", Json.object("{\"codes\":[{\"at\":1,\"icd\":\"K35\"}],\"primary\":\"appendicitis\"}"));
    assertEquals(Contract.canonicalHash(a), Contract.canonicalHash(b));
    assertNotEquals(Contract.canonicalHash(a), Contract.canonicalHash(row("patients", "diagnosis_json", dx, "age_years", 2.0)));
    // A Double 2.0 and the Long that Json.parse gives for "2" hash differently, so the number's
    // type is part of the hash.
    assertNotEquals(Contract.canonicalHash(row("patients", "age_years", 2.0)),
        Contract.canonicalHash(row("patients", "age_years", Json.parse("2"))));
  }

  @Test public void jsonReadsWholeNumbersAsLongsAndRefusesANonObject() {
    assertEquals(3L, Json.parse("3"));
    assertEquals(2.5, Json.parse("2.5"));
    // canonical sorts the keys, drops whitespace and keeps the escapes for quote and newline.
    assertEquals("{\"a\":[1,null,true,\"x\\\"y\\n\"],\"b\":{}}",
        Json.canonical(Json.object(" {\"b\":{}, \"a\":[1, null, true, \"x\\\"y\\n\"]} ")));
    assertEquals("3", Json.str(Json.object("{\"schema\":3}"), "schema"));
    // num reads a numeric string, "7", as the number 7.
    assertEquals(7L, Json.num(Json.object("{\"n\":\"7\"}"), "n", 0));
    // An array, a bare string, an unclosed object, trailing text and non-JSON are each refused
    // with a RuntimeException.
    for (String bad : new String[]{"[1]", "\"text\"", "{\"a\":1", "{\"a\":1} x", "not json"}) {
      try {
        Json.object(bad);
        fail(bad + " read as an object");
      } catch (RuntimeException expected) {
      }
    }
  }
}
