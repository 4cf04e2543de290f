/*
 * Runs the account screen's backend calls on the io scheduler and reports back to AccountView on
 * the main thread. Profile update and unlinking go through saveUser, which stores the returned
 * user in PreferenceStore before yielding the success message, while a password change turns
 * completion into a fixed message. Both paths end in run, which clears the loading state and shows
 * either the message or the error. Each subscription is added to one CompositeDisposable.
 */
package account;

import android.content.Context;

import com.cymevo.models.UserData;
import com.cymevo.models.apiPostModels.UserPost;
import com.cymevo.models.wrappers.ObjectDataWrapper;
import com.cymevo.retrofit.apiErrors.APIErrorMessageUtils;
import com.cymevo.retrofit.apiServices.UserService;
import com.cymevo.roomDatabase.models.Country;

import api.ApiError;
import app.banner.PreferenceStore;
import io.navus.timm2021.R;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.HttpException;

/**
 * The signed-in user's profile, password, linked accounts and sign-out. Each change shows the
 * loading state, then ends in showMessage or an error.
 */
public class AccountPresenter {
    private final AccountView view;
    private final Context context;
    private final UserService userService;
    private final PreferenceStore prefs;
    private final APIErrorMessageUtils errors;
    /**
     * Collects the subscriptions started by logout and run.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public AccountPresenter(AccountView view, Context context, UserService userService, PreferenceStore prefs, APIErrorMessageUtils errors) {
        this.view = view;
        this.context = context;
        this.userService = userService;
        this.prefs = prefs;
        this.errors = errors;
    }

    /**
     * The session ends on the backend too; the screen closes either way.
     */
    public void logout() {
        // The error handler drops the throwable, and no loading state is shown for this call.
        disposables.add(userService.logout()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::closeScreen, e -> view.closeScreen()));
    }

    public void updateUser(UserPost user, Country country) {
        // With a null country the post keeps whatever country the caller set; otherwise the
        // country's name replaces it.
        if (country != null) user.setCountry(country.getName());
        saveUser(userService.updateUser(user), context.getString(R.string.profile_updated));
    }

    public void changePassword(String password, String newPassword) {
        view.setLoading(true);
        // andThen turns the password call's completion into the success message, so it shares
        // run's success and error handling with the calls that return user data.
        run(userService.changePassword(new UserPost().setPassword(password).setNewPassword(newPassword))
                .andThen(Single.just(context.getString(R.string.password_changed))));
    }

    public void unlinkAccount(String method) {
        saveUser(userService.unlinkAccount(method), context.getString(R.string.account_unlinked, method));
    }

    private void saveUser(Single<ObjectDataWrapper<UserData>> call, String message) {
        view.setLoading(true);
        // The user is stored before the message is emitted, so the stored data is already updated
        // when the view shows the message; a failure while storing takes the error path instead.
        run(call.map(user -> {
            prefs.setUserData(user.getData());
            return message;
        }));
    }

    private void run(Single<String> call) {
        disposables.add(call
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(message -> {
                    view.setLoading(false);
                    view.showMessage(message);
                }, e -> {
                    view.setLoading(false);
                    // Only HTTP errors are parsed; a null parse result, or any other failure such
                    // as a network error, falls back to onError with the raw throwable.
                    ApiError error = e instanceof HttpException ? errors.parseError(((HttpException) e).response()) : null;
                    if (error != null) {
                        view.onApiError(error);
                    } else {
                        view.onError(e);
                    }
                }));
    }
}
