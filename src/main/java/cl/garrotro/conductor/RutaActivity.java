/*
 * Shows a reservation's trip on a map. Once the map is ready, a trip in progress is polled for the
 * vehicle's last position every 30 seconds while the screen is resumed, and a trip in any other
 * state gets a single origin-to-destination route. The reservation is read from the shared
 * preference "reserva" in onCreate, and the map fragment arrives through onMapReady, which has to
 * happen before anything is drawn. Each poll runs ObtenerUltimaPosicion off the UI thread and
 * hands its result to RutaViajeActivo. That method and RutaViaje both start Ruta tasks, which
 * download directions and add at most one polyline each to the shared map.
 */
package cl.garrotro.conductor;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import cl.garrotro.conductor.entities.Reserva;
import cl.garrotro.conductor.utils.mBaseActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import es.garnelor.mylibrary.SharedPref;
import es.garnelor.mylibrary.map.GMapFragment;
import es.garnelor.mylibrary.map.mPlace;
import es.garnelor.mylibrary.request.Get;
import es.garnelor.mylibrary.request.Post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RutaActivity extends mBaseActivity implements GMapFragment.Listener{

    /**
     * Null until onMapReady. onResume checks it so polling never starts before the map exists, and
     * both drawing methods dereference it.
     */
    GMapFragment mapFragment;
    /**
     * Poll interval in milliseconds. 30000 ms means one position request every 30 seconds, and
     * each position that comes back triggers two more directions requests.
     */
    private int timeRefresh = 30000;
    /**
     * Loaded once in onCreate and read by every polling and drawing step. Its EN_PROCESO state
     * decides between live polling and a static route.
     */
    private Reserva reserva_select;
    /**
     * True between onResume and onPause. The polling runnable checks it before each download and
     * before rescheduling itself.
     */
    boolean isResumen = false;

    /**
     * Created along with the activity on the UI thread, so the runnable, and the AsyncTask
     * launches it makes, run on that thread.
     */
    Handler customHandler = new Handler();

    /**
     * Self-rescheduling poll. Each run starts one position download and posts itself again
     * timeRefresh ms later, so while the screen is resumed, requests start at 0 s, 30 s, 60 s and
     * so on.
     */
    Runnable updateTimerThread = new Runnable()
    {
        public void run()
        {
            // When the screen is paused the runnable returns without reposting itself, so the
            // polling chain ends until onResume posts it again.
            if(isResumen) {
                new ObtenerUltimaPosicion().execute();

                customHandler.postDelayed(this, timeRefresh);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCenterView(R.layout.v_map);

        reserva_select = new Reserva();
        reserva_select.loadData(SharedPref.getValue("reserva"));
    }


    /**
     * Picks the drawing mode from the reservation state. EN_PROCESO posts the poll with no delay;
     * any other state draws the fixed route once. Called from onMapReady after mapFragment has
     * been set.
     */
    public void obtenerLocalizacionVehiculo(){
        if(reserva_select.getEstadoReserva() == Reserva.EN_PROCESO) {
            customHandler.postDelayed(updateTimerThread, 0);
        }else{
            RutaViaje();
        }
    }


    /*
        Cuando el maps se inizializa entonces se carga la ruta y la ubicacion ultima del vehiculo.
     */
    @Override
    public void onMapReady(GMapFragment mapFrag) {

        // Stored before obtenerLocalizacionVehiculo runs, because both drawing paths reach the map
        // through this field.
        mapFragment = mapFrag;

        obtenerLocalizacionVehiculo();

    }

    /*
        Cuando la pantalla esta activa entonces habilitemos la descarga de la última posición.
     */
    @Override
    public void onResume() {
        super.onResume();
        isResumen = true;
        // The polling chain ended while paused; it starts again here once the map is ready.
        if (mapFragment != null && reserva_select.getEstadoReserva() == Reserva.EN_PROCESO) {
            // Removing any pending run first keeps a single chain. After a pause shorter than the
            // interval, the old run is still queued; it would see isResumen true again and keep
            // going beside the new one.
            customHandler.removeCallbacks(updateTimerThread);
            customHandler.postDelayed(updateTimerThread, 0);
        }
    }

    /*
        Cuando la pantalla se pausa entonces dejemos de hacer la descarga de la última posición.
     */
    @Override
    public void onPause() {
        super.onPause();
        // A run that is already queued still fires once, but with this flag false it neither
        // downloads nor reposts.
        isResumen = false;

    }

    /*
        Dibujar la ruta del viaje entre el origen y el destino de la reserva.
     */
    void RutaViaje(){


        GoogleMap mMap = mapFragment.getGoogleMap();

        final mPlace origen = reserva_select.getOrigen();
        final mPlace destino = reserva_select.getDestino();

        String url1 =  GMapFragment.getUrlDirection(origen.getPosition(), destino.getPosition());

        // The directions download is asynchronous, so the markers below appear first and Ruta adds
        // the polyline when its task ends.
        new Ruta().execute(url1);

        MarkerOptions pram =   new MarkerOptions()
                .position(origen.getPosition())
                .draggable(false);
        pram.icon(BitmapDescriptorFactory
                .fromResource(R.drawable.ic_place_black_24dp ))
                .title("origen");
        mMap.addMarker(pram);

        pram =  new MarkerOptions()
                .position(destino.getPosition())
                .draggable(false);
        pram.icon(BitmapDescriptorFactory
                .fromResource(R.drawable.ic_flag_black_24dp ))
                .title("destino");
        mMap.addMarker(pram);

        // Zooming to fit origin and destination is deferred until the map reports it has loaded.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mapFragment.zoomPosition(origen.getPosition(), destino.getPosition());
            }
        });

    }

    /*
        Dibujar la ruta origen -> vehiculo -> destino con la ultima posicion del vehiculo.
     */
    void RutaViajeActivo(LatLng chocheLoc){


        GoogleMap mMap = mapFragment.getGoogleMap();
        mPlace origen= reserva_select.getOrigen();
        mPlace destino= reserva_select.getDestino();

        // A failed or unparsed position download leaves chocheLoc null. Nothing is then cleared or
        // redrawn, and the previous drawing stays.
        if(chocheLoc!=null)
        {
            // Clearing first removes the previous poll's markers and polylines. The routes
            // requested next are added later by their own tasks.
            mMap.clear();

            // The trip is drawn as two legs, origin to vehicle and vehicle to destination. Each
            // leg gets its own Ruta task and progress dialog, the two can finish in either order,
            // and each adds its own polyline.
            String url1 =  GMapFragment.getUrlDirection(origen.getPosition(), chocheLoc);
            new Ruta().execute(url1);

            String url2 =  GMapFragment.getUrlDirection(chocheLoc, destino.getPosition());
            new Ruta().execute(url2);

            MarkerOptions pram =   new MarkerOptions()
                    .position(origen.getPosition())
                    .draggable(false);
            pram.icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.ic_place_black_24dp ))
                    .title("origen");
            mMap.addMarker(pram);

            pram =  new MarkerOptions()
                    .position(destino.getPosition())
                    .draggable(false);
            pram.icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.ic_flag_black_24dp ))
                    .title("destino");
            mMap.addMarker(pram);

            pram =  new MarkerOptions()
                    .position(chocheLoc);
            pram.icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.ic_local_taxi_black_24dp ))
                    .title("coche");


            mMap.addMarker(pram);


            // Unlike RutaViaje, this zooms at once and frames only origin and destination, not the
            // vehicle position.
            mapFragment.zoomPosition(origen.getPosition(), destino.getPosition());
        }



    }



    /**
     * A class to download the last known position of the vehicle
     */
    private class ObtenerUltimaPosicion extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute. It stays null when the request
         * returns false, throws, or the JSON lacks data.ultima_posicion with lat and long.
         */
        LatLng chocheLoc;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // Downloading data in non-ui thread
        @Override
        protected Void doInBackground(Void... param) {



            // Example: vehicle id 42 gives the path detalleVehiculo/42.
            String urlf = String.format("detalleVehiculo/%d", reserva_select.getVehiculoId());
            Post post = new Post(urlf);

            try {
                if (post.execute()){
                    JSONObject jsonObj = post.getResult().getJSONObject("data").getJSONObject("ultima_posicion");

                    // Coordinates arrive as strings and are parsed here. A non-numeric value
                    // throws, is caught below, and leaves chocheLoc null.
                    String lat = jsonObj.getString("lat");
                    String lng = jsonObj.getString("long");
                    chocheLoc = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));

                }
            }catch(Exception e){
                e.printStackTrace();
            }

            return null;
        }

        // Executes in UI thread, after the execution of
        // doInBackground()
        @Override
        protected void onPostExecute(Void datas) {
            super.onPostExecute(datas);

            // Runs on the UI thread, where the map may be changed. A null position is passed on
            // and ignored there.
            RutaViajeActivo(chocheLoc);
        }
    }


    /**
     * A class to download data from Google Directions URL
     */
    private class Ruta extends AsyncTask<String, Void, Void> {


        /**
         * One dialog per task. It is shown in onPreExecute and dismissed in onPostExecute on both
         * the empty path and the drawn path.
         */
        private final ProgressDialog dialog = new ProgressDialog(RutaActivity.this);

        List<Polyline> polylines = new ArrayList<>();
        /**
         * One entry per Directions route. Each path list holds, for each leg, a map with only
         * "distance", followed by one map per decoded point with "lat" and "lng" as strings.
         */
        List<List<HashMap<String, String>>> routes = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(getString(R.string.cargando_ruta));
            dialog.show();
        }

        // Downloading data in non-ui thread
        @Override
        protected Void doInBackground(String... param) {

            String  url = param[0];
            Get get = new Get(url);
            get.setExternal(true);

            try {
                if (get.execute()) {
                    JSONObject jObject = get.getResult();


                    // Any failure inside these loops jumps to the catch, but routes already added
                    // are complete and are still drawn.
                    JSONArray jRutas = jObject.getJSONArray("routes");
                    /** Traversing all routes */
                    for (int i = 0; i < jRutas.length(); i++) {
                        JSONArray jLegs = ((JSONObject) jRutas.get(i)).getJSONArray("legs");
                        List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();


                        /** Traversing all legs */
                        for (int j = 0; j < jLegs.length(); j++) {
                            JSONObject  jDistance = ((JSONObject)jLegs.get(j)).getJSONObject("distance");

                            HashMap<String, String> hmDistance = new HashMap<>();
                            hmDistance.put("distance", jDistance.getString("text"));

                            JSONArray jSteps = ((JSONObject)jLegs.get(j)).getJSONArray("steps");

                            path.add(hmDistance);
                            /** Traversing all steps */
                            for (int k = 0; k < jSteps.length(); k++) {
                                String polyline = "";
                                polyline = (String) ((JSONObject) ((JSONObject) jSteps
                                        .get(k)).get("polyline")).get("points");
                                // Each step's encoded polyline is decoded into its points in
                                // order, so the path follows the route step by step.
                                List<LatLng> list = GMapFragment.decodePoly(polyline);

                                /** Traversing all points */
                                for (int l = 0; l < list.size(); l++) {
                                    HashMap<String, String> hm = new HashMap<String, String>();
                                    hm.put("lat",
                                            Double.toString(list.get(l).latitude));
                                    hm.put("lng",
                                            Double.toString(list.get(l).longitude));
                                    path.add(hm);
                                }
                            }
                        }

                        routes.add(path);
                    }


                }


            }catch(Exception e){
                e.printStackTrace();
            }


            return null;
        }

        // Executes in UI thread, after the execution of
        // doInBackground()
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // An empty result, including a failed download, shows the noruta message instead of
            // drawing.
            if (routes.size() < 1) {
                dialog.dismiss();
                Toast.makeText(getBaseContext(), getString(R.string.noruta), Toast.LENGTH_LONG).show();
                return;
            }

            cargarRuta();
            dialog.dismiss();
        }

        /**
         * Builds a PolylineOptions for every route in turn. It is called only when routes is
         * non-empty, so lineOptions is non-null when used below.
         */
        private void cargarRuta() {
            PolylineOptions lineOptions = null;
            // Traversing through all the routes

            for (int i = 0; i < routes.size(); i++) {
                ArrayList<LatLng> points = new ArrayList<>();
                lineOptions = new PolylineOptions();

                // Fetching i-th route
                List<HashMap<String, String>> path = routes.get(i);

                // Fetching all the points in
                // i-th route
                for (int j = 0; j < path.size(); j++) {

                    HashMap<String, String> point = path.get(j);

                    // Index 0 holds the first leg's distance map, which has no coordinates. For
                    // example, a path [distance, p1, p2] yields the points [p1, p2].
                    if (j == 0) { // Get distance from the list
                        String s = point.get("distance");

                        continue;
                    }
                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);

                    points.add(position);

                }

                // Adding all the points in the route to LineOptions
                lineOptions.addAll(points);
                lineOptions.width(5);
                lineOptions.color(Color.BLUE);

            }

            // Outside the loop, so the options built for the last route become the single blue,
            // 5-pixel polyline this task adds. It is also kept in polylines.
            polylines.add(mapFragment.getGoogleMap().addPolyline(lineOptions));
        }
    }




}
