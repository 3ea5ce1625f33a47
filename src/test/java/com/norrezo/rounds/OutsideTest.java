/*
 * Checks the app's calls to outside services, which OutsideServices is installed once per class to
 * answer. Transcription through either of two providers returns text or an error to the page via
 * window.__onTranscript. said sends one fixed base64 audio clip and waits up to 20000 ms for that
 * callback. http_post_json posts to the report server and refuses the other host and the plain
 * http URL tried here.
 */
package com.norrezo.rounds;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import outside.OutsideServices;

@RunWith(RobolectricTestRunner.class)
public class OutsideTest {

  @BeforeClass public static void install() throws Exception {
    OutsideServices.install();
  }

  static String said(App app, String provider, String key) throws Exception {
    String audio = Base64.encodeToString("blood pressure 120 over 80".getBytes("UTF-8"), Base64.NO_WRAP);
    // "cb7" comes back as the first argument of window.__onTranscript, so the page can match the
    // reply to its request.
    app.page.transcribe(audio, "audio/mp4", key, "ar", "cb7", provider);
    return app.awaitJs("window.__onTranscript", 20000);
  }

  @Test public void transcribeAnswersThePageThroughEitherProvider() throws Exception {
    App app = App.start();
    String text = "window.__onTranscript && window.__onTranscript(\"cb7\",{\"ok\":true,\"text\":\"blood pressure 120 over 80\"})";
    // Both providers must produce the identical callback script for the same clip.
    assertEquals(text, said(app, "deepgram", "dg-key"));
    assertEquals(text, said(app, "gemini", "gm-key"));
  }

  @Test public void transcribeWithARefusedKeyAnswersNotOk() throws Exception {
    App app = App.start();
    // With an empty key the first provider's refusal is passed on whole: its status 401 and the
    // JSON body, escaped inside the error string.
    assertEquals("window.__onTranscript && window.__onTranscript(\"cb7\",{\"ok\":false,\"error\":"
        + "\"401 {\\\"err_code\\\":\\\"INVALID_AUTH\\\",\\\"err_msg\\\":\\\"Invalid credentials.\\\"}\"})",
        said(app, "deepgram", ""));
    // Only the {"ok":false part after the callback id is compared for the second provider.
    assertEquals("{\"ok\":false", said(app, "gemini", "").replaceAll(".*,(\\{\"ok\":false).*", "$1"));
  }

  @Test public void aReportIsPostedOnlyToTheReportServer() throws Exception {
    App app = App.start();
    assertEquals("{\"ok\":true,\"body\":\"{\\\"ward\\\":\\\"5\\\"}\"}",
        app.page.http_post_json("https://rounds-report.example/v1/report", "{\"ward\":\"5\"}"));
    // The body comes back exactly as it was sent, whitespace and newlines included.
    assertEquals("{\"ok\":true,\"body\":\"{\\n  \\\"ward\\\": \\\"5\\\"\\n}\"}",
        app.page.http_post_json("https://rounds-report.example/v1/report", "{\n  \"ward\": \"5\"\n}"));
    assertEquals("{\"error\":\"host not allowed\"}", app.page.http_post_json("https://api.deepgram.com/v1/listen", "{}"));
    assertEquals("{\"error\":\"host not allowed\"}", app.page.http_post_json("http://rounds-report.example/", "{}"));
  }
}
