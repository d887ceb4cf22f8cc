/*
 * Wraps a Google map fragment and adds camera, marker and routing helpers. onAttach keeps the
 * activity as listener when it implements Listener, and onCreateView asks for the map
 * asynchronously. onMapReady then stores it in mMap, turns off compass and zoom controls, and
 * notifies the listener. Instance helpers that use mMap depend on that callback having run. Static
 * helpers build Maps web service URLs from API_MAP, path pieces and the key in AppState, send them
 * through Get and GAsyncTask, and hand parsed results to a Callback; the distance helpers and the
 * polyline decoder need no map.
 */
package es.garnelor.mylibrary.map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import es.garnelor.mylibrary.AppState;
import es.garnelor.mylibrary.Callback;
import es.garnelor.mylibrary.GAsyncTask;
import es.garnelor.mylibrary.R;
import es.garnelor.mylibrary.Utils;
import es.garnelor.mylibrary.request.Get;
import es.garnelor.mylibrary.request.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragemnto con el Mapa de google
 */

public class GMapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener {

    /**
     * Base address; the other constants are path pieces appended in order, so API_MAP + PLACE +
     * TYPE_DETAIL + OUT_JSON gives the base followed by /place/details/json.
     */
    public static String API_MAP = "https://maps.googleapis.com/maps/api";
    public static String PLACE = "/place";
    public static String TYPE_AUTOCOMPLETE = "/autocomplete";
    public static String OUT_JSON = "/json";
    public static String TYPE_DETAIL = "/details";

    /**
     * Null until onMapReady runs; the zoom helpers check it and return early, while addMarker and
     * the listener setters assume it is set.
     */
    protected GoogleMap mMap;
    protected Listener mainListener;
    protected LatLng clickPosition;

    public static GMapFragment newInstance() {
        GMapFragment frg = new GMapFragment();
        return frg;
    }

    public GoogleMap getGoogleMap() {
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Lets the parent build the map view first, then requests the map, which arrives later
        // through onMapReady.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        getMapAsync(this);
        return root;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.setOnMapClickListener(this);

        // The listener is notified only after the UI settings and click listener are applied, so
        // it receives an already configured map.
        if (mainListener != null) {
            mainListener.onMapReady(this);
        }

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // onAttach runs before onCreateView, so the listener is in place before the map is
        // requested; an activity not implementing Listener leaves mainListener null and the
        // notification is skipped.
        if (activity instanceof GMapFragment.Listener) {
            mainListener = (GMapFragment.Listener) activity;
        }
    }


    @Override
    public void onMapClick(LatLng point) {
        // Each tap overwrites the previously remembered point.
        clickPosition = point;
    }


    public void zoomPosition(final LatLng position) {
        // Uses zoom 16, the same level getZoomLevel gives for a 500 m radius.
        zoomPosition(position, 16);
    }

    public void zoomPosition(final LatLng position, float nzoom) {
        // Does nothing for a null position or before the map is ready; otherwise the camera
        // animates to the point instead of jumping.
        if (position == null || mMap == null)
            return;

        CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(position, nzoom);
        mMap.animateCamera(zoom);
    }

    /**
     * Realiza un zoom a una distancia de entre los puntos dados como parámetros.
     */
    public void zoomPosition(final LatLng p1, final LatLng p2, int padding) {
        if (p1 == null || p2 == null || mMap == null) {
            return;
        }

        // The bounds are the smallest box holding both points, so the argument order does not
        // matter.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(p1);
        builder.include(p2);
        LatLngBounds bounds = builder.build();

        // padding is in pixels on each side and moveCamera jumps without animation; this form of
        // newLatLngBounds needs the map view laid out, otherwise the Maps library throws
        // IllegalStateException.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mMap.moveCamera(cu);

    }

    public void zoomPosition(final LatLng p1, final LatLng p2) {
        // Uses 50 pixels of padding.
        zoomPosition(p1, p2, 50);
    }

    public Marker addMarker(LatLng ubication) {
        return addMarker(ubication, "");
    }

    public Marker addMarker(LatLng position, String title) {

        // flat(true) makes the marker lie on the map surface so it rotates and tilts with it; the
        // icon comes from Utils.vectorToBitmap given the place drawable and the primary color.
        MarkerOptions param = new MarkerOptions().position(position).title(title).flat(true);
        param.icon(Utils.vectorToBitmap(R.drawable.ic_place_black_36dp, ContextCompat.getColor(getActivity(), R.color.primary), getActivity()));

        // Requires onMapReady to have set mMap, as there is no null check here.
        Marker marker = mMap.addMarker(param);
        return marker;
    }

