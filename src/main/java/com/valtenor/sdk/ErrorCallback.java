package com.valtenor.sdk;

import android.os.Bundle;

/**
 * Supplies the data an operation posts and takes over operations that turn out to be long.
 */
interface ErrorCallback {
    int getObjectCount(BCOperation.BCOperationType operationType);

    Bundle getRequestData(int count, BCOperation.BCOperationType operationType);

    void onLongRunningOperation(BCOperation operation);
}
