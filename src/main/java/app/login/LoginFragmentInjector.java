package app.login;

import app.banner.DialogHelper;
import app.banner.PreferenceStore;

import jc.a_2;

public final class LoginFragmentInjector implements a_2<LoginFragment> {
    public static void injectDialogHelper(LoginFragment instance, DialogHelper dialogHelper) {
        instance.dialogHelper = dialogHelper;
    }

    public static void injectRegistrationConfig(LoginFragment instance, PreferenceStore registrationConfig) {
        instance.registrationConfig = registrationConfig;
    }

    public static void injectPresenter(LoginFragment instance, LoginPresenter loginPresenter) {
        instance.presenter = loginPresenter;
    }
}
