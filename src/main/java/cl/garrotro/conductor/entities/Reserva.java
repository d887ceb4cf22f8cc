/*
 * Models one trip reservation loaded from a JSON object: passenger and driver data, origin and
 * destination places, timestamps, fare and state code. loadData(JSONObject) reads each key only
 * when it is present, builds nested Empresa and Vehiculo objects, and falls back from one date to
 * a related one; loadData(String) parses text first. The display helpers map the state code to a
 * title and a help text and format dates, durations and the fare. StrToLatLng and LatLngToStr
 * convert between "lat,lng" text and LatLng, and addPoint builds a route list that lives only in
 * memory.
 */
package cl.garrotro.conductor.entities;

import cl.garrotro.conductor.AppState;

import com.google.android.gms.maps.model.LatLng;

import es.garnelor.mylibrary.Utils;
import es.garnelor.mylibrary.adapters.EntityJson;
import es.garnelor.mylibrary.adapters.RecyclerEntity;
import es.garnelor.mylibrary.map.mPlace;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static codes cover two groups: caracterReserva values (URGENTE, AGENDADA, COORDINAR) and
 * estadoReserva values; getStateTitle and getStateHelp compare estado_reserva against the latter.
 */
public class Reserva implements EntityJson, RecyclerEntity{
    /*caracter reserva*/
    public static int
            URGENTE=34,
            AGENDADA=31,
            COORDINAR=58,
            /*estado reserva*/
            PENDIENTE = 35,
            INGRESADA = 24,
            NO_INGRESADO = 27,
            ANULADA = 33,
            CONFIRMADA=36,

            CONDUCTOR_ASIGNADO = 61,
            CONDUCTOR_RECHAZA = 62,

        EN_PROCESO = 25,
            PROCESO_CONTACTO = 63,
            PROCESO_SALIDA = 64,
            PROCESO_LLEGADA = 65,
            PROCESO_PAGADO = 66,
            CONFIRMA_PAGO = 74,
            VALORADO=76,
            FINALIZADO = 26;
    protected int id;
    JSONObject data_origen;

    protected int estado_reserva,cantidadPasajeros,cantMensajes;
    protected String estado_reserva_title,observacion,fechaContacto,tipoMovil;
    protected Vehiculo vehiculo;
    /**
     * total_km starts at 1.0, so a reservation without total_km still shows "(1.0 km)" in
     * getOrigenDestino.
     */
    protected Double tarifa=0.00,total_km=1.00;
    protected String fechaSolicitud,fechaInicio,fechaAsignado,fechaAceptado,fechaSalida,fechaTermino;
    protected long tiempoContacto,tiempoAceptado,tiempoSalida,tiempoTermino;
    protected JSONObject pasajero,conductor,valoracion;
    String perfil_nombre,perfil_img;
    mPlace origen,destino;
    Tarjeta tarjeta;
    Empresa empresaPasajero;
    int caracterReserva=URGENTE;
    int tipoPago=Estados.TipoPago.PARTICULAR;
    String observaciones;
    /**
     * Filled only through addPoint; loadData never reads or clears it.
     */
    ArrayList<LatLng> recorrido = new ArrayList<LatLng>();

    public JSONObject getDataOrigen() {
        return data_origen;
    }

