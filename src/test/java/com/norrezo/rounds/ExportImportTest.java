/*
 * Tests the export bundle from end to end. The first test exports through the page bridge and
 * imports the file twice on a second Phone tied to the same account and hospital, checking counts
 * and that the repeat changes nothing. The second drives the import picker with a wrong
 * passphrase, then a cancel, then a good file. Both build the receiving side with sameAccount.
 * pick answers the document picker and reads the page callback's payload.
 */
package com.norrezo.rounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rounds.RoundsModule;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

  /** A phone of the same account and hospital as the app, with none of its rows. */
  static Phone sameAccount(App app) throws Exception {
    Phone b = new Phone("b");
    // The account id is taken from the app's own user row, and the hospital id from the app, so
    // both phones share one account and hospital.
    JSONObject me = new JSONObject(app.page.db_user());
    b.db.setMeta("account_id", me.getString("account_id"));
    b.db.setHospitalId(app.page.db_hospital());
    return b;
  }

  static JSONObject pick(App app, Uri file) throws Exception {
    // Each call consumes the next started activity, so every pick must follow exactly one
    // exp_import and app.idle. A null file answers RESULT_CANCELED with no data intent.
    Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    shadowOf(app.activity).receiveResult(picker, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
        file == null ? null : new Intent().setData(file));
    // The outcome reaches the page as a script calling window.__onImport(...). The JSON between
    // the first '(' and the last ')' is the result object.
    String js = app.awaitJs("window.__onImport", 20000);
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }

  @Test public void anExportImportsOnAnotherPhoneOfTheAccountOnce() throws Exception {
    App app = App.start();
    String p = RecordsTest.id(app.page.db_save("patients", "{\"name\":\"Mona\"}"));
    app.page.db_save("entries", "{\"patient_id\":\"" + p + "\",\"phase\":\"preop\"}");
    app.page.db_save("comments", "{\"patient_id\":\"" + p + "\",\"body\":\"seen\"}");
    app.page.sketch_save(p, app.page.qr_png("sketch", 64));
    JSONObject ex = new JSONObject(app.page.exp_export("secret pass"));
    assertTrue(ex.toString(), ex.getBoolean("ok"));
    assertEquals(1, ex.getInt("patients"));
    assertEquals(1, ex.getInt("media"));
    String name = ex.getString("file");
    assertTrue(name.matches("rounds-\\d{8}-[0-9a-f]{6}\\.rounds"));

    Phone b = sameAccount(app);
    File bag = new File(app.activity.getCacheDir(), "exports/" + name);
    RoundsModule.ImportResult first = RoundsModule.importFile(b.adapter(), bag, "secret pass");
    // added counts every row the bundle carries: five here, all new on the second phone. The
    // sketch's bytes count as one media file written.
    assertEquals(5, first.added);
    assertEquals(1, first.mediaFilesWritten);
    assertEquals("Mona", b.db.row("patients", p).getString("name"));
    RoundsModule.ImportResult again = RoundsModule.importFile(b.adapter(), bag, "secret pass");
    // Importing the same bundle again is idempotent: all five rows land in unchanged, and none is
    // added, updated or in conflict.
    assertEquals(0, again.added + again.updated + again.conflicts);
    assertEquals(5, again.unchanged);
  }

  @Test public void theImportPickerMergesTheChosenFile() throws Exception {
    App app = App.start();
    Phone b = sameAccount(app);
    String p = b.save("patients", "{\"name\":\"Adel\"}");
    byte[] pic = "a sketch".getBytes("UTF-8");
    b.picture(p, pic);
    File bag = new File(b.media.getParentFile(), "b.rounds");
    // The bundle is written by RoundsModule.export straight from the second phone's adapter with
    // passphrase "pw", not through the page.
    RoundsModule.export(b.adapter(), "pw", bag);

    app.page.exp_import("wrong");
    app.idle();
    JSONObject refused = pick(app, Uri.fromFile(bag));
    // A wrong passphrase is only reported after a file is chosen, as the code "wrong_passphrase".
    assertEquals("wrong_passphrase", refused.getString("code"));
    app.page.exp_import("pw");
    app.idle();
    assertEquals(true, pick(app, null).getBoolean("cancelled"));
    app.page.exp_import("pw");
    app.idle();
    JSONObject done = pick(app, Uri.fromFile(bag));
    assertTrue(done.toString(), done.getBoolean("ok"));
    assertEquals(2, done.getInt("added"));
    // Two rows are added: the patient, and the media row that picture writes twice under one id.
    // One row of the bundle is reported as dropped.
    assertEquals(1, done.getInt("dropped"));
    assertEquals("Adel", new JSONObject(app.page.db_row("patients", p)).getString("name"));
    // The picture's bytes arrive as well: the app's media store now answers for their SHA-256.
    assertEquals("{\"ok\":true}", app.page.media_has(Phone.sha256(pic)));
  }
}
