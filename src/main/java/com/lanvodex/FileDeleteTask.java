/*
 * An AsyncTask that deletes a file: doInBackground deletes only the first path passed to execute,
 * off the main thread. onPostExecute then passes the result of File.delete to the callback on the
 * main thread.
 */
package com.lanvodex;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() in the background, and tells the callback on
 * the main thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onComplete(boolean successful);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback){
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // delete returns false both when the file is missing and when it can't be removed, and the
        // callback can't tell the two apart.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
