/*
 * Groups integer status codes into two nested classes: shift states under Turno and payment types
 * under TipoPago. The Turno codes repeat the static fields of the Turno entity class one for one,
 * so a change in one set needs the same change in the other.
 */
package cl.garrotro.conductor.entities;

public class Estados {
    public class Turno {
        public final static int DISPONIBLE = 19;
        public final static int QAP_NORMAL = 20;
        public final static int QAP_ESPECIAL = 21;
        public final static int FUERA_SERVICIO = 22;
        public final static int EN_SERVICIO = 18;
        public final static int FUERA_DEL_CARRO = 57;
        /**
         * The value 24 is also Reserva.INGRESADA, so a code is unique only within its own group.
         */
        public final static int RELEVO = 24;
        public final static int SOLICITA_QAP_NORMAL = 67;
        public final static int SOLICITA_QAP_ESPECIAL = 68;
        public final static int SOLICITA_DISPONIBLE = 69;
        public final static int SOLICITA_TERMINAR_TURNO = 72;
        public final static int FUERA_DEL_CARRO_QAP = 71;
        /**
         * The Turno entity class declares all of these codes except this one.
         */
        public final static int SOLICITUD_RECHAZADA = 73;
    }
    /**
     * Reserva starts tipoPago at PARTICULAR when the JSON has no tipoPago.
     */
    public class TipoPago{
        public final static int EMPRESA = 48;
        public final static int PARTICULAR = 49;
        public final static int OTRO = 50;
        public final static int TARJETA = 70;
    }
}
