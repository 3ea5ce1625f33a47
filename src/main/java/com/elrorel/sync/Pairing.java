package com.elrorel.sync;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Carries a sync endpoint between devices as a single QR code.
 *
 * The scheme, the field order and the percent-encoding are fixed, so the same
 * payload always encodes to the same text.
 *
 * Format ({@code v} always first):
 * rounds://join?v=1&amp;h=&lt;host&gt;&amp;p=&lt;port&gt;&amp;c=&lt;code&gt;&amp;hosp=&lt;hospital_id&gt;[&amp;n=&lt;enc name&gt;]
 */
public final class Pairing {

  /**
   * parse compares this for exact equality, so a code whose v is higher or lower is refused as
   * pairing_version before its other fields are read.
   */
  public static final int VERSION = 1;

  /** The only scheme accepted. Anything else is not a Rounds code. */
  public static final String SCHEME = "rounds";
  public static final String HOST_PATH = "join";

  /**
   * Upper-case digits used by enc, so byte 0xE9 is always written %E9 and never %e9, which keeps
   * the encoded text stable; dec accepts either case.
   */
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private Pairing() {}

  /** Everything in a pairing code. */
  public static final class Payload {
    public final int version;
    public final String host;
    public final int port;
    public final String code;
    /** The hospital this endpoint belongs to. */
    public final String hospitalId;
    /** Human-readable, for the line that confirms it. Not identity. */
    public final String hospitalName;

    public Payload(int version, String host, int port, String code, String hospitalId) {
      // The name defaults to empty, which encode treats as absent, so it leaves out the n field.
      this(version, host, port, code, hospitalId, "");
    }

    public Payload(int version, String host, int port, String code,
                   String hospitalId, String hospitalName) {
      this.version = version;
      this.host = host;
      this.port = port;
      this.code = code;
      this.hospitalId = hospitalId;
      // A null name becomes empty, so encode, sameAs and toJson never see null here, and a code
      // without n compares equal to one built without a name.
      this.hospitalName = hospitalName == null ? "" : hospitalName;
    }

    /** The canonical encoding. */
    public String encode() {
      final StringBuilder b = new StringBuilder();
      b.append(SCHEME).append("://").append(HOST_PATH)
          .append("?v=").append(version)
          .append("&h=").append(host)
          .append("&p=").append(port)
          .append("&c=").append(code)
          .append("&hosp=").append(hospitalId);
      // The name goes through enc so spaces, ampersands and non-ASCII letters cannot break the
      // query; St Mary becomes St%20Mary.
      if (!hospitalName.isEmpty()) b.append("&n=").append(enc(hospitalName));
      return b.toString();
    }

    /** {@code host:port} for display when the QR is unreadable. */
    public String address() {
      return host + ":" + port;
    }

    /** Value equality, for answering "is this endpoint already saved?". */
    public boolean sameAs(Payload o) {
      // Compares every field, including the display name, so two codes for the same endpoint that
      // differ only in name count as different.
      return o != null
          && version == o.version
          && port == o.port
          && eq(host, o.host)
          && eq(code, o.code)
          && eq(hospitalId, o.hospitalId)
          && eq(hospitalName, o.hospitalName);
    }

    public Map<String, Object> toJson() {
      // Keys are snake_case, and the LinkedHashMap keeps them in this order; hospital_name is
      // always present, as an empty string when no name was given.
      final Map<String, Object> m = new LinkedHashMap<String, Object>();
      m.put("version", version);
      m.put("host", host);
      m.put("port", port);
      m.put("code", code);
      m.put("hospital_id", hospitalId);
      m.put("hospital_name", hospitalName);
      return m;
    }

    @Override public String toString() {
      // The canonical URI, the same string the QR carries.
      return encode();
    }
  }

  /** Build the payload a host shows, from its running server. */
  public static Payload forServer(SyncServer server, String host) {
    // Throws the unchecked IllegalStateException rather than SyncException; port, code and
    // hospital are read only once the server is known to be running.
    if (server == null || !server.isRunning()) {
      throw new IllegalStateException(
          "the host is not running; start hosting before showing a QR");
    }
    return new Payload(VERSION, host, server.port(), server.code(),
        server.hospitalId(), server.hospitalName());
  }

  public static String encode(Payload p) {
    return p.encode();
  }

