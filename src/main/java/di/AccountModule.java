/*
 * Dagger module bound to one AccountActivity that builds AccountPresenter, passing that activity
 * as both of its first two arguments and taking the user service, preferences and API error helper
 * from the graph.
 */
package di;

import com.cymevo.retrofit.apiErrors.APIErrorMessageUtils;
import com.cymevo.retrofit.apiServices.UserService;
import com.cymevo.ui.activities.profileActivity.AccountActivity;

import account.AccountPresenter;
import app.banner.PreferenceStore;
import dagger.Module;
import dagger.Provides;

@Module
public class AccountModule {
    private final AccountActivity activity;

    public AccountModule(AccountActivity activity) {
        this.activity = activity;
    }

    @Provides
    public AccountPresenter providePresenter(UserService userService, PreferenceStore prefs, APIErrorMessageUtils errors) {
        return new AccountPresenter(activity, activity, userService, prefs, errors);
    }
}
