/*
 * Speaks a small HTTP/1.1 dialect over raw sockets to a sync host, opening one connection per
 * call. The handshake first runs info, which is cached, then either hello with the pairing code or
 * deviceHello with a stored id and token. Both leave the session key and sid that pull, push and
 * the media transfers require, and hello also stores the device id and token that devices and
 * revokeDevice send. JSON exchanges go through request, which buffers the whole reply, while media
 * is streamed frame by frame by download and upload. Host names and ids learned along the way are
 * kept in fields and read back through getters.
 */
package com.elrorel.sync;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One phone-side sync session against a host.
 *
 * The cryptography is {@link SyncCrypto} and the frame layouts are {@link SyncWire}.
 * Every call opens its own connection.
 */
public final class SyncClient {

	private final String host;
	private final int port;

	/**
	 * Filled from info, hello or deviceHello; stays empty until one of them supplies a value, and
	 * is never null.
	 */
	private String hostDeviceName = "";
	private String hostHospitalName = "";
	private String hostHospitalId = "";
	private String deviceId = "";
	private String deviceToken = "";
	/**
	 * Cached reply of info; null until the first successful fetch, after which info never contacts
	 * the host again.
	 */
	private Map<String, Object> info;
	/**
	 * Set only by hello or deviceHello; requireSession refuses bulk and media calls while this or
	 * sid is null.
	 */
	private SyncCrypto.Session session;
	private String sid;

	public SyncClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String host() {
		return host;
	}

	public int port() {
		return port;
	}

	public String hostDeviceName() {
		return hostDeviceName;
	}

	public String hostHospitalName() {
		return hostHospitalName;
	}

	// --- handshake ---------------------------------------------------------------

	/** {@code GET /sync/info} — no session, no hospital id, no proof. */
	public Map<String, Object> info() throws IOException {
		// Only the first call goes to the host; a non-200 reply throws before anything is cached,
		// so a later call tries again.
		if (info == null) {
			final Resp r = request("GET", "/sync/info", null, null, 8000);
			if (r.status != 200)
				throw new IOException("host answered " + r.status + " to /sync/info");
			info = Json.object(new String(r.body, Contract.UTF8));
			final String dn = Json.str(info, "device_name");
			if (dn != null)
				hostDeviceName = dn;
		}
		return info;
	}

	public String hostHospitalId() {
		return hostHospitalId;
	}

	/**
	 * Compares the host's {@code hospital_fp} against our own fingerprint.
	 * Raises {@code hospital_mismatch} before a hospital id is ever sent.
	 */
	public void checkHospital(String hospitalId) throws IOException, SyncException {
		final Map<String, Object> info = info();
		// Host id and name are stored before the comparison so the mismatch error can name the
		// host's hospital; a missing field becomes "" through str.
		hostHospitalId = str(Json.str(info, "host_hospital_id"));
		hostHospitalName = str(Json.str(info, "host_hospital_name"));
		final String announced = Json.str(info, "hospital_fp");
		final String mine = Contract.hospitalFingerprint(hospitalId);
		// Only fingerprints are compared here, and the plain hospital id is sent later, in hello.
		// A host that announces no fingerprint fails the same way as a mismatched one.
		if (announced == null || !announced.equals(mine))
			throw SyncException.hospitalMismatch(hostHospitalName.isEmpty() ? null : hostHospitalName);
		final String schema = Json.str(info, "schema");
		// An absent schema is accepted; only a present value other than Contract.SCHEMA fails.
		if (schema != null && !schema.equals(String.valueOf(Contract.SCHEMA)))
			throw new SyncException("schema_mismatch",
					"host schema " + schema + " is not " + Contract.SCHEMA);
	}

