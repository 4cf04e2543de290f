package com.valtenor.sdk;

public interface BCBeaconCommandCallback {
    /**
     * @param error status code 0 when the command succeeded
     */
    void onDidComplete(BCError error);

    void onDidUpdateProgress(int progressType, int progress, String message);

    void onDidUpdateStatus();
}
