/*
 * Runs a full-screen dialog form that moves between welcome, access-code, login, password-reset
 * and registration steps for an injected LoginPresenter. Clicks and login edits go to the
 * presenter, which calls back through LoginView to switch screens, read field text, show field
 * errors and toggle loading. Each screen method sets the title and button text through
 * applyScreenState, loads that step's constraints from a layout resource into the shared
 * ConstraintSet, then animates contentLayout to them. The host must implement LoginListener. The
 * presenter is attached in attachPresenter and detached on dismiss or view destruction.
 */
package app.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.banner.DialogHelper;
import app.banner.HtmlFormatter;
import app.banner.PreferenceStore;

import com.cymevo.MyApplication;
import com.cymevo.roomDatabase.models.Event;
import com.cymevo.ui.customViews.AvatarView;
import com.cymevo.ui.customViews.MAutoComplete;
import com.cymevo.ui.customViews.MEditText;
import com.cymevo.ui.customViews.MMaterialButton;
import com.cymevo.ui.customViews.MTextInputLayout;
import com.google.android.material.textfield.TextInputEditText;

import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import retrofit2.Response;

import io.navus.timm2021.R;

import java.util.List;

import javax.inject.Inject;

import app.di.LoginModule;

import app.databinding.LoginBinding;

import app.ui.BaseFragment;

public class LoginFragment extends BaseFragment<LoginBinding> implements LoginView {
    /**
     * Contract for the host context: onAttach throws if the context does not implement it, and
     * closeWithResult calls onSuccess just before dismissing.
     */
    public interface LoginListener {

        void onSuccess();
    }

    /**
     * View references copied from the binding in bindViews; they are null until that runs.
     */
    MEditText loginInput;
    MEditText passwordInput;
    MEditText codeInput;
    MTextInputLayout loginLayout;
    MTextInputLayout codeLayout;
    MTextInputLayout passwordLayout;
    SwipeRefreshLayout refreshLayout;
    TextInputEditText nameInput;
    MTextInputLayout emailLayout;
    TextInputEditText emailInput;
    MTextInputLayout nameLayout;
    MTextInputLayout confirmPasswordLayout;
    MAutoComplete cityInput;
    MAutoComplete specialityInput;
    MTextInputLayout specialityLayout;
    MEditText referralCodeInput;
    MTextInputLayout termsLayout;
    ConstraintLayout contentLayout;
    MMaterialButton submitButton;
    TextView messageView;
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private LoginListener listener;
    @Inject
    LoginPresenter presenter;
    @Inject
    DialogHelper dialogHelper;
    @Inject
    PreferenceStore registrationConfig;
    /**
     * Shared target constraints: each screen method clones one layout's constraints into it, and
     * animateTransition applies them, so it holds only the most recently chosen step.
     */
    private final ConstraintSet transitions = new ConstraintSet();

    void onLinkClick(View v) {
        resetAndReturn();
    }

    void onSubmitClick(View v) {
        submitForm();
    }

    /**
     * Editing the login after the presenter has moved past the login step sends the form back to
     * the welcome step. Text changes made while the field lacks focus are ignored.
     */
    void onLoginTextChanged() {
        if (presenter.isPastLoginStep() && loginInput.hasFocus()) {
            showWelcome();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Returns early on success; any other context fails fast here rather than later in
        // closeWithResult.
        if (context instanceof LoginListener) {
            listener = (LoginListener) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement LoginListener");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.login_fragment_layout;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Style 0 is DialogFragment.STYLE_NORMAL; only the theme changes, to the full-screen one.
        setStyle(0, R.style.FullScreenDialogStyle);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Detaches the presenter before the dialog is torn down, then forwards the dismiss to the
        // activity when it listens for dismisses.
        presenter.detach();
        super.onDismiss(dialogInterface);
        FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialogInterface);
        }
    }

    /**
     * Builds a login subcomponent around a LoginModule that wraps this fragment, then fills
     * presenter, dialogHelper and registrationConfig. The application context must be a
     * MyApplication or the cast throws.
     */
    @Override
    protected void injectDependencies(@NonNull Context context) {
        ((MyApplication) context.getApplicationContext()).getAppComponent().loginComponentFactory().create(new LoginModule(this)).inject(this);
    }

