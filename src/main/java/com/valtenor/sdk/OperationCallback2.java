package com.valtenor.sdk;

/**
 * Result of one HTTP task: the response body, or the error.
 */
interface OperationCallback2 {
    void onSuccess(String result);

    void onFailure(BCError error);
}
