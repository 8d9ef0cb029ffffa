/*
 * Stands in for the lessons API at https://api.lessons.example (and its stage name): a small
 * working server with state, serving only the endpoints src/main/java calls. Written from those
 * callers (com/jaltenia/offline and FoximoonAttachments), not from the real service.
 *
 * Every answer is computed from what the server holds (seeded through the public methods below)
 * and what the request carries. The learner is known by the session cookie (fxm_session) that the
 * web sign-in would have left in the app's cookie store; sessionCookie(learnerId) hands one out.
 *
 * Served:
 *   GET  /api/v1/learner/authentication/session
 *   GET  /api/v1/learner/tenants/{t}/offline/devices
 *   POST /api/v1/portal/tenants/{t}/courses/{c}/lessons/{l}/offline/packages/discovery
 *   POST .../offline/packages/generation/options | /packages/generation/status | /packages/generation
 *   POST /api/v1/portal/library/sync?includeAcademy=1
 *   POST /api/v1/portal/notifications/inbox/sync
 *   POST /api/v1/portal/notifications/inbox/{id}/read
 *   GET  /api/v1/portal/tenants/{t}/courses/{c}/lessons/{l}/files/{f}/download
 * Statuses: 401 without a valid session, 409 when expectedLearnerAccountId is not the session's
 * learner, 403 without enrollment or with a foreign device, 404 for unknown things,
 * 400 for a malformed body or cursor.
 *
 * No lease, manifest, chunk, access, progress or resume endpoint: the product's integrity policy
 * refuses every download, renewal, saved-access check, progress upload and resume before asking.
 */
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A MockWebServer dispatcher hands each request to handle, which logs "METHOD path", drops the
 * query and routes under the instance lock that the synchronized seeding methods also take, so
 * seeding never interleaves with an answer. route looks up the fxm_session learner first and
 * throws Refusal with a status, which handle turns into a small JSON error body; a JSONException
 * or IllegalArgumentException from a body becomes 400. A library cursor is the SHA-256 of the item
 * list, so sending the same cursor back gets unchanged without items. An inbox cursor is "c" plus
 * the learner's change counter, which notify and each first read advance.
 */
public final class LessonsApiServer implements AutoCloseable {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final String SEG = "([A-Za-z0-9._:%-]+)";
    private static final Pattern LESSON = Pattern.compile("^/api/v1/portal/tenants/" + SEG + "/courses/" + SEG + "/lessons/" + SEG + "(/.*)$");
    private static final Pattern DEVICES = Pattern.compile("^/api/v1/learner/tenants/" + SEG + "/offline/devices$");
    private static final Pattern READ = Pattern.compile("^/api/v1/portal/notifications/inbox/(inbox-[a-f0-9]{64})/read$");
    private static final Set<String> QUALITIES = Set.of("360p", "480p", "720p", "1080p");

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Learner> learners = new LinkedHashMap<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final Set<String> staffSessions = new HashSet<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Lesson> lessons = new LinkedHashMap<>();
    private final Map<String, LessonFile> files = new LinkedHashMap<>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private long throttleBytes = 0;
    private long throttleMillis = 0;

    private static final class Learner {
        final String id;
        final String displayName;
        final Map<String, Enrollment> enrollments = new LinkedHashMap<>();
        final Map<String, Notice> notices = new LinkedHashMap<>();
        long changes = 0;

        Learner(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }
    }

    private static final class Enrollment {
        String tenantId, courseId, courseTitle, courseSlug, academy;
        long startsAt, expiresAt;
    }

    private static final class Notice {
        String id, type, title, body, titleEn, bodyEn, actionPath;
        long createdAt, readAt;
        long changedAt;
    }

    private static final class Device {
        String id, tenantId, learnerId, deviceKeyId, platform, status;
        long version = 1;
    }

    private static final class Lesson {
        final List<Pkg> packages = new ArrayList<>();
        final Set<String> offered = new LinkedHashSet<>();
        final Map<String, String> generation = new LinkedHashMap<>();
    }

    private static final class Pkg {
        String id, assetId, qualityId, fingerprint, manifestSha256;
        long sourceRevision, downloadBytes;
    }

    private static final class LessonFile {
        String contentType;
        byte[] bytes;
    }

    private LessonsApiServer() {
    }

