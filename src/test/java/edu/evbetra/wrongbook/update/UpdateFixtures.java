/*
 * Creates test inputs once per JVM, lazily, in one temporary directory: a PKCS12 store holding RSA
 * keys "app" and "other" made by keytool, and an unsigned APK built by aapt from a minimal
 * manifest (version 9 / 9.0, no code). apk(alias) signs a copy with that alias's key by inserting
 * a hand-built signing block and reuses the file on later calls. cert() returns the certificates
 * the tests install as the app's signatures. Both call dir() first, because the keys field is only
 * set there. Server runs StandInServer as a child java process and keeps collecting its output, so
 * versionChecks can count the logged checks.
 */
package edu.evbetra.wrongbook.update;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.*;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;

/**
 * Around the update tests: signing keys (keytool), the update APK (aapt) really signed with APK
 * Signature Scheme v2, and a second stand-in server on free ports offering it as version 9.0.
 */
public final class UpdateFixtures {
    private static File dir;
    private static KeyStore keys;

    /**
     * Host setting: Robolectric cannot memory-map files (Os.mmap), which the framework's APK
     * verifier does for ordinary files; this makes it read the APK through its pread data source
     * (its path for incremental files). The verifier still checks the digests and signatures.
     */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class ShadowApkReads {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }

    /**
     * Synchronized so concurrent first calls build only once. dir is assigned only after every
     * step succeeds, so a failure leaves it null and the next call starts over in a new temporary
     * directory.
     */
    private static synchronized File dir() throws Exception {
        if (dir == null) {
            File d = Files.createTempDirectory("update-test").toFile(), store = new File(d, "keys.p12");
            for (String alias : new String[]{"app", "other"}) {
                // Both key pairs go into the same store with the same password; run() throws if
                // keytool fails.
                run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", alias, "-keyalg", "RSA",
                        "-dname", "CN=" + alias, "-keystore", store.getPath(), "-storepass", "changeit");
            }
            keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "changeit".toCharArray());
            }
            File manifest = new File(d, "AndroidManifest.xml");
            Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" "
                    + "package=\"edu.evbetra.wrongbook\" android:versionCode=\"9\" android:versionName=\"9.0\">"
                    + "<uses-sdk android:minSdkVersion=\"16\" android:targetSdkVersion=\"34\"/>"
                    + "<application android:hasCode=\"false\"/></manifest>").getBytes("UTF-8"));
            // Needs aapt on the PATH and framework-res.apk at this path. The output is
            // unsigned.apk, which apk() signs.
            run("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                    "/usr/share/android-framework-res/framework-res.apk", "-F", new File(d, "unsigned.apk").getPath());
            dir = d;
        }
        return dir;
    }

    private static void run(String... command) throws Exception {
        // Tool output goes to the test's own output; a non-zero exit throws, naming the command.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("failed: " + Arrays.toString(command));
        }
    }

    public static X509Certificate cert(String alias) throws Exception {
        dir();
        return (X509Certificate) keys.getCertificate(alias);
    }

    /** The update APK signed by the key of this alias ("app" or "other"). */
    public static File apk(String alias) throws Exception {
        // One file per alias, signed on first use. The later read of dir relies on the dir() call
        // just before it.
        File apk = new File(dir(), "wrongbook-" + alias + ".apk");
        if (!apk.exists()) {
            signV2(Files.readAllBytes(new File(dir, "unsigned.apk").toPath()), apk,
                    (PrivateKey) keys.getKey(alias, "changeit".toCharArray()), cert(alias));
        }
        return apk;
    }

    /**
     * For example, le32(0x0103) gives the bytes 03 01 00 00.
     */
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
        // For example, three bytes x y z become 03 00 00 00 x y z.
        return cat(le32(b.length), b);
    }

    /** One signer, RSASSA-PKCS1-v1_5 with SHA2-256 (algorithm 0x0103), block before the central directory. */
    private static void signV2(byte[] apk, File target, PrivateKey key, X509Certificate cert) throws Exception {
        ByteBuffer zip = ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN);
        // The end-of-central-directory record is taken to be the last 22 bytes, which holds only
        // for a ZIP without a comment; offset 16 in it holds the central directory's start.
        int eocd = apk.length - 22, cd = zip.getInt(eocd + 16), count = 0;
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        // The three digested sections are the ZIP entries, the central directory and the end
        // record.
        for (int[] s : new int[][]{{0, cd}, {cd, eocd}, {eocd, apk.length}}) {
            // Sections are cut into 1 MiB chunks, and count totals the chunks over all three
            // sections. A 2.5 MiB entries section, for example, gives three chunks, the last of
            // 0.5 MiB.
            for (int off = s[0]; off < s[1]; off += 1 << 20, count++) {
                int n = Math.min(1 << 20, s[1] - off);
                sha.update(cat(new byte[]{(byte) 0xa5}, le32(n)));
                sha.update(apk, off, n);
                // digest() also resets sha for the next chunk.
                chunks.write(sha.digest());
            }
        }
        // The end record is digested before its offset is rewritten, so it still holds cd. That
        // value is where the block will be inserted, which is the offset v2 digests the record
        // with.
        byte[] digest = sha.digest(cat(new byte[]{0x5a}, le32(count), chunks.toByteArray()));
        // Signed data holds one digest (algorithm and value), one certificate, and an empty
        // additional-attributes sequence.
        byte[] signedData = cat(lp(lp(le32(0x0103), lp(digest))), lp(lp(cert.getEncoded())), le32(0));
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(key);
        rsa.update(signedData);
        // A signers sequence with one signer: signed data, its signature, and the public key.
        byte[] value = lp(lp(lp(signedData), lp(lp(le32(0x0103), lp(rsa.sign()))), lp(cert.getPublicKey().getEncoded())));
        // The block is an 8-byte size, then an 8-byte pair length and a 4-byte pair ID, then the
        // value, an 8-byte size again, and the 16-byte magic. Both size fields exclude only the
        // leading size field.
        ByteBuffer block = ByteBuffer.allocate(8 + 12 + value.length + 8 + 16).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(block.capacity() - 8).putLong(4 + value.length).putInt(0x7109871a).put(value)
                .putLong(block.capacity() - 8).put("APK Sig Block 42".getBytes("US-ASCII"));
        // The central directory moves back by the block's size, so its offset in the end record
        // grows by that much.
        zip.putInt(eocd + 16, cd + block.capacity());
        // The result is the entries, then the signing block, then the original central directory
        // and end record.
        Files.write(target.toPath(), cat(Arrays.copyOf(apk, cd), block.array(), Arrays.copyOfRange(apk, cd, apk.length)));
    }

    /** A second stand-in server on free ports offering version 9.0, with these options. */
    public static final class Server implements AutoCloseable {
        public final int port;
        private final Process process;
        private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

        public Server(String... options) throws Exception {
            port = freePort();
            // The stub.server.out property overrides the build directory, which holds classes/ and
            // server.p12. The default path and the questions file are relative to the working
            // directory.
            File out = new File(System.getProperty("stub.server.out", "stubs/server/target"));
            List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                    new File(out, "classes").getPath(), "StandInServer", "--port-https", "" + port, "--port-http",
                    "" + freePort(), "--keystore", new File(out, "server.p12").getPath(), "--storepass", "changeit",
                    "--questions", "stubs/server/questions.tsv", "--data-dir", Files.createTempDirectory("stand-in").toString(),
                    "--latest-name", "9.0", "--latest-version", "9"));
            // The caller's options come after the defaults.
            command.addAll(Arrays.asList(options));
            // Error output is merged into standard output, so the single reader sees all of it.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Ends the child process if the JVM exits without close().
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Output lines are recorded until a READY line, which is not recorded itself. A null
            // line means the output ended first, so the error lists what the process printed.
            for (String line; !"READY".equals(line = reader.readLine()); lines.add(line)) {
                if (line == null) {
                    throw new IllegalStateException("stand-in did not start: " + lines);
                }
            }
            // A daemon thread keeps reading, so later log lines reach lines and the thread does
            // not hold the JVM open.
            Thread t = new Thread(() -> reader.lines().forEach(lines::add));
            t.setDaemon(true);
            t.start();
        }

        public int versionChecks() {
            // Streaming a synchronizedList needs the list's own lock held by hand.
            synchronized (lines) {
                return (int) lines.stream().filter(l -> l.contains("action=checkupgrade")).count();
            }
        }

        @Override
        public void close() {
            process.destroy();
        }

        private static int freePort() throws IOException {
            // Port 0 lets the system choose a free port, and the socket is closed before the
            // number is returned.
            try (ServerSocket s = new ServerSocket(0)) {
                return s.getLocalPort();
            }
        }
    }
}
