/*
 * Starts one GameServer per JVM on first use and points a config property and the HTTP proxy
 * properties at it. Because these are JVM-wide system properties, every test in the run talks to
 * the same server, and a test that changes them must restore them. The other helpers pump
 * Robolectric's main looper while work finishes on other threads, and search ShadowLog for logged
 * messages.
 */
package com.kx.androidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.kx.stubs.GameServer;

import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/** The game-server stand-in the tests share, and waits for what other threads do. */
public final class AppHarness {
    private static GameServer server;

    /**
     * The stand-in, started once: the launcher's config setting points at it, and the JVM's proxy
     * sends Sdk's requests for its fixed game-server address to it.
     */
    public static synchronized GameServer server() throws IOException {
        // synchronized with the null check starts the server once even if several tests ask at
        // once; port 0 lets the OS pick a free port.
        if (server == null) {
            server = new GameServer(0);
            System.setProperty("sgqyz.serverlist", server.getServerListUrl());
            // HttpURLConnection reads http.proxyHost and http.proxyPort for plain http URLs, so
            // requests to any http host are sent to the server.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        }
        return server;
    }

    /** A port on this machine that nothing listens on. */
    public static int closedPort() throws IOException {
        // The socket is closed on return, so the port is free and unbound, and connections to it
        // are refused unless another process takes it first.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs whatever has been posted to the main looper, which Robolectric does not run on
            // its own; the sleep gives other threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The newest message under the tag that starts with the prefix, or null. */
    public static String lastLog(String tag, String prefix) {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Later matches overwrite earlier ones, so the newest wins: after "pause[1]" and then
            // "pause[2]", prefix "pause[" gives "pause[2]".
            if (item.msg.startsWith(prefix)) {
                found = item.msg;
            }
        }
        return found;
    }

    /** Waits for a message under the tag that starts with the prefix. */
    public static String awaitLog(String tag, String prefix) {
        waitFor(() -> lastLog(tag, prefix) != null);
        // Searches again after the wait instead of carrying the found value out of the lambda.
        return lastLog(tag, prefix);
    }
}
