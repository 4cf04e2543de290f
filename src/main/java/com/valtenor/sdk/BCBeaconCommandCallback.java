package com.valtenor.sdk;

public interface BCBeaconCommandCallback {
    /**
     * @param error null when the command succeeded
     */
    void onDidComplete(BCError error);

    void onDidUpdateProgress(int progressType, int progress, String message);

    void onDidUpdateStatus();
}
