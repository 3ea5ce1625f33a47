/*
 * Tests the row store behind the page bridge. It covers saving and listing records per patient,
 * tombstones, canonical JSON columns, and applying rows under the account check. It also covers
 * the user and hospital settings shared with the sync store, checklist and post-op slot rows, and
 * an upgrade from schema version 11. Most tests start the app and read replies as JSON strings. id
 * pulls the row id out of such a reply.
 */
package com.norrezo.rounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.elrorel.sync.android.SyncStores;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

  /**
   * Save and setter calls reply with the written row as JSON, and id takes its "id" field.
   */
  static String id(String json) throws Exception {
    return new JSONObject(json).getString("id");
  }

  @Test public void recordsAreSavedListedPerPatientAndTombstoned() throws Exception {
    App app = App.start();
    String p1 = id(app.page.db_save("patients", "{\"name\":\"Mona\",\"age_years\":\"40\"}"));
    String p2 = id(app.page.db_save("patients", "{\"name\":\"Adel\"}"));
    app.page.db_save("entries", "{\"patient_id\":\"" + p1 + "\",\"phase\":\"preop\",\"entry_date\":\"2026-01-01\"}");
    String late = id(app.page.db_save("entries", "{\"patient_id\":\"" + p1 + "\",\"phase\":\"postop\",\"entry_date\":\"2026-01-03\"}"));
    app.page.db_save("entries", "{\"patient_id\":\"" + p2 + "\",\"phase\":\"preop\"}");

    JSONObject mona = new JSONObject(app.page.db_row("patients", p1));
    // age_years is sent as the string "40" and read back as the number 40.
    assertEquals(40, mona.getInt("age_years"));
    // A saved row takes the current hospital id without being given one.
    assertEquals(app.page.db_hospital(), mona.getString("hospital_id"));
    // db_live with a patient id lists only that patient's entries: 2 of the 3.
    assertEquals(2, new JSONArray(app.page.db_live("entries", p1)).length());
    assertEquals(3, new JSONArray(app.page.db_live("entries")).length());
    // The first entry listed for p1 is the postop one, which has the later entry_date and was
    // saved last.
    assertEquals(late, new JSONArray(app.page.db_entries(p1)).getJSONObject(0).getString("id"));

    JSONObject gone = new JSONObject(app.page.db_tombstone("patients", p2));
    assertEquals(1, gone.getInt("deleted"));
    // Tombstoning moves rev from 1 to 2 and sets deleted = 1. db_live and db_counts then skip the
    // row, while db_all still returns both patients.
    assertEquals(2, gone.getInt("rev"));
    assertEquals(1, new JSONArray(app.page.db_live("patients")).length());
    assertEquals(2, new JSONArray(app.page.db_all("patients")).length());
    assertEquals(1, new JSONObject(app.page.db_counts()).getInt("patients"));
    assertTrue(app.page.db_schema().contains("\"table\":\"sync_log\""));
  }

  @Test public void jsonColumnsAreStoredInCanonicalForm() throws Exception {
    App app = App.start();
    String p = id(app.page.db_save("patients",
        "{\"name\":\"Huda\",\"diagnosis_json\":\"{\\\"b\\\":1,\\\"a\\\":[2,{\\\"d\\\":3,\\\"c\\\":4}]}\"}"));
    // Keys are sorted at every level, including inside arrays. So {"b":1,"a":[2,{"d":3,"c":4}]} is
    // stored as {"a":[2,{"c":4,"d":3}],"b":1}.
    assertEquals("{\"a\":[2,{\"c\":4,\"d\":3}],\"b\":1}",
        new JSONObject(app.page.db_row("patients", p)).getString("diagnosis_json"));
    app.page.db_save("patients", "{\"id\":\"" + p + "\",\"diagnosis_json\":\"not json\"}");
    // Text that does not parse as JSON is kept as given.
    assertEquals("not json", new JSONObject(app.page.db_row("patients", p)).getString("diagnosis_json"));
  }

  @Test public void appliedRowsOfThisAccountAreStoredAndOthersRefused() throws Exception {
    App app = App.start();
    String mine = new JSONObject(app.page.db_user()).getString("account_id");
    assertEquals("{\"ok\":true}", app.page.db_apply("patients",
        "{\"id\":\"pat_1\",\"name\":\"Sara\",\"rev\":4,\"account_id\":\"" + mine + "\"}"));
    // An applied row keeps its own rev, 4 here.
    assertEquals(4, new JSONObject(app.page.db_row("patients", "pat_1")).getInt("rev"));
    assertEquals("{\"error\":\"row from another account refused\"}",
        app.page.db_apply("patients", "{\"id\":\"pat_2\",\"name\":\"Omar\",\"account_id\":\"acct_other\"}"));
    // The refused row is not stored, so db_row returns {}.
    assertEquals("{}", app.page.db_row("patients", "pat_2"));
    app.page.db_apply("patients", "{\"id\":\"pat_3\",\"name\":\"Adel\"}");
    app.page.db_apply("patients", "{\"id\":\"pat_4\",\"name\":\"Nada\",\"account_id\":null}");
    // A missing or null account_id is filled with this account's id.
    assertEquals(mine, new JSONObject(app.page.db_row("patients", "pat_3")).optString("account_id"));
    assertEquals(mine, new JSONObject(app.page.db_row("patients", "pat_4")).optString("account_id"));
  }

  @Test public void theUserAndHospitalAreKeptAndTheSyncStoreServesANewHospital() throws Exception {
    App app = App.start();
    JSONObject me = new JSONObject(app.page.db_user());
    assertTrue(me.getString("id").startsWith("usr_"));
    assertEquals(me.getString("id"), me.getString("created_by"));
    JSONObject renamed = new JSONObject(app.page.db_saveUser(
        "{\"id\":\"" + me.getString("id") + "\",\"name\":\"Dr Nour\",\"joined_at\":\"1999\"}"));
    assertEquals("Dr Nour", renamed.getString("name"));
    // The joined_at sent in the save is ignored and the original value stays. rev goes from 1 to
    // 2.
    assertEquals(me.getString("joined_at"), renamed.getString("joined_at"));
    assertEquals(2, renamed.getInt("rev"));

    app.page.sync_probe();
    app.page.db_setHospitalName("Kasr");
    app.page.db_setHospitalId("hos_01J0000000000000000000000A");
    assertEquals("Kasr", app.page.db_hospital_name());
    assertEquals("hos_01J0000000000000000000000A", app.page.db_hospital());
    // After sync_probe, hospital settings written through the page are the ones SyncStores.get()
    // reports.
    assertEquals("hos_01J0000000000000000000000A", SyncStores.get().hospitalId());
    assertEquals("Kasr", SyncStores.get().hospitalName());
  }

  @Test public void aChecklistItemIsOneRowPerPatientAndKey() throws Exception {
    App app = App.start();
    String p = id(app.page.db_save("patients", "{\"name\":\"Mona\"}"));
    String c = id(app.page.db_setCheck(p, "request_labs", false, ""));
    // Setting the same patient and key again returns the same row id, so the row is updated rather
    // than added.
    assertEquals(c, id(app.page.db_setCheck(p, "request_labs", true, "CBC")));
    JSONObject na = new JSONObject(app.page.db_setCheckState(p, "request_ecg", "na", ""));
    // The "na" state is stored with done "1".
    assertEquals("1", na.getString("done"));
    JSONObject noted = new JSONObject(app.page.db_setCheckNote(p, "funding_route", true, "insurance", "card 7"));
    assertEquals("card 7", noted.getString("payer_note"));
    JSONArray all = new JSONArray(app.page.db_checks(p));
    assertEquals(3, all.length());
    // Three keys give three rows. The row at index 2 is request_labs, the only one with detail
    // "CBC".
    assertEquals("CBC", all.getJSONObject(2).getString("detail"));
  }

  @Test public void aPayerNoteNeedsATickedItemWithAPayerAndIsCut() throws Exception {
    App app = App.start();
    String p = id(app.page.db_save("patients", "{\"name\":\"Mona\"}"));
    // A payer note is refused when the item is unticked or the payer is only a space.
    assertEquals("{\"error\":\"a payer note needs a chosen payer\"}",
        app.page.db_setCheckNote(p, "funding_route", false, "insurance", "note"));
    assertEquals("{\"error\":\"a payer note needs a chosen payer\"}",
        app.page.db_setCheckNote(p, "funding_route", true, " ", "note"));
    StringBuilder longNote = new StringBuilder();
    for (int i = 0; i < 620; i++) longNote.append('x');
    JSONObject r = new JSONObject(app.page.db_setCheckNote(p, "funding_route", true, "cash", longNote.toString()));
    // A 620-character note is cut to 500. A later setCheck without a note keeps the stored 500
    // characters.
    assertEquals(500, r.getString("payer_note").length());
    r = new JSONObject(app.page.db_setCheck(p, "funding_route", true, "cash"));
    assertEquals(500, r.getString("payer_note").length());
  }

  @Test public void postOpSlotsSetOneColumnOfOneRowPerSlot() throws Exception {
    App app = App.start();
    String p = id(app.page.db_save("patients", "{\"name\":\"Mona\"}"));
    String s = id(app.page.db_setSlot(p, 3, "card", true));
    // Calling setSlot again for the same patient and slot number reuses the row and sets one more
    // column. Columns never set read "0".
    JSONObject slot = new JSONObject(app.page.db_setSlot(p, 3, "post", true));
    assertEquals(s, slot.getString("id"));
    assertEquals("1", slot.getString("card"));
    assertEquals("0", slot.getString("discharge"));
    app.page.db_setSlot(p, 1, "discharge", true);
    JSONArray slots = new JSONArray(app.page.db_slots(p));
    assertEquals(2, slots.length());
    // Slot 1 is listed first, even though slot 3 was made first.
    assertEquals("1", slots.getJSONObject(0).getString("slot"));
  }

  @Test public void anUpgradeFromVersion11CreatesTheChangeLogAndKeepsTheRows() throws Exception {
    Phone p = new Phone("old");
    String kept = p.save("patients", "{\"name\":\"Mona\"}");
    File file = new File(p.db.raw().getPath());
    // The Db is closed before the file is opened directly, so the edits are not made under an open
    // connection.
    p.db.close();
    SQLiteDatabase old = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    // These edits make the file look like a version 11 database: no changes table and version 11.
    old.execSQL("DROP TABLE changes");
    old.setVersion(11);
    old.close();
    // A new Phone on the same folder opens the edited file. The row survives, the changes table is
    // back, and the version reads 12.
    Phone again = new Phone("old");
    assertEquals("Mona", again.db.row("patients", kept).getString("name"));
    assertTrue(again.db.schemaInfo().toString().contains("\"table\":\"changes\""));
    assertEquals(12, again.db.raw().getVersion());
  }
}
