/*
 * Shows one entry of the chat_intro string array as centred text, chosen by the page argument; on
 * the last page, when the active flag is false, it shows chat_login_first instead.
 */
package fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import io.navus.timm2021.R;

/**
 * One page of the chat introduction; the last page says whether chat can be activated yet.
 */
public class ChatInfoFragment extends Fragment {

    public static ChatInfoFragment newInstance(int page, boolean active) {
        ChatInfoFragment fragment = new ChatInfoFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("page", page);
        arguments.putBoolean("active", active);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String[] pages = getResources().getStringArray(R.array.chat_intro);
        int page = requireArguments().getInt("page");
        TextView text = new TextView(inflater.getContext());
        text.setGravity(Gravity.CENTER);
        text.setPadding(48, 48, 48, 48);
        // With a three-entry array, page 2 is last: it shows chat_login_first unless active is
        // true, while pages 0 and 1 always show their own entry; a page outside the array throws
        // ArrayIndexOutOfBoundsException.
        text.setText(page == pages.length - 1 && !requireArguments().getBoolean("active")
                ? getString(R.string.chat_login_first) : pages[page]);
        return text;
    }
}
