package com.zenvomex.RKelly;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells the listener whether all went.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Called on the main thread, from onPostExecute.
     */
    public interface Listener {
        void onResult(boolean ok);
    }

    private final Listener listener;

    public DeleteFileTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure.
            ok &= new File(path).delete();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // A cancelled task never reaches here.
        listener.onResult(ok);
    }
}
