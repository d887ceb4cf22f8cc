package es.garnelor.mylibrary.map;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

/**
 * Representa un lugar traido por una consulta y las coordenadas de el mismo
 */
public class mPlace2 {
    private android.location.Address address;

    public mPlace2( final Address address ) {
        this.address = address;
    }

    /**
     * The first line ends with a newline and later lines with ", ". The last separator is cut,
     * e.g. lines "A","B","C" give "A\nB, C" and a single line "A" gives "A".
     */
    public String getAddress() {
        String display_address = "";
        display_address += address.getAddressLine(0) + "\n";

        for( int i = 1; i <= address.getMaxAddressLineIndex(); i++ )
            display_address += address.getAddressLine(i) + ", ";

        display_address = display_address.substring(0, display_address.length() - (address.getMaxAddressLineIndex() > 0 ? 2 : 1));
        return display_address;
    }

    @Override
    public String toString() {
        // The feature name comes first, then the address lines joined with no separator.
        String display_address = "";
        if( address.getFeatureName() != null )
            display_address += address.getFeatureName() + ", ";

        for( int i = 0; i <= address.getMaxAddressLineIndex(); i++ )
            display_address += address.getAddressLine(i);

        return display_address;
    }

    public LatLng getPosition() {
        // A new LatLng is built on every call from the address coordinates.
        return new LatLng(address.getLatitude(), address.getLongitude());
    }
}
