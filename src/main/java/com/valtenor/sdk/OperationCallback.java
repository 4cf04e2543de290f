package com.valtenor.sdk;

import android.os.Bundle;

/**
 * Result of a BCOperation. Called on the thread that finished the request.
 */
interface OperationCallback {
    void onSuccess(BCOperation operation, Bundle resultData);

    void onFailure(BCOperation operation, BCError error);

    void onProgress(BCOperation operation, Bundle progressData);
}
