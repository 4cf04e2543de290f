/*
 * Fetches a firmware image using the same URL scheme and client as GetTask, but through
 * getFirmwareHex, and passes the header length and raw bytes to a HexFirmwareListener. The
 * response body is read as JSON for a "status" flag and a "header-length" integer, while the image
 * itself comes from getResponseBytes. The callback set through setCallback must also implement
 * FirmwareHexOperation.HexFirmwareListener, because it is cast before the request is made. Every
 * other outcome goes to onFailure with the last status code, or -1 if no result exists.
 */
package com.valtenor.sdk;

import org.json.JSONObject;

class HexVersionTask extends GetTask {

    /**
     * Passed to getFirmwareHex; false unless setUseHeader is called.
     */
    private boolean useHeader;

    public HexVersionTask(){

    }

    public void setUseHeader(boolean useHeader){
        this.useHeader = useHeader;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        LogHelper.Logger.trace("BCHexVersionOperation","getting hex version %s/%s", this.getBaseUrl(), this.path);

        if(this.resource == null){
            BCError error = new BCError(0,"Client Resource is not initialized");
            this.callback.onFailure(error);
            return null;
        }

        // This cast sits outside the try block, so a callback of another type throws
        // ClassCastException out of doInBackground instead of reaching onFailure.
        FirmwareHexOperation.HexFirmwareListener listener = (FirmwareHexOperation.HexFirmwareListener) this.callback;

        this.resource.setUrl(this.getBaseUrl() + "/" + this.path);
        try {
            this.resource.getFirmwareHex(this.useHeader);

            if (this.resource.getResult().isSuccess()) {
                String jsonResult = this.resource.getResponseBody();
                if (!StringUtils.isBlank(jsonResult)) {

                    JSONObject json = new JSONObject(jsonResult);
                    // getBoolean and getInt throw JSONException if a key is missing or holds an
                    // unsuitable value, and the catch below reports that through onFailure.
                    boolean isUpToDate = json.getBoolean("status");
                    int headerLength = json.getInt("header-length");
                    byte[] hexBytes = this.resource.getResponseBytes();
                    // 返回成功了 而且下载成功了
                    if(isUpToDate && hexBytes != null){
                        listener.onHexFirmware(headerLength, hexBytes);
                    }else {
                        // A false status and a null byte array produce the same error, carrying
                        // the request's status code.
                        BCError error = new BCError(this.resource.getResult().getStatusCode(),
                                "hexBytes is null or download fails.");
                        this.callback.onFailure(error);
                    }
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
            // Same status rule as GetTask: -1 if no result exists, otherwise the last status code.
            BCError error = (this.resource.getResult() == null)
                    ? new BCError(-1, e.toString())
                    : new BCError(this.resource.getResult().getStatusCode(), e.toString());
            this.callback.onFailure(error);
        }

        return null;
    }
}