  /** Parse a code back into its parts. Throws {@link SyncException} if it isn't one. */
  public static Payload parse(String text) throws SyncException {
    if (text == null) throw malformed("That is not a Rounds code.");
    final String s = text.trim();
    if (!s.startsWith(SCHEME + "://" + HOST_PATH + "?")) {
      throw malformed("That QR is not a Rounds code. Point the camera at the "
          + "host's QR, or type the address and code.");
    }
    final String query = s.substring((SCHEME + "://" + HOST_PATH + "?").length());

    // Fields kept in order; a later duplicate of a key overwrites the earlier one.
    final Map<String, String> f = new LinkedHashMap<String, String>();
    // Each pair needs a non-empty key before its first =. v=1 gives key v and value 1, and a=b=c
    // keeps b=c as the value, while =x or a bare v (indexOf -1) fail. An empty query also fails,
    // because split yields one empty pair.
    for (String pair : query.split("&")) {
      final int eq = pair.indexOf('=');
      if (eq <= 0) throw malformed("That QR is damaged. Ask the host to show it again, or type the address and code.");
      f.put(pair.substring(0, eq), pair.substring(eq + 1));
    }

    // v first: an unusable code must be refused before its other fields are
    // trusted to mean what this reader thinks they mean.
    final String vRaw = f.get("v");
    // A missing v, or a non-numeric one such as v=one, is reported as damaged rather than as a
    // different version.
    if (vRaw == null) {
      throw malformed("That QR is damaged. Ask the host to show it again.");
    }
    final int v;
    try {
      v = Integer.parseInt(vRaw);
    } catch (NumberFormatException e) {
      throw malformed("That QR is damaged. Ask the host to show it again.");
    }
    // A code with v=2 read here gives pairing_version, with both numbers in the message so the
    // user can see which side differs.
    if (v != VERSION) {
      throw new SyncException(
          "pairing_version",
          "That QR comes from a different version of Rounds (" + v + " here, "
              + VERSION + " on this phone). Update both phones, or type the "
              + "address and code.");
    }

    final String host = f.get("h");
    // Accepts letters, digits, dots, colons and hyphens, up to 253 characters. That covers
    // hostnames, IPv4 and unbracketed IPv6 literals; anything with a slash, space, @ or & is
    // refused.
    if (host == null || host.isEmpty() || host.length() > 253
        || !host.matches("[A-Za-z0-9.:\\-]+")) {
      throw malformed("That QR has no usable host address. Ask the host to "
          + "show it again.");
    }
    int port;
    final String pRaw = f.get("p");
    try {
      // A missing p is parsed as the empty string, so an absent port and junk such as p=abc both
      // end in the no-usable-port message.
      port = Integer.parseInt(pRaw == null ? "" : pRaw);
    } catch (NumberFormatException e) {
      throw malformed("That QR has no usable port. Ask the host to show it again.");
    }
    // p=0 or p=70000 parses as a number but is refused here.
    if (port < 1 || port > 65535) {
      throw malformed("That QR has a port outside 1-65535. Ask the host to show it again.");
    }

    final String code = f.get("c");
    // The code must be exactly eight ASCII digits, so 1234567, 123456789 and 1234-5678 all fail,
    // with bad_code rather than pairing_malformed.
    if (code == null || !code.matches("[0-9]{8}")) {
      throw new SyncException("bad_code", SyncException.badCodeMessage());
    }

    final String hospitalId = f.get("hosp");
    // Whether the id is acceptable is decided entirely by Contract.validHospitalId; a failure is
    // reported as pairing_malformed.
    if (!Contract.validHospitalId(hospitalId)) {
      throw malformed("That QR does not name a hospital. Ask the host to show it again.");
    }

    final String nRaw = f.get("n");
    // The name is the only field that is decoded; a missing n yields an empty name, which matches
    // what encode leaves out.
    return new Payload(v, host, port, code, hospitalId, nRaw == null ? "" : dec(nRaw));
  }

  /** Refuse, before anything is pulled or pushed, a payload for another hospital. */
  public static void validate(Payload p, String hospitalId) throws SyncException {
    if (p == null) throw malformed("That is not a Rounds code.");
    // The match is on the id alone, exact and case-sensitive, so a null local id never matches.
    // The name is passed only so the error can say which hospital the code belongs to.
    if (!p.hospitalId.equals(hospitalId)) {
      throw SyncException.hospitalMismatch(p.hospitalName);
    }
  }

  /** Turn a payload into a client for the host it points at. */
  public static SyncClient clientFor(Payload p, String hospitalId) throws SyncException {
    // Validation comes first, so no client is ever built from a code for another hospital.
    validate(p, hospitalId);
    return new SyncClient(p.host, p.port);
  }

  // ------------------------------------------------------------------
  // QR bitmap (encoder)
  // ------------------------------------------------------------------

