/*
 * Performs an HTTP DELETE against the location syncer's base URL plus a path on an AsyncTask
 * worker and reports the result to one OperationCallback2. The path and callback must be set
 * before executing, and the callback methods run on the background thread, not the main thread.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

class DeleteTask extends AsyncTask<Void, Void, Void> {

    private ClientResource client;
    private OperationCallback2 callback;

    private String path;

    public DeleteTask() {
        super();
        client = ServiceRegistry.getInstance().getLocationSyncer().createClient();
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        return performDelete(params);
    }

    public void setCallback(OperationCallback2 callback) {
        this.callback = callback;
    }

    private String getBaseUrl()  {
        return ServiceRegistry.getInstance().getLocationSyncer().getBaseUrl();
    }

    protected Void performDelete(final Void... params) {
        LogHelper.Logger.trace("BCDeleteOperation", "deleting %s/%s", getBaseUrl(), path);

        // Error code 0 marks a missing client; below, -1 marks an exception raised before any
        // result existed, and otherwise the HTTP status is used.
        if (this.client == null) {
            BCError error = new BCError(0, "Client Resource is not initialized");
            callback.onFailure(error);

            return null;
        }

        // Joins with one slash, so base "B" and path "items/7" give "B/items/7"; the base is read
        // from the syncer again here rather than cached.
        this.client.setUrl(getBaseUrl() + "/" + path);

        try {
            this.client.delete();
            if (this.client.getResult().isSuccess()) {
                this.callback.onSuccess(this.client.getResponseBody());
            } else {
                BCError error = new BCError(this.client.getResult().getStatusCode(), "An error occured: " + this.client.getResult().getBody());

                this.callback.onFailure(error);
            }
        } catch (Exception e) {
            BCError error;
            if (this.client.getResult() == null) {
                error = new BCError(-1, e.toString());
            } else {
                error = new BCError(this.client.getResult().getStatusCode(), e.toString());
            }

            this.callback.onFailure(error);
        }

        return null;
    }
}
