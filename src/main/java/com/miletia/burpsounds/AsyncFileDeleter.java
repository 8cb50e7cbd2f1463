/*
 * Removes a batch of files on AsyncTask's background thread and reports a single combined result:
 * doInBackground computes it, and onPostExecute hands it to the callback on the UI thread.
 */
package com.miletia.burpsounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread.
 * Use: new AsyncFileDeleter(callback).execute(path).
 */
final class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        /**
         * @param wasDeleted true when every given file is gone now (a file already missing
         *                   counts as gone), false when one could not be deleted or no path was
         *                   given.
         */
        void onDeleted(boolean wasDeleted);
    }

    private final DeleteCallback callback;

    AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true only for a non-empty list, so no paths reports false, and any failing path
        // clears it; for example {"a.mp3", ""} gives false.
        boolean deleted = paths != null && paths.length > 0;

        if (paths != null) {
            for (String path : paths) {
                if (path == null || path.length() == 0) {
                    deleted = false;
                    continue;
                }

                File file = new File(path);

                // delete() also returns false for a file that was never there, so checking
                // exists() afterwards counts a missing file as success.
                if (!file.delete() && file.exists()) {
                    deleted = false;
                }
            }
        }

        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleted(deleted != null && deleted);
        }
    }
}
