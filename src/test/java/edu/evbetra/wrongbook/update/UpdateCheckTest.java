/*
 * Runs the app's update flow under Robolectric against a separate server process from
 * UpdateFixtures. serve() starts that server offering an APK signed by a given key, points the
 * web-server preference at its port and re-initialises ApiClient. The tests then start
 * MainActivity and wait for dialogs, toasts or started intents. Before each test the device has
 * storage permission, may install packages, has mounted external storage and a package signed only
 * by the "app" key. After each test the server is closed and the default host restored. Some tests
 * call UpdateHelper, ApkDownloader or ApkUpdater directly, using a counting Observable in place of
 * the server's version check; the stored update-time and forced-version preferences decide whether
 * a check reaches it.
 */
package edu.evbetra.wrongbook.update;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import edu.evbetra.library.LibraryConstants.PreferenceKeys;
import edu.evbetra.library.R;
import edu.evbetra.library.model.StatusCode;
import edu.evbetra.library.update.*;
import edu.evbetra.library.view.UpdateDialog;
import edu.evbetra.library.view.OptionalUpdateDialog;
import edu.evbetra.wrongbook.TestSupport;
import edu.evbetra.wrongbook.WrongApplication;
import edu.evbetra.wrongbook.activity.MainActivity;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.update.UpdateFixtures.Server;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update check from the main screen against a second stand-in server offering version 9.0, the
 * download with its signature check and installer intent, and the library's ApkUpdater.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateFixtures.ShadowApkReads.class)
