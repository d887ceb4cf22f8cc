// Stand-in for the dispatch backend and the map web services: small, in-memory; not the real server.
// Run from the project root: java stubs/server/Server.java [port] [seed.json]
// (port 8089 by default, 0 = any free one); prints "listening <port>", then "MAIL <email> <code>" per mailed code.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Loads a JSON seed, turns its relative minute offsets into timestamps, and serves HTTP on the
 * loopback address. Every request is parsed, then routed while holding the class lock, so handlers
 * can read and change the shared in-memory lists of drivers, vehicles, trips, messages and places.
 * Most driver paths first resolve a login token to a driver. Map paths return response shapes like
 * the public map web services, built only from the seeded places. Handlers signal errors by
 * throwing Fail, which handle turns into a JSON body with that status code.
 */
@SuppressWarnings("unchecked")
public class Server {
    static final String API_KEY = "conductor-dev-key";
    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    // Trip states (cl.garrotro.conductor.entities.Reserva); a trip in progress moves one step at a time along ETAPAS.
    static final int ASIGNADO = 61, RECHAZA = 62, EN_PROCESO = 25, CONTACTO = 63, SALIDA = 64, LLEGADA = 65, PAGADO = 66, FINALIZADO = 26;
    static final List<Integer> ETAPAS = List.of(ASIGNADO, EN_PROCESO, CONTACTO, SALIDA, LLEGADA, PAGADO);
    static final Map<Integer, String> SELLO = Map.of(EN_PROCESO, "fechaAceptado", CONTACTO, "fechaContacto",
        SALIDA, "fechaSalida", LLEGADA, "fechaTermino", PAGADO, "fechaPago");
    static final Map<String, Integer> LISTAS = Map.of("finalizado", 26, "anulada", 33, "pendiente", 35, "confirmada", 36, "ingresada", 24);
    // Shift states (cl.garrotro.conductor.entities.Turno)
    static final int EN_SERVICIO = 18, DISPONIBLE = 19, QAP_NORMAL = 20, QAP_ESPECIAL = 21, FUERA_SERVICIO = 22;
    static final Map<Integer, String> RESERVA = titulos(35, "Pendiente", 24, "Ingresada", 27, "No ingresado", 33, "Anulada", 36, "Confirmada",
        61, "Conductor asignado", 62, "Rechazado por el conductor", 25, "En proceso", 63, "En contacto", 64, "En viaje",
        65, "Llegada a destino", 66, "Pagado", 74, "Pago confirmado", 76, "Valorado", 26, "Finalizado");
    static final Map<Integer, String> TURNO = titulos(18, "EN SERVICIO", 19, "Disponible", 20, "QAP Normal", 21, "QAP Especial",
        22, "Fuera de servicio", 57, "Fuera del carro", 71, "Fuera del carro QAP", 24, "Relevo");
    static final String[] CAMPOS = {"nombres", "apellidos", "rut", "email", "fono", "direccion"};

