/*
 * Looks up every control of the login form once, when bind wraps the form's root view, and exposes
 * them as public final fields for the screen to read and fill. Inputs pair with their text-input
 * layouts by id. The header is bound as its own nested binding over its subtree. Lookups are
 * scoped to the given root, so views outside the form are not found.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.cymevo.ui.customViews.MAutoComplete;
import com.cymevo.ui.customViews.MEditText;
import com.cymevo.ui.customViews.MMaterialButton;
import com.cymevo.ui.customViews.MTextInputLayout;
import com.google.android.material.textfield.TextInputEditText;

import io.navus.timm2021.R;

/** Binding of layout/login_form.xml, as the data-binding compiler generates it. */
public class LoginFormBinding extends ViewDataBinding {
    public final LoginHeaderBinding header;
    public final MEditText loginInput;
    public final MEditText passwordInput;
    public final MEditText codeInput;
    public final MTextInputLayout loginLayout;
    public final MTextInputLayout codeLayout;
    public final MTextInputLayout passwordLayout;
    public final TextInputEditText nameInput;
    public final MTextInputLayout emailLayout;
    public final TextInputEditText emailInput;
    public final MTextInputLayout nameLayout;
    public final MTextInputLayout confirmPasswordLayout;
    public final MAutoComplete cityInput;
    public final MAutoComplete specialityInput;
    public final MTextInputLayout specialityLayout;
    public final MEditText referralCodeInput;
    public final MTextInputLayout termsLayout;
    public final ConstraintLayout contentLayout;
    public final MMaterialButton submitButton;
    public final TextView messageView;
    /**
     * forgotPassword is kept as a bare View, so only View members such as click listeners are
     * reachable without a cast.
     */
    public final View forgotPassword;

    /**
     * The constructor is private, so bind is the only way to build one; each lookup yields null
     * when the id is missing from the form.
     */
    private LoginFormBinding(View root) {
        super(root);
        // The header's title is searched for only within the R.id.header view.
        header = LoginHeaderBinding.bind(root.findViewById(R.id.header));
        loginInput = root.findViewById(R.id.login_input);
        passwordInput = root.findViewById(R.id.password_input);
        codeInput = root.findViewById(R.id.code_input);
        loginLayout = root.findViewById(R.id.login_layout);
        codeLayout = root.findViewById(R.id.code_layout);
        passwordLayout = root.findViewById(R.id.password_layout);
        nameInput = root.findViewById(R.id.name_input);
        emailLayout = root.findViewById(R.id.email_layout);
        emailInput = root.findViewById(R.id.email_input);
        nameLayout = root.findViewById(R.id.name_layout);
        confirmPasswordLayout = root.findViewById(R.id.confirm_password_layout);
        // City and speciality use the custom auto-complete view rather than an edit text.
        cityInput = root.findViewById(R.id.city_input);
        specialityInput = root.findViewById(R.id.speciality_input);
        specialityLayout = root.findViewById(R.id.speciality_layout);
        referralCodeInput = root.findViewById(R.id.referral_code_input);
        termsLayout = root.findViewById(R.id.terms_layout);
        contentLayout = root.findViewById(R.id.content_layout);
        submitButton = root.findViewById(R.id.submit_button);
        messageView = root.findViewById(R.id.message_view);
        forgotPassword = root.findViewById(R.id.forgot_password);
    }

    public static LoginFormBinding bind(View root) {
        return new LoginFormBinding(root);
    }
}
