package contacts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.MyApplication;
import com.cymevo.roomDatabase.models.ChatUser;

import java.util.List;

import adapters.RowAdapter;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The visible chat users; picking one opens a chat with them.
 */
public class AvailableContactsFragment extends Fragment {
    private final CompositeDisposable disposables = new CompositeDisposable();
    private ContactsListener listener;

    public interface ContactsListener {

        void setFilter(String filter);

        void openUserChat(ChatUser user);

        void showSubtitle(String subtitle);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        listener = (ContactsListener) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setBackgroundResource(R.color.white);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        disposables.add(((MyApplication) requireContext().getApplicationContext()).getAppComponent().chatService().getContacts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(contacts -> {
                    list.setAdapter(new ContactsAdapter(contacts.getData()));
                    listener.showSubtitle(getResources().getQuantityString(R.plurals.contacts, contacts.getData().size(), contacts.getData().size()));
                }, MyApplication::logException));
        return list;
    }

    @Override
    public void onDestroyView() {
        disposables.clear();
        super.onDestroyView();
    }

    private class ContactsAdapter extends RowAdapter<ChatUser> {

        ContactsAdapter(List<ChatUser> users) {
            super(users);
        }

        @Override
        protected void bind(Row row, ChatUser user, int position) {
            row.setTexts(user.getName(), null);
            row.itemView.setOnClickListener(v -> listener.openUserChat(user));
        }
    }
}
