package edu.evbetra.wrongbook;

/**
 * The app as Robolectric hosts it: a device sets ApplicationInfo.nativeLibraryDir, which Fresco's
 * SoLoader reads; Robolectric leaves it null, so this host configuration supplies a directory.
 */
public class TestWrongApplication extends WrongApplication {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = System.getProperty("java.io.tmpdir");
        super.onCreate();
    }
}
