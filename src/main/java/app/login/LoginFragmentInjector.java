/*
 * Dagger members injector that fills LoginFragment's three injected fields. injectMembers takes
 * one instance from each provider in order (dialog helper, preference store, presenter) and
 * assigns it through the matching static method. Those methods write the package-private fields
 * directly, so they can also be used one at a time.
 */
package app.login;

import app.banner.DialogHelper;
import app.banner.PreferenceStore;

import dagger.MembersInjector;

public final class LoginFragmentInjector implements MembersInjector<LoginFragment> {
    private final javax.inject.Provider<DialogHelper> dialogHelperProvider;

    private final javax.inject.Provider<PreferenceStore> registrationConfigProvider;

    private final javax.inject.Provider<LoginPresenter> presenterProvider;

    /**
     * The providers are stored as given; nothing is resolved until injectMembers runs.
     */
    public LoginFragmentInjector(javax.inject.Provider<DialogHelper> dialogHelperProvider, javax.inject.Provider<PreferenceStore> registrationConfigProvider, javax.inject.Provider<LoginPresenter> presenterProvider) {
        this.dialogHelperProvider = dialogHelperProvider;
        this.registrationConfigProvider = registrationConfigProvider;
        this.presenterProvider = presenterProvider;
    }

    @Override
    public void injectMembers(LoginFragment instance) {
        injectDialogHelper(instance, dialogHelperProvider.get());
        injectRegistrationConfig(instance, registrationConfigProvider.get());
        injectPresenter(instance, presenterProvider.get());
    }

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
