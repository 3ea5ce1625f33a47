/*
 * Two Sessions built from one random 32-byte root act as phone and host. The test seals three
 * client-to-server frames and opens them out of order. Once a frame has opened, that frame and any
 * earlier one count as replays. A flipped bit or a different label gives DECRYPT_FAILED, and a
 * failed open does not use up the frame. The last line checks the server-to-client direction.
 */
package com.elrorel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SyncCryptoTest {

  static void refused(String code, SyncCrypto.Session s, byte[] frame) {
    try {
      s.openC2S(frame, "push");
      fail("opened a frame that should give " + code);
    } catch (SyncException e) {
      assertEquals(code, e.code);
    }
  }

  @Test public void framesOpenOnceInOrderAndOnlyUntouched() throws Exception {
    byte[] root = SyncCrypto.random(32);
    SyncCrypto.Session phone = new SyncCrypto.Session(root), host = new SyncCrypto.Session(root);
    byte[] first = phone.sealC2S("one".getBytes("UTF-8"), "push");
    byte[] second = phone.sealC2S("two".getBytes("UTF-8"), "push");
    byte[] third = phone.sealC2S("three".getBytes("UTF-8"), "push");
    assertEquals("two", new String(host.openC2S(second, "push"), "UTF-8"));
    // Opening second has moved the host past first as well, so both are refused as REPLAY.
    refused(SyncException.REPLAY, host, second);
    refused(SyncException.REPLAY, host, first);
    byte[] tampered = third.clone();
    tampered[tampered.length - 1] ^= 1;
    refused(SyncException.DECRYPT_FAILED, host, tampered);
    try {
      host.openC2S(third, "pull");
      fail("a frame opened under another label");
    } catch (SyncException e) {
      assertEquals(SyncException.DECRYPT_FAILED, e.code);
    }
    // third still opens after the tampered and wrongly labelled attempts, so a failed open does
    // not advance the host's counter.
    assertEquals("three", new String(host.openC2S(third, "push"), "UTF-8"));
    assertEquals("back", new String(phone.openS2C(host.sealS2C("back".getBytes("UTF-8"), "push"), "push"), "UTF-8"));
  }
}
