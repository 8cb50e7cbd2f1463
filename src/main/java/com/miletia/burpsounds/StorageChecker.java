/*
 * Answers two questions about the download cache: whether external storage is mounted read-write
 * now, and whether queued downloads may resume unasked, which is always yes.
 */
package com.miletia.burpsounds;

import android.os.Environment;

/**
 * Tells whether the download cache can be used now.
 */
final class StorageChecker {

    private StorageChecker() {
    }

    /**
     * True when external storage, where the downloaded files lie, is mounted for writing.
     */
    static boolean isAvailable() {
        // MEDIA_MOUNTED_READ_ONLY and every other state count as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether queued downloads may be started again without the user asking. There is no setting
     * that forbids it, so they always may.
     */
    static boolean canDownloadInBackground() {
        return true;
    }
}
