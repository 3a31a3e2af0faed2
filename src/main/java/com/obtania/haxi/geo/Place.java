/*
 * Geocoding result holding a coordinate, a viewport, a formatted address and address components
 * from neighborhood up to the first-level administrative area. The short names pick the most local
 * component that is set, falling back to the formatted address.
 */
package com.obtania.haxi.geo;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class Place {
    public String locality;
    public String neighborhood;
    public String subLocality;
    public String administrativeArea;
    public String subAdministrativeArea;
    public String subSubAdministrativeArea;
    public LatLng coordinate;
    public LatLngBounds viewport;
    public String formattedAddress;

    /**
     * Checks neighborhood, then sublocality, then defers to the locality chain; e.g. with only
     * locality "Oslo" and an administrative area set, it returns "Oslo". It returns null only when
     * every component and formattedAddress are null.
     */
    public String getShortName() {
        return neighborhood != null ? neighborhood
                : subLocality != null ? subLocality : getShortAddressAtLocality();
    }

    /**
     * Skips the finer areas: the order is locality, then the level-3, level-2 and level-1 areas,
     * then formattedAddress.
     */
    public String getShortAddressAtLocality() {
        return locality != null ? locality
                : subSubAdministrativeArea != null ? subSubAdministrativeArea
                  : subAdministrativeArea != null ? subAdministrativeArea
                  : administrativeArea != null ? administrativeArea : formattedAddress;
    }

    @Override
    public String toString() {
        return getShortName();
    }
}
