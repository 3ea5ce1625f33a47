/*
 * Locates sync hosts on the local network by probing TCP addresses, and reports this phone's own
 * addresses for display. describe reads IPv4 addresses and default gateways from every network the
 * ConnectivityManager knows. joinAddresses and candidates both build on describe without touching
 * the network. discover turns the candidate list into probe tasks on a small thread pool. Each
 * probe sends one HTTP GET for /sync/info and accepts only a 200 reply whose JSON body has the
 * contract's schema.
 */
package com.elrorel.sync.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;

import com.elrorel.sync.Contract;
import com.elrorel.sync.Json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Finds a running sync host on the local network, and works out what addresses THIS phone
 * has, so the UI can show the receiver something like "Code 743291 at 192.168.49.1:8770"
 * and the sender can reach it.
 *
 * Discovery is plain subnet probing: the default gateways first, then the rest of each
 * local /24 subnet.
 */
public final class LanDiscovery {
    private LanDiscovery() {}

    public static final int DEFAULT_PORT = 8770;

    /** One found sync host. */
    public static final class Found {
        public final String address;
        public final int port;
        /**
         * Parsed JSON body of the host's /sync/info reply; it always has Contract.SCHEMA, because
         * probe rejects every other reply.
         */
        public final Map<String, Object> info;

        Found(String address, int port, Map<String, Object> info) {
            this.address = address;
            this.port = port;
            this.info = info;
        }

        public String deviceName() {
            String name = Json.str(info, "device_name");
            // Falls back to a generic label when the device_name lookup yields null, so the UI
            // always has a name to print.
            return name != null ? name : "a phone";
        }
    }

    /** What this phone can advertise so another phone can find it. */
    public static final class Local {
        /** Site-local IPv4 addresses this phone has, in the order seen. Empty if none. */
        public final List<String> addresses;
        /** The IPv4 default gateways; the host is usually on one of these. */
        public final List<String> gateways;

        Local(List<String> addresses, List<String> gateways) {
            this.addresses = addresses;
            this.gateways = gateways;
        }

        /**
         * Only the address list counts: a phone with a gateway but no site-local IPv4 address
         * reports not connected.
         */
        public boolean connected() {
            return !addresses.isEmpty();
        }

        /** Human readable, suitable for the UI status line. */
        public String describe() {
            if (addresses.isEmpty()) return "no IPv4 address on this phone yet";
            StringBuilder parts = new StringBuilder();
            for (int i = 0; i < addresses.size(); i++) {
                if (i > 0) parts.append(", ");
                parts.append(addresses.get(i));
            }
            if (!gateways.isEmpty()) {
                parts.append(" (gateway ").append(gateways.get(0)).append(')');
            }
            return parts.toString();
        }
    }

    /**
     * Enumerates this phone's local IPv4 addresses and its default gateways.
     */
    public static Local describe(Context context) {
        List<String> addresses = new ArrayList<>();
        List<String> gateways = new ArrayList<>();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service both lists stay empty, so the result reports not connected.
        if (cm != null) {
            Network[] networks = cm.getAllNetworks();
            if (networks != null) {
                for (Network network : networks) {
                    LinkProperties props = cm.getLinkProperties(network);
                    if (props == null) continue;
                    for (LinkAddress linkAddress : props.getLinkAddresses()) {
                        InetAddress address = linkAddress.getAddress();
                        // Keeps only IPv4 site-local addresses (10/8, 172.16/12, 192.168/16),
                        // which drops loopback, link-local and every IPv6 address.
                        if (address instanceof Inet4Address
                            && !address.isLoopbackAddress()
                            && address.isSiteLocalAddress()) {
                            addresses.add(address.getHostAddress());
                        }
                    }
                    for (RouteInfo route : props.getRoutes()) {
                        // Only default routes with an IPv4 next hop count as gateways; a default
                        // route with an IPv6 gateway or no gateway is skipped.
                        if (route.isDefaultRoute() && route.getGateway() instanceof Inet4Address) {
                            gateways.add(route.getGateway().getHostAddress());
                        }
                    }
                }
            }
        }
        // Distinct, in order seen.
        return new Local(
            new ArrayList<>(new LinkedHashSet<>(addresses)),
            new ArrayList<>(new LinkedHashSet<>(gateways)));
    }

    /**
     * What to tell the receiver to type: one "host:port" per address on this phone.
     */
    public static List<String> joinAddresses(Context context, int port) {
        List<String> out = new ArrayList<>();
        for (String address : describe(context).addresses) {
            out.add(address + ":" + port);
        }
        return out;
    }

    /**
     * A single /24 yields at most 253 entries plus the gateways, so this cap only matters when the
     * phone has several addresses.
     */
    private static final int MAX_CANDIDATES = 512;

