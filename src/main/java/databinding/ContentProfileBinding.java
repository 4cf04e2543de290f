/*
 * Holds the views of the content_profile layout, each found once by id under the root passed to
 * bind, so the profile screen can fill the avatar, name, account rows and app info and wire
 * sign-out.
 */
package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.cymevo.ui.customViews.AccountItemLayout;
import com.cymevo.ui.customViews.AvatarView;
import com.cymevo.ui.customViews.NestedScrollViewFixed;

import io.navus.timm2021.R;

/** Binding of layout/content_profile.xml, as the data-binding compiler generates it. */
public class ContentProfileBinding extends ViewDataBinding {
    public final AvatarView avatar;
    public final TextView name;
    public final AccountItemLayout linkedAccounts;
    public final AccountItemLayout password;
    public final AccountItemLayout chat;
    public final NestedScrollViewFixed scrollView;
    public final AppCompatTextView appInfo;
    public final View signOut;

    private ContentProfileBinding(View root) {
        super(root);
        // findViewById returns null for an id missing from this root, and a view of another class
        // than the field fails with ClassCastException on assignment.
        avatar = root.findViewById(R.id.avatar);
        name = root.findViewById(R.id.name);
        linkedAccounts = root.findViewById(R.id.linked_accounts);
        password = root.findViewById(R.id.password);
        chat = root.findViewById(R.id.chat);
        scrollView = root.findViewById(R.id.scroll_view);
        appInfo = root.findViewById(R.id.app_info);
        signOut = root.findViewById(R.id.sign_out);
    }

    public static ContentProfileBinding bind(View root) {
        return new ContentProfileBinding(root);
    }
}
