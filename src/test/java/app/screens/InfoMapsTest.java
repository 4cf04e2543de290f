/*
 * Tests of the maps reached from the conference info and from an exhibitor's location, run without
 * a real map. setUp passes proxies built by recording to the camera and bitmap factories. Each
 * test hands MapsActivity a GoogleMap built on another such proxy. Every call made through them
 * lands in mapCalls by method name, which the tests then read to check the camera, overlay and
 * marker the activity asked for.
 */
package app.screens;

import static app.screens.Screens.started;
import static app.screens.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;

import androidx.viewpager.widget.ViewPager;

import com.cymevo.roomDatabase.models.Location;
import com.cymevo.ui.activities.congressActivity.InfoActivity;
import com.cymevo.ui.activities.googleMap.MapsActivity;
import com.cymevo.ui.activities.homeActivity.HomeActivity;
import com.cymevo.ui.activities.menuActivity.MoreActivity;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.start.AppDriver;
import io.navus.timm2021.R;

/**
 * The conference info with its maps tab, and the map of a location. Without Play services the
 * map's calls go to recording stand-ins of its delegates, as Play services would receive them.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoMapsTest {
    /**
     * Arguments of each proxied call by method name, and also by a lone String argument. A later
     * call with the same key overwrites the earlier one.
     */
    private final Map<String, Object[]> mapCalls = new HashMap<>();
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null);
        // Done before any activity starts, so camera updates and bitmap descriptors made during
        // the test go through the proxies.
        CameraUpdateFactory.zza(recording(ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza(recording(zzi.class));
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void floorPlanOfTheMapsTabOpensOnTheMap() throws Exception {
        HomeActivity home = Screens.home(driver, 1);
        // Selecting More in the bottom bar starts MoreActivity, whose intent started() hands back
        // to be run.
        home.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.navigation)
                .setSelectedItemId(R.id.navigation_more);
        MoreActivity more = (MoreActivity) driver.start(started(home));
        Activity info = driver.start(tap(more, "Conference info"));
        assertTrue(AppDriver.texts(info).containsAll(Arrays.asList("General info", "Maps", "Venue", "Registration desk")));

        // Page 1 of the pager is the Maps tab.
        info.<ViewPager>findViewById(R.id.view_pager).setCurrentItem(1);
        driver.settle();
        Intent intent = tap(info, "Ground floor");
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
        // The floor plan's intent carries hide_pin, which the map honours below.
        assertTrue(intent.hasExtra("hide_pin"));
        MapsActivity maps = (MapsActivity) driver.start(intent);

        // onMapReady is called by hand, with a map whose calls go to the recording proxy.
        maps.onMapReady(new GoogleMap(recording(IGoogleMapDelegate.class)));

        // The camera centres on the floor plan at zoom 18.8, and the maximum zoom is set to 20.4.
        LatLng centre = (LatLng) mapCalls.get("newLatLngZoom")[0];
        assertEquals(48.2085, centre.latitude, 1e-9);
        assertEquals(16.371, centre.longitude, 1e-9);
        assertEquals(18.8f, mapCalls.get("newLatLngZoom")[1]);
        assertEquals(20.4f, mapCalls.get("setMaxZoomPreference")[0]);
        // The overlay is added only once its image has loaded, so the test waits for that call.
        driver.waitUntil(() -> mapCalls.containsKey("addGroundOverlay"));
        GroundOverlayOptions overlay = (GroundOverlayOptions) mapCalls.get("addGroundOverlay")[0];
        assertEquals(0.2f, overlay.getTransparency(), 0f);
        assertEquals(new LatLng(48.209, 16.372), overlay.getBounds().northeast);
        assertTrue(mapCalls.get("zzg")[0] instanceof Bitmap);
        assertEquals("Ground floor", maps.getSupportActionBar().getTitle());
        // With hide_pin set, no marker is placed.
        assertNull(mapCalls.get("addMarker"));
    }

    @Test
    public void exhibitorLocationIsMarkedWithItsBooth() throws Exception {
        Screens.home(driver, 1);
        // The third stored location, read after home has loaded conference 1's data.
        Location location = driver.application.getDatabase().locationDao().getAll().blockingGet().get(2);
        MapsActivity maps = (MapsActivity) driver.start(new Intent(driver.application, MapsActivity.class)
                .putExtra("location", location).putExtra("exhibitor", "Cardio Devices").putExtra("exhibitor_booth", "Booth 1"));

        maps.onMapReady(new GoogleMap(recording(IGoogleMapDelegate.class)));

        // The marker carries the exhibitor's name and sits at the location's map coordinates.
        MarkerOptions marker = (MarkerOptions) mapCalls.get("addMarker")[0];
        assertEquals("Cardio Devices", marker.getTitle());
        assertEquals(new LatLng(location.getXCoordMap(), location.getYCoordMap()), marker.getPosition());
        // The booth text reached the map as a lone String argument, so the proxy also recorded it
        // under its own value.
        assertNotNull(mapCalls.get("Booth 1"));
    }

    /**
     * Records each call by method name (and a String argument by itself) and answers a wrapper
     * of the first argument, or a stand-in of the interface the method returns.
     */
    @SuppressWarnings("unchecked")
    private <T> T recording(Class<T> delegate) {
        // Each call records its arguments and answers a value matching the method's return type.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{delegate}, (proxy, method, args) -> {
            mapCalls.put(method.getName(), args);
            // Storing a lone String argument under its own value lets a test find a label such as
            // a booth name.
            if (args != null && args.length == 1 && args[0] instanceof String) mapCalls.put((String) args[0], args);
            Class<?> type = method.getReturnType();
            if (type == IBinder.class) return null;
            // Wrapper returns get the first argument wrapped, or an empty string when there are no
            // arguments.
            if (type == com.google.android.gms.dynamic.IObjectWrapper.class) return ObjectWrapper.wrap(args == null ? "" : args[0]);
            // Returning another recording proxy means calls on the returned object are recorded
            // too.
            if (type == zzx.class) return recording(zzx.class);
            // Primitive returns get zero or false, since a null would fail to unbox.
            if (type == boolean.class) return false;
            if (type == float.class) return 0f;
            if (type == int.class) return 0;
            return null;
        });
    }
}