    @Override
    protected void bindViews() {
        this.loginInput = binding.form.loginInput;
        this.passwordInput = binding.form.passwordInput;
        this.codeInput = binding.form.codeInput;
        this.loginLayout = binding.form.loginLayout;
        this.codeLayout = binding.form.codeLayout;
        this.passwordLayout = binding.form.passwordLayout;
        TextView titleView = binding.form.header.title;
        this.refreshLayout = binding.refreshLayout;
        this.nameInput = binding.form.nameInput;
        this.emailLayout = binding.form.emailLayout;
        this.emailInput = binding.form.emailInput;
        this.nameLayout = binding.form.nameLayout;
        this.confirmPasswordLayout = binding.form.confirmPasswordLayout;
        this.cityInput = binding.form.cityInput;
        this.specialityInput = binding.form.specialityInput;
        this.specialityLayout = binding.form.specialityLayout;
        this.referralCodeInput = binding.form.referralCodeInput;
        this.termsLayout = binding.form.termsLayout;
        this.contentLayout = binding.form.contentLayout;
        this.submitButton = binding.form.submitButton;
        this.messageView = binding.form.messageView;
        // The forgot-password link runs resetAndReturn, and the submit button runs submitForm.
        binding.form.forgotPassword.setOnClickListener(view -> onLinkClick(view));
        submitButton.setOnClickListener(view -> onSubmitClick(view));
        // Only afterTextChanged reacts, so each edit is checked once the login text has been
        // updated.
        loginInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                LoginFragment.this.onLoginTextChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
    }

    @Override
    protected void attachPresenter() {
        presenter.attach();
    }

    @Override
    protected void onViewReady() {
        // Focus goes to the login field before loadContent, so the first step opens with that
        // field active.
        setupRefresh(refreshLayout);
        setTitle(getString(R.string.welcome_to, getString(R.string.app_name)));
        loginInput.requestFocus();
        loadContent();
    }

    /**
     * Errors are cleared first so that after submit only the errors the presenter reports for this
     * attempt remain shown.
     */
    void submitForm() {
        clearErrors();
        presenter.submit();
    }

    /**
     * Re-enables the whole form, because setLoading(true) disables it and setLoading(false) does
     * not undo that. The keyboard change is posted 300 ms later, so it acts on whichever view has
     * focus by then; callers request focus after this call.
     */
    private void applyScreenState(@NonNull String title, @NonNull String action, boolean showKeyboard) {
        submitButton.setText(action);
        setEnabledRecursive(contentLayout, true);
        setTitle(title);
        if (rootLayout != null) {
            rootLayout.postDelayed(() -> setKeyboardVisible(showKeyboard), 300);
        }
    }

    @Override
    public void showAccessScreen() {
        codeLayout.setHint(getString(R.string.access_code));
        applyScreenState(getString(R.string.login), getString(R.string.login), true);
        // Runs after applyScreenState has re-enabled everything, so the login stays locked on the
        // access step.
        loginLayout.setEnabled(false);
        messageView.setText(getString(R.string.enter_access_info, getLogin()));
        // The access message includes the current login text.
        transitions.clone(getContext(), R.layout.login_layout_access);
        animateTransition();
        passwordInput.requestFocus();
    }

    public void clearErrors() {
        this.codeLayout.setError(null);
        this.passwordLayout.setError(null);
        this.loginLayout.setError(null);
        this.emailLayout.setError(null);
        this.nameLayout.setError(null);
        this.confirmPasswordLayout.setError(null);
        this.specialityLayout.setError(null);
    }

    /**
     * Tells the presenter first, then switches the UI to the reset step.
     */
    void resetAndReturn() {
        presenter.forgotPassword();
        showPasswordReset();
    }

    public void showPasswordReset() {
        // Drops the typed password so it is not kept on the reset step.
        this.passwordInput.getText().clear();
        applyScreenState(getString(R.string.forgot_password), getString(R.string.request_access), true);
        transitions.clone(getContext(), R.layout.login_layout_reset_pass);
        animateTransition();
        this.loginInput.requestFocus();
    }

    @Override
    public void showLoginScreen() {
        applyScreenState(getString(R.string.login), getString(R.string.login), false);
        transitions.clone(getContext(), R.layout.login_layout_login);
        animateTransition();
        passwordInput.requestFocus();
    }

    @Override
    public void showRegisterScreen() {
        applyScreenState(getString(R.string.registration), getString(R.string.register), false);
        transitions.clone(getContext(), R.layout.login_layout_register);
        animateTransition();
        nameInput.requestFocus();
    }

