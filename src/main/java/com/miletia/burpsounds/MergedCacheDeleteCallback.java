package com.miletia.burpsounds;

/**
 * Passed to AsyncFileDeleter when mergeAndDelete removes a merged cache file. The result is
 * ignored.
 */
final class MergedCacheDeleteCallback implements AsyncFileDeleter.DeleteCallback {
    final AudioCacheService service;
    final String filePath;

    MergedCacheDeleteCallback(AudioCacheService service, String filePath) {
        this.service = service;
        this.filePath = filePath;
    }

    @Override
    public final void onDeleted(boolean wasDeleted) {
        // Nothing to do once the merged cache file is deleted
    }
}