	/**
	 * Prove you typed the code, take a session.
	 */
	public void hello(String code, String hospitalId, String deviceName) throws IOException, SyncException {
		final Map<String, Object> info = info();
		final String saltHex = Json.str(info, "salt");
		if (saltHex == null)
			throw new SyncException("protocol", "host sent no salt");
		// The salt is used twice: as the PBKDF2 salt for the code-derived key and again as the
		// HKDF salt for the session key below.
		final byte[] salt = SyncCrypto.unhex(saltHex);
		final byte[] key = SyncCrypto.pbkdf2(code, salt);

		final String clientNonce = SyncCrypto.hex(SyncCrypto.random(16));
		// The proof binds the code-derived key to this salt, a fresh client nonce and the hospital
		// id, so it does not match any other nonce or hospital.
		final String proof = SyncCrypto.hex(SyncCrypto.hmac(key, "hello|" + saltHex + "|" + clientNonce
				+ "|" + hospitalId));

		final Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("client_nonce", clientNonce);
		body.put("hospital_id", hospitalId);
		body.put("device_name", deviceName);
		body.put("proof", proof);

		final Resp r = request("POST", "/sync/hello", null, Json.write(body).getBytes(Contract.UTF8), 30000);
		final Map<String, Object> reply = Json.object(new String(r.body, Contract.UTF8));
		// The HTTP status is not consulted here; success is judged by the reply's ok flag, and
		// hospital_mismatch keeps its dedicated exception carrying the host's hospital name.
		if (!Json.bool(reply, "ok")) {
			final String err = Json.str(reply, "error");
			final String errorText = Json.str(reply, "error_text");
			if ("hospital_mismatch".equals(err))
				throw SyncException.hospitalMismatch(Json.str(reply, "host_hospital_name"));
			throw new SyncException(err != null ? err : "protocol",
					errorText != null ? errorText : "the host refused");
		}
		// Prove we are talking to the machine with the code.
		final byte[] expected = SyncCrypto.hmac(key, "ok|" + clientNonce);
		// The host must answer with HMAC(key, "ok|" + clientNonce); a match shows it derived the
		// same key from the code.
		if (!SyncCrypto.equal(expected, SyncCrypto.unhex(Json.str(reply, "server_proof"))))
			throw new SyncException("protocol", "the host could not prove it knows the code");

		// The session key mixes both nonces into the HKDF info string; the server nonce passes
		// through unhex and hex so the string uses this client's own hex encoding of those bytes.
		final byte[] skey = SyncCrypto.hkdf(key, salt,
				"rounds-sync-v1" + "|" + clientNonce + "|"
						+ SyncCrypto.hex(SyncCrypto.unhex(Json.str(reply, "server_nonce"))));
		session = new SyncCrypto.Session(skey);
		sid = Json.str(reply, "sid");
		// Reply fields overwrite earlier values only when present; defaultIfNull otherwise keeps
		// what info supplied.
		hostDeviceName = defaultIfNull(Json.str(reply, "host_device_name"), hostDeviceName);
		hostHospitalName = defaultIfNull(Json.str(reply, "host_hospital_name"), hostHospitalName);
		// Keep the token; the next connection can then arrive with no code at all.
		deviceId = defaultIfNull(Json.str(reply, "device_id"), deviceId);
		deviceToken = defaultIfNull(Json.str(reply, "device_token"), deviceToken);
	}

	/**
	 * This phone's enrolled identity, or "" before pairing.
	 */
	public String deviceId() {
		return deviceId;
	}

	public String deviceToken() {
		return deviceToken;
	}

