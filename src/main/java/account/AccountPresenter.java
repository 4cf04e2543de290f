package account;

import android.content.Context;

import com.cymevo.models.apiPostModels.UserPost;
import com.cymevo.retrofit.apiErrors.APIErrorMessageUtils;
import com.cymevo.retrofit.apiServices.UserService;
import com.cymevo.roomDatabase.models.Country;

import app.banner.PreferenceStore;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.HttpException;

/**
 * The signed-in user's profile and sign-out.
 */
public class AccountPresenter {
    private final AccountView view;
    private final Context context;
    private final UserService userService;
    private final PreferenceStore prefs;
    private final APIErrorMessageUtils errors;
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
        disposables.add(userService.logout()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::closeScreen, e -> view.closeScreen()));
    }

    public void updateUser(UserPost user, Country country) {
        view.setLoading(true);
        if (country != null) user.setCountry(country.getName());
        disposables.add(userService.updateUser(user)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(updated -> {
                    prefs.setUserData(updated.getData());
                    view.setLoading(false);
                    view.showMessage(context.getString(R.string.profile_updated));
                }, e -> {
                    view.setLoading(false);
                    if (e instanceof HttpException && errors.parseError(((HttpException) e).response()) != null) {
                        view.onApiError(errors.parseError(((HttpException) e).response()));
                    } else {
                        view.onError(e);
                    }
                }));
    }
}
