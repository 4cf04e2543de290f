/*
 * Shows, for one conference day, the presentations that have materials of the types listed in the
 * settings. onCreateView builds a RecyclerView, queries the presentation DAO off the main thread
 * and sets an adapter once rows arrive. Tapping a row opens PresentationDetailsActivity with the
 * ids of every row shown and the tapped position.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.MyApplication;
import com.cymevo.models.PresentationsFromList;
import com.cymevo.roomDatabase.pojo.SlotPresentation;
import com.cymevo.ui.activities.presentationDetailActivity.PresentationDetailsActivity;

import java.util.ArrayList;
import java.util.List;

import adapters.RowAdapter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The presentations with materials of one day ("dd.MM.yyyy").
 */
public class MaterialsFragment extends Fragment {
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The date must be in the dd.MM.yyyy form that the query pattern %d.%m.%Y matches, e.g.
     * 05.03.2021; the other two values are stored under has_blocks and index.
     */
    public static Fragment newInstance(String date, boolean hasBlocks, int index) {
        MaterialsFragment fragment = new MaterialsFragment();
        Bundle arguments = new Bundle();
        arguments.putString("date", date);
        arguments.putBoolean("has_blocks", hasBlocks);
        arguments.putInt("index", index);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        MyApplication application = (MyApplication) requireContext().getApplicationContext();
        // The adapter is set only when the query emits, so the list is empty until then; a failing
        // query is logged and leaves it empty.
        disposables.add(application.getDatabase().presentationDao()
                .getWithMaterials("%d.%m.%Y", requireArguments().getString("date"),
                        application.getPreferenceStore().getSettings().getMaterialTypes())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(presentations -> list.setAdapter(new PresentationsAdapter(presentations)), MyApplication::logException));
        return list;
    }

    @Override
    public void onDestroyView() {
        // Clearing drops a query still running, so its result is never set on a list whose view is
        // gone; unlike dispose, it lets a recreated view subscribe again.
        disposables.clear();
        super.onDestroyView();
    }

    private class PresentationsAdapter extends RowAdapter<SlotPresentation> {

        PresentationsAdapter(List<SlotPresentation> presentations) {
            super(presentations);
        }

        @Override
        protected void bind(Row row, SlotPresentation presentation, int position) {
            row.setTexts(presentation.getTitle(), presentation.getBlockTitle());
            row.itemView.setOnClickListener(v -> {
                // The id list is built at tap time from the adapter's current items, and
                // getAdapterPosition gives the tapped row's index in it, e.g. tapping the third of
                // five rows sends five ids and position 2.
                List<Integer> ids = new ArrayList<>();
                for (SlotPresentation item : items) ids.add(item.getId());
                startActivity(new Intent(getContext(), PresentationDetailsActivity.class)
                        .putExtra("presentations", new PresentationsFromList(ids, row.getAdapterPosition())));
            });
        }
    }
}
