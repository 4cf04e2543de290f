/*
 * The view that LoginPresenter drives: it switches screens for each step, reads the form fields,
 * shows per-field errors, loading and dialogs, and fills the city and speciality lists.
 */
package app.login;

import java.util.List;

import base.BaseView;

public interface LoginView extends BaseView {

    void showAccessScreen();

    void showLoginScreen();

    void showRegisterScreen();

    String getCode();

    String getLogin();

    String getPassword();

    /**
     * The name field of the registration form.
     */
    String getName();

    /**
     * The e-mail field of the registration form.
     */
    String getEmail();

    String getCity();

    String getSpeciality();

    String getReferralCode();

    void showRegistrationDialog(String message);

    /**
     * Called once the registration form passes validation; LoginPresenter.register is what sends
     * the form.
     */
    void showRegistrationConfirm();

    void setLoading(boolean loading);

    void showErrorDialog(String message);

    void showCodeError(String error);

    void showPasswordError(String error);

    void showLoginError(String error);

    void showEmailError(String error);

    void showNameError(String error);

    void showConfirmPasswordError(String error);

    void showSpecialityError(String error);

    void showTermsError(String error);

    void hideSpeciality();

    void closeWithResult();

    void setSpecialities(List<String> specialities);

    void setCities(List<String> cities);

    void setCity(String city);

    /**
     * LoginPresenter requires a speciality only while this is true, and calls hideSpeciality when
     * the speciality list fails to load.
     */
    boolean isSpecialityVisible();

    void fillName(String name);

    void fillEmail(String email);

    void showCompletionDialog();
}
