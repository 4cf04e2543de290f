/*
 * Builds a scrolling vertical column and fills it with one view per info item of the settings,
 * each made asynchronously by ItemViewFactory and added on the main thread as it arrives.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.cymevo.MyApplication;
import com.cymevo.models.PropertyItem;

import app.banner.ItemViewFactory;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * The conference's general information: one collapsible panel per info item of the settings.
 */
public class InfoFragment extends Fragment {
    private final CompositeDisposable disposables = new CompositeDisposable();

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NestedScrollView scroll = new NestedScrollView(inflater.getContext());
        LinearLayout panels = new LinearLayout(inflater.getContext());
        panels.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(panels);
        java.util.List<PropertyItem> items = ((MyApplication) requireContext().getApplicationContext())
                .getPreferenceStore().getSettings().getInfoItems();
        // With no info items the column stays empty.
        if (items != null) {
            disposables.add(Observable.fromIterable(items)
                    .concatMap(item -> ItemViewFactory.getInstance().createInfoLayoutAsync(item, requireActivity()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(panels::addView, MyApplication::logException));
        }
        return scroll;
    }

    @Override
    public void onDestroyView() {
        // Clearing keeps panels still loading from being added to a destroyed view; unlike
        // dispose, it leaves the composite usable when the view is recreated.
        disposables.clear();
        super.onDestroyView();
    }
}
