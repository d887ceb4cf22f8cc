/*
 * Lets the user pick a place either by typing into an autocomplete field or by panning the map,
 * and keeps the choice in `selected`. A suggestion, picked from the list or taken as the first one
 * on the Search key, goes to onPlaceSelect, which shows its text, resolves its reference to
 * coordinates and zooms there. Once onMapReady has wired the camera listener, each camera move
 * away from (0,0) replaces the selection with the map centre and reverse-geocodes it into the text
 * field. The `enableCameraChange` flag lets one camera event be skipped, and getSelected hands out
 * the selection with its address taken from whatever the field currently shows.
 */
package es.garnelor.mylibrary.map;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import es.garnelor.mylibrary.BaseActivity;
import es.garnelor.mylibrary.Callback;
import es.garnelor.mylibrary.R;
import es.garnelor.mylibrary.Utils;
import es.garnelor.mylibrary.views.DelayAutoComplete;

public class LocationMapActivity extends BaseActivity implements GMapFragment.Listener {
    GMapFragment mapFragment;
    View center_marker;
    Marker marker;
    /**
     * Current choice; set by a suggestion click, the Search key or a camera move, and cleared by
     * the clear button, so it may be null.
     */
    mPlace selected;

    /**
     * Passed to setThreshold in init, so suggestions start after two typed characters.
     */
    private Integer THRESHOLD = 2; //El número mínimo de caracteres para activar el autocomplete

    private GeoAutoCompleteAdapter adapter;

    private DelayAutoComplete geo_autocomplete;
    /**
     * Hidden at start and then shown or hidden by placesTextChanged and by the reverse-geocode
     * callback.
     */
    private View geo_autocomplete_clear;

    View.OnClickListener clickCancel = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            onBackPressed();
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setCenterView(R.layout.v_maps_position);

        geo_autocomplete = ( DelayAutoComplete )findViewById(R.id.autocomplete_text);
        geo_autocomplete_clear = findViewById(R.id.autocomplete_clear);

        center_marker = findViewById(R.id.center_marker);

