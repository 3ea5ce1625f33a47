/*
 * Runs a one-request-per-connection HTTP/1.1 server on a plain ServerSocket. An accept thread
 * hands each socket to a pooled worker, which parses one request, dispatches it by method and path
 * in route, writes one response and closes the socket. A client opens a session either by proving
 * the current eight-digit code in a hello or by presenting a saved device token in a device hello;
 * both paths put a Live entry into the shared sessions map under a random sid. Later pull, push
 * and media requests name that sid in a header and seal their bodies with that session's keys,
 * each endpoint under its own associated data. The code, salt, expiry and failure count are shared
 * state that rotateCode and the synchronized handleHello change under the server's lock.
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
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Rounds sync host: a small HTTP server inside the app process. The other
 * party is {@code SyncClient}.
 *
 * <p>A client proves it knows the eight-digit code shown on the host:
 * PBKDF2-HMAC-SHA256 turns the code into a key and both sides prove they hold
 * it by HMAC over fresh nonces. The right code yields an encrypted session and,
 * when the host keeps a device list, a device token so the next sync needs no
 * code. At most {@value #MAX_FAILED_ATTEMPTS} wrong codes are accepted before
 * the code rotates; a code expires after {@value #CODE_TTL_MS}&nbsp;ms.
 */
public final class SyncServer {

    /** Failed codes tolerated per code lifetime before it rotates. */
    private static final int MAX_FAILED_ATTEMPTS = 3;

    /** A code is valid for five minutes. */
    private static final long CODE_TTL_MS = 5 * 60 * 1000L;

    /** An authenticated session idles out after ten minutes. */
    private static final long SESSION_TTL_MS = 10 * 60 * 1000L;

    /** Per-read socket timeout. */
    private static final int SOCKET_TIMEOUT_MS = 60 * 1000;

    /** What the host surfaces to its user. */
    public interface Listener {
        /**
         * Called from the thread that calls start or stop, from the accept thread and from pooled
         * request threads, so an implementation can receive concurrent calls.
         */
        void onLog(String line);
    }

    /**
     * Device-token registry. The server hands it only SHA-256 hashes of device
     * tokens, never the tokens themselves.
     */
    public interface Devices {
        /** Is this device paired, and does the presented token hash match? */
        boolean check(String deviceId, String tokenHash);

        /** The paired devices, as sent to a client. */
        List<Object> list();

        /** Remember a phone that proved the code; returns the id it is paired as. */
        String pair(String deviceName, String tokenHash, String peer);

        /** Remove a device; returns whether it was there. */
        boolean revoke(String deviceId);
    }

    /**
     * Supplies hospital identity, counts, snapshots, merges, the event feed and media files. When
     * it also implements Devices, the constructor uses it as the device list.
     */
    private final Store store;

    private final Devices devices;          // null on a host that pairs nothing
    /**
     * The host's display name. It is sent in info and hello replies, passed to store.snapshot on
     * pull and shown in the start log line.
     */
    private final String deviceName;
    private final Listener listener;

    /**
     * Runs one task per accepted connection, using an idle thread or a new one. shutdownNow in
     * stop interrupts these workers, which is what ends an event stream that is sleeping in
     * handleEvents.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Maps a 32-hex-character sid to its Live state. It is a concurrent map because pool threads
     * add, read and remove entries at the same time. Expired entries are dropped only when some
     * request or connectedSessions checks them, never on a timer.
     */
    private final Map<String, Live> sessions = new ConcurrentHashMap<>();

    /**
     * Code, salt and expiry are written together only inside synchronized rotateCode. They are
     * volatile so that unsynchronized readers such as handleInfo and code() see the latest writes.
     */
    private volatile String code;
    private volatile byte[] salt;
    private volatile long codeExpiresAt;
    /**
     * Counts wrong codes since the last rotation. rotateCode resets it, and so does a successful
     * hello.
     */
    private final AtomicInteger failed = new AtomicInteger();

    private volatile int port;
    /**
     * Set true before the accept thread starts and false first thing in stop. acceptLoop checks it
     * to tell a deliberate close from a real accept failure.
     */
    private volatile boolean running;
    private ServerSocket serverSocket;

    public SyncServer(Store store, String deviceName, Listener listener) {
        this.store = store;
        // The device-token features are enabled only when the store also implements Devices.
        // Otherwise every device endpoint answers 503 and a hello mints no token.
        this.devices = store instanceof Devices ? (Devices) store : null;
        this.deviceName = deviceName;
        this.listener = listener;
        // Called here so that a code, salt and expiry exist before start, and before the first
        // info request or code() call.
        rotateCode();
    }

    /** Bind on {@code port} (0 picks a free one) and start accepting. */
    public void start(int port) throws IOException {
        serverSocket = new ServerSocket();
        // Reuse is set before bind. This lets a restarted host bind a port whose previous
        // connections are still closing. The bind uses a backlog of 16 pending connections.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port), 16);
        // Reads back the bound port. When start was called with 0, this is the free port the
        // system picked, and it is the number the UI should show.
        this.port = serverSocket.getLocalPort();
        running = true;
        Thread t = new Thread(new Runnable() {
            public void run() {
                SyncServer.this.acceptLoop();
            }
        }, "rounds-sync-accept");
        // A daemon thread, so the accept loop alone does not keep the process alive.
        t.setDaemon(true);
        t.start();
        log("hosting on port " + this.port + " as '" + deviceName + "'");
    }

    public int port() {
        return port;
    }

    public String hospitalId() {
        return store.hospitalId();
    }

    public String hospitalName() {
        return store.hospitalName();
    }

    /** The code to read to the client. */
    public String code() {
        return code;
    }

    public long codeExpiresAt() {
        return codeExpiresAt;
    }

    public boolean isRunning() {
        return running;
    }

