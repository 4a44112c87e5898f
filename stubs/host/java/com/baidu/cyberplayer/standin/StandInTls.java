/*
 * Makes, once per JVM, a TLS context from a self-signed certificate that keytool writes to a
 * PID-named temp file and renames into a PKCS12 file reused by later runs; it trusts only that
 * certificate and becomes the JVM's and HttpsURLConnection's default.
 */
package com.baidu.cyberplayer.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in (host side, not product code): one self-signed certificate for every placeholder host in
 * stubs/hosts, made once by the JDK's keytool in the temp directory. The HTTPS stand-ins serve it,
 * and {@link #context()} makes this JVM trust it (and only it), as a device would trust a
 * server's CA.
 */
public final class StandInTls {
    static final String[] NAMES = {"stat-server.example", "drm.media.baidubce.com", "videoauth.example",
            "statistics.example", "localhost"};
    private static final char[] PASS = "standin".toCharArray();
    private static SSLContext context;

    private StandInTls() {
    }

    public static synchronized SSLContext context() throws Exception {
        if (context != null) {
            return context;
        }
        File file = new File(System.getProperty("java.io.tmpdir"), "standin-tls-" + String.join(",", NAMES).hashCode() + ".p12");
        if (!file.exists()) {
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
            for (String name : NAMES) {
                san.append(",dns:").append(name);
            }
            File tmp = new File(file.getPath() + "." + ProcessHandle.current().pid());
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stand-in", "-ext", san.toString(), "-storetype", "PKCS12",
                    "-keystore", tmp.getPath(), "-storepass", new String(PASS), "-keypass", new String(PASS))
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0 || !tmp.renameTo(file)) {
                throw new IllegalStateException("keytool failed to make the stand-in certificate");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS);
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("standin", keys.getCertificate("standin"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        SSLContext.setDefault(ctx);
        context = ctx;
        return ctx;
    }
}