    /** Starts on the address api.lessons.example resolves to (127.0.0.1 under stubs/hosts), port 443. */
    public static LessonsApiServer start() throws IOException {
        LessonsApiServer s = new LessonsApiServer();
        s.server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return s.handle(request);
            }
        });
        LoopbackTls.serve(s.server, "api.lessons.example");
        return s;
    }

    @Override public void close() throws IOException {
        server.shutdown();
    }

    // ---------------------------------------------------------------- seeding

    /** A learner account; returns its id. */
    public synchronized String addLearner(String id, String displayName) {
        learners.put(id, new Learner(id, displayName));
        return id;
    }

    /** A Set-Cookie value for a fresh web session of the learner (to put in the app's cookie store). */
    public synchronized String sessionCookie(String learnerId) {
        require(learners.containsKey(learnerId), "unknown learner");
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, learnerId);
        return "fxm_session=" + token + "; Path=/; Secure; HttpOnly";
    }

    /** A Set-Cookie value for a session that is not a learner's (e.g. staff). */
    public synchronized String staffSessionCookie() {
        String token = UUID.randomUUID().toString().replace("-", "");
        staffSessions.add(token);
        return "fxm_session=" + token + "; Path=/; Secure; HttpOnly";
    }

    /** Ends every session of the learner (signed out on the web). */
    public synchronized void endSessions(String learnerId) {
        sessions.values().removeIf(learnerId::equals);
    }

    /** Enrolls a learner in a course, with access from startsAt until expiresAt (0 = no end). */
    public synchronized void enroll(String learnerId, String tenantId, String courseId, String courseTitle,
                                    String courseSlug, String academyName, long startsAtMillis, long expiresAtMillis) {
        Enrollment e = new Enrollment();
        e.tenantId = tenantId;
        e.courseId = courseId;
        e.courseTitle = courseTitle;
        e.courseSlug = courseSlug;
        e.academy = academyName;
        e.startsAt = startsAtMillis;
        e.expiresAt = expiresAtMillis;
        learner(learnerId).enrollments.put(tenantId + "/" + courseId, e);
    }

    /** Registers an offline device for the learner in a tenant; returns the device id (a UUID). */
    public synchronized String registerDevice(String tenantId, String learnerId, String deviceKeyId, String platform) {
        Device d = new Device();
        d.id = UUID.randomUUID().toString();
        d.tenantId = tenantId;
        d.learnerId = learnerId;
        d.deviceKeyId = deviceKeyId;
        d.platform = platform;
        d.status = "active";
        devices.put(d.id, d);
        return d.id;
    }

    /**
     * Publishes an offline package of a lesson from its manifest and encrypted chunks; the id,
     * digests and download size are computed here. Returns the package id.
     */
    public synchronized String addPackage(String tenantId, String courseId, String lessonId, String assetId,
                                          long sourceRevision, String qualityId, byte[] manifest, List<byte[]> chunks) {
        Pkg p = new Pkg();
        p.id = UUID.randomUUID().toString();
        p.assetId = assetId;
        p.sourceRevision = sourceRevision;
        p.qualityId = qualityId;
        p.manifestSha256 = sha256(manifest);
        p.downloadBytes = manifest.length;
        MessageDigest all = digest();
        for (byte[] c : chunks) {
            all.update(c);
            p.downloadBytes += c.length;
        }
        p.fingerprint = hex(all.digest());
        lesson(tenantId, courseId, lessonId).packages.add(p);
        return p.id;
    }

    /** Qualities the server can generate for the lesson. */
    public synchronized void offerGeneration(String tenantId, String courseId, String lessonId, String... qualities) {
        for (String q : qualities) require(QUALITIES.contains(q), "unknown quality " + q);
        lesson(tenantId, courseId, lessonId).offered.addAll(List.of(qualities));
    }

    /** A notification for the learner; returns its id (inbox-<64 hex>). */
    public synchronized String notify(String learnerId, String type, String title, String body, String actionPath) {
        Learner learner = learner(learnerId);
        Notice n = new Notice();
        n.id = "inbox-" + sha256((learnerId + "/" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8));
        n.type = type;
        n.title = title;
        n.body = body;
        n.titleEn = title;
        n.bodyEn = body;
        n.actionPath = actionPath;
        n.createdAt = System.currentTimeMillis();
        n.changedAt = ++learner.changes;
        learner.notices.put(n.id, n);
        return n.id;
    }

    /** Whether the server has the notice as read. */
    public synchronized boolean isRead(String learnerId, String noticeId) {
        Notice n = learner(learnerId).notices.get(noticeId);
        return n != null && n.readAt > 0;
    }

    /** A lesson attachment served at .../files/{fileId}/download to enrolled learners. */
    public synchronized void addLessonFile(String tenantId, String courseId, String lessonId, String fileId,
                                           String contentType, byte[] bytes) {
        LessonFile f = new LessonFile();
        f.contentType = contentType;
        f.bytes = bytes.clone();
        files.put(tenantId + "/" + courseId + "/" + lessonId + "/" + fileId, f);
    }

    /** Sends file bodies slowly: bytes per period (0 = full speed). */
    public synchronized void throttleDownloads(long bytes, long periodMillis) {
        throttleBytes = bytes;
        throttleMillis = periodMillis;
    }

    /** "METHOD path" of every request received, in order. */
    public List<String> requests() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status) {
            super(null, null, false, false);
            this.status = status;
        }
    }

    private MockResponse handle(RecordedRequest request) {
        String target = request.getPath() == null ? "" : request.getPath();
        requestLog.add(request.getMethod() + " " + target);
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        try {
            synchronized (this) {
                return route(request, path);
            }
        } catch (Refusal r) {
            return text(r.status, "{\"error\":" + r.status + "}");
        } catch (JSONException | IllegalArgumentException e) {
            return text(400, "{\"error\":\"bad request\"}");
        }
    }

    private MockResponse route(RecordedRequest request, String path) throws JSONException {
        boolean post = "POST".equals(request.getMethod());
        Learner learner = sessionLearner(request);
        if (path.equals("/api/v1/learner/authentication/session") && !post) {
            if (learner == null && staffSession(request)) return json(200, new JSONObject().put("actorType", "staff"));
            if (learner == null) throw new Refusal(401);
            return json(200, new JSONObject().put("actorType", "learner")
                .put("learnerAccount", new JSONObject().put("id", learner.id).put("displayName", learner.displayName)));
        }
        if (learner == null) throw new Refusal(401);
        Matcher m = DEVICES.matcher(path);
        if (m.matches() && !post) return devicesOf(learner, m.group(1));
        if (path.equals("/api/v1/portal/library/sync") && post) return library(learner, body(request));
        if (path.equals("/api/v1/portal/notifications/inbox/sync") && post) return inbox(learner, body(request));
        m = READ.matcher(path);
        if (m.matches() && post) return read(learner, m.group(1), body(request));
        m = LESSON.matcher(path);
        if (m.matches()) {
            String t = m.group(1), c = m.group(2), l = m.group(3), rest = m.group(4);
            Matcher file = Pattern.compile("^/files/" + SEG + "/download$").matcher(rest);
            if (file.matches() && !post) return download(learner, t, c, l, file.group(1));
            if (rest.startsWith("/offline/") && post) return offline(learner, t, c, l, rest.substring("/offline".length()), body(request));
        }
        throw new Refusal(404);
    }

    // ---------------------------------------------------------------- offline

    private MockResponse devicesOf(Learner learner, String tenantId) throws JSONException {
        JSONArray items = new JSONArray();
        for (Device d : devices.values()) {
            if (!d.learnerId.equals(learner.id) || !d.tenantId.equals(tenantId)) continue;
            items.put(new JSONObject().put("id", d.id).put("deviceKeyId", d.deviceKeyId).put("platform", d.platform)
                .put("status", d.status).put("version", d.version));
        }
        return json(200, new JSONObject().put("items", items));
    }

    private MockResponse offline(Learner learner, String t, String c, String l, String rest, JSONObject body) throws JSONException {
        enrolled(learner, t, c);
        device(learner, t, body.getString("deviceId"));
        Lesson lesson = lesson(t, c, l);
        switch (rest) {
            case "/packages/discovery": {
                JSONArray items = new JSONArray();
                for (Pkg p : lesson.packages) {
                    if (items.length() == 4) break;
                    items.put(new JSONObject().put("id", p.id).put("assetId", p.assetId)
                        .put("sourceRevision", p.sourceRevision).put("contentFingerprint", p.fingerprint)
                        .put("qualityId", p.qualityId).put("manifestSha256", p.manifestSha256)
                        .put("downloadBytes", p.downloadBytes));
                }
                return json(200, items);
            }
            case "/packages/generation/options": {
                JSONArray q = new JSONArray();
                for (String quality : lesson.offered) if (q.length() < 4) q.put(quality);
                return json(200, new JSONObject().put("qualityIds", q));
            }
            case "/packages/generation/status":
            case "/packages/generation": {
                String quality = body.getString("qualityId");
                if (!QUALITIES.contains(quality)) throw new Refusal(400);
                for (Pkg p : lesson.packages) {
                    if (p.qualityId.equals(quality)) {
                        return json(200, new JSONObject().put("qualityId", quality).put("state", "ready").put("packageId", p.id));
                    }
                }
                if (!lesson.offered.contains(quality)) {
                    return json(200, new JSONObject().put("qualityId", quality).put("state", "unavailable"));
                }
                String state = lesson.generation.get(quality);
                if (state == null && rest.endsWith("/status")) throw new Refusal(404);
                if (state == null) lesson.generation.put(quality, state = "queued");
                return json(200, new JSONObject().put("qualityId", quality).put("state", state));
            }
            default:
                throw new Refusal(404);
        }
    }

    // ---------------------------------------------------------------- library / inbox

    private MockResponse library(Learner learner, JSONObject body) throws JSONException {
        if (!learner.id.equals(body.getString("expectedLearnerAccountId"))) throw new Refusal(409);
        long now = System.currentTimeMillis();
        JSONArray items = new JSONArray();
        for (Enrollment e : learner.enrollments.values()) {
            String state = now < e.startsAt ? "not-started" : e.expiresAt > 0 && now >= e.expiresAt ? "expired" : "active";
            JSONObject item = new JSONObject().put("id", "lib-" + sha256((e.tenantId + "/" + e.courseId).getBytes(StandardCharsets.UTF_8)).substring(0, 24))
                .put("tenantId", e.tenantId).put("courseId", e.courseId).put("courseTitle", e.courseTitle)
                .put("courseSlug", e.courseSlug).put("accessStartsAt", ISO.format(Instant.ofEpochMilli(e.startsAt)))
                .put("accessState", state);
            if (e.expiresAt > 0) item.put("accessExpiresAt", ISO.format(Instant.ofEpochMilli(e.expiresAt)));
            if (e.academy != null) item.put("academy", new JSONObject().put("displayName", e.academy));
            items.put(item);
        }
        String cursor = sha256(items.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject().put("learnerAccountId", learner.id).put("cursor", cursor)
            .put("checkedAt", ISO.format(Instant.ofEpochMilli(now)));
        if (cursor.equals(body.optString("cursor", null))) return json(200, answer.put("unchanged", true));
        return json(200, answer.put("unchanged", false).put("items", items));
    }

    private MockResponse inbox(Learner learner, JSONObject body) throws JSONException {
        if (!learner.id.equals(body.getString("expectedLearnerAccountId"))) throw new Refusal(409);
        List<Notice> window = new ArrayList<>(learner.notices.values());
        window.sort((a, b) -> a.createdAt != b.createdAt ? Long.compare(b.createdAt, a.createdAt) : b.id.compareTo(a.id));
        if (window.size() > 100) window = window.subList(0, 100);
        Set<String> inWindow = new HashSet<>();
        for (Notice n : window) inWindow.add(n.id);
        Long since = null;
        if (body.has("cursor")) {
            Matcher m = Pattern.compile("^c([0-9]{1,18})$").matcher(body.getString("cursor"));
            if (!m.matches() || Long.parseLong(m.group(1)) > learner.changes) throw new Refusal(400);
            since = Long.parseLong(m.group(1));
        }
        Set<String> retained = new HashSet<>();
        JSONArray retainedIds = body.optJSONArray("retainedIds");
        for (int i = 0; retainedIds != null && i < retainedIds.length(); i++) retained.add(retainedIds.getString(i));
        JSONArray upserts = new JSONArray();
        JSONArray removed = new JSONArray();
        for (Notice n : window) {
            if (since == null || n.changedAt > since || !retained.contains(n.id)) upserts.put(notice(n));
        }
        if (since != null) {
            for (String id : retained) if (!inWindow.contains(id) && removed.length() < 100) removed.put(id);
        }
        JSONArray heads = new JSONArray();
        for (int i = 0; i < Math.min(20, window.size()); i++) heads.put(window.get(i).id);
        int unread = 0;
        for (Notice n : learner.notices.values()) if (n.readAt == 0) unread++;
        return json(200, new JSONObject().put("learnerAccountId", learner.id).put("reset", since == null)
            .put("cursor", "c" + learner.changes).put("removedIds", removed).put("headIds", heads)
            .put("upserts", upserts).put("unreadCount", unread));
    }

    private MockResponse read(Learner learner, String noticeId, JSONObject body) throws JSONException {
        if (!learner.id.equals(body.getString("expectedLearnerAccountId"))) throw new Refusal(409);
        Notice n = learner.notices.get(noticeId);
        if (n == null) throw new Refusal(404);
        if (n.readAt == 0) {
            n.readAt = System.currentTimeMillis();
            n.changedAt = ++learner.changes;
        }
        return json(200, new JSONObject().put("read", true));
    }

    private static JSONObject notice(Notice n) throws JSONException {
        JSONObject o = new JSONObject().put("id", n.id).put("type", n.type).put("title", n.title).put("body", n.body)
            .put("titleEn", n.titleEn).put("bodyEn", n.bodyEn).put("createdAt", ISO.format(Instant.ofEpochMilli(n.createdAt)));
        if (n.readAt > 0) o.put("readAt", ISO.format(Instant.ofEpochMilli(n.readAt)));
        if (n.actionPath != null) o.put("actionPath", n.actionPath);
        return o;
    }

    // ---------------------------------------------------------------- files

    private MockResponse download(Learner learner, String t, String c, String l, String fileId) {
        enrolled(learner, t, c);
        LessonFile f = files.get(t + "/" + c + "/" + l + "/" + fileId);
        if (f == null) throw new Refusal(404);
        MockResponse response = bytes(f.bytes, f.contentType);
        if (throttleBytes > 0) response.throttleBody(throttleBytes, throttleMillis, TimeUnit.MILLISECONDS);
        return response;
    }

    // ---------------------------------------------------------------- helpers

    /** The fxm_session cookie's value, or null. */
    private static String sessionToken(RecordedRequest request) {
        String cookies = request.getHeader("Cookie");
        if (cookies == null) return null;
        for (String part : cookies.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("fxm_session")) return kv[1];
        }
        return null;
    }

    private Learner sessionLearner(RecordedRequest request) {
        String id = sessions.get(sessionToken(request));
        return id == null ? null : learners.get(id);
    }

    private boolean staffSession(RecordedRequest request) {
        return staffSessions.contains(sessionToken(request));
    }

    private Learner learner(String id) {
        Learner learner = learners.get(id);
        require(learner != null, "unknown learner " + id);
        return learner;
    }

    private Lesson lesson(String t, String c, String l) {
        return lessons.computeIfAbsent(t + "/" + c + "/" + l, k -> new Lesson());
    }

    private static void enrolled(Learner learner, String t, String c) {
        Enrollment e = learner.enrollments.get(t + "/" + c);
        long now = System.currentTimeMillis();
        if (e == null || now < e.startsAt || (e.expiresAt > 0 && now >= e.expiresAt)) throw new Refusal(403);
    }

    private Device device(Learner learner, String tenantId, String deviceId) {
        Device d = devices.get(deviceId);
        if (d == null || !d.learnerId.equals(learner.id) || !d.tenantId.equals(tenantId)) {
            throw new Refusal(403);
        }
        return d;
    }

    private static JSONObject body(RecordedRequest request) throws JSONException {
        String text = request.getBody().readUtf8();
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    private static MockResponse json(int status, Object value) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8")
            .setHeader("Cache-Control", "no-store").setBody(value.toString());
    }

    private static MockResponse text(int status, String value) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8")
            .setHeader("Cache-Control", "no-store").setBody(value);
    }

    private static MockResponse bytes(byte[] value, String type) {
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", type)
            .setHeader("Cache-Control", "no-store").setBody(new Buffer().write(value));
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(byte[] value) {
        return hex(digest().digest(value));
    }

    private static String hex(byte[] value) {
        StringBuilder s = new StringBuilder();
        for (byte b : value) s.append(String.format("%02x", b));
        return s.toString();
    }
}
