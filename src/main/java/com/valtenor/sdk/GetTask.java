/*
 * Performs one blocking GET against the base URL supplied by the location syncer and reports the
 * result through an OperationCallback2. The caller sets the path and callback, then runs the task
 * on an executor. doInBackground joins the base URL and path with "/", sends the request, and
 * passes a non-blank body to onSuccess or a BCError to onFailure. Callbacks run on the background
 * thread, and the Void result is unused.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

class GetTask extends AsyncTask<Void, Void, Void> {
    protected ClientResource resource;
    protected OperationCallback2 callback;
    protected String path;

    public GetTask(){
        // The client is created once per task; if the syncer returns null, doInBackground fails
        // with status 0.
        this.resource = ServiceRegistry.getInstance().getLocationSyncer().createClient();
    }

    public void setCallback(OperationCallback2 callback){
        this.callback = callback;
    }

    public void setPath(String path){
        this.path = path;
    }

    protected String getBaseUrl(){
        return ServiceRegistry.getInstance().getLocationSyncer().getBaseUrl();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        LogHelper.Logger.trace("BCGetOperation", "getting %s/%s", this.getBaseUrl(), this.path);

        // setCallback must have been called first, because every path through this method calls
        // the callback.
        if(this.resource == null){
            BCError error = new BCError(0,"Client Resource is not initialized");
            this.callback.onFailure(error);
            return null;
        }

        // For base URL B and path "sites/abc", the request goes to B + "/sites/abc".
        this.resource.setUrl(this.getBaseUrl() + "/" + this.path);
        try {
            this.resource.get();
            // A status from 200 to 299 with a blank body still fails, and the real status code is
            // kept.
            if (this.resource.getResult().isSuccess()) {
                String jsonResult = this.resource.getResponseBody();
                if (!StringUtils.isBlank(jsonResult)) {
                    this.callback.onSuccess(jsonResult);
                } else {
                    BCError error = new BCError(this.resource.getResult().getStatusCode(),
                            "jsonResult is null");
                    this.callback.onFailure(error);
                }
            } else {
                BCError error = new BCError(this.resource.getResult().getStatusCode(),
                        "An error occured: " + this.resource.getResult().getBody());
                this.callback.onFailure(error);
            }
        } catch (Exception e) {
            // Status -1 marks a failure before any result existed; otherwise the last status code
            // is kept. Exceptions thrown by the callback's onSuccess also end up here.
            BCError error = (this.resource.getResult() == null)
                    ? new BCError(-1, e.toString())
                    : new BCError(this.resource.getResult().getStatusCode(), e.toString());
            this.callback.onFailure(error);
        }

        return null;
    }
}