    public void showWelcome() {
        // Resets the presenter and empties six fields. The login and referral code are kept, so
        // the user can edit the login they already typed.
        applyScreenState(getString(R.string.welcome_to, getString(R.string.app_name)), getString(R.string.continue_), true);
        presenter.reset();
        cityInput.setText(null);
        specialityInput.setText(null);
        codeInput.setText(null);
        passwordInput.setText(null);
        nameInput.setText(null);
        emailInput.setText(null);
        transitions.clone(getContext(), R.layout.login_layout_init);
        animateTransition();
    }

    private void setKeyboardVisible(boolean visible) {
        // Showing targets the view that currently has focus inside rootLayout, while hiding only
        // needs the window token.
        InputMethodManager keyboard = (InputMethodManager) rootLayout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) keyboard.showSoftInput(rootLayout.findFocus(), 0);
        else keyboard.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
    }

    /**
     * beginDelayedTransition must be called before applyTo so the constraint change is recorded
     * and animated. The ChangeBounds animation runs 1200 ms with an anticipate-overshoot tension
     * of 1.4 instead of jumping.
     */
    private void animateTransition() {
        Transition transition = new ChangeBounds();
        transition.setInterpolator(new AnticipateOvershootInterpolator(1.4f));
        transition.setDuration(1200L);
        TransitionManager.beginDelayedTransition(contentLayout, transition);
        transitions.applyTo(contentLayout);
    }

    /**
     * The presenter pulls field values through these getters; each returns the field's current
     * text as a String.
     */
    @Override
    public String getCode() {
        return codeInput.getText().toString();
    }

    @Override
    public String getLogin() {
        return loginInput.getText().toString();
    }

    @Override
    public String getPassword() {
        return passwordInput.getText().toString();
    }

    @Override
    public String getEmail() {
        return emailInput.getText().toString();
    }

    @Override
    public String getName() {
        return nameInput.getText().toString();
    }

    @Override
    public String getCity() {
        return cityInput.getText().toString();
    }

    @Override
    public String getSpeciality() {
        return specialityInput.getText().toString();
    }

    @Override
    public String getReferralCode() {
        return referralCodeInput.getText().toString();
    }

    @Override
    public void showRegistrationDialog(String message) {
        // Shows the HTML message as a confirmation; confirming logs in with the current login and
        // password and an empty third argument.
        dialogHelper.showConfirm(getContext(), R.string.registration, HtmlFormatter.fromHtml(message), (d, on) -> onLoginConfirmed(d, on));
    }

    @Override
    public void showRegistrationConfirm() {
        // Does nothing once detached. The template without the website is chosen when the domain
        // is empty, and both templates receive the same five arguments: name, email, city, login
        // and domain. Yes runs register; No has no action.
        if (getContext() == null) return;
        dialogHelper.showChoice(
                getContext(),
                HtmlFormatter.fromHtml(getString(
                        TextUtils.isEmpty(registrationConfig.getWebsiteDomain()) ? R.string.registration_info_without_web : R.string.registration_info,
                        getName(), getEmail(), getCity(), getLogin(), registrationConfig.getWebsiteDomain()
                )),
                R.string.registration,
                R.string.yes, R.string.no,
                (d, on) -> onRegisterConfirmed(d, on), null
        );
    }

    private void onRegisterConfirmed(DialogInterface d, int which) {
        presenter.register();
    }

    private void onLoginConfirmed(DialogInterface d, int which) {
        presenter.login(getLogin(), getPassword(), "");
    }

    /**
     * The spinner change is posted to the refresh layout's queue. The form is disabled only when
     * loading starts; re-enabling is left to applyScreenState or showErrorDialog.
     */
    @Override
    public void setLoading(boolean loading) {
        if (refreshLayout != null) {
            refreshLayout.post(() -> setRefreshingState(loading));
        }
        if (!loading) return;
        setEnabledRecursive(contentLayout, false);
    }

    @Override
    public void showError(@NonNull Throwable throwable) {
        LoginView.super.showError(throwable);
    }

    @Override
    public void showNotice(@NonNull Response<?> notice) {
        LoginView.super.showNotice(notice);
    }

    @Override
    public void showErrorDialog(@NonNull String message) {
        // Re-enables the form that setLoading(true) disabled, so the user can correct input after
        // the error.
        setEnabledRecursive(contentLayout, true);
        dialogHelper.showMessage(getContext(), getString(R.string.error), message, null);
    }

    /**
     * Disables or enables a group and, depending on the child type, either recurses into child
     * groups or sets leaf views directly, so nested inputs inside contentLayout follow as well.
     */
    private void setEnabledRecursive(@NonNull ViewGroup root, boolean enabled) {
        root.setEnabled(enabled);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                setEnabledRecursive((ViewGroup) child, enabled);
            } else {
                child.setEnabled(enabled);
            }
        }
    }

    @Override
    public void showToast(@NonNull String message) {
        LoginView.super.showToast(message);
    }

    @Override
    public void showSnackbar(@NonNull String message) {
        LoginView.super.showSnackbar(message);
    }

    /**
     * Field error callbacks set the message on the layout. Most also move focus there; the email
     * and name errors only set the message.
     */
    @Override
    public void showCodeError(String error) {
        this.codeLayout.setError(error);
        this.codeLayout.requestFocus();
    }

    @Override
    public void showPasswordError(String error) {
        this.passwordLayout.setError(error);
        this.passwordLayout.requestFocus();
    }

    @Override
    public void showLoginError(String error) {
        this.loginLayout.setError(error);
        this.loginLayout.requestFocus();
    }

    @Override
    public void showEmailError(String error) {
        this.emailLayout.setError(error);
    }

    @Override
    public void showNameError(String error) {
        this.nameLayout.setError(error);
    }

    @Override
    public void showConfirmPasswordError(String error) {
        this.confirmPasswordLayout.setError(error);
        this.confirmPasswordLayout.requestFocus();
    }

    @Override
    public void showSpecialityError(String error) {
        this.specialityLayout.setError(error);
        this.specialityLayout.requestFocus();
    }

    @Override
    public void hideSpeciality() {
        // GONE also makes isSpecialityVisible report false, which the presenter can read.
        this.specialityLayout.setVisibility(View.GONE);
    }

    /**
     * listener is set to null in onDetach, so this must not run after that.
     */
    @Override
    public void closeWithResult() {
        this.listener.onSuccess();
        dismiss();
    }

    @Override
    public void setSpecialities(List<String> specialities) {
        // Shows the field again and attaches the suggestions. With threshold 1, suggestions appear
        // after one typed character. The hint is replaced only when the list is empty.
        specialityLayout.setVisibility(View.VISIBLE);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, specialities);
        specialityInput.setThreshold(1);
        specialityInput.setAdapter(adapter);
        specialityInput.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        specialityInput.setTextColor(Color.BLACK);
        specialityInput.setHighlightColor(ContextCompat.getColor(getContext(), R.color.white));
        if (!specialities.isEmpty()) return;
        specialityLayout.setHint(getString(R.string.speciality));
    }

    @Override
    public void setCities(List<String> cities) {
        // Same suggestion setup as specialities, except visibility and hint are left as they are.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, cities);
        cityInput.setThreshold(1);
        cityInput.setAdapter(adapter);
        cityInput.setTextColor(Color.BLACK);
    }

    @Override
    public void setCity(String city) {
        cityInput.setText(city);
    }

    @Override
    public boolean isSpecialityVisible() {
        return specialityLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void fillName(String name) {
        // Prefilling chains focus: name moves to email, and email moves to password.
        nameInput.setText(name);
        emailInput.requestFocus();
    }

    @Override
    public void fillEmail(String email) {
        emailInput.setText(email);
        passwordInput.requestFocus();
    }

    private void setRefreshingState(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
    }

    /**
     * Finishes the flow once the completion dialog is dismissed.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        closeWithResult();
    }

    @Override
    public AvatarView getAvatarView() {
        return LoginView.super.getAvatarView();
    }

    @Override
    public void showDetails(String id, String status) {
        LoginView.super.showDetails(id, status);
    }

    @Override
    public void hideProgress() {
        LoginView.super.hideProgress();
    }

    @Override
    public void onClick(android.view.View v) {
        LoginView.super.onClick(v);
    }

    @Override
    public void onEventOpened(com.cymevo.roomDatabase.models.Event e) {
        LoginView.super.onEventOpened(e);
    }

    @Override
    public void showTermsError(String s) {
        termsLayout.setError(s);
        termsLayout.requestFocus();
    }

    @Override
    public void onDestroyView() {
        // The presenter check guards against destruction before injection has run.
        if (presenter != null) presenter.detach();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void showCompletionDialog() {
        // Without a context, or when the helper returns no dialog, the flow finishes at once.
        // Otherwise it finishes when the dialog is dismissed.
        if (getContext() == null) {
            closeWithResult();
            return;
        }
        Dialog dialog = dialogHelper.createDialog(getContext());
        if (dialog == null) {
            closeWithResult();
        } else {
            dialog.setOnDismissListener(d -> onDialogDismissed(d));
        }
    }
}
