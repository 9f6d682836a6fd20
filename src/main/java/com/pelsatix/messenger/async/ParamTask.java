/*
 * An abstract AsyncTask base whose subclasses must implement the background work, progress updates
 * and result handling; onPreExecute is overridden to do nothing.
 */
package com.pelsatix.messenger.async;

import android.os.AsyncTask;

public abstract class ParamTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected abstract Result doInBackground(final Params... params);

    @Override
    protected abstract void onProgressUpdate(final Progress... values);

    @Override
    protected abstract void onPostExecute(final Result result);

    // Hook for subclasses; does nothing by default.
    protected void onBegin() {
    }
}