  /**
   * Render a code as a square QR bit matrix of {@code px} pixels: UTF-8,
   * error correction M, quiet zone 2.
   */
  public static BitMatrix qrMatrix(String text, int px) throws SyncException {
    try {
      final Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
      hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
      hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
      hints.put(EncodeHintType.MARGIN, 2);
      // px is used for both width and height. The writer scales modules to fit and never returns a
      // matrix smaller than the code needs, even when px is smaller.
      return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px, hints);
    } catch (Exception e) {
      // Any failure from the writer, such as text too long for a QR at level M, comes back as a
      // protocol SyncException carrying the writer's message.
      throw new SyncException("protocol",
          "could not build the QR: " + e.getMessage(), e);
    }
  }

  // ------------------------------------------------------------------
  // QR decoder
  // ------------------------------------------------------------------

  /**
   * Decode a code from ARGB pixels of a {@code w} by {@code h} image.
   * Returns the raw text -- the caller decides whether it is a Rounds code.
   */
  public static String decode(int[] argb, int w, int h) throws SyncException {
    try {
      // argb holds w*h pixels in row-major order, the same layout pixels produces. HybridBinarizer
      // turns them into black and white region by region, which copes with uneven lighting.
      final RGBLuminanceSource source = new RGBLuminanceSource(w, h, argb);
      final BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
      final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
      // TRY_HARDER spends more time searching the image. MultiFormatReader is not limited to QR,
      // so any barcode text it finds is returned for parse to judge.
      hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
      return new MultiFormatReader().decode(bitmap, hints).getText();
    } catch (NotFoundException e) {
      throw malformed("No QR in that picture. Hold the camera steadier, or type the address and code.");
    } catch (RuntimeException e) {
      // Other runtime failures, for example a pixel array that does not fit w by h, are reported
      // as an unreadable picture instead of propagating.
      throw malformed("That picture could not be read. Type the address and code instead.");
    }
  }

  /** The bit matrix as ARGB pixels, for drawing it into a Bitmap. */
  public static int[] pixels(BitMatrix m) {
    // Row-major layout: module (x, y) goes to index y*w + x, so in a 3-wide matrix module (1, 2)
    // lands at 7. Set modules become opaque black and all others opaque white.
    final int w = m.getWidth(), h = m.getHeight();
    final int[] px = new int[w * h];
    for (int y = 0; y < h; y++) {
      final int row = y * w;
      for (int x = 0; x < w; x++) {
        px[row + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
      }
    }
    return px;
  }

  // ------------------------------------------------------------------
  // Percent-encoding, pinned: unreserved set only, everything else %XX (UTF-8)
  // ------------------------------------------------------------------

  private static String enc(String s) {
    // Works byte by byte on the UTF-8 form. Unreserved ASCII passes through and every other byte
    // becomes %XX, so é (bytes C3 A9) becomes %C3%A9 and + becomes %2B, never a literal plus.
    final StringBuilder b = new StringBuilder();
    for (byte utf8 : s.getBytes(Contract.UTF8)) {
      // Masking to 0..255 keeps the high bytes of multi-byte characters from going negative, so c
      // >> 4 and c & 0xF always index HEX within 0..15.
      final int c = utf8 & 0xFF;
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
          || c == '-' || c == '.' || c == '_' || c == '~') {
        b.append((char) c);
      } else {
        b.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
      }
    }
    return b.toString();
  }

  private static String dec(String s) {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < s.length(); i++) {
      final char ch = s.charAt(i);
      // A % followed by two hex digits becomes one raw byte. The bytes are decoded as UTF-8 only
      // at the end, so %C3%A9 turns back into é.
      if (ch == '%' && i + 2 < s.length()) {
        try {
          out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
          i += 2;
          continue;
        } catch (NumberFormatException ignored) {
          // Not hex: keep the literal percent.
        }
      }
      // A literal + is read as a space; enc never writes one, so this only affects text that enc
      // did not produce.
      if (ch == '+') {
        out.write(' ');
      } else {
        // Any other character, including an unmatched %, is copied as its own UTF-8 bytes, so the
        // final decode gives it back unchanged.
        final byte[] utf8 = String.valueOf(ch).getBytes(Contract.UTF8);
        out.write(utf8, 0, utf8.length);
      }
    }
    return new String(out.toByteArray(), Contract.UTF8);
  }

  /**
   * Every refusal in parse and decode uses this code, except a wrong version (pairing_version) and
   * a bad pairing code (bad_code).
   */
  private static SyncException malformed(String detail) {
    return new SyncException("pairing_malformed", detail);
  }

  private static boolean eq(String a, String b) {
    // Equality that allows null: two nulls are equal, a null and a value are not.
    return a == null ? b == null : a.equals(b);
  }
}
