/*
 * Exercises media through the page bridge. Camera photos and videos are answered by writing the
 * EXTRA_OUTPUT uri and returning RESULT_OK. Sketches and microphone recordings are filed as media
 * rows, and blobs are stored and found by SHA-256. Files under the media URL prefix are served
 * only by plain name. Results of capture come back as scripts calling window.__onPhoto, whose
 * argument shoot parses.
 */
package com.norrezo.rounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

  /**
   * The prefix under which app.load fetches media through the app. The response gives a status
   * code and a mime type.
   */
  static final String MEDIA = "https://appassets.androidplatform.net/media/";

  /** Answers the camera the app started, as a camera app writes its EXTRA_OUTPUT. */
  static JSONObject shoot(App app, byte[] bytes) throws Exception {
    // photo_add or video_add must already have started the camera, or there is no intent to
    // consume.
    Intent camera = shadowOf(app.activity).getNextStartedActivityForResult().intent;
    // The bytes are written through the content resolver at the uri the app chose, so the app
    // finds them where a real capture would leave them. The result intent itself carries no data.
    Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    OutputStream os = app.activity.getContentResolver().openOutputStream(out);
    os.write(bytes);
    os.close();
    shadowOf(app.activity).receiveResult(camera, Activity.RESULT_OK, null);
    // Waits up to 5000 ms for window.__onPhoto. The JSON between the outer parentheses is the
    // callback payload.
    String js = app.awaitJs("window.__onPhoto", 5000);
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }

  static byte[] jpeg(int w, int h) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Compresses a blank ARGB bitmap of w by h pixels as JPEG at quality 90. This gives a real,
    // decodable JPEG of that size.
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    return out.toByteArray();
  }

  @Test public void aCameraPhotoIsFiledWithAThumbnailOpenedAndDeleted() throws Exception {
    App app = App.start();
    String p = RecordsTest.id(app.page.db_save("patients", "{\"name\":\"Mona\"}"));
    // photo_add only starts the camera and replies waiting:true. The media id arrives later
    // through window.__onPhoto.
    assertEquals("{\"ok\":true,\"waiting\":true}", app.page.photo_add(p, "cb"));
    JSONObject r = shoot(app, jpeg(2000, 1500));
    String id = r.getString("media_id");
    JSONObject row = new JSONObject(app.page.db_row("media", id));
    assertEquals("image", row.getString("kind"));
    // Images are filed as media/<id>.jpg, a path relative to the app's files.
    assertEquals("media/" + id + ".jpg", row.getString("local_path"));
    JSONObject thumb = new JSONObject(app.page.photo_get(id));
    // The thumbnail is a JPEG data URL and carries the same name the capture callback reported.
    assertTrue(thumb.getString("thumb").startsWith("data:image/jpeg;base64,"));
    assertEquals(r.getString("name"), thumb.getString("name"));
    app.page.photo_open(id);
    app.idle();
    // photo_open shows a dialog once the main looper is idle.
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("{\"ok\":true}", app.page.photo_delete(id));
    // Deleting leaves a tombstone: the row is still there with deleted = 1.
    assertEquals(1, new JSONObject(app.page.db_row("media", id)).getInt("deleted"));
  }

  @Test public void aVideoIsCopiedIntoTheAppAndPlayed() throws Exception {
    App app = App.start();
    String p = RecordsTest.id(app.page.db_save("patients", "{\"name\":\"Mona\"}"));
    app.page.video_add(p, "cb");
    // The bytes need not be a playable video: the clip is copied as given, and its row hash equals
    // the SHA-256 of those exact bytes.
    byte[] clip = "not really a video".getBytes("UTF-8");
    String id = shoot(app, clip).getString("media_id");
    JSONObject row = new JSONObject(app.page.db_row("media", id));
    assertEquals("video", row.getString("kind"));
    assertEquals(Phone.sha256(clip), row.getString("sha256"));
    // The video is served as <id>.mp4 under the media prefix.
    assertEquals(200, app.load(MEDIA + id + ".mp4").getStatusCode());
    app.page.video_open(id);
    app.idle();
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test public void aSketchIsFiledAsAPictureWithAThumbnail() throws Exception {
    App app = App.start();
    String p = RecordsTest.id(app.page.db_save("patients", "{\"name\":\"Mona\"}"));
    String png = app.page.qr_png("a sketch", 200);
    String id = new JSONObject(app.page.sketch_save(p, png)).getString("media_id");
    assertEquals("image", new JSONObject(app.page.db_row("media", id)).getString("kind"));
    assertTrue(app.page.photo_get(id).startsWith("{\"ok\":true"));
    // media_get returns exactly the string sketch_save was given.
    assertEquals(png, app.page.media_get(id));
  }

  @Test public void aVoiceNoteIsRecordedReadAdoptedAndServed() throws Exception {
    App app = App.start();
    String p = RecordsTest.id(app.page.db_save("patients", "{\"name\":\"Mona\"}"));
    assertTrue(app.page.rec_available().startsWith("{\"ok\":true"));
    // The notification permission asked at launch is not the microphone's: the page hears nothing.
    ShadowActivity.PermissionsRequest launch = shadowOf(app.activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, launch.requestedPermissions[0]);
    app.activity.onRequestPermissionsResult(launch.requestCode, launch.requestedPermissions,
        new int[]{PackageManager.PERMISSION_GRANTED});
    app.idle();
    assertFalse(String.valueOf(shadowOf(app.web).getLastEvaluatedJavascript()).startsWith("window.__onMicGrant"));
    // Without RECORD_AUDIO, rec_start refuses with reason "denied". rec_ensure then requests the
    // permission and reports it as pending.
    assertEquals("{\"ok\":false,\"reason\":\"denied\"}", app.page.rec_start());
    assertEquals("{\"ok\":false,\"pending\":true}", app.page.rec_ensure());
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // The permission is granted on the application first, so the app's check after the result sees
    // it. The result is then delivered with request code 7.
    app.activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.RECORD_AUDIO},
        new int[]{PackageManager.PERMISSION_GRANTED});
    assertEquals("window.__onMicGrant && window.__onMicGrant(true)", app.awaitJs("window.__onMicGrant", 1000));

    assertEquals("{\"ok\":true}", app.page.rec_start());
    // A second start while recording is refused as "busy".
    assertEquals("{\"ok\":false,\"reason\":\"busy\"}", app.page.rec_start());
    // The microphone's sound, written where the recorder writes.
    File out = ReflectionHelpers.getField(app.activity, "recFile");
    FileOutputStream fo = new FileOutputStream(out);
    fo.write("the patient is stable".getBytes("UTF-8"));
    fo.close();
    JSONObject stopped = new JSONObject(app.page.rec_stop());
    String name = stopped.getString("path");
    // rec_read returns the recording as base64 with no line breaks.
    assertEquals(Base64.encodeToString("the patient is stable".getBytes("UTF-8"), Base64.NO_WRAP), app.page.rec_read(name));
    // A loose recording is already served under the media prefix as audio/mp4, before it is
    // adopted.
    assertEquals("audio/mp4", app.load(MEDIA + name).getMimeType());

    JSONObject adopted = new JSONObject(app.page.media_adopt(name, p, ""));
    assertEquals("audio", new JSONObject(app.page.db_row("media", adopted.getString("media_id"))).getString("kind"));
    assertEquals(200, app.load(adopted.getString("url")).getStatusCode());
    // After adoption the loose recording is gone: rec_read returns an empty string, and a further
    // rec_stop reports "idle".
    assertEquals("", app.page.rec_read(name));
    assertEquals("{\"ok\":false,\"reason\":\"idle\"}", app.page.rec_stop());
  }

  @Test public void mediaBlobsArePutByHashAndFoundAgain() throws Exception {
    App app = App.start();
    byte[] blob = "blob bytes".getBytes("UTF-8");
    String b64 = Base64.encodeToString(blob, Base64.NO_WRAP), sha = Phone.sha256(blob);
    // media_put compares the given hash with the hash of the decoded bytes. On a mismatch it
    // stores nothing, so media_has still says false.
    assertEquals("{\"ok\":false,\"error\":\"hash mismatch\"}", app.page.media_put(b64, Phone.sha256(new byte[1])));
    assertEquals("{\"ok\":false}", app.page.media_has(sha));
    // The hash matches regardless of case. The reply gives the lower-case hash and the byte count,
    // 10 for "blob bytes".
    assertEquals("{\"ok\":true,\"sha256\":\"" + sha + "\",\"bytes\":10}", app.page.media_put(b64, sha.toUpperCase()));
    assertEquals("{\"ok\":true}", app.page.media_has(sha));
    assertEquals(b64, app.page.media_get(sha));
    String p = RecordsTest.id(app.page.db_save("patients", "{\"name\":\"Mona\"}"));
    String sketch = new JSONObject(app.page.sketch_save(p, app.page.qr_png("x", 64))).getString("media_id");
    String sketchSha = new JSONObject(app.page.db_row("media", sketch)).getString("sha256");
    // media_hashes lists only the sketch's hash, not the blob put above.
    assertEquals(new JSONArray().put(sketchSha).toString(), app.page.media_hashes());
    // media_get accepts either a media row id or a hash and returns the same bytes for both.
    assertEquals(app.page.media_get(sketch), app.page.media_get(sketchSha));
  }

  @Test public void mediaUrlsServeOnlyPlainNamesInsideTheMediaFolders() throws Exception {
    App app = App.start();
    app.page.db_save("patients", "{\"name\":\"Mona\"}");
    // An empty file in the app's files folder, outside media, which the requests below try to
    // reach.
    File secret = new File(app.activity.getFilesDir(), "secret.m4a");
    new FileOutputStream(secret).close();
    // Encoded and plain parent steps, a nested path, an empty name and an unknown name each get
    // 404.
    assertEquals(404, app.load(MEDIA + "..%2Fsecret.m4a").getStatusCode());
    assertEquals(404, app.load(MEDIA + "../secret.m4a").getStatusCode());
    assertEquals(404, app.load(MEDIA + "x/y.jpg").getStatusCode());
    assertEquals(404, app.load(MEDIA).getStatusCode());
    assertEquals(404, app.load(MEDIA + "none.jpg").getStatusCode());
  }
}
