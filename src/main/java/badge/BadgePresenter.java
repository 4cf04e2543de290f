/*
 * Validates a badge code, sends it through the user service and reports the outcome to the view.
 * On success the returned user replaces the stored user data and a message appears in the dialog
 * the view closes on. An HTTP error marks the input field; any other error uses the dialog.
 */
package badge;

import android.text.TextUtils;

import com.cymevo.models.apiPostModels.UserPost;
import com.cymevo.retrofit.apiErrors.APIErrorMessageUtils;
import com.cymevo.retrofit.apiServices.UserService;

import app.banner.PreferenceStore;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.HttpException;

/**
 * Registers the user's conference badge, which registers the user for its conference.
 */
public class BadgePresenter {
    private BadgeView view;
    private final UserService userService;
    private final PreferenceStore prefs;
    private final APIErrorMessageUtils errors;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public BadgePresenter(BadgeView view, UserService userService, PreferenceStore prefs, APIErrorMessageUtils errors) {
        this.view = view;
        this.userService = userService;
        this.prefs = prefs;
        this.errors = errors;
    }

    public void submitBadge(String code) {
        // code must not be null. It is trimmed for both the check and the request, so whitespace
        // alone counts as empty, and " AB1 " is sent as "AB1".
        if (TextUtils.isEmpty(code.trim())) {
            view.showInputError(view.getContext().getString(R.string.required));
            return;
        }
        view.clearInputError();
        view.showLoading();
        disposables.add(userService.submitBadge(new UserPost().setCode(code.trim()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> {
                    prefs.setUserData(user.getData());
                    view.hideLoading();
                    // The success message goes through showErrorDialog, so dismissing it closes
                    // the screen just as an error would.
                    view.showErrorDialog(view.getContext().getString(R.string.badge_registered));
                }, e -> {
                    view.hideLoading();
                    // the backend turned the code down; anything else ends the screen
                    if (e instanceof HttpException) view.showInputError(errors.parseError(e));
                    else view.showErrorDialog(errors.parseError(e));
                }));
    }

    public void detach() {
        disposables.clear();
        // Clearing first stops pending responses, and only then is the view reference dropped.
        view = null;
    }
}
