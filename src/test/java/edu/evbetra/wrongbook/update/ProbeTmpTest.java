package edu.evbetra.wrongbook.update;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.io.*;
import java.nio.*;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class) @org.robolectric.annotation.Config(shadows = ShadowApkReads.class)
public class ProbeTmpTest {
    static byte[] le32(int v) { return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array(); }
    static byte[] cat(byte[]... parts) throws IOException { ByteArrayOutputStream o = new ByteArrayOutputStream(); for (byte[] p : parts) o.write(p); return o.toByteArray(); }
    static byte[] lp(byte[]... parts) throws IOException { byte[] b = cat(parts); return cat(le32(b.length), b); }

    static void signV2(File apkFile, PrivateKey key, X509Certificate cert) throws Exception {
        byte[] apk = Files.readAllBytes(apkFile.toPath());
        ByteBuffer b = ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN);
        int eocd = apk.length - 22, cd = b.getInt(eocd + 16);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        int count = 0;
        for (int[] s : new int[][]{{0, cd}, {cd, eocd}, {eocd, apk.length}}) {
            for (int off = s[0]; off < s[1]; off += 1 << 20, count++) {
                int n = Math.min(1 << 20, s[1] - off);
                md.update((byte) 0xa5); md.update(le32(n)); md.update(apk, off, n);
                chunks.write(md.digest());
            }
        }
        md.update((byte) 0x5a); md.update(le32(count)); md.update(chunks.toByteArray());
        byte[] signedData = cat(lp(lp(le32(0x0103), lp(md.digest()))), lp(lp(cert.getEncoded())), le32(0));
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(key); rsa.update(signedData);
        byte[] value = lp(lp(lp(signedData), lp(lp(le32(0x0103), lp(rsa.sign()))), lp(cert.getPublicKey().getEncoded())));
        ByteBuffer block = ByteBuffer.allocate(8 + 8 + 4 + value.length + 8 + 16).order(ByteOrder.LITTLE_ENDIAN);
        long size = block.capacity() - 8;
        block.putLong(size).putLong(4 + value.length).putInt(0x7109871a).put(value).putLong(size).put("APK Sig Block 42".getBytes("US-ASCII"));
        b.putInt(eocd + 16, cd + block.capacity());
        try (OutputStream out = new FileOutputStream(apkFile)) {
            out.write(apk, 0, cd); out.write(block.array()); out.write(apk, cd, apk.length - cd);
        }
    }

    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("/tmp/exp/k.p12")) { ks.load(in, "changeit".toCharArray()); }
        File f = new File("/tmp/exp/v2.apk");
        Files.copy(new File("/tmp/exp/u0.apk").toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        signV2(f, (PrivateKey) ks.getKey("app", "changeit".toCharArray()), (X509Certificate) ks.getCertificate("app"));
        Class<?> c = Class.forName("com.android.internal.pm.parsing.PackageParser2");
        Class<?> cb = Class.forName("android.content.pm.PackageManager$1");
        java.lang.reflect.Constructor<?> cbc = cb.getDeclaredConstructor(PackageManager.class); cbc.setAccessible(true);
        Object callback = cbc.newInstance(pm);
        java.lang.reflect.Constructor<?> k = c.getDeclaredConstructors()[0];
        for (java.lang.reflect.Constructor<?> x : c.getDeclaredConstructors()) if (x.getParameterCount()==4) k = x;
        k.setAccessible(true);
        Object parser = k.newInstance(null, null, null, callback);
        java.lang.reflect.Method m = c.getMethod("parsePackage", File.class, int.class, boolean.class);
        try { System.out.println("parsed " + m.invoke(parser, f, 32, false)); }
        catch (java.lang.reflect.InvocationTargetException e) { e.getCause().printStackTrace(System.out); }
        PackageInfo a = pm.getPackageArchiveInfo(f.getPath(), PackageManager.GET_SIGNATURES);
        System.out.println("archive=" + a + " sigs=" + (a == null ? null : Arrays.toString(a.signatures)) + " ver=" + (a == null ? null : a.versionName));
    }
}
