/*
 * Shows one venue location on a Google map, with the floor plan image for that location's floor
 * laid over it as a ground overlay and, unless hidden, a titled marker on the spot. onCreate asks
 * the map fragment for the map asynchronously, and onMapReady then stores the map and reads the
 * serialized "location" extra. It then starts the floor overlay load, centers the camera and adds
 * the marker. The overlay is added later, whenever its image download completes. The banner
 * rotation is restarted on every resume.
 */
package com.cymevo.ui.activities.googleMap;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cymevo.models.MapData;
import com.cymevo.roomDatabase.models.Location;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import com.bumptech.glide.request.target.SimpleTarget;

import com.bumptech.glide.request.transition.Transition;

import app.base.BaseActivity;

import io.navus.timm2021.R;

import javax.inject.Inject;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.banner.BannerController;
import app.banner.GlideAccessor;

import y2.MapsActivityBinding;

public class MapsActivity extends BaseActivity<MapsActivityBinding> implements OnMapReadyCallback {

    @Inject
    BannerController bannerAdManager;

    /**
     * Looks up the floor map in the stored settings, using floor 0 when the location has none; if
     * no map exists for that floor, nothing changes, not even the title.
     */
    private void showFloorMap(Location location) {
        MapData mapData = prefs.getSettings().getMapByFloor(location.getFloor() == null ? 0 : location.getFloor());

        if (mapData == null) return;

        setTitle(mapData.getName());
        // a location without a floor is shown as the ground level
        postSubtitle(location.getFloor() == null || location.getFloor() == 0 ? getString(R.string.level0) : getString(R.string.level, location.getFloor()));
        GroundOverlayOptions mapBuilder = new GroundOverlayOptions();

        // The image is fetched asynchronously and the overlay is only added once the bitmap
        // arrives, so it may appear after the camera has moved and the marker is shown.
        GlideAccessor.glideForFragment(this)
                .asBitmap()
                .load(mapData.getMapUrl())
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                        // The plan is stretched between the south-west and north-east corners from
                        // the map data; a transparency of 0.2 keeps it 80 percent opaque so the
                        // map beneath shows through.
                        mapBuilder.image(BitmapDescriptorFactory.fromBitmap(bitmap))
                                .positionFromBounds(new LatLngBounds(new LatLng(mapData.getSouthWestLat(), mapData.getSouthWestLong()), new LatLng(mapData.getNortghEastLat(), mapData.getNortghEastLong()))).
                                transparency(0.2f);
                        mapController.addGroundOverlay(mapBuilder);
                    }
                });
    }

    /**
     * Set in onMapReady and null until the fragment delivers the map, so the helpers above are
     * only called from there.
     */
    @Nullable
    GoogleMap mapController;

    private void showExhibitorMarker(Location location, LatLng latLng) {

        // The "exhibitor" extra, when present, replaces the location name as the marker title.
        MarkerOptions markerBuilder = new MarkerOptions()
                .position(latLng)
                .title(getIntent().hasExtra("exhibitor") ? getIntent().getStringExtra("exhibitor") : location.getName());


        Marker marker = mapController.addMarker(markerBuilder);

        // When addMarker gives null there is no marker to add a snippet or info window to.
        if (marker == null) return;

        // The booth text becomes the snippet only when the extra is present and non-empty.
        if (getIntent().hasExtra("exhibitor_booth") && !TextUtils.isEmpty(getIntent().getStringExtra("exhibitor_booth"))) {
            marker.setSnippet(getIntent().getStringExtra("exhibitor_booth"));
        }

        // Opens the info bubble right away, so the title and booth are visible without a tap.
        marker.showInfoWindow();
    }

    @Override
    public void onMapReady(GoogleMap mapController) {
        this.mapController = mapController;

        // Without a location extra the map stays at its default view, with no overlay or marker.
        if (!getIntent().hasExtra("location")) return;
        Location location = (Location) getIntent().getSerializableExtra("location");
        if (location == null) return;
        showFloorMap(location);
        // XCoordMap is used as latitude and YCoordMap as longitude; zoom 18.8 starts close in, and
        // the cap of 20.4 limits further zooming.
        LatLng latLng = new LatLng(location.getXCoordMap(), location.getYCoordMap());
        mapController.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18.8f));
        mapController.setMaxZoomPreference(20.4f);

        // Only the presence of "hide_pin" is checked, so any value, even false, suppresses the
        // marker.
        if (getIntent().hasExtra("hide_pin")) return;

        showExhibitorMarker(location, latLng);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) return;
        // onMapReady runs once the map is available; if the fragment is not found it never runs.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // bannerAdManager is assigned only by the injection in initViews.
        bannerAdManager.startBannerRotation(this, binding.topBanner, "Top Banner");
    }

    @Override
    protected void initViews() {
        getAppComponent().mapsComponent().builder().inject(this);
    }

    @Override
    protected boolean shouldHideNavigation(){
        return true;
    }

    @Override
    public void onClick(View v){
        super.onClick(v);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_maps;
    }


}