    public int connectedSessions() {
        // Prunes first, so the count leaves out sessions that have idled past the TTL but were
        // never touched again.
        dropExpiredSessions();
        return sessions.size();
    }

    /** Forgets sessions idle past {@value #SESSION_TTL_MS}&nbsp;ms, as a request naming one would. */
    private void dropExpiredSessions() {
        for (java.util.Iterator<Live> it = sessions.values().iterator(); it.hasNext(); ) {
            // The values iterator of a ConcurrentHashMap allows remove while other threads add or
            // remove sessions. The clock is read again for each entry.
            if (System.currentTimeMillis() - it.next().lastSeen > SESSION_TTL_MS) it.remove();
        }
    }

    /**
     * A fresh code, salt and expiry; also clears the count of wrong codes.
     */
    public synchronized String rotateCode() {
        // Draws a value from 0 to 99,999,999. The %08d format below pads it to eight digits, so 42
        // becomes "00000042" and every code has the same length.
        int n = new SecureRandom().nextInt(100000000);
        code = String.format(Locale.US, "%08d", n);
        // A fresh 16-byte salt on every rotation means the PBKDF2 key changes even if the same
        // eight digits come up again.
        salt = SyncCrypto.random(16);
        codeExpiresAt = System.currentTimeMillis() + CODE_TTL_MS;
        // Clearing the failure count here is what lets a hello succeed after a lockout: the third
        // wrong code calls this method and the count starts over.
        failed.set(0);
        return code;
    }

    public void stop() {
        // Clearing the flag before closing the socket makes the accept exception that follows end
        // the loop quietly instead of being logged as a failure.
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {}
        // Interrupts in-flight workers and drops all sessions, so after a restart every old sid
        // gets a 401 no_session and the client must hello again.
        pool.shutdownNow();
        sessions.clear();
        log("host stopped");
    }

    private void acceptLoop() {
        while (running) {
            final Socket socket;
            try {
                // Blocks until a client connects. Closing serverSocket in stop makes this throw,
                // which ends the loop.
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (running) log("accept failed: " + e.getMessage());
                return;
            }
            // Each connection runs on its own pool thread, so a slow upload or a long event stream
            // does not hold up accepting the next client.
            pool.submit(new Runnable() {
                public void run() {
                    SyncServer.this.handle(socket);
                }
            });
        }
    }

    private void log(String line) {
        if (listener != null) listener.onLog(line);
    }

