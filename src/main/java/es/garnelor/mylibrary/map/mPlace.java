/*
 * Holds a place either as a reference and description pair from autocomplete or as a coordinate,
 * and both may be filled in later through the setters.
 */
package es.garnelor.mylibrary.map;

import com.google.android.gms.maps.model.LatLng;

public class mPlace {
    /**
     * Defaults to an empty string, so getReference never returns null unless it is set to null.
     */
    public String reference = "";
    public String description = "";
    LatLng position;

    public mPlace() {}

    public mPlace( double latitud, double longitud ) {
        this.position = new LatLng(latitud, longitud);
    }

    public mPlace( LatLng position ) {
        this.position = position;
    }

    public mPlace( String reference, String description ) {
        this.reference = reference;
        this.description = description;
    }

    public void setPosition( double latitud, double longitud ) {
        this.position = new LatLng(latitud, longitud);
    }

    public void setPosition( LatLng position ) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getReference() {
        return reference;
    }

    public void setReference( String reference ) {
        this.reference = reference;
    }

    public String getAddress() {
        // A null or empty description falls back to the position's text, so a place built only
        // from coordinates still shows something.
        if( description == null || description.isEmpty() )
            return position.toString();
        return description;
    }

    public void setAddress( String description ) {
        this.description = description;
    }
}
