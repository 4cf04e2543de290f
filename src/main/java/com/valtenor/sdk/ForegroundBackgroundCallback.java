/*
 * Notifies a listener when the app moves between the background and the foreground.
 */
package com.valtenor.sdk;

interface ForegroundBackgroundCallback {
    void onDidEnterBackground();

    void onDidEnterForeground();
}
