/*
 * Holds a driver's shift state: the status code and its title, queue position, last location texts
 * and entry time. loadData needs estadoTurnoTitle, estadoTurno and posicionTurno and throws
 * JSONException without them. The other four keys are read through Utils.getValue and may stay
 * null. The setters let callers change the state, title and position locally without reloading
 * JSON.
 */
package cl.garrotro.conductor.entities;

import es.garnelor.mylibrary.AppState;
import es.garnelor.mylibrary.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Turno {
    /**
     * Same values as Estados.Turno, which also has SOLICITUD_RECHAZADA (73).
     */
    public static int EN_SERVICIO = 18,
            DISPONIBLE = 19,
            QAP_NORMAL = 20,
            QAP_ESPECIAL = 21,
            FUERA_SERVICIO = 22,
            FUERA_DEL_CARRO=57,
            FUERA_DEL_CARRO_QAP=71,
            RELEVO=24,
            SOLICITA_QAP_NORMAL=67,
            SOLICITA_QAP_ESPECIAL=68,
            SOLICITA_DISPONIBLE=69,
            SOLICITA_TERMINAR_TURNO=72;

    JSONObject dataOrigen;

    /**
     * A User whose JSON has no turno keeps these defaults: FUERA_SERVICIO with its matching
     * title.
     */
    int estadoTurno = FUERA_SERVICIO;
    String estadoTurnoTitle = "Fuera de servicio";
    int posicion;
    String ultimaUbicacion;
    String ultimaPosicion;
    String fechaIngreso;
    long tiempoIngreso;

    public String getEstadoTurnoTitle() {
        return estadoTurnoTitle;
    }

    public int getEstadoTurno() {
        return estadoTurno;
    }

    public int getPosicion() {
        return posicion;
    }

    public String getUltimaUbicacion() {
        return ultimaUbicacion;
    }

    public String getUltimaPosicion() {
        return ultimaPosicion;
    }

    public String getFechaIngreso() {
        return fechaIngreso;
    }

    public long getTiempoIngreso() {
        return tiempoIngreso;
    }

    /**
     * Reformats fechaIngreso from the AppState.fdatetime_save pattern to hour and minute only,
     * then adds " Hrs.".
     */
    public String getHoraIngreso(){
        // This AppState is es.garnelor.mylibrary.AppState, not the app's own one that Reserva uses.
        String hora= Utils.FormateDate(AppState.fdatetime_save, "HH:mm", fechaIngreso)+" Hrs.";
        return hora;
    }
    public void loadData(JSONObject data) throws JSONException {
        dataOrigen=data;
        estadoTurnoTitle=data.getString("estadoTurnoTitle");
        estadoTurno=data.getInt("estadoTurno");
        // The JSON key is posicionTurno; User.getPosicionTurno reads it back through getPosicion.
        posicion=data.getInt("posicionTurno");
        ultimaUbicacion=Utils.getValue(data,"ultimaUbicacion");
        ultimaPosicion=Utils.getValue(data,"ultimaPosicion");
        fechaIngreso=Utils.getValue(data,"fechaIngreso");
        String tiempo=Utils.getValue(data,"tiempoIngreso");
        // A null value leaves tiempoIngreso at its earlier value; text that is not a whole number
        // throws NumberFormatException, which is not a JSONException.
        if(tiempo!=null)tiempoIngreso=Long.parseLong(tiempo);
    }

    public void setEstadoTurnoTitle(String estadoTurnoTitle) {
        this.estadoTurnoTitle = estadoTurnoTitle;
    }

    public void setEstadoTurno(int estadoTurno) {
        this.estadoTurno = estadoTurno;
    }

    public void setPosicion(int posicion) {
        this.posicion = posicion;
    }
}
