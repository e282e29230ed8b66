/*
 * Wraps an android.os.AsyncTask so that subclasses write plain no-argument hooks while the wrapper
 * tracks status. The status is PENDING until execute, RUNNING from execute on, and FINISHED once
 * onPostExecute or onCancelled is reached on the main thread.
 */
package com.wellaren.task;

import android.os.AsyncTask;

/**
 * Background work for a screen: onPreExecute and then, off the main thread, doInBackground;
 * its result goes to onPostExecute (or onCancelled) back on the main thread.
 */
public abstract class AsyncLoadTask {
    public enum Status { PENDING, RUNNING, FINISHED }

    /**
     * volatile, so a thread other than the one that last set it still reads the current value.
     */
    public volatile Status status = Status.PENDING;

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected void onPreExecute() {
    }

    protected void onCancelled() {
    }

    public final void execute(final Void... params) {
        // Set on the calling thread before the work is queued.
        status = Status.RUNNING;
        // THREAD_POOL_EXECUTOR lets several tasks run at once instead of one after another. Each
        // execute builds a fresh AsyncTask.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected void onPreExecute() {
                AsyncLoadTask.this.onPreExecute();
            }

            @Override
            protected Object doInBackground(final Void... ignored) {
                return AsyncLoadTask.this.doInBackground();
            }

            @Override
            protected void onPostExecute(final Object result) {
                // status changes before the hook runs, so a hook that checks it already sees
                // FINISHED.
                status = AsyncLoadTask.Status.FINISHED;
                AsyncLoadTask.this.onPostExecute(result);
            }

            @Override
            protected void onCancelled() {
                status = AsyncLoadTask.Status.FINISHED;
                AsyncLoadTask.this.onCancelled();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
