/*
 * Calls File.delete for each path on a background thread and hands the combined result to the
 * callback on the main thread.
 */
package com.sytaza.maesmadrina;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells the callback whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onComplete(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // Every path is tried even after one fails; a missing file also counts as a failure,
            // and an empty path list gives true.
            if (!new File(path).delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