public class UpdateCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts how many times check has run.
     */
    private final AtomicInteger asked = new AtomicInteger();
    /**
     * fromCallable runs the callable on each subscription, so asked grows once per actual check,
     * each giving an empty StatusCode.
     */
    private final Observable<StatusCode> check = Observable.fromCallable(() -> {
        asked.incrementAndGet();
        return new StatusCode();
    });
    private Server server;

    @Before
    public void device() throws Exception {
        // A static field keeps its value across tests in the same JVM, so it is cleared here.
        WrongApplication.loginInfo = null;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Baseline signature set for the comparison tests; a test may replace it before serving.
        installedSignedBy("app");
        forgetFileProviderRoots();
    }

    @After
    public void defaultServer() throws Exception {
        if (server != null) {
            server.close();
        }
        // Default host without a port; ApiClient.init is called again so the client picks up the
        // changed preference.
        PreferenceUtils.putString(app, PreferenceUtils.webServerKey, "www.service.example");
        ApiClient.init(app);
        forgetFileProviderRoots();
    }

    /** Host: FileProvider caches the roots it resolved, and each Robolectric test has its own directories. */
    private static void forgetFileProviderRoots() throws Exception {
        // The support FileProvider keeps its resolved path strategies per authority in this
        // private static map; clearing it makes the next getUriForFile resolve against this test's
        // directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private PackageInfo installed() {
        // The shadow's stored PackageInfo is changed in place, so later package-manager queries
        // see new signatures and versionName.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    /**
     * One Signature per alias, in the given order, from the certificates in UpdateFixtures'
     * keystore.
     */
    private void installedSignedBy(String... aliases) throws Exception {
        List<Signature> signatures = new ArrayList<>();
        for (String alias : aliases) {
            signatures.add(new Signature(UpdateFixtures.cert(alias).getEncoded()));
        }
        installed().signatures = signatures.toArray(new Signature[0]);
    }

    private String serve(String signer, String... options) throws Exception {
        File apk = UpdateFixtures.apk(signer);
        List<String> all = new ArrayList<>(Arrays.asList(options));
        Collections.addAll(all, "--apk", apk.getPath());
        server = new Server(all.toArray(new String[0]));
        PreferenceUtils.putString(app, PreferenceUtils.webServerKey, "www.service.example:" + server.port);
        ApiClient.init(app);
        return "https://www.service.example:" + server.port + "/app/" + apk.getName();
    }

    private static MainActivity start() {
        // setup() drives the activity through create, start and resume, which is where the update
        // check begins.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Dialog shown(Class<? extends Dialog> type) throws Exception {
        // Waits, with a 15000 ms limit passed to TestSupport.idleUntil, until the newest dialog is
        // of the given type and showing.
        TestSupport.idleUntil(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing(), 15000);
        return ShadowDialog.getLatestDialog();
    }

    /** Waits until the server has answered this many version checks (if any), and the app has had the answer. */
    private void settle(int checks, long ms) throws Exception {
        // With no server (server is null) the first wait ends at once. Otherwise it lasts until
        // the server has logged at least that many version checks.
        TestSupport.idleUntil(() -> server == null || server.versionChecks() >= checks, 15000);
        long end = System.currentTimeMillis() + ms;
        // The condition depends only on the clock, and its limit is ms + 5000, so the wait ends
        // after ms. For example, settle(1, 1000) gives the app one more second to show any dialog.
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end, ms + 5000);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    private Intent installer() {
        // Drains started activities, dropping any that are not ACTION_VIEW, and returns the first
        // ACTION_VIEW one or null. A found intent is consumed, so a later call will not see it.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    /** The installer gets the downloaded copy through the app's file provider. */
    private void assertInstalled(String signer, String name) throws Exception {
        File copy = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        // A one-element array lets the lambda store the intent it found.
        Intent[] install = new Intent[1];
        TestSupport.idleUntil(() -> (install[0] = installer()) != null, 20000);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The expected URI uses the authority packageName + ".provider" and the downloaded copy,
        // so the intent must come from that provider.
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".provider", copy), install[0].getData());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The copy must match the served APK byte for byte.
        assertArrayEquals(Files.readAllBytes(UpdateFixtures.apk(signer).toPath()), Files.readAllBytes(copy.toPath()));
    }

    private void assertRefused() throws Exception {
        String fail = app.getString(R.string.download_apk_fail);
        TestSupport.idleUntil(() -> fail.equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertNull(installer());
        // A refused APK leaves no file at the UpdateHelper download path.
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "appdownload/" + app.getPackageName() + ".apk").exists());
    }

    @Test
    public void noNewerVersionShowsNothing() throws Exception {
        // The server offers 1.0 / 1 instead of its default 9.0 / 9, and no dialog is expected.
        serve("app", "--latest-name", "1.0", "--latest-version", "1");
        start();
        settle(1, 1000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void laterClosesTheOptionalDialogAndTheNextStartDoesNotAsk() throws Exception {
        serve("app");
        start();
        Dialog optional = shown(OptionalUpdateDialog.class);
        assertEquals("Version 9.0 is available", message(optional));
        // Cancel on the optional dialog only closes it.
        optional.findViewById(R.id.cancel_btn).performClick();
        assertFalse(optional.isShowing());
        // On the second start the server sees no further check and the newest dialog is still the
        // closed one, so nothing new is shown.
        start();
        settle(1, 2000);
        assertEquals(1, server.versionChecks());
        assertSame(optional, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aQuitForcedUpdateComesBackAtEachStartUntilTheVersionChanges() throws Exception {
        serve("app", "--force", "true");
        start();
        Dialog forced = shown(UpdateDialog.class);
        SecurityManager none = System.getSecurityManager();
        // The clicked quit button calls System.exit. This manager allows every other permission
        // but throws on exit, so the click ends in a SecurityException rather than ending the test
        // JVM. The previous manager is restored in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            forced.findViewById(R.id.cancel_btn).performClick();
            fail("quit did not end the app");
        } catch (SecurityException ended) {
            // the app ended its process here
        } finally {
            System.setSecurityManager(none);
        }
        // A new forced dialog with the same message appears without a second server check.
        start();
        Dialog again = shown(UpdateDialog.class);
        assertNotSame(forced, again);
        assertEquals(message(forced), message(again));
        assertEquals(1, server.versionChecks());

        // The installed version now equals the offered 9.0. The next start is followed by a second
        // server check, and no new dialog appears.
        installed().versionName = "9.0";
        start();
        settle(2, 1000);
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void confirmDownloadsWithProgressAndHandsTheSignedApkToTheInstaller() throws Exception {
        serve("app");
        start();
        Dialog optional = shown(OptionalUpdateDialog.class);
        optional.findViewById(R.id.confirm_btn).performClick();
        assertFalse(optional.isShowing());
        // Confirming replaces the optional dialog with a progress dialog.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertInstalled("app", "appdownload/" + app.getPackageName() + ".apk");
        assertFalse(progress.isShowing());
        // Progress and maximum both equal the APK's byte count; for a 1500-byte file the result is
        // "1500/1500".
        int size = (int) UpdateFixtures.apk("app").length();
        assertEquals(size + "/" + size, progress.getProgress() + "/" + progress.getMax());
    }

    /** A finished download that the helper did not start (it awaits none) opens nothing. */
    @Test
    public void aDownloadFinishedElsewhereOpensNothing() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Download id 7 was never enqueued by the helper, so the receiver starts nothing.
        new UpdateHelper.DownloadReceiver(activity).onReceive(activity,
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anApkNotSignedLikeTheInstalledAppIsRefused() throws Exception {
        // The served APK is signed by "other" while the installed app is signed by "app".
        serve("other");
        start();
        shown(OptionalUpdateDialog.class).findViewById(R.id.confirm_btn).performClick();
        assertRefused();
    }

    /** The signature sets must be equal: one of the installed app's signatures is not enough. */
    @Test
    public void anApkWithPartOfTheInstalledSignaturesIsRefused() throws Exception {
        installedSignedBy("other", "app");
        // Called directly with the served URL and the package name, with no dialog in between.
        ApkDownloader.download(Robolectric.setupActivity(Activity.class), serve("app"), app.getPackageName());
        assertRefused();
    }

    @Test
    public void theServerIsAskedAtMostOnceAnHour() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The last check was 59 minutes ago, so check does not run. At 61 minutes it runs once.
        PreferenceUtils.putLong(app, PreferenceKeys.updateTimeKey, System.currentTimeMillis() - 59 * 60_000);
        new UpdateHelper(activity, null, null).checkUpdate(check);
        settle(0, 500);
        assertEquals(0, asked.get());
        PreferenceUtils.putLong(app, PreferenceKeys.updateTimeKey, System.currentTimeMillis() - 61 * 60_000);
        new UpdateHelper(activity, null, null).checkUpdate(check);
        TestSupport.idleUntil(() -> asked.get() == 1, 5000);
    }

    /** Updating from a remembered forced dialog forgets it, and the next check asks the server at once. */
    @Test
    public void updatingFromARememberedForcedDialogForgetsIt() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Remembers a forced update whose check time is now, so the time gate alone would keep the
        // server from being asked.
        PreferenceUtils.putString(app, PreferenceKeys.updateForceVersionKey, "9.0");
        PreferenceUtils.putString(app, PreferenceKeys.updateUrlKey, "https://www.service.example:1/app/none.apk");
        PreferenceUtils.putString(app, PreferenceKeys.updateDescKey, "Required");
        PreferenceUtils.putLong(app, PreferenceKeys.updateTimeKey, System.currentTimeMillis());
        new UpdateHelper(activity, null, null).checkUpdate(check);
        Dialog forced = shown(UpdateDialog.class);
        assertEquals("Required", message(forced));
        forced.findViewById(R.id.confirm_btn).performClick();
        // Confirming clears the forced version to "" and the check time to 0, and does not run
        // check.
        assertEquals("", PreferenceUtils.getString(app, PreferenceKeys.updateForceVersionKey));
        assertEquals(0, PreferenceUtils.getLong(app, PreferenceKeys.updateTimeKey));
        assertEquals(0, asked.get());
        // With the time at 0 the next check runs at once; the remembered URL's download ends in
        // the refusal asserted after.
        new UpdateHelper(activity, null, null).checkUpdate(check);
        TestSupport.idleUntil(() -> asked.get() == 1, 5000);
        assertRefused();
    }

    @Test
    public void apkUpdaterDownloadsAndHandsTheApkToTheInstaller() throws Exception {
        ApkUpdater.download(Robolectric.setupActivity(Activity.class), serve("app"), "wrongbook");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // ApkUpdater saves under yjyxdownload/ with the given name, while UpdateHelper's downloads
        // go to appdownload/<package>.apk.
        assertInstalled("app", "yjyxdownload/wrongbook.apk");
        assertFalse(progress.isShowing());
    }
}
