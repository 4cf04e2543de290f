/*
 * Defines what the splash logic needs from its screen: opening the terms, landing or home,
 * reporting missing connectivity and errors, showing download progress, and starting the data
 * download or update.
 */
package splash;

import app.contract.ContextProvider;

public interface SplashView extends ContextProvider {

    void checkStoragePermission();

    void navigateAfterSync();

    void startTermsActivity();

    void openTerms();

    void openLanding();

    void showNoInternetAndOpenHome();

    void showNoInternetFirstDialog();

    void showError(String message);

    void setRefreshing(boolean refreshing);

    void showDownloadProgress(Integer progress);

    void showPreparingData();

    void startDataDownload();

    void startDataUpdate();
}