    /**
     * Likely "host:port" places to find a host, in priority order, without touching the
     * network. The default gateways come first, then the rest of the phone's own /24
     * subnets. The phone's own address is excluded.
     */
    public static List<String> candidates(Context context, int port) {
        Local local = describe(context);
        LinkedHashSet<String> ordered = new LinkedHashSet<>();

        // Gateways first: on a phone hotspot the host IS the gateway.
        for (String gateway : local.gateways) {
            ordered.add(gateway + ":" + port);
        }

        // Then the rest of each subnet we are on.
        for (String address : local.addresses) {
            int lastDot = address.lastIndexOf('.');
            if (lastDot < 0) continue;
            String prefix = address.substring(0, lastDot + 1);
            for (int host = 1; host <= 254; host++) {
                String candidate = prefix + host;
                if (candidate.equals(address)) continue; // ourselves
                ordered.add(candidate + ":" + port);
                // Stops filling the current subnet once the set holds MAX_CANDIDATES entries.
                if (ordered.size() >= MAX_CANDIDATES) break;
            }
        }
        return new ArrayList<>(ordered);
    }

    /**
     * Sweeps the candidates and returns every host that answered.
     *
     * Bounded by a wall-clock deadline so the button cannot hang, and by a small worker
     * pool so a slow phone hotspot is not flooded with 254 simultaneous connects.
     *
     * @param deadlineMillis     total time to give the whole sweep
     */
    public static List<Found> discover(Context context, final int port, long deadlineMillis) {
        List<String> targets = candidates(context, port);
        final List<Found> found = new ArrayList<>();
        // A phone without a site-local address gets an empty result at once, before any pool is
        // created.
        if (targets.isEmpty()) return found;

        // At most 16 probes run at once, or fewer when there are fewer targets, and each probe can
        // hold its thread through its connect and read timeouts.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(16, targets.size()));
        List<Future<Found>> futures = new ArrayList<>();
        for (final String target : targets) {
            futures.add(pool.submit(new Callable<Found>() {
                @Override
                public Found call() {
                    return probe(target, port);
                }
            }));
        }

        // One deadline covers the whole wait. Futures are awaited in list order, each with the
        // time still left, so gateway results are collected first and later targets are dropped
        // once time runs out.
        long end = System.currentTimeMillis() + deadlineMillis;
        for (Future<Found> future : futures) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) break;
            try {
                // A probe that already finished returns at once, so hosts further down the list
                // still count if their turn comes before the deadline.
                Found hit = future.get(left, TimeUnit.MILLISECONDS);
                if (hit != null) found.add(hit);
            } catch (Exception ignored) {
                // timed out or failed; try the next one
            }
        }
        // Interrupts probes that are still running or queued and discards their results; the hosts
        // found so far are returned.
        pool.shutdownNow();
        return found;
    }

    private static final int PROBE_READ_TIMEOUT = 700;
    /**
     * Both values are milliseconds: 350 for the TCP connect and 700 for each blocking read.
     */
    private static final int PROBE_CONNECT_TIMEOUT = 350;

    /** Asks one "host:port" whether it is a sync host. */
    private static Found probe(String hostPort, int port) {
        String host = hostPort.substring(0, hostPort.lastIndexOf(':'));
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), PROBE_CONNECT_TIMEOUT);
            socket.setSoTimeout(PROBE_READ_TIMEOUT);
            OutputStream out = socket.getOutputStream();
            // Connection: close asks the host to end the stream after replying, and that is what
            // lets readAll stop at end of stream.
            String request = "GET /sync/info HTTP/1.1\r\n"
                + "Host: " + host + "\r\nConnection: close\r\n\r\n";
            out.write(request.getBytes("UTF-8"));
            out.flush();
            String response = readAll(socket.getInputStream());
            int split = response.indexOf("\r\n\r\n");
            if (split < 0) return null;
            String statusLine = response.substring(0, split);
            // The status check runs on the text before the blank line; only a reply starting with
            // an HTTP/1.1 200 status passes.
            if (!statusLine.startsWith("HTTP/1.1 200")) return null;
            Map<String, Object> info = Json.object(response.substring(split + 4));
            // A missing schema reads as the default 0, so it fails like any other schema.
            if (Json.num(info, "schema", 0L) != Contract.SCHEMA) return null;
            return new Found(host, port, info);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Maximum bytes [probe] will read, so a misbehaving "host" that streams forever
     *  cannot stall the sweep. */
    static final int MAX_PROBE_BYTES = 64 * 1024;

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads until end of stream. A read that waits longer than the socket timeout throws, and
        // probe then returns null.
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
            // The check comes after the write, so up to one 4096-byte buffer beyond the limit can
            // still be kept.
            if (bytes.size() > MAX_PROBE_BYTES) break;
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }
}
