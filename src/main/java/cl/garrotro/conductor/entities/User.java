/*
 * Builds a driver's profile from a JSON object: personal data, rating, the current shift, the
 * active vehicle, payment cards and counters of reservations, messages and history. loadData reads
 * each key only when present, delegates nested objects to Turno, Vehiculo and Tarjeta, and sets
 * the primary card while loading the card list. A fresh Turno is made on every load, so getTurno
 * is non-null after loadData unless setTurno(null) is called.
 */
package cl.garrotro.conductor.entities;

import es.garnelor.mylibrary.Utils;
import es.garnelor.mylibrary.adapters.EntityJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements EntityJson {
    List<Tarjeta> tarjetas;
    Vehiculo vehiculo_activo;
    JSONObject empresa;
    int reservas,mensajes,historial;
    protected int uid,numeroConductor;
    protected String name,lastname,email,phone_number,urlPicture,rut,address;
    protected float rating;
    Tarjeta primaryCard;
    protected Turno turno;
    JSONObject data_origen = new JSONObject();

    public boolean isConductor(){
        return true;
    }
    @Override
    public JSONObject getData() {
        return data_origen;
    }

    @Override
    public void loadData(JSONObject data) throws JSONException {
        data_origen=data;
        // Fields other than turno are not reset, so a key missing on a later load keeps the value
        // from the earlier one.
        if(!Utils.isEmpty(data,"id"))uid=data.getInt("id");
        if(!Utils.isEmpty(data,"nombres"))name=data.getString("nombres");
        if(!Utils.isEmpty(data,"apellidos"))lastname=data.getString("apellidos");
        if(!Utils.isEmpty(data,"direccion"))address=data.getString("direccion");
        if(!Utils.isEmpty(data,"rut"))rut=data.getString("rut");
        if(!Utils.isEmpty(data,"email"))email=data.getString("email");
        if(!Utils.isEmpty(data,"fono"))phone_number=data.getString("fono");
        if(!Utils.isEmpty(data,"numeroConductor"))numeroConductor=data.getInt("numeroConductor");
        // Read as a string and parsed, so both "4.5" and 4.5 work; text that is not a number
        // throws NumberFormatException.
        if(!Utils.isEmpty(data,"rating"))rating=Float.parseFloat(data.getString("rating"));
        turno = new Turno();
        if(!Utils.isEmpty(data,"turno"))turno.loadData(data.getJSONObject("turno"));
        if(!Utils.isEmpty(data,"rutaImagen"))urlPicture=data.getString("rutaImagen");
        if(!Utils.isEmpty(data,"vehiculo")){
            vehiculo_activo = new Vehiculo();
            vehiculo_activo.loadData(data.getJSONObject("vehiculo"));
        }
        if(!Utils.isEmpty(data,"tarjetas")) {
            // The cards arrive wrapped in an object whose "data" key holds the array.
            setCards(data.getJSONObject("tarjetas").getJSONArray("data"));
        }
        if(!Utils.isEmpty(data,"cantReservas"))reservas=data.getInt("cantReservas");
        if(!Utils.isEmpty(data,"cantMensajes"))mensajes=data.getInt("cantMensajes");
        if(!Utils.isEmpty(data,"cantHistorial"))historial=data.getInt("cantHistorial");
    }
    
    public int getCantReservas(){
        return reservas;
    }
    public int getCantMensajes(){
        return mensajes;
    }
    public int getHistorial(){
        return historial;
    }

    @Override
    public int getId() {
        return uid;
    }

    @Override
    public void setId(int id) {
        this.uid = id;
    }
    public String getNameFull() {
        // A missing part is printed as "null"; with only nombres "Ana" the result is "Ana null".
        return name+" "+lastname;
    }
    public String getMail(){
        return email;
    }
    public String getRut(){
        return rut;
    }
    public int getNumero(){ return numeroConductor;}
    public float  getRating(){ return rating; }

    public String getUrlPicture(){
        return urlPicture;
    }
    public String getDireccion() {
        return address;
    }
    public String getPhoneNumber(){
        return phone_number;
    }
    public Turno getTurno(){
        return turno;
    }
    public int getPosicionTurno(){
        // Gives 0 only when setTurno(null) has been called; after loadData a Turno always exists.
        return turno!=null?turno.getPosicion():0;
    }
    public void setTurno(Turno turno){
        this.turno=turno;
    }
    public Vehiculo getVehiculo() {
        return vehiculo_activo;
    }
    public int getVehiculoId(){
       return vehiculo_activo!=null?vehiculo_activo.getId():0;
    }
    public List<Tarjeta> getCards(){
        return tarjetas;
    }
    /**
     * Each call starts a new list. A card whose JSON fails to load is skipped with a printed
     * trace, and when several cards are primary the last one wins. primaryCard is not cleared, so
     * a new list with no primary card keeps the earlier one.
     */
    public void setCards(JSONArray tarjetasArray){
        tarjetas = new ArrayList<>();
        for (int i = 0; tarjetas!=null && i < tarjetasArray.length(); i++) {
            Tarjeta tar=new Tarjeta();
            try {
                tar.loadData(tarjetasArray.getJSONObject(i));
                tarjetas.add(tar);
                if(tar.isPrimary()){
                    primaryCard = tar;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    public Tarjeta getPrimaryCard(){
        return primaryCard;
    }

    public void setVehiculo(Vehiculo vehiculo) {
        this.vehiculo_activo=vehiculo;
    }

    public boolean getPuedeIniciar() {
        return true;
    }
}