        Button btnAccept = ( Button )findViewById(R.id.btnAccept);
        Utils.drawableTint(btnAccept, R.color.white, this);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                LocationMapActivity.this.clickAccept();
            }
        });

        Button btnCancel = ( Button )findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(clickCancel);

        DisableSwipeRefreshLayout();
        // Runs after the view lookups above, because init dereferences geo_autocomplete and
        // geo_autocomplete_clear straight away.
        init();
    }

    public void init() {
        geo_autocomplete.setThreshold(THRESHOLD);
        adapter = new GeoAutoCompleteAdapter(this);
        geo_autocomplete.setAdapter(adapter);
        geo_autocomplete.setOnItemClickListener(placeItemClick);
        geo_autocomplete.addTextChangedListener(placesTextChanged);
        geo_autocomplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                // The Search key takes the first suggestion when the adapter has any, and
                // otherwise only hides the keyboard; returning false leaves the view's default
                // handling of the action in place.
                if( actionId == EditorInfo.IME_ACTION_SEARCH ) {
                    if( adapter.getCount() > 0 ) {
                        selected = adapter.getItem(0);
                        onPlaceSelect(selected);
                    } else Utils.hideKeyBoard(LocationMapActivity.this);
                }
                return false;
            }
        });

        geo_autocomplete_clear.setVisibility(View.INVISIBLE);
        geo_autocomplete_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Besides emptying the field, this re-enables searching, which OnCameraChange
                // switches off when it writes a geocoded address.
                selected = null;
                geo_autocomplete.setText("");
                geo_autocomplete.setSearchEnabled(true);
            }
        });

        // The centre pin stays hidden until the first camera move to a position other than (0,0).
        if( center_marker != null ) {
            center_marker.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSetPosition( LatLng position ) {
        // A null position is ignored rather than passed to the map.
        if( position != null )
            mapFragment.zoomPosition(position);
    }

    //Libre
    public void clickAccept() {
    }

    /**
     * The stored address is overwritten with the field's current text, so manual edits win; when
     * nothing is selected this returns null.
     */
    public mPlace getSelected() {
        if( selected != null )
            selected.setAddress(geo_autocomplete.getText().toString());
        return selected;
    }

    /**
     * Activa el siguiente onCameraChange para que no se ejecute al hacer zoomPosition.
     */
    boolean enableCameraChange = true;

    /**
     * Passing false makes the next OnCameraChange return early and set the flag back to true, so
     * exactly one camera event is skipped.
     */
    public void enableCameraChange( boolean on ) {
        enableCameraChange = on;
    }

    //Se ejecuta al cambiar el centro del mapa (incluyendo el zoom).
    public void OnCameraChange( LatLng position ) {
        if( !enableCameraChange ) {
            enableCameraChange = true;
            return;
        } //Si enableCameraChange es false, se reinicia a true y no se hace nada.

        // The selection is replaced at once and given the LatLng's own text as a placeholder
        // address until the geocoder answers.
        selected = new mPlace(position);
        selected.setAddress(position.toString());

        // Final copy so the asynchronous callback can rebuild the place if the selection was
        // cleared meanwhile.
        final LatLng SavePosition = position;

        GMapFragment.getNameUbication(position, new Callback() { //Establece la dirección
            @Override
            public void execute( final Object result ) {
                //Si el mapa no estaba localizado...
                if( LocationMapActivity.this.selected == null )
                    LocationMapActivity.this.selected = new mPlace(SavePosition);
                // If the clear button ran before this callback, the place was rebuilt above from
                // the saved position, so this line never writes to null.
                LocationMapActivity.this.selected.setAddress(result.toString());

                //Ahora la siguiente linea desactiva el autocomplete para que no se vuelva a llamar al servicio del mismo.
                geo_autocomplete.setSearchEnabled(false);
                geo_autocomplete.setText(result.toString());
                if( geo_autocomplete_clear != null )
                    geo_autocomplete_clear.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onMapReady( final GMapFragment mapFrag ) {
        this.mapFragment = mapFrag;
        GoogleMap gmap = mapFragment.getGoogleMap();
        gmap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange( CameraPosition pos ) {
                LatLng Location = pos.target;
                // A centre of exactly (0,0) counts as an unplaced map, so it shows no pin and
                // changes no selection; (0,0.5) is still handled.
                if( Location.latitude != 0 || Location.longitude != 0 ) {
                    if( center_marker != null ) {
                        center_marker.setVisibility(View.VISIBLE);
                    }
                    LocationMapActivity.this.OnCameraChange(Location);
                }
            }
        });

        // The location layer, the starting position and location updates are set up only when fine
        // or coarse location permission is granted; otherwise the map opens without them.
        if( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {

            mapFrag.getGoogleMap().setMyLocationEnabled(true);

            Bundle ext = getIntent().getExtras();

            if( ext != null ) {
                double latitude = ext.getDouble("latitude");
                double longitude = ext.getDouble("longitude");
                // Missing extras read as 0.0 and are skipped.
                if( latitude != 0 || longitude != 0 ) {
                    LatLng position = new LatLng(latitude, longitude);
                    mapFrag.zoomPosition(position);
                }
            }
            enableLocationUpdates();
        }
    }

    /**
     * Se ejecuta al pinchar sobre un autocompletado para añadirlo como selección
     *
     * @param place selección
     */
    protected void onPlaceSelect( final mPlace place ) {
        // getAddress gives the description, or the position's text when the description is empty.
        geo_autocomplete.setText(place.getAddress());
        // The suggestion's reference is resolved asynchronously; the callback's result is cast to
        // LatLng, stored on the place and zoomed to at level 13.
        mapFragment.getLocation(place.getReference(), new Callback() {
            @Override
            public void execute( Object result ) {
                LatLng pos = ( LatLng )result;
                place.setPosition(pos);
                mapFragment.zoomPosition(pos, 13f);
            }
        });

        // The keyboard is hidden without waiting for the lookup to finish.
        Utils.hideKeyBoard(this);
    }

    private void initCentro( LatLng latLng ) {
    }

    //Se ejecuta al pinchar sobre un autocompletado para añadirlo como selección
    AdapterView.OnItemClickListener placeItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick( AdapterView<?> adapterView, View view, int position, long id ) {
            // The adapter's items are used as mPlace, so the clicked row becomes the selection
            // directly.
            selected = ( mPlace )adapterView.getItemAtPosition(position);
            onPlaceSelect(selected);
        }
    };

    /**
     * Se ejecuta al cambiar el texto del autocompletado.
     * Activa y quita el icono clear de si el texto está vacio o no.
     */
    TextWatcher placesTextChanged = new TextWatcher() {
        @Override
        public void onTextChanged( CharSequence s, int start, int before, int count ) {
        }

        @Override
        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
        }

        @Override
        public void afterTextChanged( Editable s ) {
            // Any non-empty text shows the clear button and empty text hides it, whether the user
            // typed it or code set it.
            if( s.length() > 0 )
                geo_autocomplete_clear.setVisibility(View.VISIBLE);
            else
                geo_autocomplete_clear.setVisibility(View.INVISIBLE);
        }
    };

    //Establece el texto del autocompletado.
    public void setText( String text ) {
        // Goes through placesTextChanged, so the clear button follows the new text.
        geo_autocomplete.setText(text);
    }
}
