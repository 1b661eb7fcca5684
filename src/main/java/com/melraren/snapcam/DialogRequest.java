/*
 * Wraps a completion callback in a request and delivers results on the main thread, while also
 * keeping one dialog in a static field that every instance shares. connect builds a request whose
 * wrapper callback skips a null user callback, and it stores the given dialog through setDialog.
 * executeBatchAsync pairs the request with a new DialogResponse and starts a
 * DialogRequestAsyncTask, whose background work calls executeConnectionAndWait. That method posts
 * the callback to the main Looper through runCallbacks, so it returns the response before the
 * callback has run.
 */
package com.melraren.snapcam;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

/**
 * A request whose result is delivered to a callback; it also holds a shared dialog.
 */
public class DialogRequest {

    /**
     * Static, so each setDialog or connect call replaces the dialog seen by all requests, and it
     * outlives any single request.
     */
    private static Dialog dialog;

    /**
     * A callback interface for providing a callback completion handler to receive requests.
     *
     */
    public interface Callback {
        /**
         * A method that the caller implements to receive the response to a request.
         *
         * @param response the response
         */
        void onCompleted(DialogResponse response);
    }

    /**
     * The callback that will be notified when the request is complete.
     */
    private Callback callback;

    /**
     * Creates a request with the given completion callback.
     *
     * @param callback the callback that will be called when the request is complete
     */
    public DialogRequest(Callback callback) {
        this.callback = callback;
    }

    public static Dialog getDialog() {
        return dialog;
    }

    public static void setDialog(Dialog dialog) {
        DialogRequest.dialog = dialog;
    }

    /**
     * Returns a new request that forwards its result to the callback,
     * and stores the given dialog.
     *
     * @param callback  a callback that will be called when the request is completed, may be null
     * @param dialog    the dialog to store
     * @return a request that is ready to execute
     */
    public static DialogRequest connect(final Callback callback,Dialog dialog) {
        // The wrapper is never null, so runCallbacks always posts for requests built here, and a
        // null user callback makes the post a no-op.
        Callback wrapper = new Callback() {
            @Override
            public void onCompleted(DialogResponse response) {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        };

        setDialog(dialog);
        return new DialogRequest(wrapper);
    }


    public static DialogRequestAsyncTask executeBatchAsync(DialogRequest request) {
        DialogResponse response = new DialogResponse(request);
        DialogRequestAsyncTask asyncTask = new DialogRequestAsyncTask(request, response);
        asyncTask.executeOnSettingsExecutor();
        return asyncTask;
    }

    public static DialogResponse executeConnectionAndWait(DialogRequest request, DialogResponse response) {
        runCallbacks(request, response);
        return response;
    }

    static void runCallbacks(final DialogRequest request, final DialogResponse response) {
        if (request.callback != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // On the main thread, wifiStatus is forced to false just before the callback
                    // reads the response.
                    response.setWifiStatus(false);
                    request.callback.onCompleted(response);
                }
            };
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

}
