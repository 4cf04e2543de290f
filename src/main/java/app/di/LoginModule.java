/*
 * Dagger module for one login fragment. It builds a LoginPresenter that uses that fragment as its
 * view, along with the injected user service, preference store and error parser.
 */
package app.di;

import com.cymevo.retrofit.apiErrors.APIErrorMessageUtils;
import com.cymevo.retrofit.apiServices.UserService;

import app.banner.PreferenceStore;
import app.login.LoginFragment;
import app.login.LoginPresenter;
import dagger.Module;
import dagger.Provides;

@Module
public class LoginModule {
    private final LoginFragment fragment;

    public LoginModule(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Provides
    LoginPresenter providePresenter(UserService userService, PreferenceStore prefs, APIErrorMessageUtils errors) {
        return new LoginPresenter(fragment, userService, prefs, errors);
    }
}
