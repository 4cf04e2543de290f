package badge;

import app.contract.ContextProvider;

public interface BadgeView extends ContextProvider {

    void showInputError(String error);

    /**
     * A dialog that closes the screen when dismissed.
     */
    void showErrorDialog(String message);

    void clearInputError();

    void showLoading();

    void hideLoading();
}