    public static BitmapDescriptor getMarkerIcon(String color) {
        // Only the hue is kept, because defaultMarker takes a hue in degrees: red gives 0 and pure
        // blue gives 240, while saturation and value are dropped. An unrecognised color string
        // makes Color.parseColor throw IllegalArgumentException.
        float[] hsv = new float[3];
        Color.colorToHSV(Color.parseColor(color), hsv);
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }

    protected void addMarkerOnCameraChange(final LatLng ubication) {
        final Marker marker = addMarker(ubication, "");
        // Replaces any camera change listener set earlier, and on every camera change puts the
        // marker back on the fixed position.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

                marker.setPosition(ubication);
            }
        });
    }

    public void zoomArround(LatLng position, double radius_meters) {

        if (position == null || mMap == null)
            return;

        //Add circle and center the map
        Circle circle = mMap.addCircle(new CircleOptions()
                .center(new LatLng(position.latitude, position.longitude))
                .radius(radius_meters)
                .strokeColor(Color.TRANSPARENT)); // In meters

        // Every call adds another circle that stays on the map; only its radius is used to pick
        // the zoom.
        circle.setVisible(true);

        int zoom = getZoomLevel(circle);

        zoomPosition(position, zoom);
    }

    public int getZoomLevel(Circle circle) {
        int zoomLevel = 0;
        if (circle != null) {
            double radius = circle.getRadius();
            double scale = radius / 500;
            // Each doubling of the radius above 500 m lowers the zoom by one: 500 m gives scale 1,
            // log 0 and zoom 16; 1000 m gives 15; 250 m gives 17; 700 m gives 16 - 0.485 = 15.515,
            // truncated to 15. A zero radius makes the log negative infinity, so the cast yields
            // Integer.MAX_VALUE, and a null circle yields 0.
            zoomLevel = (int) (16 - Math.log(scale) / Math.log(2));
        }

        return zoomLevel;
    }

    protected void onMarkerDrag() {
        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {

            }

            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                marker.getId();
            }
        });
    }

    /**
     * Realiza la petición del nombre de la localización a la API de google y luego se lo envía al callback
     */
    public static void getNameUbication(final LatLng position, final Callback onFinised) {

        String url = getUrlNameAddress(position);

        Request req = new Get(url);
        req.setExternal(true);

        new GAsyncTask(null) {
            @Override
            protected boolean onSuccess(JSONObject result) throws JSONException {
                JSONArray array;
                String name = "";
                try {
                    // Only the first result is read; when the results array is empty, the callback
                    // receives an empty string.
                    array = result.getJSONArray("results");
                    if (array.length() > 0) {
                        JSONObject jsonObject = array.getJSONObject(0);
                        array = jsonObject.getJSONArray("address_components");

                        // Indexes 0, 2 and 3 are read only when four components exist.
                        if (array.length() > 3) {
                            String calle = array.getJSONObject(0).getString("short_name");
                            String localidad = array.getJSONObject(2).getString("short_name");
                            String munucipio = array.getJSONObject(3).getString("short_name");


                            String s = calle + ", " + localidad + ", " + munucipio;
                        }
                        // The delivered name comes from formatted_address whether or not the
                        // component branch above ran.
                        name = jsonObject.getString("formatted_address");
                    }

                    // Reached only when parsing succeeds; a missing key jumps to the catch, which
                    // logs the error and skips the callback.
                    onFinised.execute(name);

                } catch (JSONException e) {
                    e.printStackTrace();
                }


                return true;
            }

            @Override
            protected boolean onFailure(JSONObject result) throws Exception {

                // A failed request still calls back, with the LatLng string form in place of a
                // name.
                onFinised.execute(position.toString());

                return true;
            }
        }.executeQueue(req);

    }

    public void getLocation(String reference, final Callback onGetLocation) {
        // Fetches place details for reference and hands the point under result.geometry.location
        // to onGetLocation.
        String url = getUrlLocation(reference);

        Get get = new Get(url);
        get.setExternal(true);

        new GAsyncTask() {
            @Override
            protected boolean onSuccess(JSONObject result) throws Exception {

                try {
                    JSONObject objeto = result.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");

                    // getString turns the JSON numbers into text, which is then parsed back to
                    // double.
                    double latitude = Double.parseDouble(objeto.getString("lat"));
                    double longitude = Double.parseDouble(objeto.getString("lng"));

                    LatLng pos = new LatLng(latitude, longitude);

                    onGetLocation.execute(pos);

                } catch (JSONException e) {
                    // A missing key is logged and the callback is not called.
                    e.printStackTrace();
                }
                return true;
            }

        }.executeQueue(get);

    }

    public static void getDirections(final LatLng from, final LatLng to, String tagCache, final Callback onFinised) {

        // Null endpoints return without sending a request or calling back.
        if (from == null || to == null)
            return;

        String url = getUrlDirection(from, to);

        Request req = new Get(url);
        req.setExternal(true);

        new GAsyncTask() {

            @Override
            protected boolean onSuccess(JSONObject result) throws JSONException {


                // A null result or any status other than OK ends without calling onFinised.
                if (result == null || !result.getString("status").equals("OK")) {
                    return true;
                }
                JSONArray jRutas = result.getJSONArray("routes");
                // Only the first leg found is delivered: the inner return exits after it, so later
                // legs and routes are ignored, and a route with no legs passes to the next one.
                for (int i = 0; i < jRutas.length(); i++) {
                    JSONArray jLegs = ((JSONObject) jRutas.get(i)).getJSONArray("legs");
                    for (int j = 0; j < jLegs.length(); j++) {
                        JSONObject leg = (JSONObject) jLegs.get(j);

                        // When tagCache is given, the leg is stored in AppState under that tag
                        // before the callback runs.
                        if (tagCache != null) {
                            AppState.addLeg(tagCache, leg);
                        }

                        onFinised.execute(leg);
                        return true;
                    }
                }

                return true;
            }
        }.executeQueue(req);

    }

    public static double CalculateDistance2(LatLng StartP, LatLng EndP) {

        double distance = 0;
        // Returns 0 for a null point; otherwise Location.distanceTo gives meters on the WGS84
        // ellipsoid.
        if (StartP == null || EndP == null)
            return 0;

        Location locationA = new Location("A");
        locationA.setLatitude(StartP.latitude);
        locationA.setLongitude(StartP.longitude);
        Location locationB = new Location("B");
        locationB.setLatitude(EndP.latitude);
        locationB.setLongitude(EndP.longitude);

        distance = locationA.distanceTo(locationB);

        return distance;

    }

    public static double CalculateDistance(LatLng StartP, LatLng EndP) {

        int Radius = 6371;// radius of earth in Km
        double lat1 = StartP.latitude;
        double lat2 = EndP.latitude;
        double lon1 = StartP.longitude;
        double lon2 = EndP.longitude;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        // Haversine formula on a sphere of radius 6371 km, with the result returned in meters.
        // Example: from (0,0) to (1,0), dLat and c are both 0.017453 rad, giving 111.19 km,
        // returned as about 111195. A null point throws NullPointerException.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        double valueResult = Radius * c;
        double km = valueResult / 1;

        return km * 1000;
    }

    public static void getItentGoogleMapApp(Context ctx, LatLng to, LatLng from) {
        String url = "http://maps.google.com/maps";
        // The destination must not be null; the start is appended only when from is given.
        url += "?daddr=" + to.latitude + "," + to.longitude;
        if (from != null)
            url += "&saddr=" + from.latitude + "," + from.longitude;

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        // The explicit class name directs the intent to the Maps app alone; if that activity is
        // missing, startActivity throws ActivityNotFoundException.
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        ctx.startActivity(intent);
    }


    class Search2 extends AsyncTask<String, Void, Boolean> {
        List<Address> addresses;

        @Override
        protected Boolean doInBackground(String... params) {

            Boolean b = false;

            try {
                Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
                // Asks the Geocoder for at most one match to params[0]; any exception is logged
                // and turns the result to false.
                addresses = geocoder.getFromLocationName(params[0], 1);
                for (int i = 0; i < addresses.size(); i++) {
                    Address address = addresses.get(0);

                    JSONObject temp = new JSONObject();
                    temp.put("description", address.getCountryName());
                    temp.put("reference", address.getCountryCode());
                    temp.put("longitude", address.getLongitude());
                    temp.put("latitude", address.getLatitude());

                }

                b = true;
            } catch (Exception e) {

                e.printStackTrace();
                b = false;
            }

            return b;
        }

        protected void onPostExecute(Boolean result) {


        }
    }


    /**
     * Devuelve una Url para realizar una petición de tipo Get y obtener los detalles del lugar
     * a partir de su referencia.
     */
    public static String getUrlLocation(String reference) {

        StringBuilder sb = new StringBuilder(API_MAP);
        sb.append(PLACE + TYPE_DETAIL + OUT_JSON);
        sb.append("?key=" + AppState.MAP_API_KEY);
        // reference is appended without URL encoding, unlike input in getUrlFilter.
        sb.append("&reference=" + reference);

        return sb.toString();
    }

    /**
     * Devuelve una Url para realizar una petición de tipo Get y coger todas las autocompletaciones con el
     * input pasado como parámetro.
     */
    public static String getUrlFilter(String input) {

        StringBuilder sb = new StringBuilder(API_MAP);
        sb.append(PLACE + TYPE_AUTOCOMPLETE + OUT_JSON);
        sb.append("?key=" + AppState.MAP_API_KEY);
        try {
            // If UTF-8 were unsupported, the input parameter would be left out while the rest of
            // the URL still builds.
            sb.append("&input=" + URLEncoder.encode(input, "utf8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sb.append("&language=es");
        // The country restriction is added only when FILTER_ONLY_COUNTRY is non-empty.
        if (!AppState.FILTER_ONLY_COUNTRY.isEmpty())
            sb.append("&components=country:" + AppState.FILTER_ONLY_COUNTRY);

        return sb.toString();
    }

    /**
     * Devuelve una Url para realizar una petición de tipo Get y obtener el nombre del lugar dada una posición
     */
    public static String getUrlNameAddress(LatLng position) {
        // Coordinates go in as plain text, e.g. address=40.4,-3.7; Double.toString can print very
        // small values in E notation, such as 1.0E-4.
        String param = "address=" + position.latitude + "," + position.longitude;

        StringBuilder sb = new StringBuilder(API_MAP);
        sb.append("/geocode");
        sb.append(OUT_JSON);
        sb.append("?key=" + AppState.MAP_API_KEY);
        sb.append("&" + param);
        sb.append("&language=es");

        return sb.toString();
    }

    /**
     * Devuelve una Url para realizar una petición de tipo Get y obtener la ruta entre dos posiciones
     */
    public static String getUrlDirection(LatLng inicio, LatLng fin) {
        // Both endpoints use the same lat,lng text form, and the route text is requested in
        // Spanish.
        String origen = "origin=" + inicio.latitude + "," + inicio.longitude;
        String destino = "destination=" + fin.latitude + "," + fin.longitude;


        StringBuilder sb = new StringBuilder(API_MAP);
        sb.append("/directions");
        sb.append(OUT_JSON);
        sb.append("?key=" + AppState.MAP_API_KEY);
        sb.append("&" + origen);
        sb.append("&" + destino);
        sb.append("&language=es");

        return sb.toString();
    }

    /**
     * Decodifica la polilínea codificada de una ruta (campo "points") a sus puntos. Cada valor es
     * la diferencia con el anterior en 1e-5 grados, en grupos de 5 bits con 63 sumado.
     */
    public static List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        // Each pass decodes one latitude and then one longitude, so values must come in pairs; a
        // string that ends mid-value makes charAt throw StringIndexOutOfBoundsException.
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                // Chunks are packed least significant first, and a chunk of 0x20 or more means
                // another chunk follows.
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // A set low bit marks a negative value, so result 3 gives ~1 = -2 and result 4 gives
            // 2; adding to the running total turns each delta into an absolute position.
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            // The totals are whole counts, e.g. 3850000 becomes 38.5 degrees.
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }




    public class FilterPlaces extends AsyncTask<String, Void, JSONObject> {


        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject objetoJson = null;

            // Runs on a background thread: it builds the autocomplete URL, calls execute and reads
            // getResult, and any exception is logged and leaves the result null.
            String url = getUrlFilter(params[0]);

            try {
                Request req = new Get(url);
                req.execute();
                objetoJson = req.getResult();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return objetoJson;

        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                // A toast appears only when the response has error_message and no predictions; a
                // null result or a normal prediction list shows nothing.
                if (result != null && !result.has("predictions") && result.has("error_message")) {
                    Toast.makeText(getActivity(), result.getString("error_message"), Toast.LENGTH_LONG).show();

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The hosting activity implements this to be told once the map has been configured.
     */
    public interface Listener {
        void onMapReady(GMapFragment frg);
    }
}
