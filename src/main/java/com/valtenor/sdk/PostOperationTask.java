/*
 * Posts one JSON object to the SDK's server on an AsyncTask background thread and reports the
 * outcome through an OperationCallback2. The caller sets the path and callback before execute; the
 * first execute argument becomes the body, sent to the base URL plus "/" plus the path. Input
 * checks, HTTP errors and exceptions are all reported through the callback, and the task itself
 * always returns null.
 */
package com.valtenor.sdk;

import com.valtenor.sdk.LogHelper.Logger;
import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Async Task for posting objects
 */
class PostOperationTask extends AsyncTask<JSONObject, Void, Void> {

    private ClientResource client;
    private JSONObject payload;
    private OperationCallback2 callback;
    private String path;

    public PostOperationTask() {
        super();
        // The client comes from the location syncer when the task is built; a null client is only
        // reported later, when post runs.
        client = ServiceRegistry.getInstance().getLocationSyncer().createClient();
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    protected Void doInBackground(JSONObject... params) {
        return post(params);
    }

    public void setCallback(OperationCallback2 callback) {
        this.callback = callback;
    }

    private String getBaseUrl() {
        return ServiceRegistry.getInstance().getLocationSyncer().getBaseUrl();
    }

    protected Void post(JSONObject... params) {

        // Failures found before any request carry status code 0, so they can be told apart from
        // HTTP statuses.
        if (params == null ) {
            BCError error = new BCError(0, "params is null");
            callback.onFailure(error);
            return null;
        }

        // Only the first argument is posted; any further ones are ignored.
        payload = params[0];
        if (payload == null) {
            BCError error = new BCError(0, "JSON object is null");
            callback.onFailure(error);
            return null;
        }

        Logger.trace("BCPostOperation", "posting %s", payload);

        if (client == null) {
            BCError error = new BCError(0, "Client Resource is not initialized");
            callback.onFailure(error);
            return null;
        }

        // For example, a base URL B and path "events" give "B/events".
        String url = getBaseUrl() + "/" + path;
        client.setUrl(url);
        try {
            client.post(payload);
            // A successful status still ends in onFailure when the response body is null; the
            // failure keeps that status code.
            if (client.getResult().isSuccess()) {
                String jsonResult = client.getResponseBody();

                if (jsonResult != null) {
                    callback.onSuccess(jsonResult);
                } else {
                    BCError error = new BCError(client.getResult().getStatusCode(), "jsonResult is null");
                    callback.onFailure(error);
                }
            } else {
                BCError error = new BCError(client.getResult().getStatusCode(), "An error occured: " + client.getResult().getBody());
                callback.onFailure(error);
            }
        } catch (Exception e) {
            BCError error =null;
            // An exception before any response leaves getResult null, so -1 stands for "no
            // status"; otherwise the server's status code is kept.
            if (client.getResult() == null) {
                error = new BCError(-1, e.toString());
            } else {
                error = new BCError(client.getResult().getStatusCode(), e.toString());
            }
            callback.onFailure(error);
        }

        return null;
    }
}
