/*
 * Only paths[0] is used; File.delete returns false when nothing was removed, a missing file
 * included, and onPostExecute passes that result on to the callback.
 */
package com.dalvotro.warguns2;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background, then hands the result to its
 * DeleteCallback on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        this.callback.onDeleted(deleted);
    }
}
