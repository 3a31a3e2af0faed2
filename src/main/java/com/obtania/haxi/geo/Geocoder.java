/*
 * Turns an address, or a latitude/longitude pair, into a list of Place objects by querying the
 * Google Geocoding web service in the device language. Both public entry points build a URL and
 * hand it to an AsyncTask. The task downloads the JSON off the main thread and parses each result
 * into a Place. It then reports the list, or the caught exception, to the caller's Listener on the
 * main thread. Each call starts its own task, and the tasks share nothing except the URL
 * templates.
 */
package com.obtania.haxi.geo;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.util.HttpClientFactory;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Geocoder {
    private static final String TAG = Geocoder.class.getSimpleName();
    /**
     * Forward lookup: the encoded address and the language code fill the two %s slots.
     */
    private static final String GOOGLE_URL_TEMPLATE_FORWARD_GEOCODING
            = "http://maps.googleapis.com/maps/api/geocode/json?address=%s&sensor=true&language=%s";
    /**
     * Reverse lookup: %f prints six decimals, so a latitude of 59.9 becomes 59.900000.
     */
    private static final String GOOGLE_URL_TEMPLATE_REVERSE_GEOCODING
            = "http://maps.googleapis.com/maps/api/geocode/json?latlng=%f,%f&sensor=true&language=%s";

    /**
     * Receives either the parsed places with a null exception, or a null list with the exception
     * that stopped the task.
     */
    public interface Listener {
        void onFinished(List<Place> places, Exception e);
    }

    /**
     * Uses the default locale's language code, falling back to "en" when the locale has none, as
     * with the root locale.
     */
    private String getLanguage() {
        String language = Locale.getDefault().getLanguage();
        if (language.length() == 0) {
            language = Locale.ENGLISH.getLanguage();
        }
        return language;
    }

    public void reverseGeocodeLocation(double latitude, double longitude, Listener listener) {
        // Formatted with Locale.US so the decimal separator is always a dot; under a comma-decimal
        // locale, 59.9 would print as 59,900000 and break the latlng parameter.
        String url = String.format(Locale.US, GOOGLE_URL_TEMPLATE_REVERSE_GEOCODING, latitude, longitude, getLanguage());
        runQuery(listener, url);
    }

    public void geocodeAddress(String address, Listener listener) {
        // URLEncoder.encode turns spaces into + and escapes reserved characters, e.g. "Main St 1"
        // becomes "Main+St+1"; this one-argument form uses the platform default charset.
        String url = String.format(GOOGLE_URL_TEMPLATE_FORWARD_GEOCODING, URLEncoder.encode(address), getLanguage());
        runQuery(listener, url);
    }

    /**
     * Each query gets a fresh task because an AsyncTask instance may execute only once; execute()
     * must be invoked from the main thread.
     */
    private void runQuery(Listener listener, String url) {
        GeocodingTask task = new GeocodingTask(listener, url);
        task.execute();
    }

    /**
     * Holds one query's URL, listener and any failure; _error is written on the worker thread and
     * read afterwards in onPostExecute.
     */
    private class GeocodingTask extends AsyncTask<Void, Void, List<Place>> {
        private Listener _listener;
        private String _url;
        private Exception _error;

        public GeocodingTask(Listener listener, String url) {
            _url = url;
            _listener = listener;
        }

        @Override
        protected List<Place> doInBackground(Void... params) {
            if (BuildConstants.IS_LOG_ENABLED) {
                Log.d(TAG, "doInBackground");
            }
            try {
                URI url = new URI(_url);
                String data = HttpClientFactory.readAllText(url);
                return parseJSON(data);
            } catch (Exception e) {
                if (BuildConstants.IS_LOG_ENABLED) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
                _error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Place> places) {
            if (BuildConstants.IS_LOG_ENABLED) {
                Log.d(TAG, "onPostExecute");
            }
            _listener.onFinished(places, _error);
        }

        /**
         * Maps each element of the top-level "results" array to a Place, in order. An empty array
         * yields an empty list, while a missing "results" key throws and surfaces as the task's
         * error.
         */
        private List<Place> parseJSON(String json) throws Exception {
            JSONObject response = new JSONObject(json);
            JSONArray jsonPlaces = response.getJSONArray("results");
            int n = jsonPlaces.length();
            List<Place> places = new ArrayList<Place>(n);
            for (int i = 0; i < n; i++) {
                // An element that is not a JSON object fails the cast and aborts the whole parse.
                JSONObject jsonPlace = (JSONObject) jsonPlaces.get(i);
                Place place = getPlace(jsonPlace);
                places.add(place);
            }
            return places;
        }


        /**
         * Builds one Place from a result object. Location and viewport are required: a missing
         * geometry, location, viewport or address_components key throws JSONException.
         */
        private Place getPlace(JSONObject json) throws JSONException {
            if (BuildConstants.IS_LOG_ENABLED) {
                Log.d(TAG, "getPlace: " + json.toString());
            }

            Place place = new Place();
            // formatted_address is optional; when it is absent, it is filled in at the end from
            // the component names.
            if (!json.isNull("formatted_address")) {
                place.formattedAddress = json.getString("formatted_address");
            }

            double lat = json.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
            double lon = json.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
            place.coordinate = new LatLng(lat, lon);

            JSONObject jsonViewport = json.getJSONObject("geometry").getJSONObject("viewport");
            JSONObject jsonViewportNorthEast = jsonViewport.getJSONObject("northeast");
            JSONObject jsonViewportSouthWest = jsonViewport.getJSONObject("southwest");
            double viewportNorthEastLat = jsonViewportNorthEast.getDouble("lat");
            double viewportNorthEastLon = jsonViewportNorthEast.getDouble("lng");
            double viewportSouthWestLat = jsonViewportSouthWest.getDouble("lat");
            double viewportSouthWestLon = jsonViewportSouthWest.getDouble("lng");
            // LatLngBounds takes the south-west corner first, then the north-east one.
            place.viewport = new LatLngBounds(
                    new LatLng(viewportSouthWestLat, viewportSouthWestLon),
                    new LatLng(viewportNorthEastLat, viewportNorthEastLon));

            //Address array
            JSONArray jsonAddressComponents = json.getJSONArray("address_components");
            int nAddressComponents = jsonAddressComponents.length();
            // Each component's long name is stored under the recognized types it carries; a later
            // component with the same type overwrites an earlier one.
            for (int i = 0; i < nAddressComponents; i++) {
                JSONObject jsonAddressComponent = jsonAddressComponents.getJSONObject(i);
                String name = jsonAddressComponent.getString("long_name");
                JSONArray jsonAddressTypes = jsonAddressComponent.getJSONArray("types");

                int nAddressTypes = jsonAddressTypes.length();
                for (int j = 0; j < nAddressTypes; j++) {
                    String type = jsonAddressTypes.getString(j);

                    // No break after neighborhood, so the scan of this component's types goes on;
                    // e.g. types [neighborhood, sublocality] set both fields.
                    if (type.compareTo("neighborhood") == 0) {
                        place.neighborhood = name;
                    } else if (type.compareTo("sublocality") == 0) {
                        place.subLocality = name;
                        break;
                    } else if (type.compareTo("locality") == 0) {
                        place.locality = name;
                        break;
                    } else if (type.compareTo("administrative_area_level_1") == 0) {
                        place.administrativeArea = name;
                        break;
                    } else if (type.compareTo("administrative_area_level_2") == 0) {
                        place.subAdministrativeArea = name;
                        break;
                    } else if (type.compareTo("administrative_area_level_3") == 0) {
                        place.subSubAdministrativeArea = name;
                        break;
                    }
                }
            }

            // Falls back to the most local component name found. If none was found, getShortName
            // ends at formattedAddress, which is still null, so the place keeps a null address.
            if (place.formattedAddress == null) {
                place.formattedAddress = place.getShortName();
            }
            return place;
        }

    }

}
