package edu.evbetra.wrongbook.update;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;

@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class ShadowApkReads {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return true;
    }
}
