/*
 * Shows a Google map for one map record of the current profile and puts markers on a chosen set of
 * positions. The lifecycle drives the flow: onActivityCreated adds the child SupportMapFragment,
 * onResume asks it for the map, and onMapReady centres the camera, calls loadMapMarkers, builds
 * bounds from the map record's corner coordinates and posts FitBoundsRunnable. loadMapMarkers
 * finds mapData and the positions' location rows, adds the markers and, when positions were given,
 * stores their bounds and adds a pre-draw listener. The options menu turns the user's location
 * layer on and off behind a location-permission check.
 */
package com.pelnobex.campusm.fragment.map;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onResume delivers the map to onMapReady,
 * where the camera, markers and bounds are set up.
 */
public class GoogleMapFragment extends Fragment implements OnMapReadyCallback {

    float bottomRightLat;
    float bottomRightLong;
    /**
     * Written twice in one onMapReady pass: loadMapMarkers may set it from the selected positions,
     * then the map record's corners replace it before the pre-draw listener or FitBoundsRunnable
     * runs.
     */
    LatLngBounds bounds;
    int mapWidth;
    int mapHeight;
    int paddingDivisor = 10;
    cmApp app;
    GoogleMap googleMap;
    SupportMapFragment mapFragment;
    /**
     * Filled from cmApp.currentLocation on the first onMapReady that finds it null; while it is
     * non-null it is reused and no fresh location is requested.
     */
    Location lastLocation;
    View rootView;
    float topLeftLat;
    float topLeftLong;
    String title;
    String mapCode;
    String locCode;
    String posCode;
    /**
     * The getMaps row whose "code" equals mapCode. Only loadMapMarkers sets it and nothing clears
     * it, so null means no match has been found yet.
     */
    private HashMap<String, Object> mapData;
    /**
     * Flips only when a permission check passes, while the menu title changes on every tap.
     */
    private boolean locationShown = false;
    int zoomLevel = 10;
    /**
     * Position codes from the "positionList" argument. It may be null, in which case no markers
     * and no position bounds are produced.
     */
    ArrayList<String> positionList;
    /**
     * Set only when exactly one selected position resolves to a location, because bounds around
     * one point have no extent.
     */
    LatLng singleLocation = null;

