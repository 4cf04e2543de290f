/*
 * A small state machine that turns each submit into either form validation or one backend request,
 * moving a step forward only when a response arrives. Requests run on the io scheduler and report
 * back on the main thread into the view. Every request joins one CompositeDisposable, and all
 * failures share onError.
 */
package app.login;

import android.text.TextUtils;

import com.cymevo.models.UserData;
import com.cymevo.models.apiPostModels.UserPost;
import com.cymevo.models.wrappers.ObjectDataWrapper;
import com.cymevo.retrofit.apiErrors.APIErrorMessageUtils;
import com.cymevo.retrofit.apiServices.UserService;

import app.banner.PreferenceStore;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Drives the login dialog: the login (e-mail) first; a known login then asks for the password, an
 * unknown one for registration. A forgotten password is reset by an access code the backend
 * sends, entered with the new password.
 */
public class LoginPresenter {
    /**
     * INIT asks only for the login; LOGIN waits for a password; REGISTER for the registration
     * form; RESET sends the reset request on the next submit; ACCESS waits for the access code and
     * a new password.
     */
    private enum Step { INIT, LOGIN, REGISTER, RESET, ACCESS }

    private final LoginView view;
    private final UserService userService;
    private final PreferenceStore prefs;
    private final APIErrorMessageUtils errors;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Changes only after a successful status or reset response, or through attach, reset and
     * forgotPassword. A failed request leaves the step as it was, so the next submit repeats it.
     */
    private Step step = Step.INIT;

    public LoginPresenter(LoginView view, UserService userService, PreferenceStore prefs, APIErrorMessageUtils errors) {
        this.view = view;
        this.userService = userService;
        this.prefs = prefs;
        this.errors = errors;
    }

    /**
     * True in every step after INIT, including RESET, which forgotPassword sets before any request
     * is made.
     */
    public boolean isPastLoginStep() {
        return step != Step.INIT;
    }

    public void attach() {
        step = Step.INIT;
    }

    public void detach() {
        // clear disposes the pending requests so no callback reaches the view, but unlike dispose
        // it leaves the container usable after a later attach.
        disposables.clear();
    }

    public void reset() {
        step = Step.INIT;
    }

    public void forgotPassword() {
        step = Step.RESET;
    }

    public void submit() {
        // An empty login fails in every step, before the step is even looked at.
        if (TextUtils.isEmpty(view.getLogin())) {
            view.showLoginError(view.getContext().getString(R.string.required));
            return;
        }
        switch (step) {
            case INIT:
                checkLogin();
                break;
            case LOGIN:
                if (TextUtils.isEmpty(view.getPassword())) {
                    view.showPasswordError(view.getContext().getString(R.string.required));
                } else {
                    login(view.getLogin(), view.getPassword(), "");
                }
                break;
            case REGISTER:
                if (TextUtils.isEmpty(view.getName())) {
                    view.showNameError(view.getContext().getString(R.string.required));
                } else if (TextUtils.isEmpty(view.getEmail())) {
                    view.showEmailError(view.getContext().getString(R.string.required));
                } else if (TextUtils.isEmpty(view.getPassword())) {
                    view.showPasswordError(view.getContext().getString(R.string.required));
                } else if (view.isSpecialityVisible() && TextUtils.isEmpty(view.getSpeciality())) {
                    view.showSpecialityError(view.getContext().getString(R.string.required));
                } else {
                    // This only validates; no request is sent here, because register sends the
                    // form when it is called on its own.
                    view.showRegistrationConfirm();
                }
                break;
            case RESET:
                // Only the login is needed to ask for a reset; password and code are not checked
                // in this step.
                resetPassword();
                break;
            case ACCESS:
                if (TextUtils.isEmpty(view.getCode())) {
                    view.showCodeError(view.getContext().getString(R.string.required));
                } else if (TextUtils.isEmpty(view.getPassword())) {
                    view.showPasswordError(view.getContext().getString(R.string.required));
                } else {
                    // The access code goes with the new password through the same login call used
                    // by the LOGIN step.
                    login(view.getLogin(), view.getPassword(), view.getCode());
                }
                break;
        }
    }

    public void login(String login, String password, String code) {
        view.setLoading(true);
        // An empty code is turned into null, so the LOGIN path (code "") and the ACCESS path
        // differ only in whether a code is set.
        disposables.add(userService.login(new UserPost().setLogin(login).setPassword(password).setCode(TextUtils.isEmpty(code) ? null : code))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> onSignedIn(user, false), this::onError));
    }

    /**
     * Reads the whole form from the view. An empty e-mail falls back to the login, and an empty
     * speciality or referral code is sent as null. Success reaches onSignedIn with registered set
     * to true.
     */
    public void register() {
        view.setLoading(true);
        UserPost user = new UserPost().setLogin(view.getLogin()).setPassword(view.getPassword())
                .setName(view.getName()).setEmail(TextUtils.isEmpty(view.getEmail()) ? view.getLogin() : view.getEmail())
                .setCity(view.getCity()).setSpeciality(TextUtils.isEmpty(view.getSpeciality()) ? null : view.getSpeciality())
                .setReferralCode(TextUtils.isEmpty(view.getReferralCode()) ? null : view.getReferralCode());
        disposables.add(userService.register(user)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(registered -> onSignedIn(registered, true), this::onError));
    }

    private void checkLogin() {
        view.setLoading(true);
        // The response picks the branch: an existing login leads to LOGIN; otherwise REGISTER,
        // with the e-mail field prefilled from the login and the city and speciality lists
        // fetched.
        disposables.add(userService.getLoginStatus(view.getLogin())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> {
                    // Loading is turned off before the step changes; the error path does the same
                    // in onError.
                    view.setLoading(false);
                    if (status.getData().exists()) {
                        step = Step.LOGIN;
                        view.showLoginScreen();
                    } else {
                        step = Step.REGISTER;
                        view.fillEmail(view.getLogin());
                        view.showRegisterScreen();
                        loadRegistrationLists();
                    }
                }, this::onError));
    }

    private void loadRegistrationLists() {
        // The two lists are requested independently, and neither waits for the other. A failed
        // city list opens the usual error dialog, while a failed speciality list only hides that
        // field.
        disposables.add(userService.getCities()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cities -> view.setCities(cities.getData()), this::onError));
        disposables.add(userService.getSpecialities()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(specialities -> view.setSpecialities(specialities.getData()), e -> view.hideSpeciality()));
    }

    private void resetPassword() {
        view.setLoading(true);
        disposables.add(userService.resetPassword(new UserPost().setLogin(view.getLogin()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    view.setLoading(false);
                    // Only after the backend accepts the reset does submit move on to checking the
                    // code and the new password.
                    step = Step.ACCESS;
                    view.showAccessScreen();
                }, this::onError));
    }

    private void onSignedIn(ObjectDataWrapper<UserData> user, boolean registered) {
        view.setLoading(false);
        // The user is stored before the view reacts, so the completion dialog or whatever the
        // closing result triggers can already read it.
        prefs.setUserData(user.getData());
        if (registered) {
            view.showCompletionDialog();
        } else {
            view.closeWithResult();
        }
    }

    /**
     * Every failed request ends here, including the city list; the step is left unchanged.
     */
    private void onError(Throwable throwable) {
        view.setLoading(false);
        view.showErrorDialog(errors.parseError(throwable));
    }
}