	/**
	 * Handshake with an enrolled device id and token instead of the pairing code.
	 */
	public void deviceHello(String deviceId, String deviceToken, String deviceName)
			throws IOException, SyncException {
		// info is still fetched or reused here to pick up the host's hospital name and id, which
		// this method does not read from the handshake reply.
		final Map<String, Object> info = info();
		final String hn = Json.str(info, "host_hospital_name");
		if (hn != null)
			hostHospitalName = hn;
		final String hid = Json.str(info, "host_hospital_id");
		if (hid != null)
			hostHospitalId = hid;

		final String clientNonce = SyncCrypto.hex(SyncCrypto.random(16));
		final Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("client_nonce", clientNonce);
		body.put("device_name", deviceName);

		final Map<String, String> headers = new LinkedHashMap<String, String>();
		// The device identity travels as id:token in a header instead of a proof, and the body
		// carries only the nonce and name.
		headers.put("X-Rounds-Device", deviceId + ":" + deviceToken);

		final Resp r = request("POST", "/sync/device/hello", headers,
				Json.write(body).getBytes(Contract.UTF8), 30000);
		final Map<String, Object> reply = Json.object(new String(r.body, Contract.UTF8));

		// Unlike hello, both a non-200 status and a false ok count as refusal; SyncCoordinator
		// treats the code device_unknown as its cue to fall back to the pairing code.
		if (r.status != 200 || !Json.bool(reply, "ok")) {
			final String err = Json.str(reply, "error");
			final String errorText = Json.str(reply, "error_text");
			throw new SyncException(err != null ? err : "protocol",
					errorText != null ? errorText : "the host refused this device");
		}

		final String serverNonce = Json.str(reply, "server_nonce");
		// This session key comes from the token and both nonces through SyncCrypto, not from the
		// pairing code, so no salt is involved.
		final byte[] dev = SyncCrypto.deviceKey(deviceToken);
		final byte[] skey = SyncCrypto.deviceRoot(dev, clientNonce, serverNonce);

		session = new SyncCrypto.Session(skey);
		sid = Json.str(reply, "sid");
		// Stored only after the host accepted them, so a refused identity never replaces the one
		// kept from an earlier hello.
		this.deviceId = deviceId;
		this.deviceToken = deviceToken;
		this.hostDeviceName = defaultIfNull(Json.str(reply, "host_device_name"), hostDeviceName);
	}

	/** The host's paired-device table. */
	@SuppressWarnings("unchecked")
	public List<Object> devices() throws IOException, SyncException {
		// These management calls authenticate with the stored id:token header rather than the
		// session, so they need a token stored by hello or deviceHello.
		if (deviceToken.isEmpty())
			throw new SyncException("no_session", "this phone has not paired yet");
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("X-Rounds-Device", deviceId + ":" + deviceToken);
		final Resp r = request("GET", "/sync/devices", headers, null, 15000);
		final Map<String, Object> reply = Json.object(new String(r.body, Contract.UTF8));
		if (r.status != 200)
			throw new SyncException(Json.str(reply, "error") != null ? Json.str(reply, "error") : "protocol",
					Json.str(reply, "error_text") != null ? Json.str(reply, "error_text") : "the host refused");
		final Object d = reply.get("devices");
		// A reply without a devices array yields an empty list rather than null.
		return d instanceof List ? (List<Object>) d : new ArrayList<Object>();
	}

	/** Revoke a device by id. Returns whether the host accepted it. */
	public boolean revokeDevice(String targetId) throws IOException, SyncException {
		if (deviceToken.isEmpty())
			throw new SyncException("no_session", "this phone has not paired yet");
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("X-Rounds-Device", deviceId + ":" + deviceToken);
		final Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("device_id", targetId);
		final Resp r = request("POST", "/sync/device/revoke", headers,
				Json.write(body).getBytes(Contract.UTF8), 15000);
		final Map<String, Object> reply = Json.object(new String(r.body, Contract.UTF8));
		// Refusal is reported as false, not thrown; only transport failures raise here.
		return r.status == 200 && Json.bool(reply, "ok");
	}

	// --- bundles -----------------------------------------------------------------

	/** Ask for the host's bundle; the sealed request body is an empty object. */
	public Map<String, Object> pull() throws IOException, SyncException {
		requireSession();
		// AAD_PULL is passed to both sealC2S and openS2C, tying request and reply to this
		// endpoint; push uses AAD_PUSH the same way.
		final byte[] sealed = session.sealC2S("{}".getBytes(Contract.UTF8), SyncWire.AAD_PULL);
		final Resp r = request("POST", "/sync/pull", sidHeader(), sealed, 120000);
		// Error bodies are not sealed; errorFrom reads them as plain JSON.
		if (r.status != 200)
			throw errorFrom(r);
		return Json.object(new String(session.openS2C(r.body, SyncWire.AAD_PULL), Contract.UTF8));
	}

