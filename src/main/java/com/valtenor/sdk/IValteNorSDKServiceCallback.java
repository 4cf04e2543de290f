/*
 * Reports service start, stop and failure, along with scan starts, scan stops and each scan result
 * as a string.
 */
package com.valtenor.sdk;

interface IValteNorSDKServiceCallback {
    void onDidStartService();

    void onDidStopService();

    void onDidFailWithError(BCError error);

    void onScanStart(String scanId, long time);

    void onScanStop(String scanId, long time);

    void onScanResult(String result);
}
