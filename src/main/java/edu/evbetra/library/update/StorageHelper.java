package edu.evbetra.library.update;

import java.io.File;

/**
 * Prepares the app's working directories.
 */
public class StorageHelper {

    /**
     * Creates the given directory and its parents if they are missing; existing files are kept.
     */
    public static void init(File dir) {
        dir.mkdirs();
    }
}
