package fragments;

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
import com.cymevo.roomDatabase.models.Location;

import java.util.List;

import adapters.RowAdapter;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The venue's locations by floor; picking one shows it on its floor plan.
 */
public class MapsFragment extends Fragment {
    private final CompositeDisposable disposables = new CompositeDisposable();
    private MapsFragmentListener listener;

    public interface MapsFragmentListener {

        void onLocationSelected(Location location);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        listener = (MapsFragmentListener) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        disposables.add(((MyApplication) requireContext().getApplicationContext()).getDatabase().locationDao().getAll()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(locations -> list.setAdapter(new LocationsAdapter(locations)), MyApplication::logException));
        return list;
    }

    @Override
    public void onDestroyView() {
        disposables.clear();
        super.onDestroyView();
    }

    private class LocationsAdapter extends RowAdapter<Location> {

        LocationsAdapter(List<Location> locations) {
            super(locations);
        }

        @Override
        protected void bind(Row row, Location location, int position) {
            Integer floor = location.getFloor();
            row.setTexts(location.getName(), floor == null || floor == 0 ? getString(R.string.level0) : getString(R.string.level, floor));
            row.itemView.setOnClickListener(v -> listener.onLocationSelected(location));
        }
    }
}
