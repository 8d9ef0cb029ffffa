/*
 * Stands in for the live presence service at https://api.live-app.example: the WebSocket
 * /api/v1/live-audience/presence/{room}. Written from what com/jaltenia/live/*.kt expects.
 *
 * A room admits a credential only after grant(room, credential, sessionExpiresAtMillis). The
 * upgrade must carry Sec-WebSocket-Protocol "foximoon.live-presence.v1, auth.<credential>" and an
 * Origin of the live site; then the server answers with the base protocol only and sends
 * {"type":"ready","issuedAt":..,"expiresAt":..} leases: each lasts 20 s but
 * ends no later than the granted session, and a new one follows every half lease. When the session
 * is over it closes the socket (1008). Anything else is refused: 401 without or with an unknown
 * credential, 403 for a wrong origin, 426 without the protocol, 404 for another path.
 */
package stubs.server;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class LivePresenceServer implements AutoCloseable {
    public static final String PROTOCOL = "foximoon.live-presence.v1";
    private static final long LEASE_MILLIS = 20_000;
    private static final Pattern PATH = Pattern.compile("^/api/v1/live-audience/presence/([A-Za-z0-9][A-Za-z0-9._:-]{0,159})$");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final MockWebServer server = new MockWebServer();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /** room -> credential -> session end (epoch ms). */
    private final Map<String, Map<String, Long>> grants = new ConcurrentHashMap<>();
    private final List<WebSocket> sockets = Collections.synchronizedList(new ArrayList<>());

    /** Starts on the address api.live-app.example resolves to (127.0.0.2 under stubs/hosts), port 443. */
    public static LivePresenceServer start() throws IOException {
        LivePresenceServer s = new LivePresenceServer();
        s.server.setDispatcher(s.new Presence());
        LoopbackTls.serve(s.server, "api.live-app.example");
        return s;
    }

    /** Admits credential in room until sessionExpiresAtMillis. */
    public void grant(String room, String credential, long sessionExpiresAtMillis) {
        grants.computeIfAbsent(room, r -> new ConcurrentHashMap<>()).put(credential, sessionExpiresAtMillis);
    }

    @Override public void close() throws IOException {
        timer.shutdownNow();
        synchronized (sockets) {
            for (WebSocket socket : sockets) socket.close(1001, "server closing");
        }
        server.shutdown();
    }

    private Long sessionEnd(String room, String credential) {
        Map<String, Long> credentials = grants.get(room);
        return credentials == null ? null : credentials.get(credential);
    }

    private final class Presence extends Dispatcher {
        @Override public MockResponse dispatch(RecordedRequest request) {
            Matcher m = PATH.matcher(request.getPath() == null ? "" : request.getPath());
            if (!"GET".equals(request.getMethod()) || !m.matches()) return new MockResponse().setResponseCode(404);
            if (!"websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) return new MockResponse().setResponseCode(426);
            String origin = request.getHeader("Origin");
            if (!"https://live-app.example".equals(origin) && !"https://stage.live-app.example".equals(origin)) {
                return new MockResponse().setResponseCode(403);
            }
            String offered = request.getHeader("Sec-WebSocket-Protocol");
            List<String> protocols = new ArrayList<>();
            if (offered != null) for (String p : offered.split(",")) protocols.add(p.trim());
            if (!protocols.contains(PROTOCOL)) return new MockResponse().setResponseCode(426);
            String credential = null;
            for (String p : protocols) if (p.startsWith("auth.")) credential = p.substring(5);
            String room = m.group(1);
            Long end = credential == null ? null : sessionEnd(room, credential);
            if (end == null || end <= System.currentTimeMillis()) return new MockResponse().setResponseCode(401);
            return new MockResponse().withWebSocketUpgrade(new Lease(room, credential))
                .setHeader("Sec-WebSocket-Protocol", PROTOCOL);
        }
    }

    private final class Lease extends WebSocketListener {
        private final String room;
        private final String credential;
        private ScheduledFuture<?> next;

        Lease(String room, String credential) {
            this.room = room;
            this.credential = credential;
        }

        @Override public void onOpen(WebSocket webSocket, Response response) {
            sockets.add(webSocket);
            send(webSocket);
        }

        private synchronized void send(WebSocket webSocket) {
            long end = sessionEnd(room, credential);
            long now = System.currentTimeMillis();
            if (end - now < 1) {
                webSocket.close(1008, "session over");
                return;
            }
            long expires = Math.min(now + LEASE_MILLIS, end);
            String ready = "{\"type\":\"ready\",\"issuedAt\":\"" + ISO.format(Instant.ofEpochMilli(now))
                + "\",\"expiresAt\":\"" + ISO.format(Instant.ofEpochMilli(expires)) + "\"}";
            webSocket.send(ready);
            long again = Math.max(1, (expires - now) / 2);
            if (!timer.isShutdown()) next = timer.schedule(() -> send(webSocket), again, TimeUnit.MILLISECONDS);
        }

        private synchronized void gone(WebSocket webSocket) {
            if (next != null) next.cancel(false);
            sockets.remove(webSocket);
        }

        @Override public void onClosing(WebSocket webSocket, int code, String reason) {
            gone(webSocket);
            webSocket.close(1000, null);
        }

        @Override public void onClosed(WebSocket webSocket, int code, String reason) {
            gone(webSocket);
        }

        @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            gone(webSocket);
        }
    }
}
