/*
 * Each time its view is created, the fragment loads the contacts from the app's chat service on an
 * IO thread and shows them on the main thread in a RecyclerView built in code. It also reports the
 * count to the host as a subtitle. The host must implement ContactsListener, which receives the
 * search text, the subtitle and the tapped user. Filtering always starts from the full contacts
 * field, so each query is matched against every contact, not against the previous result.
 */
package contacts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.MyApplication;
import com.cymevo.roomDatabase.models.ChatUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import adapters.RowAdapter;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The visible chat users; picking one opens a chat with them. The search filters them by name,
 * and the host's rooms by the same text.
 */
public class AvailableContactsFragment extends Fragment {
    /**
     * Holds the contacts subscription so that onDestroyView can cancel it before the view it
     * writes to goes away.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private ContactsListener listener;
    private List<ChatUser> contacts = new ArrayList<>();
    private ContactsAdapter adapter;

    public interface ContactsListener {

        void setFilter(String filter);

        void openUserChat(ChatUser user);

        void showSubtitle(String subtitle);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement ContactsListener.
        listener = (ContactsListener) context;
        // Without this, onCreateOptionsMenu is never called and no search box appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                filter(text);
                return true;
            }
        });
    }

    private void filter(String text) {
        // Both sides are lowercased in the default locale, so the match ignores case; an empty
        // query matches every user that has a name.
        String query = text.toLowerCase(Locale.getDefault());
        List<ChatUser> found = new ArrayList<>();
        for (ChatUser user : contacts) {
            // Users whose name is null are skipped even when the query is empty.
            if (user.getName() != null && user.getName().toLowerCase(Locale.getDefault()).contains(query)) found.add(user);
        }
        // adapter stays null until the contacts arrive, so typing before then only forwards the
        // text to the host.
        if (adapter != null) adapter.setItems(found);
        // The host gets the raw text, not the lowercased query.
        listener.setFilter(text);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setBackgroundResource(R.color.white);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        disposables.add(((MyApplication) requireContext().getApplicationContext()).getAppComponent().chatService().getContacts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // The full list is kept for filter(), and a fresh adapter replaces any
                    // filtered view.
                    contacts = result.getData();
                    adapter = new ContactsAdapter(contacts);
                    list.setAdapter(adapter);
                    // The plural string is chosen by count and formatted with that same count, so
                    // 1 picks the singular form and 5 the plural.
                    listener.showSubtitle(getResources().getQuantityString(R.plurals.contacts, contacts.size(), contacts.size()));
                }, MyApplication::logException));
        return list;
    }

    @Override
    public void onDestroyView() {
        // clear() rather than dispose(), so the same composite still accepts the subscription
        // added when the view is recreated.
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
            // Each row's click passes that row's own user to the host.
            row.itemView.setOnClickListener(v -> listener.openUserChat(user));
        }
    }
}