    private void handle(Socket socket) {
        // The peer's address is used only in log lines; "?" stands in when the socket reports no
        // address.
        String peer = socket.getInetAddress() == null ? "?" : socket.getInetAddress().getHostAddress();
        try {
            // This timeout applies to each blocking read. A client that sends nothing for 60
            // seconds mid-request raises SocketTimeoutException.
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            // Disables Nagle's algorithm so that small responses and event frames are sent at once
            // instead of being held back to be batched.
            socket.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());

            Req req = readRequest(in);
            // A null request means the peer connected and closed without sending a byte; nothing
            // is answered.
            if (req == null) return;
            route(req, in, out, peer);
            // Flushes whatever the handler left in the buffer. The socket is closed after this
            // single request in every case, matching the Connection: close each response declares.
            out.flush();
        } catch (SocketTimeoutException e) {
            // This catch must come before IOException, because SocketTimeoutException is a
            // subclass and would otherwise be caught as a generic drop.
            log("connection from " + peer + " timed out");
        } catch (IOException e) {
            // Surfaced to the user as data, not a crash — the listener shows it.
            log("connection from " + peer + " dropped: " + e.getMessage());
        } finally {
            try {
                // Closing the socket also closes both buffered streams wrapped around it.
                socket.close();
            } catch (IOException ignored) {}
        }
    }

    private void route(Req req, InputStream in, OutputStream out, String peer) throws IOException {
        String path = req.path;
        try {
            // Media uploads stream their own bodies; every other POST body is read whole.
            if ("POST".equals(req.method) && !path.startsWith("/sync/media/")) req.readBody(in);

            // Dispatch compares method and path exactly, and an exact path is tested before a
            // prefix. A GET on a /sync/media/ path therefore downloads, and a POST on one uploads.
            if ("GET".equals(req.method) && "/sync/info".equals(path)) {
                handleInfo(out);
            } else if ("POST".equals(req.method) && "/sync/hello".equals(path)) {
                handleHello(req, out, peer);
            } else if ("POST".equals(req.method) && "/sync/pull".equals(path)) {
                handlePull(req, out);
            } else if ("POST".equals(req.method) && "/sync/push".equals(path)) {
                handlePush(req, out);
            } else if ("GET".equals(req.method) && path.startsWith("/sync/media/")) {
                handleMediaDownload(req, out, peer);
            } else if ("GET".equals(req.method) && "/sync/events".equals(path)) {
                handleEvents(req, out);
            } else if ("GET".equals(req.method) && "/sync/devices".equals(path)) {
                handleDevices(req, out);
            } else if ("POST".equals(req.method) && "/sync/device/hello".equals(path)) {
                handleDeviceHello(req, out);
            } else if ("POST".equals(req.method) && "/sync/device/revoke".equals(path)) {
                handleRevoke(req, out);
            } else if ("POST".equals(req.method) && path.startsWith("/sync/media/")) {
                handleMediaUpload(req, in, out, peer);
            } else {
                // Handlers answer their own 401, 403, 404, 410, 411, 422, 423, 500 and 503 cases.
                // Only a SyncException thrown out of a handler becomes the 400 below.
                jsonError(out, 404, "not_found", "no such endpoint");
            }
        } catch (SyncException e) {
            log("refused " + req.method + " " + path + " from " + peer
                    + ": " + e.code + " (" + e.getMessage() + ")");
            jsonError(out, 400, e.code, e.getMessage());
        }
    }

    // ------------------------------------------------------------- handshake

    private void handleInfo(OutputStream out) throws IOException {
        // Answers without any authentication. It gives a client the salt and KDF parameters it
        // needs to turn the typed code into the same key, but never the code itself.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("schema", Contract.SCHEMA);
        body.put("device_name", deviceName);
        body.put("hospital_fp", Contract.hospitalFingerprint(store.hospitalId()));
        body.put("host_hospital_id", store.hospitalId());
        body.put("host_hospital_name", store.hospitalName());
        // The salt changes with each rotation, so a client must fetch info after the host shows a
        // new code.
        body.put("salt", SyncCrypto.hex(salt));
        body.put("kdf", Json.map("name", "PBKDF2-HMAC-SHA256", "iterations", SyncCrypto.KDF_ITERATIONS,
                "length", SyncCrypto.KDF_LENGTH));
        body.put("code_digits", 8);
        body.put("code_expires_at", Contract.iso(codeExpiresAt));
        body.put("server_time", Contract.nowIso());
        body.put("counts", Contract.countsJson(store.counts()));
        respondJson(out, 200, body);
    }

    /** One hello at a time, so each wrong code is counted before the next one is checked. */
    private synchronized void handleHello(Req req, OutputStream out, String peer) throws IOException {
        Map<String, Object> hello;
        try {
            // A parse failure answers 400 without touching the failure counter, so a malformed
            // hello does not use up one of the three attempts.
            hello = Json.object(new String(req.body, Contract.UTF8));
        } catch (RuntimeException e) {
            jsonError(out, 400, "protocol", "hello body is not JSON");
            return;
        }
        String clientNonceHex = Json.str(hello, "client_nonce");
        String clientHospitalId = Json.str(hello, "hospital_id");
        String proofHex = Json.str(hello, "proof");
        String clientDeviceName = Json.str(hello, "device_name");
        // The device name is optional. It only labels logs, the session and the paired device.
        if (clientNonceHex == null || clientHospitalId == null || proofHex == null) {
            jsonError(out, 400, "protocol", "hello is missing client_nonce, hospital_id or proof");
            return;
        }

        // Expiry is checked before the proof. After five minutes every hello gets 410 until
        // rotateCode is called again.
        if (System.currentTimeMillis() > codeExpiresAt) {
            jsonError(out, 410, "code_expired", "The code expired. Start hosting again for a new code.");
            return;
        }
        if (failed.get() >= MAX_FAILED_ATTEMPTS) {
            jsonError(out, 423, "code_locked", "Too many wrong codes. Start hosting again for a new code.");
            return;
        }

        // The code is the authenticator. PBKDF2 over eight typed digits: the
        // work slows a guesser, the failure counter ends the game.
        byte[] codeKey;
        byte[] expected;
        try {
            // Derives the key from the current code and salt. It runs under the server lock, so a
            // concurrent rotateCode cannot swap the salt between derivation and comparison.
            codeKey = SyncCrypto.pbkdf2(code, salt);
            // The transcript binds the proof to this salt, the client's nonce and its claimed
            // hospital id. A proof computed for another salt or another hospital id does not
            // match.
            String transcript = "hello|" + SyncCrypto.hex(salt) + "|" + clientNonceHex + "|" + clientHospitalId;
            expected = SyncCrypto.hmac(codeKey, transcript);
        } catch (SyncException e) {
            jsonError(out, 500, e.code, e.getMessage());
            return;
        }
        byte[] given;
        try {
            // Malformed hex becomes an empty array, so it fails the comparison and counts as a
            // wrong code instead of escaping as an exception.
            given = SyncCrypto.unhex(proofHex);
        } catch (RuntimeException e) {
            given = new byte[0];
        }
        if (!SyncCrypto.equal(expected, given)) {
            // Worked case: with a fresh code, the first two wrong proofs return 401 with attempts
            // 1 and 2. The third makes n equal 3, which rotates the code and salt (resetting the
            // counter to 0) and returns 423. The client then needs the new code shown on the host.
            int n = failed.incrementAndGet();
            if (n >= MAX_FAILED_ATTEMPTS) rotateCode();
            log("refused a client from " + peer + ": wrong code (attempt "
                    + n + " of " + MAX_FAILED_ATTEMPTS + ")");
            if (n >= MAX_FAILED_ATTEMPTS) {
                jsonError(out, 423, "code_locked", "Too many wrong codes. Start hosting again for a new code.");
            } else {
                jsonError(out, 401, "bad_code", "Wrong code.");
            }
            return;
        }

        // A right code from a phone of another hospital is still refused.
        if (!store.hospitalId().equals(clientHospitalId)) {
            log("refused a client from " + peer + ": different hospital");
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("ok", Boolean.FALSE);
            body.put("error", "hospital_mismatch");
            body.put("error_text",
                    "This phone and the host belong to different hospitals. Nothing was sent or taken.");
            body.put("host_hospital_id", store.hospitalId());
            body.put("host_hospital_name", store.hospitalName());
            body.put("client_hospital_id", clientHospitalId);
            respondJson(out, 403, body);
            return;
        }

        // A correct code restarts the allowance, so earlier typos do not carry over toward the
        // next lockout.
        failed.set(0);
        byte[] serverNonce = SyncCrypto.random(16);
        // The session key is bound to both fresh nonces and the code it was
        // derived from.
        String info = "rounds-sync-v1|" + clientNonceHex + "|" + SyncCrypto.hex(serverNonce);
        // Both sides can derive the same key: the client knows the code, the salt and its own
        // nonce, and receives the server nonce in this reply.
        byte[] sessionKey = SyncCrypto.hkdf(codeKey, salt, info);
        // The sid is 16 random bytes written as 32 hex characters. Clients send it back in the
        // x-sync-sid header.
        String sid = SyncCrypto.hex(SyncCrypto.random(16));
        dropExpiredSessions();
        // The session and both keys are stored before the reply is written. If the reply write
        // fails, the entry stays until it idles out.
        sessions.put(sid, new Live(new SyncCrypto.Session(sessionKey), clientDeviceName, peer));

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ok", Boolean.TRUE);
        body.put("sid", sid);
        body.put("server_nonce", SyncCrypto.hex(serverNonce));
        // This HMAC over "ok|" and the client nonce lets the client confirm that the host also
        // knows the code before it trusts the session.
        byte[] serverProof = SyncCrypto.hmac(codeKey, "ok|" + clientNonceHex);
        body.put("server_proof", SyncCrypto.hex(serverProof));
        body.put("host_device_name", deviceName);
        body.put("host_hospital_name", store.hospitalName());
        body.put("code_expires_at", Contract.iso(codeExpiresAt));
        body.put("counts", Contract.countsJson(store.counts()));

        // The phone just proved the code. Mint a token and remember it, so the
        // next sync needs no code. Skipped when the host keeps no device list;
        // the code still works.
        if (devices != null) {
            // 32 random bytes as 64 hex characters. Only their SHA-256 goes to the device list,
            // and the plain token leaves the host only in this one reply.
            String token = SyncCrypto.hex(SyncCrypto.random(32));
            String deviceId = devices.pair(clientDeviceName, sha256Hex(token), peer);
            body.put("device_id", deviceId);
            body.put("device_token", token);
            log("paired '" + (clientDeviceName == null ? "a phone" : clientDeviceName)
                    + "' as " + deviceId);
        }

        respondJson(out, 200, body);
        log("client '" + (clientDeviceName == null ? "?" : clientDeviceName) + "' from " + peer
                + " authenticated; hospital matches");
    }

    // --------------------------------------------------------- device tokens

    /** Is the {@code X-Rounds-Device: id:token} header a paired device, allowed? */
    private boolean deviceAllowed(Req req) {
        // Parses the header value "id:token". For example "d7:ab12" gives id "d7" and token
        // "ab12". Because the split is at the first colon, a token may itself contain colons.
        if (devices == null) return false;
        String header = req.headers.get("x-rounds-device");
        if (header == null) return false;
        int colon = header.indexOf(':');
        // A colon at index 0 means an empty id, and -1 means no colon; both are refused before any
        // lookup.
        if (colon <= 0) return false;
        String id = header.substring(0, colon).trim();
        String token = header.substring(colon + 1).trim();
        if (id.isEmpty() || token.isEmpty()) return false;
        return devices.check(id, sha256Hex(token));
    }

    /**
     * Server-sent events for a paired device or a live session. Every event the
     * store reports becomes one frame whose {@code id} is its seq, so a client
     * resumes with {@code ?since=}. The stream ends after
     * {@value #SESSION_TTL_MS}&nbsp;ms with a resume event.
     */
    private void handleEvents(Req req, OutputStream out) throws IOException {
        // Either a paired-device header or a live session is enough. The session check also
        // refreshes the session's last-seen time.
        if (!deviceAllowed(req) && !sessionValid(req)) {
            jsonError(out, 401, "device_unknown", "this device is not paired with this phone");
            return;
        }
        long since = 0;
        String query = req.query == null ? "" : req.query;
        // Parses a query such as "since=42&x=1" into since = 42. A non-numeric value is ignored
        // and leaves since at 0, and when since appears twice the last valid value wins.
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && "since".equals(pair.substring(0, eq))) {
                try {
                    since = Long.parseLong(pair.substring(eq + 1).trim());
                } catch (NumberFormatException ignored) {}
            }
        }
        // Streaming response: no Content-Length, closed when the horizon passes.
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream; charset=utf-8"
                + "\r\nCache-Control: no-cache\r\nConnection: close"
                + "\r\n\r\n").getBytes(Contract.UTF8));
        // The status line and headers are flushed at once, so the client sees the stream open
        // before the first event exists.
        out.flush();
        // The stream lasts ten minutes at most, whatever happens to the session itself. After that
        // the client must reconnect with its last id.
        long horizon = System.currentTimeMillis() + SESSION_TTL_MS;
        long lastByte = System.currentTimeMillis();
        // Each pass fetches up to 200 events after since, writes them and sleeps 1.5 s. The loop
        // ends when the host stops, the horizon passes or the worker is interrupted.
        while (running && System.currentTimeMillis() < horizon) {
            List<Map<String, Object>> rows = store.events(since, 200);
            for (Map<String, Object> event : rows) {
                // Advancing since to each event's seq makes the next poll start after the last
                // event sent. An event with no seq gives 0.
                since = Json.num(event, "seq", 0);
                StringBuilder frame = new StringBuilder("id: ").append(since).append("\ndata: ");
                frame.append(Json.write(event)).append("\n\n");
                out.write(frame.toString().getBytes(Contract.UTF8));
            }
            // Flushes only when frames were written; quiet passes send nothing until the
            // keep-alive is due.
            if (!rows.isEmpty()) out.flush();
            // A keep-alive comment every twenty seconds.
            if (System.currentTimeMillis() - lastByte > 20_000) {
                out.write(": keep-alive\n\n".getBytes(Contract.UTF8));
                out.flush();
                lastByte = System.currentTimeMillis();
            }
            try {
                // A client that disconnects is noticed only when a write fails, as an IOException
                // that handle logs as a dropped connection.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the method returns without sending the
                // resume event, because shutdownNow in stop is what interrupts here.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Tell the client the stream ended and it may reconnect.
        out.write("event: resume\ndata: {}\n\n".getBytes(Contract.UTF8));
        out.flush();
    }

    /** Whether x-sync-sid names a live session; refreshes its last-seen time. */
    private boolean sessionValid(Req req) {
        // Applies the same TTL rule as requireSession but writes no response, so handleEvents can
        // try a device header first and fall back to a session.
        String sid = req.headers.get("x-sync-sid");
        if (sid == null) return false;
        Live live = sessions.get(sid);
        if (live == null) return false;
        if (System.currentTimeMillis() - live.lastSeen > SESSION_TTL_MS) {
            sessions.remove(sid);
            return false;
        }
        live.lastSeen = System.currentTimeMillis();
        return true;
    }

    /**
     * Opens a session for a paired device from its saved token; no code needed.
     * The session key is derived from the token and both nonces.
     */
    private void handleDeviceHello(Req req, OutputStream out) throws IOException {
        if (devices == null) {
            // Devices is null when the store does not implement it, so this and the other device
            // endpoints refuse outright.
            jsonError(out, 503, "no_device_list", "this phone keeps no device list");
            return;
        }
        if (!deviceAllowed(req)) {
            jsonError(out, 401, "device_unknown", "this device is not paired with this phone");
            return;
        }
        String header = req.headers.get("x-rounds-device");
        // deviceAllowed has already confirmed the header exists with a colon after a non-empty id,
        // so indexOf cannot return -1 here.
        String token = header.substring(header.indexOf(':') + 1).trim();
        Map<String, Object> hello;
        try {
            hello = Json.object(new String(req.body, Contract.UTF8));
        } catch (RuntimeException e) {
            jsonError(out, 400, "protocol", "device hello is not JSON");
            return;
        }
        String clientNonceHex = Json.str(hello, "client_nonce");
        if (clientNonceHex == null || clientNonceHex.isEmpty()) {
            jsonError(out, 400, "protocol", "device hello is missing client_nonce");
            return;
        }
        byte[] serverNonce = SyncCrypto.random(16);
        // The key comes from the token and both nonces, so only a holder of the same token who
        // sees the returned server nonce can derive it. Unlike the code hello, no server proof is
        // returned.
        byte[] sessionKey = SyncCrypto.deviceRoot(
                SyncCrypto.deviceKey(token), clientNonceHex, SyncCrypto.hex(serverNonce));
        String sid = SyncCrypto.hex(SyncCrypto.random(16));
        // Prunes idle sessions before adding one, the same step the code hello takes, so the map
        // does not grow without bound across reconnects.
        dropExpiredSessions();
        sessions.put(sid, new Live(new SyncCrypto.Session(sessionKey),
                Json.str(hello, "device_name"), req.headers.get("x-rounds-device")));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ok", Boolean.TRUE);
        body.put("sid", sid);
        body.put("server_nonce", SyncCrypto.hex(serverNonce));
        body.put("host_device_name", deviceName);
        body.put("host_hospital_name", store.hospitalName());
        body.put("counts", Contract.countsJson(store.counts()));
        respondJson(out, 200, body);
        log("a paired device reconnected with its token; no code needed");
    }

    /** The paired devices, for a paired caller. */
    private void handleDevices(Req req, OutputStream out) throws IOException {
        if (devices == null) {
            jsonError(out, 503, "no_device_list", "this phone keeps no device list");
            return;
        }
        // Only the device header is accepted here; a live session without a paired token cannot
        // list devices.
        if (!deviceAllowed(req)) {
            jsonError(out, 401, "device_unknown", "this device is not paired with this phone");
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ok", Boolean.TRUE);
        body.put("devices", devices.list());
        respondJson(out, 200, body);
    }

    /**
     * Remove a paired device; its token stops working.
     */
    private void handleRevoke(Req req, OutputStream out) throws IOException {
        if (devices == null) {
            jsonError(out, 503, "no_device_list", "this phone keeps no device list");
            return;
        }
        // Any paired device may revoke any device id, including its own.
        if (!deviceAllowed(req)) {
            jsonError(out, 401, "device_unknown", "this device is not paired with this phone");
            return;
        }
        Map<String, Object> body;
        try {
            body = Json.object(new String(req.body, Contract.UTF8));
        } catch (RuntimeException e) {
            jsonError(out, 400, "protocol", "revoke body is not JSON");
            return;
        }
        String deviceId = Json.str(body, "device_id");
        if (deviceId == null || deviceId.isEmpty()) {
            jsonError(out, 400, "protocol", "revoke is missing device_id");
            return;
        }
        // Once removed, that id's token fails devices.check, so its next device hello, event
        // stream or device list request gets 401.
        boolean removed = devices.revoke(deviceId);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ok", removed);
        if (!removed) reply.put("error", "no_such_device");
        // 200 when the id was present and 404 when it was not; the log records only actual
        // removals.
        respondJson(out, removed ? 200 : 404, reply);
        if (removed) log("revoked device " + deviceId);
    }

    private static String sha256Hex(String token) {
        try {
            // Hashes the UTF-8 bytes of the token and returns hex. This is the form passed to both
            // pair and check, so the two must stay identical.
            return SyncCrypto.hex(MessageDigest
                    .getInstance("SHA-256").digest(token.getBytes(Contract.UTF8)));
        } catch (Exception e) {
            // The checked lookup exception is wrapped as unchecked, so callers do not have to
            // declare it.
            throw new RuntimeException("SHA-256 is unavailable", e);
        }
    }

    // ----------------------------------------------------------------- pull

    private void handlePull(Req req, OutputStream out) throws IOException, SyncException {
        // requireSession has already written the 401 when it returns null, so the handler only
        // needs to stop.
        Live live = requireSession(req, out);
        if (live == null) return;
        // The request body is opened only to authenticate the client under the pull associated
        // data; its plaintext is not used. A failed open throws SyncException, which route turns
        // into a 400.
        live.session.openC2S(req.body, SyncWire.AAD_PULL);

        Map<String, Object> snapshot = store.snapshot(deviceName);
        List<String> available = new ArrayList<>();
        // Lists only media whose file the store actually holds, so a client will not try to
        // download a sha that would get 404.
        for (String sha : store.mediaShas()) {
            if (store.hasMedia(sha)) available.add(sha);
        }
        snapshot.put("media_available", available);

        byte[] body = Json.write(snapshot).getBytes(Contract.UTF8);
        // The reply is sealed under the same pull associated data, so it cannot be accepted as the
        // reply to another endpoint.
        respondRaw(out, 200, "application/octet-stream", live.session.sealS2C(body, SyncWire.AAD_PULL));
        log("served " + Json.write(Contract.countsJson(store.counts())) + " to '" + live.device + "'");
    }

    // ----------------------------------------------------------------- push

    private void handlePush(Req req, OutputStream out) throws IOException, SyncException {
        Live live = requireSession(req, out);
        if (live == null) return;
        // Decrypts and authenticates the push under its own associated data before any parsing; a
        // tampered body fails here as a SyncException.
        byte[] plain = live.session.openC2S(req.body, SyncWire.AAD_PUSH);

        Map<String, Object> payload;
        try {
            payload = Json.object(new String(plain, Contract.UTF8));
        } catch (RuntimeException e) {
            throw new SyncException("protocol", "push body is not a JSON object");
        }
        // A missing schema reads as 0, which differs from Contract.SCHEMA, so a payload without
        // schema is refused.
        int schema = (int) Json.num(payload, "schema", 0);
        if (schema != Contract.SCHEMA)
            throw new SyncException("protocol", "schema " + schema + " is not " + Contract.SCHEMA);
        String hospitalId = Json.str(payload, "hospital_id");
        // Refused before any row is merged.
        if (!store.hospitalId().equals(hospitalId)) {
            throw new SyncException("hospital_mismatch",
                    "This phone and the host belong to different hospitals. Nothing was sent or taken.");
        }
        Object tables = payload.get("tables");
        if (!(tables instanceof Map)) throw new SyncException("protocol", "push has no tables");

        MergeReport report = new MergeReport();
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) tables;
        // Tables are merged in the order Contract.TABLES gives. A table absent from the payload,
        // or not a list, is merged as an empty list. Each table is merged before the next table's
        // rows are checked.
        for (String table : Contract.TABLES) {
            Object raw = map.get(table);
            List<Row> rows = new ArrayList<>();
            if (raw instanceof List) {
                for (Object item : (List<?>) raw) {
                    if (!(item instanceof Map))
                        throw new SyncException("invalid_row", "a " + table + " row is not an object");
                    rows.add(new Row((Map<String, Object>) item));
                }
            }
            report.add(store.merge(table, rows));
        }

        List<String> missing = new ArrayList<>();
        // After the merge, every sha the store knows of but has no file for is reported, so the
        // client knows which media to upload next.
        for (String sha : store.mediaShas()) {
            if (!store.hasMedia(sha)) missing.add(sha);
        }

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("ok", Boolean.TRUE);
        response.put("report", report.toJson());
        response.put("counts", Contract.countsJson(store.counts()));
        response.put("media_missing", missing);
        respondRaw(out, 200, "application/octet-stream",
                live.session.sealS2C(Json.write(response).getBytes(Contract.UTF8), SyncWire.AAD_PUSH));
        log("took rows from '" + live.device + "': " + report.summary());
    }

    // ---------------------------------------------------------------- media

    private void handleMediaDownload(Req req, OutputStream out, String peer)
            throws IOException, SyncException {
        // The name is validated before the session check, so a malformed media name gets 400 even
        // without a session.
        String sha = req.path.substring("/sync/media/".length());
        if (!SyncWire.isSha256(sha)) {
            jsonError(out, 400, "protocol", "media name must be a sha256");
            return;
        }
        Live live = requireSession(req, out);
        if (live == null) return;
        // Missing media answers 404 as JSON rather than an empty stream, so the client can tell
        // absence from a truncated transfer.
        File file = store.mediaFile(sha);
        if (!file.isFile()) {
            jsonError(out, 404, "not_found", "this phone does not hold " + sha);
            return;
        }
        long length = file.length();
        // Ceiling division: a file of 2 × CHUNK + 1 bytes needs 3 chunks, and an empty file needs
        // 0 chunks and gets Content-Length 0.
        int chunks = (int) ((length + SyncWire.CHUNK - 1) / SyncWire.CHUNK);
        long framedBytes = 0;
        for (int i = 0; i < chunks; i++) {
            // Every chunk is full except possibly the last. For 2 × CHUNK + 1 bytes the third
            // chunk holds 1 byte.
            int plain = (int) Math.min(SyncWire.CHUNK, length - (long) i * SyncWire.CHUNK);
            // 4-byte length prefix plus the sealed chunk.
            framedBytes += plain + 36;
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/octet-stream");
        headers.put("X-Sync-Media-Length", Long.toString(length));
        headers.put("X-Sync-Media-Chunks", Integer.toString(chunks));
        // The headers carry the plain length and chunk count, so the client can check the total
        // after opening every frame.
        writeHeaders(out, 200, headers, framedBytes);

        InputStream in = new FileInputStream(file);
        long sentRaw = 0;
        try {
            byte[] buffer = new byte[SyncWire.CHUNK];
            for (int i = 0; i < chunks; i++) {
                int plain = (int) Math.min(SyncWire.CHUNK, length - (long) i * SyncWire.CHUNK);
                int read;
                // A read can return fewer bytes than asked, so it is repeated until the chunk is
                // full. A -1 means the file got shorter after its length was taken.
                for (int off = 0; off < plain; off += read) {
                    read = in.read(buffer, off, plain - off);
                    if (read < 0) throw new IOException("file shrank while sending");
                }
                byte[] frame = live.session.sealS2C(
                        java.util.Arrays.copyOf(buffer, plain), SyncWire.mediaAad(sha));
                byte[] prefix = new byte[4];
                // The prefix carries the sealed frame's length, so the reader knows where each
                // frame ends.
                SyncWire.putInt(prefix, 0, frame.length);
                out.write(prefix);
                out.write(frame);
                sentRaw += 4 + frame.length;
            }
            out.flush();
        } catch (IOException e) {
            // Log how far the stream got before the client dropped.
            log("client '" + live.device + "' dropped during media "
                    + sha.substring(0, 12) + ".. after " + sentRaw
                    + " of " + framedBytes + " bytes; host keeps running");
            // Rethrown after logging, so handle logs the drop too and closes the socket.
            throw e;
        } finally {
            // The file is closed on success and on failure alike.
            in.close();
        }
        log("sent media " + sha.substring(0, 12) + ".. (" + length + " bytes) to '" + live.device + "'");
    }

    private void handleMediaUpload(Req req, InputStream in, OutputStream out, String peer)
            throws IOException, SyncException {
        // route did not read this request's body, so the frames are read from the socket here, one
        // at a time.
        String sha = req.path.substring("/sync/media/".length());
        if (!SyncWire.isSha256(sha)) {
            jsonError(out, 400, "protocol", "media name must be a sha256");
            return;
        }
        Live live = requireSession(req, out);
        if (live == null) return;
        // The frame loop stops by counting bytes against Content-Length, so an upload without a
        // positive length cannot be read and is refused.
        if (req.contentLength <= 0) {
            jsonError(out, 411, "protocol", "media upload needs a Content-Length");
            return;
        }

        // The temporary name adds 6 random bytes after the sha prefix, so two uploads of the same
        // media do not write to the same file.
        File incoming = new File(store.workDir(), ".incoming-" + sha.substring(0, 12)
                + "-" + SyncCrypto.hex(SyncCrypto.random(6)));
        FileOutputStream fileOut = new FileOutputStream(incoming);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            fileOut.close();
            incoming.delete();
            throw new IOException(e);
        }
        long received = 0;
        try {
            long consumed = 0;
            byte[] prefix = new byte[4];
            // Reads frames until the byte count reaches Content-Length. For example, frames of 100
            // and 50 bytes make consumed 104 and then 158.
            while (consumed < req.contentLength) {
                readFully(in, prefix, 4);
                int length = SyncWire.getInt(prefix, 0);
                // The length is checked before allocating, so a single frame's buffer stays within
                // that range whatever the prefix claims.
                if (length < 32 || length > 32800)
                    throw new IOException("bad media frame length " + length);
                byte[] frame = new byte[length];
                readFully(in, frame, length);
                // A tampered byte fails here and nothing is filed: putMedia
                // below never runs and the partial file is discarded.
                byte[] plain = live.session.openC2S(frame, SyncWire.mediaAad(sha));
                fileOut.write(plain);
                digest.update(plain);
                received += plain.length;
                consumed += 4 + length;
            }
            fileOut.flush();
            // Forces the bytes to storage before the file is handed to the store, so a filed media
            // file is complete on disk.
            fileOut.getFD().sync();
            fileOut.close();
            // The SHA-256 is taken over the decrypted bytes. A valid stream that carries different
            // content than its name still ends here and is discarded.
            if (!SyncCrypto.hex(digest.digest()).equals(sha)) {
                // The bytes must hash to the name they were sent under.
                incoming.delete();
                log("discarded an upload from '" + live.device + "': sha256 mismatch");
                jsonError(out, 422, "media_hash_mismatch",
                        "the bytes do not match the sha256 the record declares");
                return;
            }
            // The store receives the finished temporary file under its sha.
            store.putMedia(sha, incoming);
            log("received media " + sha.substring(0, 12) + ".. (" + received + " bytes) from '" + live.device + "'");
            // The reply reports the plain byte count received, not the framed count.
            respondJson(out, 200, Json.map("ok", Boolean.TRUE, "bytes", received));
        } catch (EOFException e) {
            // The client closed the connection mid-upload.
            fileOut.close();
            // EOFException is caught ahead of IOException because it is a subclass. This branch
            // covers a peer that closed mid-upload, and the partial file is removed.
            incoming.delete();
            log("client '" + live.device + "' dropped during upload of "
                    + sha.substring(0, 12) + ".. after " + received + " bytes; partial file discarded, host keeps running");
            throw e;
        } catch (SyncException e) {
            // An open failure from a tampered or misordered frame comes as a SyncException. The
            // temporary file is removed, and route answers 400.
            fileOut.close();
            incoming.delete();
            throw e;
        } catch (IOException e) {
            fileOut.close();
            // Any other I/O failure, including a bad frame length or a timeout, also removes the
            // temporary file before rethrowing.
            incoming.delete();
            throw e;
        }
    }

    // -------------------------------------------------------------- helpers

    /** The live session named by x-sync-sid; otherwise answers 401 and returns null. */
    private Live requireSession(Req req, OutputStream out) throws IOException {
        // There are three distinct 401 answers: no header, an unknown sid, and an idle-expired
        // sid. Each tells the client to hello again.
        String sid = req.headers.get("x-sync-sid");
        if (sid == null) {
            jsonError(out, 401, "no_session", "no session; run the sync again");
            return null;
        }
        Live live = sessions.get(sid);
        if (live == null) {
            jsonError(out, 401, "no_session", "unknown session; run the sync again");
            return null;
        }
        if (System.currentTimeMillis() - live.lastSeen > SESSION_TTL_MS) {
            sessions.remove(sid);
            jsonError(out, 401, "no_session", "session expired; run the sync again");
            return null;
        }
        // Each accepted request restarts the ten-minute idle window, so an active client's session
        // does not expire mid-sync.
        live.lastSeen = System.currentTimeMillis();
        return live;
    }

    private static void readFully(InputStream in, byte[] buf, int len) throws IOException {
        int read = 0;
        while (read < len) {
            // Reads until exactly len bytes have arrived; a short read simply loops.
            int n = in.read(buf, read, len - read);
            // Throws EOFException with the number of bytes still missing, which the upload handler
            // treats as the client leaving.
            if (n < 0) throw new EOFException("peer closed with " + (len - read) + " bytes still expected");
            read += n;
        }
    }

    /**
     * State for one session: its crypto, a label for logs and the time it was last used.
     */
    private static final class Live {
        final SyncCrypto.Session session;
        final String device;
        final String remote;
        /**
         * Volatile because pool threads other than the creator update and read it.
         */
        volatile long lastSeen;

        Live(SyncCrypto.Session session, String device, String remote) {
            this.session = session;
            // A client that sent no device name is labeled "a phone" in every log line about this
            // session.
            this.device = device == null ? "a phone" : device;
            this.remote = remote;
            this.lastSeen = System.currentTimeMillis();
        }
    }

    // ------------------------------------------------------------ HTTP frame

    private static final class Req {
        String method;
        String path;
        String query;
        final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * Stays 0 when the request has no Content-Length header.
         */
        long contentLength;
        /**
         * Starts as an empty array rather than null, so handlers can decode a GET or an empty POST
         * without a null check.
         */
        byte[] body = new byte[0];

        byte[] readBody(InputStream in) throws IOException {
            if (contentLength <= 0) return body;
            // Caps bodies at 8 MiB. The cap also keeps the cast to int below in range.
            if (contentLength > 8 * 1024 * 1024)
                throw new IOException("request body too large: " + contentLength);
            body = new byte[(int) contentLength];
            readFully(in, body, body.length);
            return body;
        }
    }

    private static Req readRequest(InputStream in) throws IOException {
        String requestLine = readLine(in);
        if (requestLine == null || requestLine.isEmpty()) return null;
        // Splits on single spaces. For example "GET /sync/events?since=5 HTTP/1.1" gives path
        // "/sync/events" and query "since=5". A request line with fewer than three parts is
        // rejected.
        String[] parts = requestLine.split(" ");
        if (parts.length < 3) throw new IOException("bad request line: " + requestLine);
        Req req = new Req();
        // The method is upper-cased, so "get" matches the "GET" checks in route.
        req.method = parts[0].toUpperCase(Locale.US);
        String target = parts[1];
        int q = target.indexOf('?');
        req.path = q < 0 ? target : target.substring(0, q);
        req.query = q < 0 ? "" : target.substring(q + 1);
        while (true) {
            String line = readLine(in);
            if (line == null) throw new EOFException("headers truncated");
            if (line.isEmpty()) break;
            int colon = line.indexOf(':');
            if (colon > 0) {
                // Header names are lower-cased, so lookups such as "x-sync-sid" ignore the
                // client's capitalization. A repeated header keeps its last value.
                req.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
                        line.substring(colon + 1).trim());
            }
        }
        String cl = req.headers.get("content-length");
        if (cl != null) req.contentLength = Long.parseLong(cl);
        return req;
    }

    /** Reads one CRLF line; null only when the peer closed before any byte. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(128);
        while (true) {
            int b = in.read();
            // At end of stream, a partial line without a newline is still returned; null means no
            // bytes at all.
            if (b < 0) return buf.size() == 0 ? null : new String(buf.toByteArray(), Contract.UTF8);
            if (b == '\n') {
                byte[] bytes = buf.toByteArray();
                int len = bytes.length;
                // Drops one trailing CR, so lines ending in CRLF and lines ending in a bare LF
                // parse alike.
                if (len > 0 && bytes[len - 1] == '\r') len--;
                return new String(bytes, 0, len, Contract.UTF8);
            }
            buf.write(b);
            // Caps a line at 8192 bytes, so a client sending no newline cannot grow the buffer
            // without limit.
            if (buf.size() > 8192) throw new IOException("header line too long");
        }
    }

    private static void writeHeaders(OutputStream out, int status, Map<String, String> headers,
                                     long contentLength) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        for (Map.Entry<String, String> e : headers.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        // Content-Length and Connection: close are always added, so callers must not put either in
        // their own header map.
        sb.append("Content-Length: ").append(contentLength).append("\r\n");
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(Contract.UTF8));
    }

    private static void respondRaw(OutputStream out, int status, String contentType, byte[] body)
            throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", contentType);
        writeHeaders(out, status, headers, body.length);
        out.write(body);
        // Flushes right away so the whole response leaves the buffer even when the handler does
        // nothing more.
        out.flush();
    }

    private static void respondJson(OutputStream out, int status, Map<String, Object> body)
            throws IOException {
        respondRaw(out, status, "application/json; charset=utf-8",
                Json.write(body).getBytes(Contract.UTF8));
    }

    private static void jsonError(OutputStream out, int status, String error, String errorText)
            throws IOException {
        // The same ok, error and error_text shape as the hello hospital_mismatch reply, so a
        // client parses every failure one way.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ok", Boolean.FALSE);
        body.put("error", error);
        body.put("error_text", errorText);
        respondJson(out, status, body);
    }

    private static String reason(int status) {
        // Gives the reason phrase for each status this server sends; a status not listed here,
        // such as the device endpoints' 503, gets "Status".
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 410: return "Gone";
            case 411: return "Length Required";
            case 422: return "Unprocessable Entity";
            case 423: return "Locked";
            case 500: return "Internal Server Error";
            default: return "Status";
        }
    }
}
