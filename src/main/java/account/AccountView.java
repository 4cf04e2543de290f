/*
 * Callbacks the account screen implements for loading state, messages, closing, linked accounts
 * and errors.
 */
package account;

import api.ApiError;

public interface AccountView {

    void showMessage(String message);

    void setLoading(boolean loading);

    void closeScreen();

    void showLinkedAccountDialog(String method);

    void onApiError(ApiError apiError);

    void onError(Throwable throwable);
}
