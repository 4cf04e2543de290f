/*
 * A listener for account events: app verification, a person logging in, logoff and errors.
 */
package com.valtenor.sdk;

public interface BCAccountManagerCallback {
    void onDidVerifyApp(BCApp app);

    void onDidLogInPerson(BCPerson person);

    void onDidLogOff();

    void onDidFailWithError(BCError error);
}
