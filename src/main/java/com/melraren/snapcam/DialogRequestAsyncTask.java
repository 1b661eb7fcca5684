/*
 * Runs DialogRequest.executeConnectionAndWait off the main thread through AsyncTask, for one
 * request and the response built for it; the pre and post hooks only defer to the base class.
 */
package com.melraren.snapcam;

import android.os.AsyncTask;

public class DialogRequestAsyncTask extends AsyncTask<Void, Void, DialogResponse> {
    private final DialogRequest request;
    private final DialogResponse response;
    private Exception exception;

    public DialogRequestAsyncTask(DialogRequest request, DialogResponse response) {
        this.request = request;
        this.response = response;
    }

    protected final Exception getException() {
        return exception;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(DialogResponse result) {
        super.onPostExecute(result);
    }

    @Override
    protected DialogResponse doInBackground(Void... params) {
        try {
            return DialogRequest.executeConnectionAndWait(request, response);
        } catch (Exception e) {
            // The failure is kept for getException, and the task yields null instead of a
            // response.
            exception = e;
            return null;
        }
    }


    DialogRequestAsyncTask executeOnSettingsExecutor() {
        execute();
        return this;
    }
}
