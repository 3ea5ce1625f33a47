package com.elrorel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PairingTest {

  static final String HOSP = "hos_01J00000000000000000000000";

  /**
   * The text itself is the assertion message, so a failure shows which code was accepted or
   * mis-coded.
   */
  static void refused(String code, String text) {
    try {
      Pairing.parse(text);
      fail("parsed " + text);
    } catch (SyncException e) {
      assertEquals(text, code, e.code);
    }
  }

  @Test public void aPayloadRoundTripsWithAPercentEncodedName() throws Exception {
    // Spaces become %20, é becomes its UTF-8 bytes %C3%A9, and + becomes %2B, so a decoder cannot
    // read it back as a space.
    Pairing.Payload p = new Pairing.Payload(1, "192.168.49.1", 8770, "01234567", HOSP, "St Mary's & Qasr é+");
    String text = p.encode();
    assertEquals("rounds://join?v=1&h=192.168.49.1&p=8770&c=01234567&hosp=" + HOSP
        + "&n=St%20Mary%27s%20%26%20Qasr%20%C3%A9%2B", text);
    Pairing.Payload back = Pairing.parse(text);
    assertTrue(back.sameAs(p));
    assertEquals("192.168.49.1:8770", back.address());
    // The text survives a full loop through a 200-pixel matrix, its pixel array, and decode.
    assertEquals(text, Pairing.decode(Pairing.pixels(Pairing.qrMatrix(text, 200)),
        Pairing.qrMatrix(text, 200).getWidth(), Pairing.qrMatrix(text, 200).getHeight()));
  }

  @Test public void eachBrokenCodeIsRefusedWithItsReason() {
    String ok = "rounds://join?v=1&h=host&p=8770&c=01234567&hosp=" + HOSP;
    // Each case below changes one field of ok: the scheme, an empty key, a non-numeric or unknown
    // version, a slash in the host, port 0, a seven-digit code, or a short hospital id.
    refused("pairing_malformed", "https://join?v=1");
    refused("pairing_malformed", "rounds://join?v=1&=x");
    refused("pairing_malformed", ok.replace("v=1", "v=one"));
    refused("pairing_version", ok.replace("v=1", "v=2"));
    refused("pairing_malformed", ok.replace("h=host", "h=ho/st"));
    refused("pairing_malformed", ok.replace("p=8770", "p=0"));
    refused("bad_code", ok.replace("c=01234567", "c=1234567"));
    refused("pairing_malformed", ok.replace(HOSP, "hos_1"));
    try {
      // An all-zero pixel array contains no QR code, and decode reports that as pairing_malformed.
      Pairing.decode(new int[100 * 100], 100, 100);
      fail("found a QR in a blank picture");
    } catch (SyncException e) {
      assertEquals("pairing_malformed", e.code);
    }
  }

  @Test public void aCodeOfAnotherHospitalIsRefusedBeforeAClientIsMade() throws Exception {
    Pairing.Payload p = new Pairing.Payload(1, "host", 8770, "01234567", HOSP, "Qasr");
    // A matching hospital yields a client aimed at the payload's host.
    assertEquals("host", Pairing.clientFor(p, HOSP).host());
    try {
      Pairing.clientFor(p, "hos_01J0000000000000000000000B");
      fail("joined another hospital");
    } catch (SyncException e) {
      assertEquals(SyncException.HOSPITAL_MISMATCH, e.code);
      // The user message names the host by the name the payload carried.
      assertTrue(e.userMessage().contains("(the host is 'Qasr')"));
    }
  }
}