	/** Send our snapshot up; the response carries the MergeReport and the media wants. */
	public Map<String, Object> push(Map<String, Object> bundle) throws IOException, SyncException {
		requireSession();
		final byte[] sealed = session.sealC2S(Json.write(bundle).getBytes(Contract.UTF8), SyncWire.AAD_PUSH);
		final Resp r = request("POST", "/sync/push", sidHeader(), sealed, 120000);
		if (r.status != 200)
			throw errorFrom(r);
		return Json.object(new String(session.openS2C(r.body, SyncWire.AAD_PUSH), Contract.UTF8));
	}

	// --- media -------------------------------------------------------------------

	/**
	 * Stream one file from the host straight to {@code dest}.
	 *
	 * Frames are read, opened and written one at a time, and the running SHA-256 is
	 * checked at the end. A hash mismatch throws and deletes the partial file.
	 */
	public long downloadMedia(String sha256, File dest) throws IOException, SyncException {
		return download(sha256, dest, 0);
	}

	/**
	 * {@link #downloadMedia} that gives up after {@code abortAfter} plaintext bytes,
	 * to reproduce a transfer dropped mid-file. The partial file is deleted before
	 * the exception surfaces.
	 */
	public long downloadMediaAborting(String sha256, File dest, long abortAfter)
			throws IOException, SyncException {
		return download(sha256, dest, abortAfter);
	}

