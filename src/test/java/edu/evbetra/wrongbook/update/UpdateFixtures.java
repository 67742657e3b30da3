package edu.evbetra.wrongbook.update;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What the update tests need around the app: signing keys (keytool), an update APK really signed
 * with APK Signature Scheme v2 (aapt for its manifest), and a second stand-in server offering it.
 */
public final class UpdateFixtures {
    private static File dir;
    private static KeyStore keys;

    /**
     * Host setting: Robolectric cannot memory-map a file (Os.mmap), which the framework's APK
     * verifier uses for ordinary files; this makes it read the APK through its pread data source
     * (its path for incremental files). The verifier still checks digests and signatures itself.
     */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class ShadowApkReads {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }

    static synchronized File dir() throws Exception {
        if (dir == null) {
            dir = Files.createTempDirectory("update-test").toFile();
            File store = new File(dir, "keys.p12");
            for (String alias : new String[]{"app", "other"}) {
                run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", alias, "-keyalg", "RSA",
                        "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + alias, "-storetype", "PKCS12",
                        "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit");
            }
            keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "changeit".toCharArray());
            }
            File manifest = new File(dir, "AndroidManifest.xml");
            Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" "
                    + "package=\"edu.evbetra.wrongbook\" android:versionCode=\"9\" android:versionName=\"9.0\">"
                    + "<uses-sdk android:minSdkVersion=\"16\" android:targetSdkVersion=\"34\"/>"
                    + "<application android:hasCode=\"false\"/></manifest>").getBytes(StandardCharsets.UTF_8));
            run("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                    "/usr/share/android-framework-res/framework-res.apk", "-F", new File(dir, "unsigned.apk").getPath());
        }
        return dir;
    }

    public static X509Certificate cert(String alias) throws Exception {
        dir();
        return (X509Certificate) keys.getCertificate(alias);
    }

    /** The update APK signed by the key of this alias ("app" or "other"). */
    public static File apk(String alias) throws Exception {
        File apk = new File(dir(), "wrongbook-" + alias + ".apk");
        if (!apk.exists()) {
            signV2(Files.readAllBytes(new File(dir, "unsigned.apk").toPath()), apk,
                    (PrivateKey) keys.getKey(alias, "changeit".toCharArray()), cert(alias));
        }
        return apk;
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] out = readAll(p.getInputStream());
        if (p.waitFor() != 0) {
            throw new IllegalStateException(Arrays.toString(command) + ": " + new String(out));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] le32(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    private static byte[] cat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p);
        }
        return out.toByteArray();
    }

    /** Concatenation with a 32-bit little-endian length prefix, as in the APK signing block. */
    private static byte[] lp(byte[]... parts) throws IOException {
        byte[] b = cat(parts);
        return cat(le32(b.length), b);
    }

    /** APK Signature Scheme v2, one signer, RSASSA-PKCS1-v1_5 with SHA2-256 (algorithm 0x0103). */
    private static void signV2(byte[] apk, File target, PrivateKey key, X509Certificate cert) throws Exception {
        ByteBuffer zip = ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN);
        int eocd = apk.length - 22, cd = zip.getInt(eocd + 16);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        int count = 0;
        for (int[] s : new int[][]{{0, cd}, {cd, eocd}, {eocd, apk.length}}) {
            for (int off = s[0]; off < s[1]; off += 1 << 20, count++) {
                int n = Math.min(1 << 20, s[1] - off);
                sha.update((byte) 0xa5);
                sha.update(le32(n));
                sha.update(apk, off, n);
                chunks.write(sha.digest());
            }
        }
        sha.update((byte) 0x5a);
        sha.update(le32(count));
        sha.update(chunks.toByteArray());
        byte[] signedData = cat(lp(lp(le32(0x0103), lp(sha.digest()))), lp(lp(cert.getEncoded())), le32(0));
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(key);
        rsa.update(signedData);
        byte[] value = lp(lp(lp(signedData), lp(lp(le32(0x0103), lp(rsa.sign()))), lp(cert.getPublicKey().getEncoded())));
        ByteBuffer block = ByteBuffer.allocate(8 + 12 + value.length + 8 + 16).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(block.capacity() - 8).putLong(4 + value.length).putInt(0x7109871a).put(value)
                .putLong(block.capacity() - 8).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        zip.putInt(eocd + 16, cd + block.capacity());
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(apk, 0, cd);
            out.write(block.array());
            out.write(apk, cd, apk.length - cd);
        }
    }

    /** A second stand-in server on free ports, offering version 9.0 with these extra options. */
    public static final class Server implements AutoCloseable {
        public final int port;
        private final Process process;
        private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

        public Server(String... options) throws Exception {
            port = freePort();
            File out = new File(System.getProperty("stub.server.out", "target/stub-server"));
            List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                    new File(out, "classes").getPath(), "StandInServer", "--port-https", "" + port, "--port-http",
                    "" + freePort(), "--keystore", new File(out, "server.p12").getPath(), "--storepass", "changeit",
                    "--questions", "stubs/server/questions.tsv", "--data-dir", Files.createTempDirectory("stand-in").toString(),
                    "--latest-name", "9.0", "--latest-version", "9"));
            command.addAll(Arrays.asList(options));
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null && !line.contains("READY")) {
                lines.add(line);
            }
            if (line == null) {
                throw new IllegalStateException("stand-in did not start: " + lines);
            }
            Thread t = new Thread(() -> reader.lines().forEach(lines::add));
            t.setDaemon(true);
            t.start();
        }

        /** How many version checks the server has answered. */
        public int versionChecks() {
            synchronized (lines) {
                return (int) lines.stream().filter(l -> l.contains("action=checkupgrade")).count();
            }
        }

        @Override
        public void close() {
            process.destroy();
        }

        private static int freePort() throws IOException {
            try (ServerSocket s = new ServerSocket(0)) {
                return s.getLocalPort();
            }
        }
    }
}
