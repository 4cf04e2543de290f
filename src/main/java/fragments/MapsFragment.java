/*
 * Lists one button per map of the settings and reports a pick to the host activity through
 * MapsFragmentListener. The location it passes is built fresh from the map's name, floor and the
 * middle of its bounds, not loaded from the database.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.cymevo.MyApplication;
import com.cymevo.models.MapData;
import com.cymevo.roomDatabase.models.Location;

import app.banner.ItemViewFactory;

/**
 * One button per floor plan of the settings; picking one shows that floor, centred on its plan.
 */
public class MapsFragment extends Fragment {
    private MapsFragmentListener listener;

    public interface MapsFragmentListener {

        void onLocationSelected(Location location);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement MapsFragmentListener; any other activity fails with
        // ClassCastException when the fragment attaches.
        listener = (MapsFragmentListener) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NestedScrollView scroll = new NestedScrollView(inflater.getContext());
        LinearLayout buttons = new LinearLayout(inflater.getContext());
        buttons.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(buttons);
        for (MapData map : ((MyApplication) requireContext().getApplicationContext()).getPreferenceStore().getSettings().getMaps()) {
            View button = ItemViewFactory.getInstance().createMapButton(map, requireContext());
            // map is captured per loop pass, so each button reports its own map.
            button.setOnClickListener(v -> listener.onLocationSelected(centreOf(map)));
            buttons.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return scroll;
    }

    private static Location centreOf(MapData map) {
        Location location = new Location();
        location.name = map.getName();
        location.floor = map.getFloor();
        // Each coordinate is the mean of the two bounds, e.g. south-west latitude 10 and
        // north-east latitude 20 give 15; latitude goes to xCoordMap and longitude to yCoordMap.
        location.xCoordMap = (map.getSouthWestLat() + map.getNortghEastLat()) / 2;
        location.yCoordMap = (map.getSouthWestLong() + map.getNortghEastLong()) / 2;
        return location;
    }
}