    /**
     * Finds mapData, turns positionList into location rows, adds one titled marker per row, and
     * when positions were given records their bounds and adds BoundsPreDrawListener to the map
     * view. It needs app from onCreateView, and for the bounds step the map fragment's view must
     * already exist.
     */
    final void loadMapMarkers() {
        //Get the map data for the supplied map code.
        cmApp application = this.app;
        // Linear search over the profile's maps. The first row whose "code" equals mapCode wins
        // and later duplicates are ignored. With no match, mapData keeps its earlier value.
        Iterator<HashMap<String, Object>> mapIterator = ((ArrayList<HashMap<String, Object>>) (ArrayList) application.dh.getMaps(application.profileId)).iterator();
        while (true) {
            if (!mapIterator.hasNext()) {
                break;
            }
            HashMap<String, Object> map = mapIterator.next();
            if (map.get("code").equals(this.mapCode)) {
                this.mapData = map;
                break;
            }
        }
        // Without a matching map record nothing is drawn, even when positions were supplied.
        if (this.mapData != null) {
            ArrayList<HashMap<String, Object>> locations = new ArrayList<>();
            ArrayList<String> positions = this.positionList;
            if (positions != null) {
                Iterator<String> positionIterator = positions.iterator();
                while (positionIterator.hasNext()) {
                    String positionCode = positionIterator.next();
                    cmApp positionApp = this.app;
                    // A lookup that finds nothing is skipped, so later loops see only found
                    // locations.
                    HashMap locFromPosCode = positionApp.dh.getLocFromPosCode(positionCode, positionApp.profileId);
                    if (locFromPosCode != null) {
                        locations.add(locFromPosCode);
                    }
                }
            }

            //Create a map marker for each location
            if (this.googleMap != null) {
                Iterator<HashMap<String, Object>> markerIterator = locations.iterator();
                while (true) {
                    // The try sits inside the loop, so a row whose latitude or longitude is
                    // missing or unparsable is printed and skipped, and the rows after it still
                    // get markers.
                    try {
                        if (!markerIterator.hasNext()) {
                            break;
                        }
                        HashMap location = markerIterator.next();
                        float latitude = Float.parseFloat((String) location.get("latitude"));
                        float longitude = Float.parseFloat((String) location.get("longitude"));
                        String description = (String) location.get("desc");
                        this.googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(description));
                        // Each pass installs a new handler over the same full locations list, and
                        // the map keeps only the one set last.
                        this.googleMap.setOnInfoWindowClickListener(new InfoWindowClickHandler(this, locations));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            ArrayList<String> selectedPositions = this.positionList;
            // Example: positionList holds three codes and two resolve. The bounds then cover those
            // two points and singleLocation is not set. With only one resolved, that point also
            // becomes singleLocation.
            if (selectedPositions != null && selectedPositions.size() > 0 && !locations.isEmpty()) {

                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                //Work out the boundaries for the group of locations supplied.
                Iterator boundsIterator = locations.iterator();

                while(boundsIterator.hasNext()) {
                    HashMap hashMap = (HashMap)boundsIterator.next();
                    float latitude = Float.parseFloat((String)hashMap.get("latitude"));
                    float longitude = Float.parseFloat((String)hashMap.get("longitude"));
                    builder.include(new LatLng(latitude, longitude));
                }
                if (locations.size() == 1) {
                    float latitude = Float.parseFloat((String) locations.get(0).get("latitude"));
                    float longitude = Float.parseFloat((String) locations.get(0).get("longitude"));
                    this.singleLocation = new LatLng(latitude, longitude);
                }
                this.bounds = builder.build();
                // Added to the child map fragment's view, which must exist by now. The listener is
                // given the same locations list that produced the markers.
                this.mapFragment.getView().getViewTreeObserver().addOnPreDrawListener(new BoundsPreDrawListener(this, locations));

            }
        }
    }

    /**
     * Enables the users current location
     */
    public void enableLocationOnMap(GoogleMap map) {
        // Zero marks "not found": both values stay 0 unless the map or the app supplies a fix.
        double latitude = 0;
        double longitude = 0;

        // Turns on the map's own location layer but hides its built-in recentre button, since the
        // menu item controls the layer. Both callers reach this method only after a permission
        // check.
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // Prefers the map's own fix. Otherwise it asks the app to refresh and reads the shared
        // cmApp.currentLocation, which can still be null.
        if (map.getMyLocation() != null) {
            latitude = map.getMyLocation().getLatitude();
            longitude = map.getMyLocation().getLongitude();
        } else {
            this.app.updateCurrentLocation();
            if (cmApp.currentLocation != null) {
                latitude = cmApp.currentLocation.getLatitude();
                longitude = cmApp.currentLocation.getLongitude();
            }
        }

        // A fix with either coordinate exactly 0 is reported as not found, because 0 is also the
        // missing value.
        if (latitude == 0 || longitude == 0) {
            // A duration of 0 is Toast.LENGTH_SHORT.
            Toast.makeText(getActivity(), DataHelper.getDatabaseString(getString(R.string.lp_cannotFind_currentLocation)), 0).show();
        } else {
            final LatLng userLocation = new LatLng(latitude, longitude);
            // Pans to the user and keeps the current zoom.
            map.animateCamera(CameraUpdateFactory.newLatLng(userLocation));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager childFragmentManager = getChildFragmentManager();
        // The null check keeps a single SupportMapFragment per instance. It is created here,
        // before onResume, because onResume calls getMapAsync on it.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            childFragmentManager.beginTransaction().replace(R.id.fragmap, mapFragment).commit();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.map_basic, menu);
        MenuItem findItem = menu.findItem(R.id.action_locate);

        // The title follows the current state each time the menu is rebuilt.
        // setHasOptionsMenu(true) in onResume causes that rebuild.
        if (this.locationShown) {
            findItem.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_hide_loc)));
        } else {
            findItem.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_show_loc)));
        }

        findItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Showing: the permission is checked and may be requested. locationShown flips
                // only when the permission is already granted; otherwise the answer arrives in the
                // listener below.
                if (!locationShown) {
                    menuItem.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_hide_loc)));

                    OnPermissionRequestListener permissionRequestListener = new OnPermissionRequestListener() {
                        @Override
                        public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                            // Any answer to the request clears the stored flag, whether the
                            // permission was granted or not.
                            SharedPreferencesHelper.saveBoolean(getActivity(), "_shouldCheckLocation", false);
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                enableLocationOnMap(googleMap);
                            }
                        }
                    };

                    if (PermissionsHelper.checkPermissions(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, "_shouldCheckLocation", getActivity().getString(R.string.location_default_permission_rationale), permissionRequestListener)) {
                        locationShown = !locationShown;
                        enableLocationOnMap(googleMap);
                    } else if (!SharedPreferencesHelper.getBoolean(getActivity(), "_shouldCheckLocation")) {
                        new AlertDialog.Builder(getActivity()).setTitle(getActivity().getString(R.string.permission_denied)).setMessage(getActivity().getString(R.string.permissions_location_failure)).setPositiveButton(getActivity().getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ((FragmentHolder) getActivity()).launchAppSettingsIntent();
                                dialogInterface.dismiss();
                            }
                        }).setNegativeButton(getActivity().getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).show();
                    }
                } else {
                    menuItem.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_show_loc)));
                    // Hiding: the layer is switched off only if the permission is still held, and
                    // the title changes either way.
                    if (PermissionsHelper.checkPermissionsNoPrompt(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        locationShown = !locationShown;
                        googleMap.setMyLocationEnabled(false);
                    }
                }

                // Returning false lets the item's normal menu dispatch go on after this handler.
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        this.rootView = layoutInflater.inflate(R.layout.fragment_google_map, viewGroup, false);
        this.title = DataHelper.getDatabaseString(getString(R.string.lp_map));
        // getArguments() must be non-null. mapCode selects the map record and positionList the
        // markers, while locCode and posCode are only passed on by the button below.
        this.mapCode = getArguments().getString("mapCode");
        this.locCode = getArguments().getString("locCode");
        this.posCode = getArguments().getString("posCode");
        this.positionList = getArguments().getStringArrayList("positionList");

        // The button is shown only when the caller set isFromCampusMap to true; otherwise it keeps
        // its layout visibility.
        if (getArguments().containsKey("isFromCampusMap") && Boolean.valueOf(getArguments().getBoolean("isFromCampusMap")).booleanValue()) {
            Button button = (Button) this.rootView.findViewById(R.id.campus_map_button);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    FragmentHolder activity = (FragmentHolder) getActivity();
                    // Pops this screen first, then navigates to destination 23 with the same four
                    // arguments, so the next screen gets the same map and selection.
                    activity.onBackPressed();
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("positionList", positionList);
                    bundle.putString("mapCode", mapCode);
                    bundle.putString("locCode", locCode);
                    bundle.putString("posCode", posCode);
                    activity.navigate(23, bundle);
                }
            });
        }
        // app must be set here, before onMapReady and loadMapMarkers read it.
        this.app = (cmApp) getActivity().getApplication();
        ((FragmentHolder) getActivity()).getSupportActionBar().setTitle(this.title);
        String hitType = cmApp.INSIGHT_HIT_PAGE;
        String description = this.title;
        Dbg.d("GoogleMapFragment:onCreateView", "Sending a hit to insight with this hit type:" + hitType + "and desc: " + description);
        // Records a page view under this screen's title.
        this.app.addHitToInsight(hitType, description);

        return this.rootView;
    }

    /**
     * Undoes the action-bar title set in onCreateView before the view goes away.
     */
    @Override
    public void onDestroyView() {
        ((FragmentHolder) getActivity()).resetActionBar();
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Stored before the null check, so a null map leaves googleMap null and the next onResume
        // asks again.
        this.googleMap = map;

        if (map != null) {
            // The location is fetched only while lastLocation is null; later calls reuse it.
            if (this.lastLocation == null) {
                this.app.updateCurrentLocation();
                this.lastLocation = cmApp.currentLocation;
            }

            // Starts at zoom 14 on the last known fix, or on fixed fallback coordinates when there
            // is no fix.
            CameraUpdate newLatLngZoom = CameraUpdateFactory.newLatLngZoom(this.lastLocation != null ? new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()) : new LatLng(51.5075155d, -0.1280828d), 14.0f);
            this.googleMap.moveCamera(newLatLngZoom);
            this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                public void onCameraChange(CameraPosition cameraPosition) {
                    // Camera moves need no handling.
                }
            });
            // Markers are loaded before mapData is read, because the search in loadMapMarkers is
            // what sets mapData. If no map matched, nothing more is drawn.
            loadMapMarkers();
            if (this.mapData == null) {
                return;
            }
            // The map record's two corners define the bounds and replace any position bounds that
            // loadMapMarkers stored.
            this.topLeftLat = Float.parseFloat((String) this.mapData.get("tlLat"));
            this.topLeftLong = Float.parseFloat((String) this.mapData.get("tlLong"));
            this.bottomRightLat = Float.parseFloat((String) this.mapData.get("brLat"));
            this.bottomRightLong = Float.parseFloat((String) this.mapData.get("brLong"));

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(this.topLeftLat, this.topLeftLong));
            builder.include(new LatLng(this.bottomRightLat, this.bottomRightLong));
            this.bounds = builder.build();

            // Runs FitBoundsRunnable on this thread's looper after 100 ms. By then bounds holds
            // the map corners.
            new Handler().postDelayed(new FitBoundsRunnable(this), 100);
        }
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // getMapAsync is called only while no map has been delivered. mapFragment exists because
        // onActivityCreated runs before onResume.
        if (this.googleMap == null && this.googleMap == null) {
            this.mapFragment.getMapAsync(this);
        }

        // Declared on each resume so the menu built in onCreateOptionsMenu is shown.
        setHasOptionsMenu(true);
    }

}