	private long download(String sha256, File dest, long abortAfter) throws IOException, SyncException {
		requireSession();
		final Socket s = new Socket();
		// Bytes land in dest plus ".part" beside the target and reach dest only by rename once the
		// hash matches.
		final File part = new File(dest.getParentFile(), dest.getName() + ".part");
		try {
			s.connect(new InetSocketAddress(host, port), 5000);
			s.setSoTimeout(120000);
			final OutputStream out = new BufferedOutputStream(s.getOutputStream());
			final InputStream in = new BufferedInputStream(s.getInputStream());
			// The request is written by hand because the reply body is a stream of frames, not a
			// buffered JSON body.
			final String head = "GET " + "/sync/media/" + sha256 + " HTTP/1.1\r\n" + "Host: " + host
					+ "\r\n" + "X-Sync-Sid: " + sid + "\r\n" + "Connection: close\r\n\r\n";
			out.write(head.getBytes(Contract.UTF8));
			out.flush();

			final int status = readStatus(in);
			final Map<String, String> h = readHeaders(in);
			if (status != 200)
				throw errorFrom(status, readAll(in, h));

			// The frame count comes from a header; the lowercase key works because readHeaders
			// lowercases every name.
			final int chunks = Integer.parseInt(h.get("x-sync-media-chunks"));
			long written = 0;
			final FileOutputStream fos = new FileOutputStream(part);
			final MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("SHA-256");
			} catch (Exception e) {
				fos.close();
				throw new IOException(e);
			}
			try {
				final byte[] lenBuf = new byte[4];
				for (int i = 0; i < chunks; i++) {
					readFully(in, lenBuf, 4);
					// Each frame is a 4-byte length followed by that many sealed bytes; a length
					// below 32 cannot even hold the per-frame sealing overhead that upload counts.
					final int len = SyncWire.getInt(lenBuf, 0);
					if (len < 32)
						throw new IOException("bad media frame");
					final byte[] sealed = readBytes(in, len);
					// The associated data is derived from the file's hash, so a frame sealed for
					// another file fails to open.
					final byte[] plain = session.openS2C(sealed, SyncWire.mediaAad(sha256));
					fos.write(plain);
					digest.update(plain);
					written += plain.length;
					// An abortAfter of 0 disables the cut; otherwise the first frame that brings
					// the plaintext total to at least abortAfter closes and deletes the partial
					// file, then throws.
					if (abortAfter > 0 && written >= abortAfter) {
						fos.close();
						part.delete();
						throw new IOException("dropped on purpose after " + written
								+ " bytes (mid-transfer test)");
					}
				}
				fos.flush();
				// The data is forced to storage before the hash check and rename, so a renamed
				// file is complete on disk.
				fos.getFD().sync();
			} finally {
				fos.close();
			}
			// The digest covers exactly the plaintext written, so a match means dest will hold the
			// file named by sha256.
			if (!SyncCrypto.hex(digest.digest()).equals(sha256)) {
				part.delete();
				throw new SyncException("media_hash_mismatch",
						"media " + sha256.substring(0, 12) + " arrived damaged");
			}
			// An existing dest is removed first, since File.renameTo can fail when the target
			// exists.
			if (dest.exists())
				dest.delete();
			if (!part.renameTo(dest))
				throw new IOException("cannot move " + part + " to " + dest);
			return written;
		} finally {
			try {
				s.close();
			} catch (IOException ignore) {
			}
			// On any failure before the rename, the .part file is removed; after a successful
			// rename it no longer exists.
			if (part.exists())
				part.delete();
		}
	}

	/**
	 * Stream one file from {@code src} up to the host in sealed frames.
	 *
	 * There is no resume: calling again sends the file in full from byte zero.
	 * {@code abortAfter} severs the upload after that many sealed bytes, for tests.
	 */
	public long uploadMedia(String sha256, File src) throws IOException, SyncException {
		return upload(sha256, src, 0);
	}

	public long uploadMediaAborting(String sha256, File src, long abortAfter)
			throws IOException, SyncException {
		return upload(sha256, src, abortAfter);
	}

	private long upload(String sha256, File src, long abortAfter) throws IOException, SyncException {
		requireSession();
		final long size = src.length();
		// Ceiling division into 32768-byte chunks: 70000 bytes gives (70000 + 32767) / 32768 = 3
		// chunks of 32768, 32768 and 4464, and an empty file gives 0 chunks.
		final int chunks = (int) ((size + SyncWire.CHUNK - 1) / SyncWire.CHUNK);
		// Content-Length up front: each frame is a 4-byte length, the chunk and 32 bytes of overhead.
		long contentLength = 0;
		// For 70000 bytes this gives (32768 + 36) * 2 + (4464 + 36) = 70108, the length the host
		// is told before any frame is sent.
		for (int i = 0; i < chunks; i++)
			contentLength += (int) Math.min(SyncWire.CHUNK, size - (long) i * SyncWire.CHUNK) + 36;

		final Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), 5000);
			s.setSoTimeout(120000);
			final OutputStream out = new BufferedOutputStream(s.getOutputStream());
			final InputStream in = new BufferedInputStream(s.getInputStream());
			final String head = "POST " + "/sync/media/" + sha256 + " HTTP/1.1\r\n" + "Host: " + host
					+ "\r\n" + "X-Sync-Sid: " + sid + "\r\n" + "Content-Type: application/octet-stream\r\n"
					+ "Content-Length: " + contentLength + "\r\n" + "Connection: close\r\n\r\n";
			out.write(head.getBytes(Contract.UTF8));
			long written = 0;
			final FileInputStream fis = new FileInputStream(src);
			try {
				final byte[] chunk = new byte[SyncWire.CHUNK];
				for (int i = 0; i < chunks; i++) {
					final int want = (int) Math.min(SyncWire.CHUNK,
							size - (long) i * SyncWire.CHUNK);
					int got = 0;
					while (got < want) {
						// Reads repeat until the chunk is full because read may return fewer
						// bytes; a file that ends before its earlier length raises.
						final int n = fis.read(chunk, got, want - got);
						if (n < 0)
							throw new IOException("file shrank while sending");
						got += n;
					}
					final byte[] plain = new byte[want];
					System.arraycopy(chunk, 0, plain, 0, want);
					// Uses the same per-file associated data as download, in the client-to-server
					// direction.
					final byte[] sealed = session.sealC2S(plain, SyncWire.mediaAad(sha256));
					final byte[] len = new byte[4];
					SyncWire.putInt(len, 0, sealed.length);
					out.write(len);
					out.write(sealed);
					written += 4 + sealed.length;
					// written counts length prefixes plus sealed bytes, the same unit as
					// contentLength; the flush pushes the partial body out before the finally
					// closes the socket.
					if (abortAfter > 0 && written >= abortAfter) {
						out.flush();
						throw new IOException("dropped on purpose after " + written + " of "
								+ contentLength + " bytes (mid-upload test)");
					}
				}
			} finally {
				fis.close();
			}
			out.flush();
			// The reply is read only after the whole body is sent; its JSON bytes field is
			// returned, or 0 when it is missing.
			final int status = readStatus(in);
			final Map<String, String> h = readHeaders(in);
			final byte[] body = readAll(in, h);
			if (status != 200)
				throw errorFrom(status, body);
			return Json.num(Json.object(new String(body, Contract.UTF8)), "bytes", 0L);
		} finally {
			try {
				s.close();
			} catch (IOException ignore) {
			}
		}
	}

	// --- helpers -----------------------------------------------------------------

	private Map<String, String> sidHeader() {
		final Map<String, String> h = new LinkedHashMap<String, String>();
		h.put("X-Sync-Sid", sid);
		return h;
	}

	/** One buffered request/response. JSON bodies only here; media streams itself. */
	private Resp request(String method, String path, Map<String, String> headers, byte[] body, int readTimeoutMs)
			throws IOException {
		final Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), 5000);
			s.setSoTimeout(readTimeoutMs);
			final OutputStream out = new BufferedOutputStream(s.getOutputStream());
			final InputStream in = new BufferedInputStream(s.getInputStream());

			final StringBuilder req = new StringBuilder();
			// Every request ends with Connection: close, so each reply is read once and the socket
			// is then closed in the finally.
			req.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
			req.append("Host: ").append(host).append("\r\n");
			if (headers != null)
				for (Map.Entry<String, String> e : headers.entrySet())
					req.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
			// Content headers go out only with a body; GET calls pass null.
			if (body != null) {
				req.append("Content-Type: application/octet-stream\r\n");
				req.append("Content-Length: ").append(body.length).append("\r\n");
			}
			req.append("Connection: close\r\n\r\n");
			out.write(req.toString().getBytes(Contract.UTF8));
			if (body != null)
				out.write(body);
			out.flush();

			final Resp resp = new Resp();
			resp.status = readStatus(in);
			resp.headers = readHeaders(in);
			resp.body = readAll(in, resp.headers);
			return resp;
		} finally {
			try {
				s.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * "HTTP/1.1 200 OK" splits into three parts and parts[1] gives 200; a one-word line or a
	 * non-numeric code raises IOException.
	 */
	private static int readStatus(InputStream in) throws IOException {
		final String line = readLine(in);
		if (line == null)
			throw new EOFException("host closed before answering");
		final String[] parts = line.split(" ");
		if (parts.length < 2)
			throw new IOException("bad status line: " + line);
		try {
			return Integer.parseInt(parts[1]);
		} catch (NumberFormatException e) {
			throw new IOException("bad status line: " + line);
		}
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		final Map<String, String> h = new LinkedHashMap<String, String>();
		for (;;) {
			final String line = readLine(in);
			if (line == null)
				throw new EOFException("headers truncated");
			if (line.isEmpty())
				return h;
			final int c = line.indexOf(':');
			// Keys are lowercased with Locale.US so lookups such as content-length ignore the
			// host's casing; a line with no colon or with the colon first is skipped, and a
			// repeated name keeps its last value.
			if (c > 0)
				h.put(line.substring(0, c).trim().toLowerCase(Locale.US), line.substring(c + 1).trim());
		}
	}

	private static byte[] readAll(InputStream in, Map<String, String> headers) throws IOException {
		final String cl = headers.get("content-length");
		// Without Content-Length the body is taken as empty and nothing past the headers is read.
		if (cl == null)
			return new byte[0];
		return readBytes(in, Integer.parseInt(cl));
	}

	/** Reads exactly {@code n} bytes, growing the buffer only as the bytes arrive. */
	private static byte[] readBytes(InputStream in, int n) throws IOException {
		if (n < 0)
			throw new IOException("bad length " + n);
		// Initial capacity is capped at 8192, so a large declared length allocates memory only as
		// bytes actually arrive.
		final ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(n, 8192));
		final byte[] block = new byte[8192];
		int left = n;
		while (left > 0) {
			final int got = in.read(block, 0, Math.min(block.length, left));
			if (got < 0)
				throw new EOFException("host closed with " + left + " bytes still expected");
			buf.write(block, 0, got);
			left -= got;
		}
		return buf.toByteArray();
	}

	private static void readFully(InputStream in, byte[] buf, int n) throws IOException {
		int off = 0;
		while (off < n) {
			final int got = in.read(buf, off, n - off);
			if (got < 0)
				throw new EOFException("host closed with " + (n - off) + " bytes still expected");
			off += got;
		}
	}

	/** Reads one LF-terminated line straight off the byte stream, dropping a trailing CR. */
	private static String readLine(InputStream in) throws IOException {
		final ByteArrayOutputStream line = new ByteArrayOutputStream(128);
		for (;;) {
			final int b = in.read();
			// At end of stream a partial line is still returned, and null comes back only when
			// nothing was read; readStatus and readHeaders turn that null into EOFException.
			if (b < 0)
				return line.size() == 0 ? null : new String(line.toByteArray(), Contract.UTF8);
			if (b == '\n') {
				final byte[] raw = line.toByteArray();
				int n = raw.length;
				// Only one trailing CR is dropped, so both CRLF and bare LF endings work; the
				// bytes are decoded as UTF-8.
				if (n > 0 && raw[n - 1] == '\r')
					n = n - 1;
				return new String(raw, 0, n, Contract.UTF8);
			}
			line.write(b);
		}
	}

	private SyncException errorFrom(Resp r) {
		return errorFrom(r.status, r.body);
	}

	private SyncException errorFrom(int status, byte[] body) {
		try {
			final Map<String, Object> reply = Json.object(new String(body, Contract.UTF8));
			final String err = Json.str(reply, "error");
			final String errorText = Json.str(reply, "error_text");
			if ("hospital_mismatch".equals(err))
				return SyncException.hospitalMismatch(Json.str(reply, "host_hospital_name"));
			return new SyncException(err != null ? err : "protocol",
					errorText != null ? errorText : "host answered " + status);
		} catch (RuntimeException e) {
			return new SyncException("protocol",
					"host answered " + status + " with an unreadable body");
		}
	}

	private void requireSession() throws SyncException {
		// Both values are set only by a successful hello or deviceHello.
		if (session == null || sid == null)
			throw new SyncException("no_session", "hello has not succeeded yet");
	}

	private static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	private static String defaultIfNull(String s, String fallback) {
		return s == null ? fallback : s;
	}

	/** Cast a JSON array out of a map, tolerating its absence. */
	@SuppressWarnings("unchecked")
	public static List<Object> listOf(Map<String, Object> m, String key) {
		final Object v = m.get(key);
		return v instanceof List ? (List<Object>) v : new ArrayList<Object>();
	}

	private static final class Resp {
		int status;
		Map<String, String> headers = new LinkedHashMap<String, String>();
		/**
		 * These defaults mean a Resp never holds null headers or a null body.
		 */
		byte[] body = new byte[0];
	}
}
