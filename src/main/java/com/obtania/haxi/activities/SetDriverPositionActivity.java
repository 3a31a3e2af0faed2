/*
 * Lets the user pick a location, either from the device's current position or by typing an
 * address, marks it on a map and returns its short name and coordinates as the activity result.
 * _isManualSearch records which source is active: a search or a location passed in the intent sets
 * it, the current-location button clears it, and each geocoder callback checks it so that a late
 * answer from the other source is dropped. A chosen place goes through selectPlace, which updates
 * the search field, the map marker (through getMapAsync and onMapReady), the returned result and
 * the save button.
 */
package com.obtania.haxi.activities;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.R;
import com.obtania.haxi.geo.Geocoder;
import com.obtania.haxi.geo.Place;
import com.obtania.haxi.helpers.FontHelper;
import com.obtania.haxi.helpers.ServiceListenerAdapter;
import com.obtania.haxi.util.SimplifiedLocationManager;

import java.util.List;

public class SetDriverPositionActivity extends BaseScreenTrackingActivity implements SimplifiedLocationManager.Listener, OnMapReadyCallback {

    private static final String TAG = SetDriverPositionActivity.class.getSimpleName();


    /**
     * These keys describe a location saved earlier; the presence of the name alone decides manual
     * mode and enables saving, and both coordinates are read as floats.
     */
    public static final String ARGUMENT_LOCATION_NAME = "LocationName";
    public static final String ARGUMENT_LOCATION_LAT = "LocationLat";
    public static final String ARGUMENT_LOCATION_LON = "LocationLon";

    /**
     * The result keys use the same strings as the argument keys, so a returned intent carries the
     * same extras this activity reads as arguments.
     */
    public static final String RESULT_EXTRA_LOCATION_NAME = "LocationName";
    public static final String RESULT_EXTRA_LOCATION_LAT = "LocationLat";
    public static final String RESULT_EXTRA_LOCATION_LON = "LocationLon";

    /**
     * The place that the next onMapReady call draws; it is overwritten by every updateMapPlacemark
     * call, so only the latest request is shown.
     */
    private Place _placeToShowOnMap;


    private ServiceListenerAdapter _listener;
    private SimplifiedLocationManager _locationManager;
    private boolean _isManualSearch;
    /**
     * The last place picked by search or current location; it stays null until then.
     */
    private Place _selectedPlace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        _listener = new ServiceListenerAdapter(this);
        LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        _locationManager = new SimplifiedLocationManager(locationManager, this);

        setContentView(R.layout.activity_set_driver_position);
        FontHelper.overrideFonts(this);