    static M seed;
    static List<M> conductores, vehiculos, empresas, pasajeros, reservas, mensajes, lugares;
    static final List<M> alertas = new ArrayList<>(), llamadas = new ArrayList<>();
    static final Map<String, Integer> tokens = new HashMap<>();
    static final Map<String, M> claves = new HashMap<>(); // tokenKey -> {id, code}
    static final Map<String, byte[]> archivos = new HashMap<>();
    static final Random rnd = new Random();
    static long cola = 0, seq = 0;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String file = args.length > 1 ? args[1] : "stubs/server/seed.json";
        seed = (M) fechas(new Json(new String(Files.readAllBytes(Paths.get(file)), UTF_8)).value());
        conductores = seed.l("conductores"); vehiculos = seed.l("vehiculos"); empresas = seed.l("empresas");
        pasajeros = seed.l("pasajeros"); reservas = seed.l("reservas"); mensajes = seed.l("mensajes"); lugares = seed.l("lugares");
        for (M d : conductores) if (d.i("estadoTurno") == DISPONIBLE) d.put("cola", ++cola);
        for (int k = 0; k < lugares.size(); k++) lugares.get(k).putIfAbsent("place_id", "lugar-" + (k + 1));
        for (M r : reservas) {
            double[] o = latlng(r.s("posicionOrigen")), d = latlng(r.s("posicionDestino"));
            if (o != null && d != null) r.putIfAbsent("total_km", Math.round(metros(o, esquina(o, d)) / 100 + metros(esquina(o, d), d) / 100) / 10.0);
        }
        archivos.put("avatar.png", avatar());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8089), 50);
        server.createContext("/", Server::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        say("listening " + server.getAddress().getPort());
    }

    static Map<Integer, String> titulos(Object... t) {
        Map<Integer, String> m = new HashMap<>();
        for (int k = 0; k < t.length; k += 2) m.put((Integer) t[k], (String) t[k + 1]);
        return m;
    }

    static synchronized void say(String line) {
        System.out.println(line);
        System.out.flush();
    }

    // ------------------------------------------------------------------ HTTP

    static void handle(HttpExchange x) throws IOException {
        int code = 200;
        Object out;
        try {
            Req q = new Req(x);
            synchronized (Server.class) { out = route(q); }
        } catch (Fail f) {
            code = f.code; out = f.body;
        } catch (Exception e) {
            e.printStackTrace();
            code = 500; out = obj("message", "Error interno: " + e);
        }
        byte[] b = out instanceof byte[] ? (byte[]) out : Json.write(out).getBytes(UTF_8);
        String type = !(out instanceof byte[]) ? "application/json; charset=utf-8"
            : b.length > 3 && b[1] == 'P' && b[2] == 'N' ? "image/png" : "image/jpeg";
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    /** One request: method, path (doubled slashes as one), query and JSON body parameters, raw body. */
    static class Req {
        final HttpExchange x;
        final String method, path, host;
        final M p = new M();
        final byte[] body;
        String token;

        Req(HttpExchange x) throws IOException {
            this.x = x;
            method = x.getRequestMethod();
            String u = x.getRequestURI().toString(), qs = u.contains("?") ? u.substring(u.indexOf('?') + 1) : null; // "//a" is no authority here
            String ph = URLDecoder.decode(u.replaceAll("\\?.*", "").replace("+", "%2B"), UTF_8).replaceAll("/{2,}", "/");
            path = ph.length() > 1 && ph.endsWith("/") ? ph.substring(0, ph.length() - 1) : ph;
            host = h("Host") != null ? h("Host") : "127.0.0.1";
            if (qs != null) for (String kv : qs.split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) p.put(URLDecoder.decode(kv.substring(0, e), UTF_8), URLDecoder.decode(kv.substring(e + 1), UTF_8));
            }
            body = x.getRequestBody().readAllBytes();
            String text = new String(body, UTF_8).trim();
            if (text.startsWith("{")) {
                try { p.putAll((M) new Json(text).value()); } catch (RuntimeException e) { throw error(400, "body", "JSON no v\u00e1lido"); }
            }
        }

        String h(String name) { return x.getRequestHeaders().getFirst(name); }

        String s(String k) { return p.s(k); }

        void metodo(String... ok) { if (!Arrays.asList(ok).contains(method)) throw fail(405, "M\u00e9todo no permitido: " + method); }
    }

    static Object route(Req q) {
        String p = q.path, r;
        if (p.equals("/central/should_update")) return shouldUpdate(q);
        // Map paths are answered without the Api-Key or token check used for driver paths, whereas
        // the public map services refuse requests that lack a valid key.
        if (p.startsWith("/maps/api/")) return mapas(q, p.substring(9));
        if (p.startsWith("/imagenes/") && archivos.containsKey(p.substring(10))) return archivos.get(p.substring(10));
        if (p.startsWith("/conductores/")) r = p.substring(12);
        else if (p.matches("/(vehiculosDisponibles|asignar_vehiculo|detalleVehiculo)(/.*)?")) r = p;
        else throw fail(404, "No existe: " + p);
        switch (r) {
            case "/login": return login(q);
            case "/registrar": return registrar(q);
            case "/clave/solicitar": return solicitarClave(q);
            case "/clave/establecer": return establecerClave(q);
        }
        M yo = auth(q);
        String[] s = r.substring(1).split("/");
        String s1 = s.length > 1 ? s[1] : "";
        switch (s[0]) {
            case "logout":
                tokens.remove(q.token);
                return obj("message", "Sesi\u00f3n cerrada");
            case "token_fcm":
                q.metodo("POST");
                if (blank(q.s("tokenFCM"))) throw error(422, "tokenFCM", "Falta el token");
                yo.put("tokenFCM", q.s("tokenFCM"));
                return obj("data", obj("tokenFCM", q.s("tokenFCM")));
            case "config":
                return obj("data", seed.get("config"));
            case "perfil":
                if (s1.equals("imagen")) {
                    q.metodo("POST");
                    yo.put("imagen", guardar(q, "perfil_" + yo.get("id")));
                    return obj("data", obj("id", yo.get("id"), "rutaImagen", url(q, yo.s("imagen"))), "message", "Imagen de perfil actualizada");
                }
                if (q.method.equals("POST")) return guardarPerfil(q, yo);
                return obj("data", usuario(q, yo));
            case "turno":
                q.metodo("POST");
                return turno(q, yo);
            case "alerta_panico": {
                M a = obj("idAlerta", alertas.size() + 1, "idConductor", yo.get("id"), "fecha", ahora(),
                    "posicion", posicion(yo), "idReserva", id(activa(yo)));
                alertas.add(a);
                return obj("data", a, "message", "Alerta de p\u00e1nico N\u00b0 " + a.get("idAlerta") + " enviada a la central");
            }
            case "linea_baja": {
                M l = obj("idLlamada", llamadas.size() + 1, "idConductor", yo.get("id"), "fono", yo.get("fono"),
                    "fecha", ahora(), "idReserva", id(activa(yo)));
                llamadas.add(l);
                return obj("data", l, "message", "La central lo llamar\u00e1 al " + yo.get("fono"));
            }
            case "vehiculo":
                if (!s1.equals("posicion")) break;
                q.metodo("POST");
                return guardarPosicion(q, yo);
            case "reserva":
                if (s.length == 1) return cambiarEstado(q, yo);
                if (s1.equals("en_proceso")) return activa(yo) == null ? obj() : obj("data", reserva(q, activa(yo)));
                if (s1.equals("imagen") && s.length == 3 && (s[2].equals("line") || s[2].equals("pto"))) return imagenRecorrido(q, yo, s[2]);
                return obj("data", reserva(q, propia(yo, s1)));
            case "reservas": {
                Integer e = LISTAS.get(s1);
                if (e == null) break;
                List<M> l = new ArrayList<>();
                for (M t : reservas) if (eq(t.get("idConductor"), yo.get("id")) && t.i("estadoReserva") == e) l.add(t);
                l.sort(Comparator.comparing(t -> String.valueOf(t.get("fechaInicio"))));
                if (e == 26 || e == 33) Collections.reverse(l); // past trips newest first, coming ones soonest first
                l.replaceAll(t -> reserva(q, t));
                return pagina(q, l, s, 2);
            }
            case "mensajes":
                if (s.length == 1 && (q.method.equals("POST") || q.method.equals("PUT"))) return enviarMensaje(q, yo);
                return listaMensajes(q, yo, s);
            case "vehiculosDisponibles": {
                List<M> l = new ArrayList<>();
                for (M v : vehiculos) if (conductorDe(v) == null) l.add(vehiculo(v));
                return pagina(q, l, s, 1);
            }
            case "asignar_vehiculo":
                return asignarVehiculo(q, yo, vehiculoPorId(s1));
            case "detalleVehiculo": {
                M v = vehiculoPorId(s1), d = vehiculo(v);
                if (v.get("latitud") != null)
                    d.put("ultima_posicion", obj("lat", v.s("latitud"), "long", v.s("longitud"), "fecha", v.get("fechaPosicion")));
                return obj("data", d);
            }
        }
        throw fail(404, "No existe: " + p);
    }

    /** Api-Key header and a token from login, as "Authorization: Bearer <token>" or "X-Auth-Token: <token>"; otherwise 401. */
    static M auth(Req q) {
        String a = q.h("Authorization");
        q.token = a != null && a.startsWith("Bearer ") ? a.substring(7).trim() : q.h("X-Auth-Token");
        Integer id = API_KEY.equals(q.h("Api-Key")) && q.token != null ? tokens.get(q.token) : null;
        M d = id == null ? null : find(conductores, "id", id);
        if (d == null) throw fail(401, "Sesi\u00f3n no v\u00e1lida o expirada");
        return d;
    }

    // ------------------------------------------------------------------ version, session, password, sign-up

    /** update 1: version >= latest; 3: minimum <= version < latest (optional); 2: version < minimum (required). */
    static Object shouldUpdate(Req q) {
        q.metodo("POST");
        M v = seed.m("versiones").m(String.valueOf(q.s("app")));
        int version = num(q.s("version"));
        if (v == null) throw error(422, "app", "Aplicaci\u00f3n desconocida: " + q.s("app"));
        if (version < 0) throw error(422, "version", "Versi\u00f3n no v\u00e1lida");
        int update = version >= v.i("latest") ? 1 : version >= v.i("minimum") ? 3 : 2;
        return obj("data", obj("update", update, "url_download", v.get("url_download"), "latest", v.get("latest"), "minimum", v.get("minimum")));
    }

    static Object login(Req q) {
        q.metodo("POST");
        if (blank(q.s("rut")) || blank(q.s("pass"))) throw error(422, "rut", "Ingrese RUT y contrase\u00f1a");
        M d = null;
        for (M c : conductores) if (rut(c.s("rut")).equals(rut(q.s("rut")))) d = c;
        if (d != null && d.get("pass") == null) throw error(422, "pass", "Cuenta sin clave: use el c\u00f3digo enviado a " + d.get("email"));
        if (d == null || !q.s("pass").equals(d.s("pass"))) throw error(422, "pass", "RUT o contrase\u00f1a incorrectos");
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, d.i("id"));
        return obj("data", obj("tokenKey", t, "id", d.get("id"), "nombres", d.get("nombres"), "apellidos", d.get("apellidos")),
            "message", "Bienvenido " + d.get("nombres"));
    }

    static Object registrar(Req q) {
        q.metodo("PUT", "POST");
        M e = validar(q, null);
        if (!e.isEmpty()) throw new Fail(422, obj("data", obj("errors", e)));
        int id = 0, numero = 0;
        for (M c : conductores) { id = Math.max(id, c.i("id")); numero = Math.max(numero, c.i("numeroConductor")); }
        M d = obj("id", id + 1, "numeroConductor", numero + 1, "rating", 5, "imagen", "avatar.png", "estadoTurno", FUERA_SERVICIO);
        for (String k : CAMPOS) d.put(k, q.s(k).trim());
        conductores.add(d);
        return obj("data", obj("tokenKey", mail(d), "id", d.get("id")),
            "message", "Bienvenido " + d.get("nombres") + ", le enviamos un c\u00f3digo de activaci\u00f3n a " + d.get("email"));
    }

    static M validar(Req q, M yo) {
        M e = new M();
        for (String k : CAMPOS) if (blank(q.s(k))) e.put(k, "El campo " + k + " es obligatorio");
        String fono = String.valueOf(q.s("fono")).trim(), email = String.valueOf(q.s("email")).trim();
        if (!e.containsKey("fono") && (fono.length() < 9 || fono.length() > 15)) e.put("fono", "El tel\u00e9fono debe tener entre 9 y 15 caracteres");
        if (!e.containsKey("email") && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) e.put("email", "Correo no v\u00e1lido");
        for (M c : conductores) if (c != yo) {
            if (!e.containsKey("rut") && rut(c.s("rut")).equals(rut(q.s("rut")))) e.put("rut", "El RUT ya est\u00e1 registrado");
            if (!e.containsKey("email") && email.equalsIgnoreCase(c.s("email"))) e.put("email", "El correo ya est\u00e1 registrado");
        }
        return e;
    }

    /** "Mails" an activation code (a MAIL line on stdout) and answers the tokenKey that goes with it. */
    static String mail(M d) {
        String t = UUID.randomUUID().toString().replace("-", ""), code = String.format("%06d", rnd.nextInt(1000000));
        claves.put(t, obj("id", d.get("id"), "code", code));
        say("MAIL " + d.get("email") + " " + code);
        return t;
    }

    static Object solicitarClave(Req q) {
        q.metodo("POST");
        String email = String.valueOf(q.s("email")).trim();
        M d = null;
        for (M c : conductores) if (email.equalsIgnoreCase(c.s("email"))) d = c;
        if (d == null) throw error(422, "email", "El correo " + email + " no est\u00e1 registrado");
        return obj("data", obj("tokenKey", mail(d)), "message", "Le enviamos un c\u00f3digo de activaci\u00f3n a " + d.get("email"));
    }

    /** tokenKey (or, without it, the code alone) finds the request; the code must match, then both passwords. */
    static Object establecerClave(Req q) {
        q.metodo("POST");
        String t = q.s("tokenKey"), code = String.valueOf(q.s("activationCode")).trim(), pass = q.s("pass");
        if (t == null) for (Map.Entry<String, M> e : claves.entrySet()) if (e.getValue().s("code").equals(code)) t = e.getKey();
        M c = t == null ? null : claves.get(t);
        if (c == null || !c.s("code").equals(code)) throw error(422, "activationCode", "C\u00f3digo de activaci\u00f3n incorrecto");
        if (blank(pass)) throw error(422, "pass", "Ingrese la nueva contrase\u00f1a");
        if (!pass.equals(q.s("confirmPass"))) throw error(422, "confirmPass", "Las contrase\u00f1as no coinciden");
        M d = find(conductores, "id", c.get("id"));
        d.put("pass", pass);
        claves.remove(t);
        return obj("data", obj("rut", d.get("rut")), "message", "Contrase\u00f1a establecida, ya puede ingresar");
    }

    // ------------------------------------------------------------------ profile, shift, position

    static M usuario(Req q, M d) {
        M u = obj("rutaImagen", url(q, d.s("imagen")), "turno", turno(d));
        for (String k : new String[]{"id", "rut", "nombres", "apellidos", "email", "fono", "direccion", "numeroConductor", "rating", "tokenFCM"}) u.put(k, d.get(k));
        M v = find(vehiculos, "idMovil", d.get("idMovil"));
        if (v != null) u.put("vehiculo", vehiculo(v));
        int noLeidos = 0, proximas = 0, historial = 0;
        for (M m : mensajes) if (eq(m.get("idConductor"), d.get("id")) && m.i("origen") == 0 && m.i("estado") != 1) noLeidos++;
        for (M t : reservas) if (eq(t.get("idConductor"), d.get("id"))) {
            int e = t.i("estadoReserva");
            if (e == 26) historial++;
            if (e == 35 || e == 36 || e == 24) proximas++;
        }
        u.putAll(obj("cantMensajes", noLeidos, "cantReservas", proximas, "cantHistorial", historial));
        return u;
    }

    static Object guardarPerfil(Req q, M yo) {
        M e = validar(q, yo);
        if (!blank(q.s("pass")) && !q.s("pass").equals(q.s("confirmPass"))) e.put("confirmPass", "Las contrase\u00f1as no coinciden");
        if (!e.isEmpty()) throw new Fail(422, obj("data", obj("errors", e)));
        for (String k : CAMPOS) yo.put(k, q.s(k).trim());
        if (!blank(q.s("pass"))) yo.put("pass", q.s("pass"));
        return obj("data", usuario(q, yo), "message", "Perfil actualizado");
    }

    /** The Turno as the app reads it; posicionTurno is the place in the queue of available drivers (0 when not available). */
    static M turno(M d) {
        int e = d.i("estadoTurno"), pos = 0;
        boolean en = e != FUERA_SERVICIO;
        if (e == DISPONIBLE) {
            pos = 1;
            for (M c : conductores) if (c.i("estadoTurno") == DISPONIBLE && c.i("cola") < d.i("cola")) pos++;
        }
        return obj("estadoTurno", e, "estadoTurnoTitle", TURNO.getOrDefault(e, "Estado " + e), "posicionTurno", pos,
            "fechaIngreso", en ? d.get("fechaIngreso") : null, "tiempoIngreso", en ? String.valueOf(segundos(d.s("fechaIngreso"), null)) : null,
            "ultimaPosicion", posicion(d), "ultimaUbicacion", d.get("ultimaUbicacion"), "motivo", d.get("motivo"));
    }

    /**
     * DISPONIBLE starts a shift (needs a vehicle; start time, last in the queue); SOLICITA_TERMINAR_TURNO (72) ends it
     * (not during a trip); SOLICITA_QAP_NORMAL / _ESPECIAL (67 / 68, the latter with its reason) from DISPONIBLE;
     * SOLICITA_DISPONIBLE (69) back from a QAP or out-of-car state, last in the queue.
     */
    static Object turno(Req q, M d) {
        int cur = d.i("estadoTurno"), want = num(q.s("estadoTurno")), next = -1;
        String motivo = q.s("mensaje"), err = null;
        if (want == DISPONIBLE) {
            if (cur != FUERA_SERVICIO) err = "El turno ya est\u00e1 iniciado";
            else if (d.get("idMovil") == null) err = "Debe tener un veh\u00edculo asignado para iniciar el turno";
            else { next = DISPONIBLE; d.put("fechaIngreso", ahora()); }
        } else if (want == 72) {
            if (cur == FUERA_SERVICIO) err = "El turno no est\u00e1 iniciado";
            else if (activa(d) != null) err = "Tiene un viaje en curso";
            else next = FUERA_SERVICIO;
        } else if (want == 67 || want == 68) {
            if (cur != DISPONIBLE) err = "Solo puede pedir QAP estando disponible";
            else if (want == 68 && blank(motivo)) err = "Indique el motivo del QAP especial";
            else next = want == 67 ? QAP_NORMAL : QAP_ESPECIAL;
        } else if (want == 69) {
            if (!List.of(QAP_NORMAL, QAP_ESPECIAL, 57, 71, 24).contains(cur)) err = "No puede pasar a disponible desde " + TURNO.get(cur);
            else next = DISPONIBLE;
        } else err = "Estado de turno no v\u00e1lido: " + q.s("estadoTurno");
        if (err != null) throw error(422, "estadoTurno", err);
        d.put("estadoTurno", next);
        d.put("motivo", blank(motivo) ? null : motivo.trim());
        if (next == DISPONIBLE) d.put("cola", ++cola);
        if (next == FUERA_SERVICIO) d.remove("fechaIngreso");
        return obj("data", turno(d), "message", "Turno: " + TURNO.get(next));
    }

    static Object guardarPosicion(Req q, M yo) {
        double[] ll = latlng(q.s("ultimaPosicion"));
        M v = find(vehiculos, "idMovil", yo.get("idMovil"));
        if (ll == null) throw error(422, "ultimaPosicion", "Posici\u00f3n no v\u00e1lida (lat,lng)");
        if (v == null) throw error(422, "idMovil", "No tiene un veh\u00edculo asignado");
        v.putAll(obj("latitud", ll[0], "longitud", ll[1], "fechaPosicion", ahora()));
        if (!blank(q.s("ultimaUbicacion"))) yo.put("ultimaUbicacion", q.s("ultimaUbicacion").trim());
        return obj("data", obj("idMovil", v.get("idMovil"), "latitud", ll[0], "longitud", ll[1], "fechaPosicion", v.get("fechaPosicion")));
    }

    static String posicion(M d) {
        M v = find(vehiculos, "idMovil", d.get("idMovil"));
        return v == null || v.get("latitud") == null ? null : v.get("latitud") + "," + v.get("longitud");
    }

    // ------------------------------------------------------------------ trips

    /** The driver's trip in progress: assigned to them, from CONDUCTOR_ASIGNADO to PROCESO_LLEGADA. */
    static M activa(M d) {
        for (M t : reservas) if (eq(t.get("idConductor"), d.get("id")) && ETAPAS.indexOf(t.i("estadoReserva")) >= 0) return t;
        return null;
    }

    static M propia(M yo, String id) {
        M t = find(reservas, "idReserva", num(id));
        if (t == null || !eq(t.get("idConductor"), yo.get("id"))) throw fail(404, "No existe la reserva " + id);
        return t;
    }

    /** The trip as Reserva.loadData reads it: stage times in seconds (to now for the running stage), passenger, company, vehicle. */
    static M reserva(Req q, M t) {
        M r = new M(t);
        for (String k : new String[]{"idConductor", "idPasajero", "idEmpresa", "idMovil"}) r.remove(k);
        r.put("estadoReservaTitle", RESERVA.getOrDefault(t.i("estadoReserva"), "Estado " + t.get("estadoReserva")));
        String[] f = {"fechaAsignado", "fechaAceptado", "fechaContacto", "fechaSalida", "fechaTermino"},
            n = {"tiempoAceptado", "tiempoContacto", "tiempoSalida", "tiempoTermino"};
        for (int k = 0; k < 4; k++) if (t.get(f[k]) != null) r.put(n[k], segundos(t.s(f[k]), t.s(f[k + 1])));
        M p = find(pasajeros, "id", t.get("idPasajero")), e = find(empresas, "idEmpresa", t.get("idEmpresa")),
            v = find(vehiculos, "idMovil", t.get("idMovil"));
        if (p != null) r.put("pasajero", obj("id", p.get("id"), "nombres", p.get("nombres"), "apellidos", p.get("apellidos"),
            "fono", p.get("fono"), "rutaImagen", url(q, p.s("imagen"))));
        if (e != null) r.put("empresa", e);
        if (v != null) r.put("vehiculo", vehiculo(v));
        int noLeidos = 0;
        for (M m : mensajes) if (eq(m.get("idReserva"), t.get("idReserva")) && m.i("origen") == 0 && m.i("estado") != 1) noLeidos++;
        r.put("cantMensajes", noLeidos);
        return r;
    }

    /**
     * estadoReserva moves the trip in progress one step: EN_PROCESO (accept; shift EN SERVICIO), PROCESO_CONTACTO,
     * PROCESO_SALIDA, PROCESO_LLEGADA, PROCESO_PAGADO (tipoPago 49/70 unless a voucher, 48; the trip ends FINALIZADO
     * and the driver is available again); CONDUCTOR_RECHAZA (with mensaje) only from CONDUCTOR_ASIGNADO.
     */
    static Object cambiarEstado(Req q, M yo) {
        q.metodo("POST");
        M t = activa(yo);
        if (t == null) throw error(422, "estadoReserva", "No tiene un viaje en proceso");
        int cur = t.i("estadoReserva"), want = num(q.s("estadoReserva"));
        boolean ok = want == RECHAZA ? cur == ASIGNADO : ETAPAS.indexOf(want) > 0 && ETAPAS.indexOf(want) == ETAPAS.indexOf(cur) + 1;
        if (!ok) throw error(422, "estadoReserva", "El viaje est\u00e1 en '" + RESERVA.get(cur)
            + "' y no puede pasar a '" + RESERVA.getOrDefault(want, q.s("estadoReserva")) + "'");
        String tp = q.s("tipoPago");
        if (want == PAGADO && t.i("tipoPago") != 48 && tp != null) {
            if (!tp.equals("49") && !tp.equals("70")) throw error(422, "tipoPago", "Tipo de pago no v\u00e1lido");
            t.put("tipoPago", num(tp));
        }
        if (want == RECHAZA) t.putAll(obj("motivoRechazo", String.valueOf(q.s("mensaje")), "fechaRechazo", ahora()));
        if (SELLO.containsKey(want)) t.put(SELLO.get(want), ahora());
        t.put("estadoReserva", want == PAGADO ? FINALIZADO : want);
        if (want == EN_PROCESO) yo.put("estadoTurno", EN_SERVICIO);
        if ((want == PAGADO || want == RECHAZA) && yo.i("estadoTurno") == EN_SERVICIO) { yo.put("estadoTurno", DISPONIBLE); yo.put("cola", ++cola); }
        yo.put("ultimaReserva", t.get("idReserva"));
        return obj("data", reserva(q, t), "message", "Viaje " + t.get("idReserva") + ": " + RESERVA.get(t.i("estadoReserva")));
    }

    /** A map capture of the trip in progress (or the driver's last one): kept and served back under /imagenes/. */
    static Object imagenRecorrido(Req q, M yo, String tipo) {
        q.metodo("POST");
        M t = activa(yo) != null ? activa(yo) : find(reservas, "idReserva", yo.get("ultimaReserva"));
        if (t == null) throw error(422, "idReserva", "No hay un viaje para la imagen");
        String u = url(q, guardar(q, "reserva_" + t.get("idReserva") + "_" + tipo));
        t.put(tipo.equals("line") ? "imagenRecorridoLine" : "imagenRecorridoPto", u);
        return obj("data", obj("idReserva", t.get("idReserva"), "url", u));
    }

    // ------------------------------------------------------------------ messages

    /** General (no trip) or one trip's messages, newest first; those from the central are read once listed. */
    static Object listaMensajes(Req q, M yo, String[] s) {
        Object trip = s.length > 2 && s[1].equals("reserva") ? propia(yo, s[2]).get("idReserva") : null;
        if (s.length > 1 && s[1].equals("reserva") && trip == null) throw fail(404, "No existe");
        List<M> l = new ArrayList<>();
        for (M m : mensajes)
            if (eq(m.get("idConductor"), yo.get("id")) && (trip == null ? m.get("idReserva") == null : eq(m.get("idReserva"), trip))) l.add(m);
        l.sort(Comparator.comparing((M m) -> m.s("fechaCreacion")).thenComparing(m -> m.i("id")).reversed());
        l.replaceAll(m -> { M c = new M(m); c.remove("idConductor"); return c; });
        M res = pagina(q, l, s, trip == null ? 1 : 3);
        for (M c : (List<M>) res.get("data")) if (c.i("origen") == 0) find(mensajes, "id", c.get("id")).put("estado", 1);
        return res;
    }

    static Object enviarMensaje(Req q, M yo) {
        String txt = q.s("mensaje"), rid = q.s("idReserva") != null ? q.s("idReserva") : q.s("viaje_id");
        if (blank(txt)) throw error(422, "mensaje", "Escriba un mensaje");
        Object trip = blank(rid) ? null : propia(yo, rid).get("idReserva");
        int id = 0;
        for (M m : mensajes) id = Math.max(id, m.i("id"));
        M m = obj("id", id + 1, "idConductor", yo.get("id"), "idReserva", trip, "origen", 1, "estado", 1,
            "mensaje", txt.trim(), "fechaCreacion", ahora());
        mensajes.add(m);
        M c = new M(m);
        c.remove("idConductor");
        return obj("data", c, "message", "Mensaje enviado");
    }

    /** The whole list, or with /{page}/{size} (1-based) one page of it; a page past the end is empty. Optional "filter" text. */
    static M pagina(Req q, List<M> l, String[] s, int from) {
        String f = q.s("filter");
        if (!blank(f)) l.removeIf(m -> m.values().stream().noneMatch(v -> v instanceof String && norm((String) v).contains(norm(f))));
        int total = l.size();
        if (s.length == from + 2) {
            int page = num(s[from]), size = num(s[from + 1]);
            if (page < 1 || size < 1) throw fail(404, "P\u00e1gina no v\u00e1lida");
            l = l.subList((int) Math.min(total, (long) (page - 1) * size), (int) Math.min(total, (long) page * size));
        } else if (s.length != from) throw fail(404, "No existe");
        return obj("data", new ArrayList<>(l), "total", total);
    }

    // ------------------------------------------------------------------ vehicles

    static M vehiculoPorId(String id) {
        M v = find(vehiculos, "idMovil", num(id));
        if (v == null) throw fail(404, "No existe el veh\u00edculo " + id);
        return v;
    }

    static M conductorDe(M v) { return find(conductores, "idMovil", v.get("idMovil")); }

    /** The vehicle as Vehiculo.loadData reads it (empresa and conductor wrapped in "data"). */
    static M vehiculo(M v) {
        M r = new M(v), e = find(empresas, "idEmpresa", v.get("idEmpresa")), c = conductorDe(v);
        r.remove("idEmpresa");
        if (e != null) r.put("empresa", obj("data", obj("id", e.get("idEmpresa"), "nombre_empresa", e.get("razonSocial"))));
        if (c != null) r.put("conductor", obj("data", obj("id", c.get("id"), "nombre", c.get("nombres"), "apellido", c.get("apellidos"))));
        return r;
    }

    static Object asignarVehiculo(Req q, M yo, M v) {
        M c = conductorDe(v);
        if (c != null && c != yo) throw error(422, "idMovil", "El veh\u00edculo ya est\u00e1 asignado a otro conductor");
        if (activa(yo) != null) throw error(422, "idMovil", "Tiene un viaje en curso");
        yo.put("idMovil", v.get("idMovil"));
        return obj("data", vehiculo(v),
            "message", "Veh\u00edculo asignado: " + v.get("marcaMovil") + " " + v.get("modelo") + " (" + v.get("patente") + ")");
    }

    // ------------------------------------------------------------------ map web services

    static Object mapas(Req q, String r) {
        switch (r) {
            case "/directions/json":
                return direcciones(q.s("origin"), q.s("destination"));
            case "/geocode/json": {
                // Unlike the public geocoding service, address and latlng are read the same way.
                // Any coordinate pair gives the single nearest seeded place, however far away it
                // is. Other text only matches seeded places by a substring of their name or
                // address.
                String a = q.s("address") != null ? q.s("address") : q.s("latlng");
                double[] ll = latlng(a);
                List<M> res = new ArrayList<>();
                if (ll != null && cercano(ll) != null) res.add(lugar(cercano(ll)));
                if (ll == null && !blank(a)) for (M l : lugares) if (coincide(l, a)) res.add(lugar(l));
                return obj("results", res, "status", res.isEmpty() ? "ZERO_RESULTS" : "OK");
            }
            case "/place/autocomplete/json": {
                // Matching is a case- and accent-insensitive substring test over seeded places
                // only. No query parameter besides input is read, so the location biasing that the
                // public autocomplete service offers has no effect here.
                String in = q.s("input");
                if (blank(in)) return obj("predictions", List.of(), "status", "INVALID_REQUEST");
                List<M> res = new ArrayList<>();
                for (M l : lugares) if (coincide(l, in)) res.add(obj("description", l.get("nombre") + ", " + direccion(l), "place_id", l.get("place_id"),
                    "reference", l.get("place_id"), "structured_formatting", obj("main_text", l.get("nombre"), "secondary_text", direccion(l))));
                return obj("predictions", res, "status", res.isEmpty() ? "ZERO_RESULTS" : "OK");
            }
            case "/place/details/json": {
                // The whole place is returned whatever fields the request names, whereas the
                // public place details service answers only the requested fields.
                M l = find(lugares, "place_id", q.s("reference") != null ? q.s("reference") : q.s("placeid"));
                return l == null ? obj("status", "NOT_FOUND") : obj("result", lugar(l), "status", "OK");
            }
        }
        throw fail(404, "No existe: /maps/api" + r);
    }

    static Object zona(M l, String k) { return l.containsKey(k) ? l.get(k) : seed.m("zona").get(k); }

    static String direccion(M l) {
        return l == null ? "" : l.get("direccion") + ", " + zona(l, "ciudad") + ", " + zona(l, "region") + ", " + zona(l, "pais");
    }

    static boolean coincide(M l, String text) {
        return norm(l.s("nombre")).contains(norm(text)) || norm(direccion(l)).contains(norm(text));
    }

    static M cercano(double[] ll) {
        M best = null;
        for (M l : lugares) if (best == null || metros(ll, xy(l)) < metros(ll, xy(best))) best = l;
        return best;
    }

    static double[] xy(M l) { return new double[]{((Number) l.get("lat")).doubleValue(), ((Number) l.get("lng")).doubleValue()}; }

    static M lugar(M l) {
        List<M> comp = new ArrayList<>();
        String[][] c = {{"direccion", "route"}, {"ciudad", "locality"}, {"provincia", "administrative_area_level_2"},
            {"region", "administrative_area_level_1"}, {"pais", "country"}};
        for (String[] k : c) comp.add(obj("long_name", zona(l, k[0]),
            "short_name", k[0].equals("pais") ? zona(l, "codigoPais") : zona(l, k[0]), "types", List.of(k[1])));
        return obj("place_id", l.get("place_id"), "name", l.get("nombre"), "formatted_address", direccion(l), "address_components", comp,
            "geometry", obj("location", ll(xy(l))), "types", List.of("point_of_interest"));
    }

    /** A route along the streets' grid: first north/south to the destination's latitude, then east/west; one step each. */
    static M direcciones(String origin, String destination) {
        // Unlike the public directions service, which follows real roads and also accepts
        // addresses or place IDs, this accepts only coordinate pairs and answers anything else
        // with NOT_FOUND. The route has at most two straight legs and is timed at a fixed 30 km/h.
        // Mode, alternatives and waypoints are not read, so the answer always holds one route with
        // one leg.
        double[] o = latlng(origin), d = latlng(destination);
        if (o == null || d == null) return obj("routes", List.of(), "status", "NOT_FOUND");
        double[] e = esquina(o, d);
        List<M> pasos = new ArrayList<>();
        List<double[]> todos = new ArrayList<>();
        double total = 0;
        for (double[][] tramo : new double[][][]{{o, e}, {e, d}}) {
            double m = metros(tramo[0], tramo[1]);
            if (m < 1 && !(pasos.isEmpty() && tramo[1] == d)) continue;
            List<double[]> pts = new ArrayList<>();
            int n = Math.max(1, Math.min(50, (int) Math.ceil(m / 100)));
            for (int k = 0; k <= n; k++)
                pts.add(new double[]{tramo[0][0] + (tramo[1][0] - tramo[0][0]) * k / n, tramo[0][1] + (tramo[1][1] - tramo[0][1]) * k / n});
            todos.addAll(todos.isEmpty() ? pts : pts.subList(1, pts.size()));
            String rumbo = tramo[1][0] != tramo[0][0] ? (tramo[1][0] > tramo[0][0] ? "norte" : "sur") : (tramo[1][1] > tramo[0][1] ? "este" : "oeste");
            pasos.add(obj("distance", distancia(m), "duration", duracion(m), "start_location", ll(tramo[0]), "end_location", ll(tramo[1]),
                "polyline", obj("points", encode(pts)), "html_instructions", "Dir\u00edjase al " + rumbo, "travel_mode", "DRIVING"));
            total += m;
        }
        M leg = obj("distance", distancia(total), "duration", duracion(total), "start_address", direccion(cercano(o)),
            "end_address", direccion(cercano(d)), "start_location", ll(o), "end_location", ll(d), "steps", pasos);
        M bounds = obj("northeast", ll(new double[]{Math.max(o[0], d[0]), Math.max(o[1], d[1])}),
            "southwest", ll(new double[]{Math.min(o[0], d[0]), Math.min(o[1], d[1])}));
        return obj("routes", List.of(obj("summary", "Ruta local", "legs", List.of(leg), "overview_polyline", obj("points", encode(todos)),
            "bounds", bounds, "warnings", List.of())), "status", "OK");
    }

    static double[] esquina(double[] o, double[] d) { return new double[]{d[0], o[1]}; }

    static M distancia(double m) {
        return obj("text", m < 1000 ? Math.round(m) + " m" : String.format(Locale.US, "%.1f km", m / 1000).replace('.', ','), "value", Math.round(m));
    }

    static M duracion(double m) {
        long s = Math.round(m / (30 / 3.6)); // 30 km/h in town
        return obj("text", Math.max(1, Math.round(s / 60.0)) + " min", "value", s);
    }

    static M ll(double[] p) { return obj("lat", p[0], "lng", p[1]); }

    /** Encoded polyline: each coordinate's difference from the previous one in 1e-5 degrees, as 5-bit groups plus 63. */
    static String encode(List<double[]> pts) {
        StringBuilder b = new StringBuilder();
        long lat = 0, lng = 0;
        for (double[] p : pts) {
            long la = Math.round(p[0] * 1e5), ln = Math.round(p[1] * 1e5);
            for (long v : new long[]{la - lat, ln - lng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                for (; v >= 0x20; v >>= 5) b.append((char) ((0x20 | (v & 0x1f)) + 63));
                b.append((char) (v + 63));
            }
            lat = la;
            lng = ln;
        }
        return b.toString();
    }

    static double metros(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // ------------------------------------------------------------------ files

    /** Stores the uploaded file (the file part of a multipart/form-data body, or the raw body) and gives its name. */
    static String guardar(Req q, String prefijo) {
        byte[] b = q.body, data = b;
        String ct = String.valueOf(q.h("Content-Type")), bd = null, heads = ct;
        if (ct.contains("boundary=")) bd = ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        else if (b.length > 2 && b[0] == '-' && b[1] == '-' && indexOf(b, "\r\n".getBytes(), 0) > 2)
            bd = new String(b, 2, indexOf(b, "\r\n".getBytes(), 0) - 2, ISO_8859_1); // no header: the body's first line
        if (bd != null) {
            byte[] sep = ("--" + bd).getBytes(ISO_8859_1);
            data = new byte[0];
            for (int at = indexOf(b, sep, 0), he, next; at >= 0; at = next) {
                he = indexOf(b, "\r\n\r\n".getBytes(), at);
                next = he < 0 ? -1 : indexOf(b, sep, he);
                if (next < 0) break;
                String h = new String(b, at, he - at, ISO_8859_1);
                if (data.length == 0 || h.contains("filename=")) { data = Arrays.copyOfRange(b, he + 4, Math.max(he + 4, next - 2)); heads = h; }
                if (h.contains("filename=")) break;
            }
        }
        if (data.length == 0) throw error(422, "file", "No se recibi\u00f3 ning\u00fan archivo");
        String name = prefijo + "_" + (++seq) + (heads.contains("png") ? ".png" : ".jpg");
        archivos.put(name, data);
        return name;
    }

    static int indexOf(byte[] b, byte[] n, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - n.length; i++) {
            for (int k = 0; k < n.length; k++) if (b[i + k] != n[k]) continue outer;
            return i;
        }
        return -1;
    }

    static String url(Req q, String name) { return name == null ? "" : "http://" + q.host + "/imagenes/" + name; }

    /** The default picture: a round face on grey, drawn at start. */
    static byte[] avatar() throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, (x - 32) * (x - 32) + (y - 32) * (y - 32) < 700 ? 0x3F51B5 : 0xE0E0E0);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    // ------------------------------------------------------------------ small helpers

    /** A JSON object: a map with typed getters. */
    static class M extends LinkedHashMap<String, Object> {
        M() {}
        M(Map<String, Object> m) { super(m); }
        int i(String k) { Object v = get(k); return v instanceof Number ? ((Number) v).intValue() : Math.max(0, num(v == null ? null : v.toString())); }
        String s(String k) { Object v = get(k); return v == null ? null : v.toString(); }
        M m(String k) { return (M) get(k); }
        List<M> l(String k) { return (List<M>) get(k); }
    }

    /** Keys with their values, nulls left out. */
    static M obj(Object... kv) {
        M m = new M();
        for (int k = 0; k < kv.length; k += 2) if (kv[k + 1] != null) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static class Fail extends RuntimeException {
        final int code;
        final Object body;
        Fail(int code, Object body) { super(null, null, false, false); this.code = code; this.body = body; }
    }

    /** An error the app shows: its Request reads data.errors of a 400 / 422 answer. */
    static Fail error(int code, String campo, String msg) { return new Fail(code, obj("data", obj("errors", obj(campo, msg)))); }

    static Fail fail(int code, String msg) { return new Fail(code, obj("success", false, "message", msg)); }

    static M find(List<M> l, String k, Object v) {
        for (M m : l) if (eq(m.get(k), v)) return m;
        return null;
    }

    static boolean eq(Object a, Object b) {
        return a != null && b != null && String.valueOf(a instanceof Number ? ((Number) a).longValue() : a)
            .equals(String.valueOf(b instanceof Number ? ((Number) b).longValue() : b));
    }

    static Object id(M t) { return t == null ? null : t.get("idReserva"); }

    static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return -1; }
    }

    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    static String rut(String s) { return s == null ? "" : s.replaceAll("[^0-9kK]", "").toUpperCase(); }

    static String norm(String s) {
        return Normalizer.normalize(String.valueOf(s), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    static double[] latlng(String s) {
        try {
            String[] p = s.split(",");
            double[] r = {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
            return p.length == 2 && Math.abs(r[0]) <= 90 && Math.abs(r[1]) <= 180 ? r : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String ahora() { return LocalDateTime.now().format(FMT); }

    /** Seconds from one date to another (or to now). */
    static long segundos(String from, String to) {
        if (from == null) return 0;
        LocalDateTime b = to == null ? LocalDateTime.now() : LocalDateTime.parse(to, FMT);
        ZoneId z = ZoneId.systemDefault();
        return Math.max(0, b.atZone(z).toEpochSecond() - LocalDateTime.parse(from, FMT).atZone(z).toEpochSecond());
    }

    /** Seed dates written "-90m" / "+1440m" become that many minutes before / after now. */
    static Object fechas(Object o) {
        if (o instanceof M) ((M) o).replaceAll((k, v) -> fechas(v));
        if (o instanceof List) ((List<Object>) o).replaceAll(Server::fechas);
        if (o instanceof String && ((String) o).matches("[-+]\\d+m")) {
            String s = (String) o;
            return LocalDateTime.now().plusMinutes(Long.parseLong(s.substring(0, s.length() - 1))).format(FMT);
        }
        return o;
    }

    /** Minimal JSON: objects as M, arrays as ArrayList, numbers as Long or Double; written back in ASCII. */
    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                i++;
                M m = new M();
                List<Object> l = new ArrayList<>();
                ws();
                if (s.charAt(i) != (c == '{' ? '}' : ']')) {
                    do {
                        ws();
                        if (c == '{') {
                            String k = str();
                            ws();
                            expect(':');
                            m.put(k, value());
                        } else l.add(value());
                        ws();
                    } while (s.charAt(i++) == ',');
                    i--;
                }
                expect(c == '{' ? '}' : ']');
                return c == '{' ? m : l;
            }
            if (c == '"') return str();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + i);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        String str() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
            }
            return b.toString();
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        void expect(char c) { if (s.charAt(i++) != c) throw new IllegalArgumentException("JSON: '" + c + "' expected at " + (i - 1)); }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        static void write(Object o, StringBuilder b) {
            if (o instanceof Map) {
                String sep = "{";
                for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                    b.append(sep); quote(e.getKey(), b); b.append(':'); write(e.getValue(), b); sep = ",";
                }
                b.append(sep.equals("{") ? "{}" : "}");
            } else if (o instanceof Collection) {
                String sep = "[";
                for (Object v : (Collection<Object>) o) { b.append(sep); write(v, b); sep = ","; }
                b.append(sep.equals("[") ? "[]" : "]");
            } else if (o instanceof Double && (Double) o == Math.rint((Double) o) && Math.abs((Double) o) < 1e15) b.append(((Double) o).longValue());
            else if (o == null || o instanceof Number || o instanceof Boolean) b.append(o);
            else quote(o.toString(), b);
        }

        static void quote(String s, StringBuilder b) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