    /**
     * A parse failure prints the trace and leaves every field as it was; a JSONException thrown
     * inside loadData(JSONObject) is caught too, and by then some fields may already be set.
     */
    public void loadData(String data){
        try {
            JSONObject js=new JSONObject(data);
            loadData(js);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject getData() {
        return data_origen;
    }

    @Override
    public void loadData(JSONObject data) throws JSONException {
        // Fields are not reset first, so when a second load lacks a key the value from the earlier
        // load stays.
        data_origen=data;
        if(!Utils.isEmpty(data,"idReserva"))id = data.getInt("idReserva");
        if(!Utils.isEmpty(data,"cantidadPasajeros"))cantidadPasajeros = data.getInt("cantidadPasajeros");
        if(!Utils.isEmpty(data,"cantMensajes"))cantMensajes = data.getInt("cantMensajes");
        if(!Utils.isEmpty(data,"tipoPago"))tipoPago = data.getInt("tipoPago");
        if(!Utils.isEmpty(data,"observaciones"))observaciones = data.getString("observaciones");
        if(!Utils.isEmpty(data,"caracterReserva"))caracterReserva = data.getInt("caracterReserva");
        if(!Utils.isEmpty(data,"tipoMovil"))tipoMovil=data.getString("tipoMovil");
        if(!Utils.isEmpty(data,"tarifa"))tarifa=data.getDouble("tarifa");
        // Both places are replaced on every load, so a place given through setOrigen is lost when
        // loadData runs again.
        origen= new mPlace();
        destino= new mPlace();
        if(!Utils.isEmpty(data,"posicionOrigen")){
            // The value must be "lat,lng" text; see StrToLatLng for what malformed text does.
            origen.setPosition(StrToLatLng(data.getString("posicionOrigen")));
        }
        if(!Utils.isEmpty(data,"posicionDestino")){
            destino.setPosition(StrToLatLng(data.getString("posicionDestino")));
        }

        if(!Utils.isEmpty(data,"direccionOrigen")) {
            String direccionOrigen = data.getString("direccionOrigen");
            // Skips the literal text "null", so the place keeps no address rather than showing
            // "null".
            if (!direccionOrigen.equals("null")) {
                origen.setAddress(direccionOrigen);
            }
        }
        if(!Utils.isEmpty(data,"direccionDestino")) {
            String direccionDestino = data.getString("direccionDestino");
            if (!direccionDestino.equals("null")) {
                destino.setAddress(direccionDestino);
            }
        }
        if(!Utils.isEmpty(data,"total_km"))total_km=data.getDouble("total_km");
        if(!Utils.isEmpty(data,"fechaSolicitudReserva"))fechaSolicitud=data.getString("fechaSolicitudReserva");
        if(!Utils.isEmpty(data,"fechaAsignado"))fechaAsignado=data.getString("fechaAsignado");
        // Dates fall back on each other: with only fechaSolicitudReserva = "X", fechaInicio
        // becomes "X"; with only fechaInicio = "Y", fechaSolicitud becomes "Y"; with neither, both
        // stay null.
        if(!Utils.isEmpty(data,"fechaInicio"))fechaInicio=data.getString("fechaInicio");
        else fechaInicio=fechaSolicitud;
        if(fechaSolicitud==null)fechaSolicitud=fechaInicio;
        if(!Utils.isEmpty(data,"fechaAceptado"))fechaAceptado=data.getString("fechaAceptado");
        // Without fechaContacto the contact date copies fechaInicio, so getFechaContactoFormat
        // still has a date whenever either request date exists.
        if(!Utils.isEmpty(data,"fechaContacto"))fechaContacto= data.getString("fechaContacto");
        else fechaContacto=fechaInicio;
        if(!Utils.isEmpty(data,"fechaSalida"))fechaSalida=data.getString("fechaSalida");
        if(!Utils.isEmpty(data,"fechaTermino"))fechaTermino=data.getString("fechaTermino");
        if(!Utils.isEmpty(data,"tiempoAceptado"))tiempoAceptado=data.getLong("tiempoAceptado");
        if(!Utils.isEmpty(data,"tiempoContacto"))tiempoContacto=data.getLong("tiempoContacto");
        if(!Utils.isEmpty(data,"tiempoSalida"))tiempoSalida=data.getLong("tiempoSalida");
        if(!Utils.isEmpty(data,"tiempoTermino"))tiempoTermino=data.getLong("tiempoTermino");
        if(!Utils.isEmpty(data,"pasajero")) {
            pasajero= Utils.getJSONObject(data,"pasajero");
            // A pasajero object without nombres, apellidos or rutaImagen makes getString throw
            // JSONException and stops the rest of the load.
            perfil_nombre = pasajero.getString("nombres") + " " + pasajero.getString("apellidos");
            perfil_img = pasajero.getString("rutaImagen");
        }
        if(!Utils.isEmpty(data,"empresa")){
            JSONObject dat=data.getJSONObject("empresa");
            empresaPasajero=new Empresa();
            empresaPasajero.loadData(dat);
        }
        if(!Utils.isEmpty(data,"conductor")) {
            conductor = Utils.getJSONObject(data,"conductor");
            // A vehicle nested in the conductor object is read first; a top-level vehiculo key,
            // loaded after it, replaces it.
            if(!Utils.isEmpty(conductor,"vehiculo")){
                JSONObject dat=conductor.getJSONObject("vehiculo");
                vehiculo=new Vehiculo();
                vehiculo.loadData(dat);
            }
        }
        if(!Utils.isEmpty(data,"vehiculo")) {
            JSONObject dat = Utils.getJSONObject(data,"vehiculo");
            vehiculo = new Vehiculo();
            vehiculo.loadData(dat);
        }
        if(!Utils.isEmpty(data,"estadoReserva"))estado_reserva=data.getInt("estadoReserva");
        if(!Utils.isEmpty(data,"estadoReservaTitle"))estado_reserva_title=data.getString("estadoReservaTitle");
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getTitle() {
        // Reserva declares no toString, so this returns Object's class name and hash text.
        return this.toString();
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public String getObservaciones(){
        return observaciones;
    }

    /**
     * The int count is widened to float on return.
     */
    public float getCantidadPasajeros() {
        return cantidadPasajeros;
    }

    public void setCantidadPasajeros(int cantidadPasajeros) {
        this.cantidadPasajeros = cantidadPasajeros;
    }

    public int getCantidadMensajes() {
        return cantMensajes;
    }

    public int getCaracterReserva() {
        return caracterReserva;
    }

    public void setEmpresa(Empresa empresa){
        this.empresaPasajero=empresa;
    }

    public Empresa getEmpresa() {
        return empresaPasajero;
    }

    public int getTipoPago() {
        return tipoPago;
    }

    public void setTipoPago(int tipopago){
        this.tipoPago=tipopago;
    }

    public float getValoracion() {
        return 0;
    }

    public void setValoracion(float start) {

    }
    /**
     * Relies on mPlace's string form. With places A and B and total_km 12.5 it gives "A-B(12.5
     * km)"; with total_km 0 the km part is dropped. "Origen-Destino" appears only when a place is
     * null, which after loadData happens only through setOrigen(null).
     */
    public String getOrigenDestino() {
        String s = "Origen-Destino";
        if(origen!=null && destino!=null) {
            s = origen + "-" + destino;
            if (total_km > 0)
                s += "(" + total_km + " km)";
        }
        return s;
    }

    public double getTotal_km(){
        return total_km;
    }

    public String getPerfilNombre(){
        return perfil_nombre;
    }
    public String getPerfilImg(){
        return perfil_img;
    }

    public String getTipoMovil() {
        return tipoMovil;
    }

    public int getVehiculoId() {
        // Returns 0 when no vehicle has been loaded or set.
        return vehiculo!=null?vehiculo.getId():0;
    }
    public Vehiculo getVehiculo(){
        return vehiculo;
    }

    public void setVehiculo(Vehiculo vehiculo) {
        this.vehiculo = vehiculo;
    }

    public String getFechaContactoFormat(){
        // Reformats fechaContacto from the AppState.fdatetime_save pattern to "dd MMM yyyy, HH:mm"
        // and adds " Hrs.".
        return Utils.FormateDate(AppState.fdatetime_save,"dd MMM yyyy, HH:mm",fechaContacto)+" Hrs.";
    }
    public long getTiempoAceptado() {
        return tiempoAceptado;
    }

    public long getTiempoContacto() {
        return tiempoContacto;
    }

    public long getTiempoSalida() {
        return tiempoSalida;
    }

    public long getTiempoTermino() {
        return tiempoTermino;
    }

    /**
     * Each of the four duration formatters passes its stored long to Utils.formatTime with the
     * pattern "mm:ss".
     */
    public String getTiempoAceptadoF() {
        return  Utils.formatTime(tiempoAceptado,"mm:ss");
    }

    public String getTiempoContactoF() {
        return  Utils.formatTime(tiempoContacto,"mm:ss");
    }

    public String getTiempoSalidaF() {
        return Utils.formatTime(tiempoSalida,"mm:ss");
    }

    public String getTiempoTerminoF() {
        return Utils.formatTime(tiempoTermino,"mm:ss");
    }

    public String getEstadoReservaTitle() {
        return estado_reserva_title;
    }
    public int getEstadoReserva() {
        return estado_reserva;
    }

    /**
     * The formatted contact date is the title for every state not listed below, such as CONFIRMADA
     * (36) or FINALIZADO (26).
     */
    public String getStateTitle() {
        String title=getFechaContactoFormat();
        if(estado_reserva==CONDUCTOR_ASIGNADO){
            title="Nuevo viaje asignado";
        }
        else if(estado_reserva==EN_PROCESO){
            title="Buscando al cliente";
        }
        else if(estado_reserva==PROCESO_CONTACTO){
            title="Esperando al cliente";
        }
        else if(estado_reserva==PROCESO_SALIDA){
            title="Viaje iniciado";
        }
        else if(estado_reserva==PROCESO_LLEGADA){
            title="Viaje finalizado";
        }
        else if(estado_reserva==PROCESO_PAGADO){
            title="Confirmaci\u00f3n de pago";
        }
        return title;
    }
    /**
     * Returns an empty string for PROCESO_LLEGADA, PROCESO_PAGADO and every state not listed, so
     * only four states carry a prompt.
     */
    public String getStateHelp() {
        String title="";
        if(estado_reserva==CONDUCTOR_ASIGNADO){
            title="Acepte el nuevo viaje asignado";
        }
        else if(estado_reserva==EN_PROCESO){
            title="Presione al llegar a origen";
        }
        else if(estado_reserva==PROCESO_CONTACTO){
            title="Presione al comenzar el viaje";
        }
        else if(estado_reserva==PROCESO_SALIDA){
            title="Presione al finalizar el viaje";
        }
        else if(estado_reserva==PROCESO_LLEGADA){
            title="";
        }
        else if(estado_reserva==PROCESO_PAGADO){
            title="";
        }
        return title;
    }

    public Double getPrecioTotal(){
        return tarifa;
    }

    public String getPrecioTotalFormat(){
        // The fare goes to formatCurrency as Java's double text, for example 1500.0 becomes
        // "1500.0", with '.' passed as the separator.
        return Utils.formatCurrency(String.valueOf(getPrecioTotal()),'.');
    }

    public mPlace getOrigen() {
        return origen;
    }

    public void setOrigen(mPlace origen) {
        this.origen = origen;
    }

    public mPlace getDestino() {
        return destino;
    }
    /**
     * Splits on commas only: "-33.45,-70.66" gives LatLng(-33.45, -70.66), and a third part is
     * ignored. Text without a comma throws ArrayIndexOutOfBoundsException and a non-number throws
     * NumberFormatException; loadData does not catch either.
     */
    public static LatLng StrToLatLng(String position){
        String pos[]=position.split(",");
        LatLng latLng=new LatLng(Double.valueOf(pos[0]),Double.valueOf(pos[1]));
        return latLng;
    }
    /**
     * Produces the same "lat,lng" form that StrToLatLng reads back.
     */
    public static String LatLngToStr(LatLng latLng){
        String position=latLng.latitude +","+latLng.longitude;
        return position;
    }

    public void addPoint(LatLng position) {
        recorrido.add(position);
    }
    /**
     * Returns the live list, so changes made by the caller show up in this reservation.
     */
    public ArrayList<LatLng> getRecorrido(){
        return recorrido;
    }
}
