/*
 * Stands in for the public TLS identity of https://api.lessons.example and
 * https://api.live-app.example: a locally made root certificate and one server certificate for the
 * stand-in servers' hostnames, and the setting that makes this JVM trust that root.
 *
 * Name resolution is the other half of the setting: stubs/hosts, passed to the JVM as
 * -Djdk.net.hosts.file=stubs/hosts, maps the lessons names to 127.0.0.1 and the live names to
 * 127.0.0.2. Product code keeps its https origins and default port 443.
 *
 * One root per JVM: the PEMs are kept in system properties, so every Robolectric sandbox (each
 * its own class loader) uses the same certificates.
 */
package stubs.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import okhttp3.Protocol;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class LoopbackTls {
    private static final String ROOT_PEM = "stubs.loopback.rootPem";
    private static final String SERVER_PEM = "stubs.loopback.serverPem";
    private static final String TRUST_FILE = "stubs.loopback.trustStore";
    private static final char[] PASSWORD = "stand-in".toCharArray();

    public static final String[] HOSTNAMES = {
        "api.lessons.example", "stage.api.lessons.example", "api.live-app.example", "stage.api.live-app.example",
    };

    private LoopbackTls() {}

    /** The root the servers' certificate is signed by; made once per JVM. */
    public static synchronized HeldCertificate root() {
        make();
        return HeldCertificate.decode(System.getProperty(ROOT_PEM));
    }

    /** The server certificate (with its private key) for every stand-in hostname. */
    public static synchronized HeldCertificate serverCertificate() {
        make();
        return HeldCertificate.decode(System.getProperty(SERVER_PEM));
    }

    /** What a stand-in server presents: the server certificate and the root above it. */
    public static HandshakeCertificates serverHandshake() {
        HeldCertificate root = root();
        return new HandshakeCertificates.Builder().heldCertificate(serverCertificate(), root.certificate()).build();
    }

    /**
     * Starts a stand-in server over TLS (HTTP/1.1, as the WebSocket upgrade needs) on the loopback
     * address host resolves to, port 443.
     */
    static void serve(MockWebServer server, String host) throws IOException {
        server.useHttps(serverHandshake().sslSocketFactory(), false);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.start(addressOf(host), 443);
    }

    /**
     * Makes the JVM's default trust (javax.net.ssl.trustStore) the stand-in root, so clients built
     * with default settings, such as OkHttpClient() in the product, accept the stand-in servers.
     * Call before those clients are built. Also checks that the hosts setting is in force.
     */
    public static synchronized void trustStandIns() {
        make();
        String path = System.getProperty(TRUST_FILE);
        if (path == null) {
            try {
                KeyStore trust = KeyStore.getInstance("PKCS12");
                trust.load(null, PASSWORD);
                trust.setCertificateEntry("stand-in-root", root().certificate());
                File file = File.createTempFile("stand-in-trust", ".p12");
                file.deleteOnExit();
                try (OutputStream out = new FileOutputStream(file)) {
                    trust.store(out, PASSWORD);
                }
                path = file.getAbsolutePath();
                System.setProperty(TRUST_FILE, path);
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("Cannot write the stand-in trust store", e);
            }
        }
        System.setProperty("javax.net.ssl.trustStore", path);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        requireHostsSetting();
    }

    /** Fails unless the JVM resolves the stand-in names to loopback (the jdk.net.hosts.file setting). */
    public static void requireHostsSetting() {
        for (String host : HOSTNAMES) addressOf(host);
    }

    /** The loopback address a hostname resolves to under the hosts setting. */
    static InetAddress addressOf(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            if (!address.isLoopbackAddress()) {
                throw new IllegalStateException(host + " does not resolve to loopback; run with -Djdk.net.hosts.file=stubs/hosts");
            }
            return address;
        } catch (UnknownHostException e) {
            throw new IllegalStateException(host + " unresolved; run with -Djdk.net.hosts.file=stubs/hosts", e);
        }
    }

    private static void make() {
        if (System.getProperty(SERVER_PEM) != null) return;
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0)
            .commonName("Foximoon stand-in root").organizationalUnit("loopback").ecdsa256().build();
        HeldCertificate.Builder server = new HeldCertificate.Builder().commonName("api.lessons.example")
            .signedBy(root).ecdsa256();
        for (String host : HOSTNAMES) server.addSubjectAlternativeName(host);
        server.addSubjectAlternativeName("localhost");
        HeldCertificate held = server.build();
        System.setProperty(ROOT_PEM, root.certificatePem() + root.privateKeyPkcs8Pem());
        System.setProperty(SERVER_PEM, held.certificatePem() + held.privateKeyPkcs8Pem());
    }
}
