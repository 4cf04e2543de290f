/*
 * Sends a PUT with a preset JSON payload to the base URL plus "/" plus the path on a background
 * thread and reports through an OperationCallback2. Unlike the post task, the body comes from
 * setPayload rather than the execute arguments. For 400 and 422 responses the server's message and
 * validation errors are copied into the error text. setPath, setCallback and setPayload must all
 * be called before the task runs.
 */
package com.valtenor.sdk;

import com.valtenor.sdk.LogHelper.Logger;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Async Task for putting objects
 */
class PutOperationTask extends AsyncTask<Void, Void, Void> {

    private ClientResource client;
    private JSONObject payload;
    private OperationCallback2 callback;
    private String path;

    public PutOperationTask() {
        super();
        client = ServiceRegistry.getInstance().getLocationSyncer().createClient();
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The execute arguments are unused; the body comes from the payload field.
        return put(params);
    }

    public void setCallback(OperationCallback2 callback) {
        this.callback = callback;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    private String getBaseUrl() {
        return ServiceRegistry.getInstance().getLocationSyncer().getBaseUrl();
    }

    protected Void put(Void... params) {

        // Local check failures carry status code 0, unlike HTTP statuses.
        if (this.payload == null) {
            BCError error = new BCError(0, "JSON object is null");
            callback.onFailure(error);
            return null;
        }

        Logger.trace("BCPutOperation", "putting %s", payload);

        if (client == null) {
            BCError error = new BCError(0, "Client Resource is not initialized");
            callback.onFailure(error);
            return null;
        }

        String url = getBaseUrl() + "/" + path;
        client.setUrl(url);

        try {
            client.put(this.payload);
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
                // The body is read with Gson into a map. For example
                // {"message":"Invalid","validationErrors":{"name":"required"}} becomes "Error:
                // Invalid {name=required}". A body that is not JSON makes Gson throw, and the
                // catch below reports the exception text instead.
                if (error.getStatusCode() == 400 || error.getStatusCode() == 422) {
                    String jsonResult = client.getResponseBody();
                    if (jsonResult != null) {
                        Map result = GsonProvider.getGson().fromJson(jsonResult, HashMap.class);
                        if (result != null) {
                            String message = (String) result.get("message");
                            if (result.containsKey("validationErrors")) {
                                message += " " + result.get("validationErrors").toString();
                            }
                            error.setMessage("Error: " + message);
                        }
                    }

                }
                callback.onFailure(error);
            }
        } catch (Exception e) {
            BCError error = null;
            // -1 marks an exception before any response; otherwise the server's status code is
            // kept.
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