        ImageButton currentLocationButton = (ImageButton)findViewById(R.id.button_current_location);
        currentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCurrentLocation();
            }
        });

        Button saveButton = (Button)findViewById(R.id.button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        EditText searchEdit = (EditText)findViewById(R.id.edit_search);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // IME actions often arrive with a null KeyEvent, so the event is checked before
                // its key code is read; either the search action or Enter starts the search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null &&  event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    search(view.getText().toString());

                    // Done searching - close the IME
                    InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    // Returning true consumes the action, so the editor's default handling does
                    // not also run.
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        _listener.onStart();

        // if location type is place, show the place on the map as soon as we're started
        if (_selectedPlace == null) {
            Intent intent = getIntent();
            if (intent.hasExtra(ARGUMENT_LOCATION_NAME)) {
                _isManualSearch = true;
                String locationName = intent.getStringExtra(ARGUMENT_LOCATION_NAME);
                float lat = intent.getFloatExtra(ARGUMENT_LOCATION_LAT, Float.NaN);
                float lon = intent.getFloatExtra(ARGUMENT_LOCATION_LON, Float.NaN);
                assert lat != Float.NaN;
                assert lon != Float.NaN;

                EditText searchEdit = (EditText)findViewById(R.id.edit_search);
                searchEdit.setText(locationName);

                Place place = new Place();
                place.formattedAddress = locationName;
                place.coordinate = new LatLng(lat, lon);

                updateMapPlacemark(place);
            }
        }

        // If we're in auto-search, start the location manager
        if (!_isManualSearch) {
            _locationManager.startReceivingLocationUpdates();
        }

        refreshSaveButton();
    }

    @Override
    protected void onStop() {
        super.onStop();
        _listener.onStop();
        // This also ends a request started by the current-location button; the next onStart
        // resumes updates only when the screen is not in manual mode.
        _locationManager.stopReceivingLocationUpdates();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = new Intent(this, EditProfileActivity.class);
                // Up always goes to EditProfileActivity, however this screen was opened.
                NavUtils.navigateUpTo(this, upIntent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void selectCurrentLocation() {
        if (BuildConstants.IS_LOG_ENABLED) { Log.d(TAG, "selectCurrentLocation"); }
        _isManualSearch = false;
        // The flag is cleared first so that the reverse-geocode callback started from
        // onLocationChanged will accept its result.
        _locationManager.startReceivingLocationUpdates(0, SimplifiedLocationManager.MINIMUM_METERS_COARSE_GRAINED);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only one fix is needed, so updates stop as soon as any location arrives; another fix
        // needs a new start or another press of the button.
        _locationManager.stopReceivingLocationUpdates();

        // if we're not in manual mode then we use the reported location to set the position
        if (!_isManualSearch) {
            Geocoder geocoder = new Geocoder();
            geocoder.reverseGeocodeLocation(location.getLatitude(), location.getLongitude(), new Geocoder.Listener() {
                @Override
                public void onFinished(List<Place> locations, Exception error) {
                    // The mode is checked again because the user may have searched while the
                    // reverse lookup was running; only the first returned place is used.
                    if (!_isManualSearch && error == null && locations != null && locations.size() > 0) {
                        Place currentPlace = locations.get(0);
                        if (BuildConstants.IS_LOG_ENABLED) { Log.d(TAG, "Current location: " + currentPlace); }

                        selectPlace(currentPlace, true);
                    }
                }
            });
        }
    }

    @Override
    public void onLocationFailed() {
    }

    private void search(final String searchString) {
        if (BuildConstants.IS_LOG_ENABLED) { Log.d(TAG, "search: " + searchString); }
        // An empty query changes nothing, not even the mode.
        if (searchString.length() == 0) {
            return;
        }
        // Set before the lookup starts, so a current-location result that arrives in the meantime
        // is ignored.
        _isManualSearch = true;

        Geocoder geocoder = new Geocoder();
        geocoder.geocodeAddress(searchString, new Geocoder.Listener() {
            @Override
            public void onFinished(List<Place> locations, Exception error) {
                if (_isManualSearch && error == null && locations != null && locations.size() > 0) {
                    Place place = locations.get(0);

                    if (BuildConstants.IS_LOG_ENABLED) { Log.d(TAG, "place: " + place); }
                    selectPlace(place, false);
                }
            }
        });
    }

    private void selectPlace(Place place, boolean simplifyAddress) {
        _selectedPlace = place;

        // Current-location results show the short name and search results the full formatted
        // address; the returned name is the short name in both cases.
        String address = simplifyAddress ? place.getShortName() : place.formattedAddress;
        EditText searchEdit = (EditText)findViewById(R.id.edit_search);
        searchEdit.setText(address);
        updateMapPlacemark(place);
        // setResult is replaced on every selection, so the last chosen place is delivered even
        // when the screen is left with Back or Up rather than Save.
        setReturnData(place);
        refreshSaveButton();
    }

    private void setReturnData(Place place) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_EXTRA_LOCATION_NAME, place.getShortName());
        // Coordinates are narrowed to float to match the float extras this activity also reads as
        // arguments.
        intent.putExtra(RESULT_EXTRA_LOCATION_LAT, (float)place.coordinate.latitude);
        intent.putExtra(RESULT_EXTRA_LOCATION_LON, (float)place.coordinate.longitude);
        setResult(RESULT_OK, intent);
    }

    private void updateMapPlacemark(Place place) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            MapFragment mapFragment = (MapFragment)fragmentManager.findFragmentById(R.id.map);
            if (mapFragment != null) {
                // the marker is placed once the map is ready
                _placeToShowOnMap=place;
                mapFragment.getMapAsync(this);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            // Clearing removes the previous marker so that only the current place is marked; the
            // camera then centres on it at zoom level 10.
            googleMap.clear();
            final MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(_placeToShowOnMap.coordinate);
            markerOptions.title(_placeToShowOnMap.getShortName());
            Marker marker = googleMap.addMarker(markerOptions);
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(_placeToShowOnMap.coordinate, 10.0F));
        }
    }

    private boolean canSave() {
        Intent intent = getIntent();
        // A location passed in the intent counts as saveable even before anything new is picked.
        return _selectedPlace != null || intent.hasExtra(ARGUMENT_LOCATION_NAME);
    }

    private void refreshSaveButton() {
        Button saveButton = (Button)findViewById(R.id.button_save);
        boolean canSave = canSave();
        saveButton.setEnabled(canSave);
    }

    private void save() {
        // Save only closes the screen; the data returned is whatever setReturnData last set.
        assert canSave();
        finish();
    }
}
