// Stands in for the app's own web service (http://servidor.example/ws/, Config.java) and for
// Google's geocoding and directions web services (http://maps.googleapis.com/maps/api/...), which
// cannot be reached here. One small HTTP server on 127.0.0.1:80 (stubs/hosts points both names at
// it) answers the calls listed in responder() below from an in-memory state that starts from
// stubs/servidor/datos.json: it checks, stores, looks up and computes. Every answer is 200 with a
// pure ASCII JSON body, or 503 with none while caido() is on; errors are {"error": "..."}. Written
// for Java 8 like the rest of the build.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Servidor {

    /** Earth radius in metres, as the app uses it (Navegando.calcularDistancia). */
    static final double RADIO_TIERRA = 6370947;
    /** How far (metres) the reverse geocoder looks for a listed address. */
    static final double RADIO_GEOCODER = 2000;
    /** Below this distance (metres) a taximeter fix counts as "not moved", i.e. waiting. */
    static final double QUIETO = 1;

    private static JSONObject estado;
    private static final List<String[]> peticiones = Collections.synchronizedList(new ArrayList<String[]>());
    private static HttpServer http;
    private static volatile boolean caido;

    private Servidor() {
    }

    public static void main(String[] args) throws InterruptedException {
        iniciar();
        System.out.println(http != null ? "Servidor en http://127.0.0.1:80/" : "El puerto 80 ya esta en uso");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- API for tests

    /** Starts the server once per JVM, with the state of the data file. Idempotent. */
    public static synchronized void iniciar() {
        if (http != null) {
            return;
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            s.createContext("/", Servidor::atender);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "servidor");
                t.setDaemon(true);
                return t;
            }));
            cargar();
            s.start();
            http = s;
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo iniciar el servidor", e);
        }
    }

    /** Puts the state back to the data file and empties the request log. */
    public static synchronized void reiniciar() {
        try {
            cargar();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The state: conductores, vehiculos, sesiones, tarifa, mensajesPredefinidos, mensajes, eventos,
     * viajes, direcciones (from the data file, changed by the calls) plus alertas and cargos.
     */
    public static synchronized JSONObject estado() {
        return estado;
    }

    /** The entry of list (e.g. "viajes", "vehiculos") whose "id" is id, or null. */
    public static synchronized JSONObject buscar(String lista, int id) {
        JSONArray a = estado().optJSONArray(lista);
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.optInt("id", Integer.MIN_VALUE) == id) {
                return o;
            }
        }
        return null;
    }

    /** While on (until the next reiniciar), each request is recorded and answered 503 with no body. */
    public static void caido(boolean c) {
        caido = c;
    }

    /** Every request received since the last (re)start: {path with single slashes, body or query as JSON}. */
    public static synchronized List<String[]> peticiones() {
        synchronized (peticiones) {
            return new ArrayList<String[]>(peticiones);
        }
    }

    /** The body (GET: the query parameters) of the last request whose path ends with fin, or null. */
    public static synchronized JSONObject ultima(String fin) {
        List<String[]> l = peticiones();
        for (int i = l.size() - 1; i >= 0; i--) {
            if (l.get(i)[0].endsWith(fin)) {
                try {
                    return new JSONObject(l.get(i)[1]);
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static void cargar() throws Exception {
        String ruta = System.getProperty("servidor.datos", "stubs/servidor/datos.json");
        estado = new JSONObject(new String(Files.readAllBytes(Paths.get(ruta)), StandardCharsets.UTF_8));
        estado.put("alertas", new JSONArray());
        estado.put("cargos", new JSONArray());
        for (JSONObject v : objetos("vehiculos")) {
            v.put("enLinea", false);
            v.put("disponible", false);
        }
        peticiones.clear();
        caido = false;
    }

    // ---------------------------------------------------------------- HTTP

    private static void atender(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
        String query = ex.getRequestURI().getRawQuery();
        String cuerpo = new String(leer(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        String respuesta;
        synchronized (Servidor.class) {
            JSONObject d = null;
            try {
                d = cuerpo.trim().isEmpty() ? new JSONObject() : new JSONObject(cuerpo);
                for (String par : query == null ? new String[0] : query.split("&")) {
                    int i = par.indexOf('=');
                    if (i > 0) {
                        d.put(dec(par.substring(0, i)), dec(par.substring(i + 1)));
                    }
                }
            } catch (JSONException e) {
                d = null;
            }
            peticiones.add(new String[] {ruta, d == null ? cuerpo : d.toString()});
            if (caido) {
                ex.sendResponseHeaders(503, -1);
                ex.close();
                return;
            }
            try {
                respuesta = d == null ? "{\"error\":\"JSON invalido\"}" : String.valueOf(responder(ruta, d));
            } catch (Exception e) {
                respuesta = "{\"error\":" + JSONObject.quote(e.toString()) + "}";
            }
        }
        byte[] b = ascii(respuesta).getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static Object responder(String ruta, JSONObject d) throws Exception {
        switch (ruta) {
            case "/ws/conductor/login/ingresar.php": return login(d);
            case "/ws/conductor/inicio/verifica_habilitacion.php": return habilitacion(d);
            case "/ws/conductor/navegando/panico.php": return panico(d);
            case "/ws/conductor/cambiar_contrasena/confirmar.php": return cambiarContrasena(d);
            case "/ws/conductor/mensajes/enviar.php": return enviarMensaje(d);
            case "/ws/conductor/mensajes/listado_mensajes.php": return listadoMensajes(d);
            case "/ws/conductor/mensajes/mensajes_predefinidos.php": return predefinidos(d);
            case "/ws/conductor/ingresar_viaje/ingresar.php": return ingresarViaje(d);
            case "/ws/conductor/navegando/aceptar_viaje.php": return aceptarViaje(d);
            case "/ws/conductor/recoger_pasajero/delegar_viaje.php": return delegarViaje(d);
            case "/ws/conductor/mi_estado/confirmar.php": return miEstado(d);
            case "/ws/conductor/navegando/ap.php": return posicion(d, true);
            case "/ws/conductor/navegando/salir.php": return salir(d);
            case "/ws/conductor/navegando/cerrar_sesion.php": return cerrarSesion(d);
            case "/ws/usuario/mapa_termico/listado_eventos.php": return eventos(d);
            case "/ws/conductor/recoger_pasajero/notificar_llegada.php": return notificarLlegada(d);
            case "/ws/conductor/recoger_pasajero/comenzar_viaje.php": return cambiarViaje(d, "en_curso");
            case "/ws/conductor/recoger_pasajero/pasajero_ausente.php": return cambiarViaje(d, "ausente");
            case "/ws/conductor/recoger_pasajero/actualizar_posicion.php": return posicion(d, false);
            case "/ws/conductor/llevar_pasajero/actualizar_posicion2.php": return taximetro(d);
            case "/ws/conductor/llevar_pasajero/finalizar_viaje2.php": return finalizar(d);
            case "/ws/gcm/registro_GCM.php": return registroGcm(d);
            case "/maps/api/geocode/json": return geocode(d);
            case "/maps/api/directions/json": return direcciones(d);
            default: return error("Ruta desconocida: " + ruta);
        }
    }

    // ---------------------------------------------------------------- the app's web service

    private static JSONObject login(JSONObject d) throws JSONException {
        String usuario = dec(d.optString("Usuario")).trim();
        JSONObject c = null;
        for (JSONObject x : objetos("conductores")) {
            if (x.getString("usuario").equalsIgnoreCase(usuario)) {
                c = x;
            }
        }
        if (c == null || !c.getString("contrasena").equals(dec(d.optString("Contrasena")))) {
            return error(enc("Usuario o contraseña incorrectos"));
        }
        JSONObject v = null;
        for (JSONObject x : objetos("vehiculos")) {
            if (placa(x.getString("patente")).equals(placa(dec(d.optString("Patente"))))) {
                v = x;
            }
        }
        if (v == null || v.getInt("conductor") != c.getInt("id")) {
            return error(enc("La patente no corresponde a un vehículo del conductor"));
        }
        for (JSONObject s : objetos("sesiones")) {
            if (s.getInt("conductor") == c.getInt("id") && s.optBoolean("abierta")) {
                s.put("abierta", false).put("fin", ahora());
            }
        }
        int sesion = nuevoId("sesiones");
        lista("sesiones").put(new JSONObject().put("id", sesion).put("conductor", c.getInt("id"))
                .put("vehiculo", v.getInt("id")).put("abierta", true).put("inicio", ahora()));
        v.put("enLinea", true);
        JSONObject t = estado.getJSONObject("tarifa");
        return ok(enc("Bienvenido/a " + c.getString("nombre") + " " + c.getString("apellido")))
                .put("conductor_id", c.getInt("id")).put("vehiculo_id", v.getInt("id")).put("historial_id", sesion)
                .put("bajada", t.getDouble("bajada")).put("ficha", t.getDouble("ficha")).put("metros", t.getInt("metros"))
                .put("apellido", c.getString("apellido")).put("nombre", c.getString("nombre"))
                .put("patente", v.getString("patente")).put("nroRegistro", c.getString("nroRegistro"))
                .put("costotiempo", t.getDouble("costotiempo"));
    }

    private static JSONObject habilitacion(JSONObject d) throws JSONException {
        JSONObject c = buscar("conductores", d.optInt("IdConductor", -1));
        if (c == null) {
            return error("Conductor inexistente");
        }
        JSONObject ultima = null;
        for (JSONObject s : objetos("sesiones")) {
            if (s.getInt("conductor") == c.getInt("id") && (ultima == null || s.getInt("id") > ultima.getInt("id"))) {
                ultima = s;
            }
        }
        if (ultima == null || !ultima.optBoolean("abierta") || ultima.getInt("vehiculo") != d.optInt("IdVehiculo", -1)) {
            return new JSONObject().put("loginno", "Su sesión fue cerrada, ingrese nuevamente");
        }
        c.put("dispositivo", new JSONObject().put("version", d.opt("Version")).put("celuData", d.optString("CeluData")));
        if (c.optDouble("deuda", 0) > 0) {
            return new JSONObject().put("facturacion", pesos(c.getDouble("deuda")));
        }
        if (!c.optBoolean("habilitado", true)) {
            return error("Conductor no habilitado. Comuníquese con la central.");
        }
        JSONObject t = estado.getJSONObject("tarifa");
        return ok("Habilitado").put("Bajada", t.getDouble("bajada")).put("Ficha", t.getDouble("ficha"))
                .put("Metros", t.getInt("metros")).put("CostoTiempo", t.getDouble("costotiempo"))
                .put("CostoMinuto", t.getDouble("costominuto")).put("CostoPenalidad", t.getDouble("costopenalidad"))
                .put("ServiceFee", t.getDouble("servicefee")).put("CostoMinimo", t.getDouble("costominimo"));
    }

    private static JSONObject panico(JSONObject d) throws JSONException {
        JSONObject v = buscar("vehiculos", d.optInt("IdVehiculo", -1));
        if (v == null) {
            return error("Vehículo inexistente");
        }
        lista("alertas").put(new JSONObject().put("vehiculo", v.getInt("id")).put("fecha", ahora())
                .put("latitud", v.opt("latitud")).put("longitud", v.opt("longitud")));
        return ok("Alerta recibida");
    }

    private static JSONObject cambiarContrasena(JSONObject d) throws JSONException {
        JSONObject c = buscar("conductores", d.optInt("IdConductor", -1));
        if (c == null) {
            return error("Conductor inexistente");
        }
        if (!c.getString("contrasena").equals(dec(d.optString("ContrasenaAntigua")))) {
            return new JSONObject().put("contrasena", "La contraseña actual es incorrecta");
        }
        String nueva = dec(d.optString("ContrasenaNueva"));
        if (!nueva.matches("[A-Za-z0-9]{6,}")) {
            return error("La contraseña nueva debe tener 6 o más letras o números");
        }
        c.put("contrasena", nueva);
        return new JSONObject().put("ok", "Contraseña modificada");
    }

    private static JSONObject enviarMensaje(JSONObject d) throws JSONException {
        JSONObject v = buscar("vehiculos", d.optInt("IdVehiculo", -1));
        String texto = d.optString("Texto").trim();
        if (v == null || texto.isEmpty()) {
            return error(v == null ? "Vehículo inexistente" : "Mensaje vacío");
        }
        lista("mensajes").put(new JSONObject().put("id", nuevoId("mensajes")).put("vehiculo", v.getInt("id"))
                .put("texto", texto).put("fecha", ahora()).put("operador", 0));
        return ok("Mensaje enviado");
    }

    /** The vehicle's messages, newest first. */
    private static Object listadoMensajes(JSONObject d) throws JSONException {
        int v = d.optInt("IdVehiculo", -1);
        if (buscar("vehiculos", v) == null) {
            return error("Vehículo inexistente");
        }
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject m : objetos("mensajes")) {
            if (m.getInt("vehiculo") == v) {
                l.add(m);
            }
        }
        Collections.sort(l, (a, b) -> {
            int c = b.optString("fecha").compareTo(a.optString("fecha"));
            return c != 0 ? c : b.optInt("id") - a.optInt("id");
        });
        JSONArray r = new JSONArray();
        for (JSONObject m : l) {
            r.put(new JSONObject().put("id", m.getInt("id")).put("texto", enc(m.getString("texto")))
                    .put("fecha", m.getString("fecha")).put("operador", m.getInt("operador")));
        }
        return r;
    }

    private static Object predefinidos(JSONObject d) throws JSONException {
        if (buscar("vehiculos", d.optInt("IdVehiculo", -1)) == null) {
            return error("Vehículo inexistente");
        }
        JSONArray r = new JSONArray();
        JSONArray p = lista("mensajesPredefinidos");
        for (int i = 0; i < p.length(); i++) {
            r.put(new JSONObject().put("texto", enc(p.getString(i))));
        }
        return r;
    }

    /** A trip that the driver starts himself: it is under way at once, paid in cash. */
    private static JSONObject ingresarViaje(JSONObject d) throws JSONException {
        JSONObject v = buscar("vehiculos", d.optInt("IdVehiculo", -1));
        JSONObject c = buscar("conductores", d.optInt("IdConductor", -1));
        double lat = d.optDouble("LatitudOrigen"), lng = d.optDouble("LongitudOrigen");
        if (v == null || c == null) {
            return error("Vehículo o conductor inexistente");
        }
        if (dec(d.optString("DirOrigen")).trim().isEmpty() || Double.isNaN(lat) || Double.isNaN(lng)) {
            return error("Falta el origen del viaje");
        }
        boolean destino = d.has("DirDestino");
        JSONObject t = new JSONObject().put("id", nuevoId("viajes")).put("estado", "en_curso")
                .put("vehiculo", v.getInt("id")).put("conductor", c.getInt("id")).put("cercanos", new JSONArray())
                .put("dirOrigen", dec(d.getString("DirOrigen"))).put("latitudOrigen", lat).put("longitudOrigen", lng)
                .put("localidad", dec(d.optString("Localidad")))
                .put("dirDestino", destino ? dec(d.getString("DirDestino")) : "")
                .put("latitudDestino", destino ? d.optDouble("LatitudDestino", 0) : 0)
                .put("longitudDestino", destino ? d.optDouble("LongitudDestino", 0) : 0)
                .put("observaciones", "").put("pago", "efectivo")
                .put("distanciaEstimada", d.optInt("Distancia", 0)).put("tarifaEstimada", d.optDouble("Tarifa", 0));
        arrancar(t);
        lista("viajes").put(t);
        return ok("Viaje ingresado").put("id", t.getInt("id")).put("dirOrigen", d.getString("DirOrigen"));
    }

    private static JSONObject aceptarViaje(JSONObject d) throws JSONException {
        JSONObject t = buscar("viajes", d.optInt("IdViaje", -1));
        int v = d.optInt("IdVehiculo", -1);
        if (t == null || !"esperando".equals(t.optString("estado")) || t.optInt("vehiculo", -1) != v) {
            return error("El viaje ya no está disponible para este vehículo");
        }
        t.put("estado", "aceptado").put("conductor", d.optInt("IdConductor", -1)).put("aceptado", ahora());
        return ok("Viaje aceptado").put("DirOrigen", enc(t.getString("dirOrigen")))
                .put("DirDestino", enc(t.optString("dirDestino"))).put("LatitudOrigen", t.getDouble("latitudOrigen"))
                .put("LongitudOrigen", t.getDouble("longitudOrigen")).put("LatitudDestino", t.optDouble("latitudDestino", 0))
                .put("LongitudDestino", t.optDouble("longitudDestino", 0)).put("Observaciones", enc(t.optString("observaciones")));
    }

    /** The trip leaves this vehicle and waits for IdVehiculoCerca, or for nobody when it is absent. */
    private static JSONObject delegarViaje(JSONObject d) throws JSONException {
        JSONObject t = buscar("viajes", d.optInt("IdViaje", -1));
        int v = d.optInt("IdVehiculo", -1), cerca = d.optInt("IdVehiculoCerca", -1);
        String e = t == null ? "" : t.optString("estado");
        if (t == null || !(e.equals("esperando") || e.equals("aceptado")) || t.optInt("vehiculo", -1) != v) {
            return error("El viaje no está asignado a este vehículo");
        }
        if (cerca != -1 && buscar("vehiculos", cerca) == null) {
            return error("Vehículo cercano inexistente");
        }
        if (!t.has("delegaciones")) {
            t.put("delegaciones", new JSONArray());
        }
        t.getJSONArray("delegaciones").put(new JSONObject().put("vehiculo", v).put("fecha", ahora()));
        t.put("estado", "esperando").put("vehiculo", cerca == -1 ? JSONObject.NULL : (Object) cerca).remove("conductor");
        return ok(cerca == -1 ? "Viaje sin vehículo asignado" : "Viaje delegado al vehículo " + cerca);
    }

    private static JSONObject miEstado(JSONObject d) throws JSONException {
        JSONObject v = buscar("vehiculos", d.optInt("IdVehiculo", -1));
        if (v == null || !d.has("Estado")) {
            return error(v == null ? "Vehículo inexistente" : "Falta el estado");
        }
        v.put("disponible", d.optBoolean("Estado"));
        return ok(d.optBoolean("Estado") ? "Ahora está disponible" : "Ahora está no disponible");
    }

    /** ap.php (while free, with availability) and actualizar_posicion.php (while going to the passenger). */
    private static JSONObject posicion(JSONObject d, boolean ap) throws JSONException {
        JSONObject v = buscar("vehiculos", d.optInt("IdVehiculo", -1));
        double lat = d.optDouble("Latitud"), lng = d.optDouble("Longitud");
        if (v == null || Double.isNaN(lat) || Double.isNaN(lng)) {
            return error(v == null ? "Vehículo inexistente" : "Posición inválida");
        }
        v.put("latitud", lat).put("longitud", lng).put("fechaPosicion", ahora()).put("enLinea", true);
        if (ap) {
            v.put("disponible", !Boolean.parseBoolean(d.optString("NoDisponible")));
        }
        return ok("Posición registrada");
    }

    private static JSONObject salir(JSONObject d) throws JSONException {
        JSONObject v = buscar("vehiculos", d.optInt("IdVehiculo", -1));
        if (v == null) {
            return error("Vehículo inexistente");
        }
        v.put("enLinea", false).put("disponible", false);
        return ok("Hasta luego");
    }

    private static JSONObject cerrarSesion(JSONObject d) throws JSONException {
        JSONObject s = buscar("sesiones", d.optInt("IdSesion", -1));
        if (s == null || s.getInt("vehiculo") != d.optInt("IdVehiculo", -1)) {
            return error("Sesión inexistente");
        }
        s.put("abierta", false).put("fin", ahora());
        JSONObject v = buscar("vehiculos", s.getInt("vehiculo"));
        if (v != null) {
            v.put("enLinea", false).put("disponible", false);
        }
        return ok("Sesión cerrada");
    }

    private static Object eventos(JSONObject d) throws JSONException {
        String localidad = norm(dec(d.optString("Localidad")));
        if (localidad.isEmpty()) {
            return error("Localidad no indicada");
        }
        JSONArray r = new JSONArray();
        for (JSONObject e : objetos("eventos")) {
            if (norm(e.getString("localidad")).equals(localidad)) {
                r.put(new JSONObject().put("cant_personas", e.getInt("cant_personas")).put("latitud", e.getDouble("latitud"))
                        .put("longitud", e.getDouble("longitud")).put("descripcion", enc(e.getString("descripcion"))));
            }
        }
        return r;
    }

    private static JSONObject notificarLlegada(JSONObject d) throws JSONException {
        JSONObject t = buscar("viajes", d.optInt("IdViaje", -1));
        String texto = dec(d.optString("Mensaje")).trim();
        if (t == null || !(t.optString("estado").equals("aceptado") || t.optString("estado").equals("en_curso"))) {
            return error("El viaje no está en curso");
        }
        if (texto.isEmpty()) {
            return error("Mensaje vacío");
        }
        if (!t.has("mensajesPasajero")) {
            t.put("mensajesPasajero", new JSONArray());
        }
        t.getJSONArray("mensajesPasajero").put(new JSONObject().put("texto", texto).put("fecha", ahora()));
        return ok("Mensaje enviado al pasajero");
    }

    /** comenzar_viaje (-> en_curso) and pasajero_ausente (-> ausente), both from an accepted trip. */
    private static JSONObject cambiarViaje(JSONObject d, String nuevo) throws JSONException {
        JSONObject t = buscar("viajes", d.optInt("IdViaje", -1));
        if (t == null || !"aceptado".equals(t.optString("estado")) || t.optInt("vehiculo", -1) != d.optInt("IdVehiculo", -1)) {
            return error("El viaje no fue aceptado por este vehículo");
        }
        t.put("estado", nuevo);
        if (nuevo.equals("en_curso")) {
            arrancar(t);
        } else {
            t.put("fechaFin", ahora());
        }
        return ok(nuevo.equals("en_curso") ? "Viaje comenzado" : "Pasajero ausente registrado");
    }

    /** The taximeter starts at the trip's origin, at the bajada. */
    private static void arrancar(JSONObject t) throws JSONException {
        t.put("fechaIni", ahora()).put("latitud", t.getDouble("latitudOrigen")).put("longitud", t.getDouble("longitudOrigen"))
                .put("recorrido", 0.0).put("contador", 0).put("espera", 0).put("esperaMonto", 0.0)
                .put("costo", estado.getJSONObject("tarifa").getDouble("bajada"));
    }

    private static JSONObject taximetro(JSONObject d) throws JSONException {
        JSONObject t = buscar("viajes", d.optInt("IdViaje", -1));
        double lat = d.optDouble("Latitud"), lng = d.optDouble("Longitud");
        if (t == null || !"en_curso".equals(t.optString("estado")) || t.optInt("vehiculo", -1) != d.optInt("IdVehiculo", -1)) {
            return error("El viaje no está en curso para este vehículo");
        }
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            return error("Posición inválida");
        }
        JSONObject tarifa = estado.getJSONObject("tarifa");
        double bajada = positivo(d, "Bajada", tarifa.getDouble("bajada"));
        double ficha = positivo(d, "Ficha", tarifa.getDouble("ficha"));
        double metros = positivo(d, "Metros", tarifa.getDouble("metros"));
        double tramo = distancia(t.getDouble("latitud"), t.getDouble("longitud"), lat, lng);
        if (tramo < QUIETO) {
            t.put("espera", t.getInt("espera") + 1).put("esperaMonto",
                    redondear(t.getDouble("esperaMonto") + positivo(d, "Costo_empresa", tarifa.getDouble("costotiempo"))));
        } else {
            t.put("recorrido", t.getDouble("recorrido") + tramo).put("latitud", lat).put("longitud", lng);
        }
        int recorrido = (int) Math.floor(t.getDouble("recorrido"));
        t.put("costo", redondear(bajada + Math.floor(recorrido / metros) * ficha));
        int contador = t.getInt("contador");
        t.put("contador", contador + 1);
        return ok("Posición registrada").put("Recorrido", recorrido).put("Costo", t.getDouble("costo"))
                .put("Contador", contador).put("Costo_tiempo", t.getDouble("esperaMonto"))
                .put("Espera", t.getInt("espera")).put("Espera_monto", t.getDouble("esperaMonto"));
    }

    /**
     * 1003: card trip whose passenger has not confirmed yet (Solicitud, Forzar and Nonce empty);
     * 1001: charged to the card; 1002: paid in cash; 3001/3002: no such trip for this vehicle / not under way.
     */
    private static JSONObject finalizar(JSONObject d) throws JSONException {
        JSONObject t = buscar("viajes", d.optInt("IdViaje", -1));
        JSONObject det = new JSONObject();
        if (t == null || t.optInt("vehiculo", -1) != d.optInt("IdVehiculo", -1)) {
            return ok("Viaje no encontrado").put("Detalles", det.put("Status", "3001").put("error", "Viaje inexistente para este vehículo"));
        }
        String e = t.optString("estado");
        if (!e.equals("en_curso") && !e.equals("esperando_pago")) {
            return ok("Viaje no en curso").put("Detalles", det.put("Status", "3002").put("error", "El viaje está " + e));
        }
        JSONObject tarifa = estado.getJSONObject("tarifa");
        boolean tarjeta = "tarjeta".equals(t.optString("pago"));
        double bajada = tarifa.getDouble("bajada");
        double fichas = t.getDouble("costo") - bajada;
        double base = Math.max(t.getDouble("costo"), tarifa.getDouble("costominimo"));
        double espera = t.getDouble("esperaMonto");
        double peaje = numero(d, "Costo_toll"), propina = numero(d, "Propina"), descuento = 0;
        double costo = base + espera + peaje, total = costo - descuento + propina;
        String status, transaccion = "";
        if (tarjeta && d.optString("Solicitud").isEmpty() && d.optString("Forzar").isEmpty() && d.optString("Nonce").isEmpty()) {
            status = "1003";
            t.put("estado", "esperando_pago");
        } else {
            status = tarjeta ? "1001" : "1002";
            if (tarjeta) {
                transaccion = "TRX-" + (1001 + lista("cargos").length());
                lista("cargos").put(new JSONObject().put("id", transaccion).put("viaje", t.getInt("id"))
                        .put("monto", redondear(total)).put("nonce", d.optString("Nonce"))
                        .put("forzar", d.optString("Forzar")).put("fecha", ahora()));
            }
            t.put("estado", "finalizado").put("fechaFin", ahora()).put("total", redondear(total)).put("transaccion", transaccion);
        }
        int metros = (int) Math.floor(t.getDouble("recorrido"));
        det.put("Status", status).put("Fecha_ini", t.getString("fechaIni")).put("Fecha_fin", t.optString("fechaFin", ahora()))
                .put("Transaccion", transaccion).put("Costo", pesos(costo)).put("Descuento", pesos(descuento))
                .put("Total", pesos(total))
                .put("Detalles", "Viaje " + t.getInt("id") + ": " + t.getString("dirOrigen")
                        + (t.optString("dirDestino").isEmpty() ? "" : " a " + t.getString("dirDestino"))
                        + (base > t.getDouble("costo") ? " (tarifa mínima)" : ""))
                .put("Det1", "Bajada de bandera: $" + pesos(bajada))
                .put("Det2", "Recorrido " + metros + " m: $" + pesos(fichas))
                .put("Det3", "Espera (" + t.getInt("espera") + "): $" + pesos(espera))
                .put("Det4", "Peaje: $" + pesos(peaje))
                .put("Det5", "Propina: $" + pesos(propina))
                .put("Det6", "Pago: " + (tarjeta ? "tarjeta" : "efectivo"));
        return ok(status.equals("1003") ? "Esperando la confirmación del pasajero" : "Viaje finalizado").put("Detalles", det);
    }

    private static JSONObject registroGcm(JSONObject d) throws JSONException {
        String token = d.optString("IdGCM").trim();
        JSONObject v = buscar("vehiculos", d.optInt("Id", -1));
        if (token.isEmpty() || !"Vehiculo".equals(d.optString("Tipo")) || v == null) {
            return error(token.isEmpty() ? "Falta el token" : "Vehículo inexistente");
        }
        v.put("gcm", token);
        return ok("Token registrado");
    }

    // ---------------------------------------------------------------- Google's web services

    private static JSONObject geocode(JSONObject d) throws JSONException {
        JSONArray r = new JSONArray();
        // Reverse lookup here yields at most one result: the nearest address from the state's
        // direcciones list that lies within RADIO_GEOCODER (2000 m), or ZERO_RESULTS when none
        // does. Google's geocoding service, by contrast, returns several results of different
        // types (street address, locality, country and so on) for almost any point on land.
        if (d.has("latlng")) {
            double[] p = punto(d.getString("latlng"));
            if (p == null) {
                return googleError("latlng inválido");
            }
            JSONObject cerca = cercana(p[0], p[1], RADIO_GEOCODER);
            if (cerca != null) {
                r.put(resultado(cerca));
            }
        } else if (d.has("address") && !norm(d.getString("address")).isEmpty()) {
            // Forward lookup searches only the state's direcciones list. It matches whole
            // normalized street words and, when the part before the first comma ends in a number,
            // that exact house number, falling back to the street alone when nothing matches.
            // Google's service searches its own worldwide data and accepts much looser or partial
            // input, which this stub turns into ZERO_RESULTS.
            String[] partes = d.getString("address").split(",", 2);
            String calle = norm(partes[0]), lugar = partes.length > 1 ? norm(partes[1]) : "";
            Matcher m = Pattern.compile("(.+) (\\d+)").matcher(calle);
            List<JSONObject> l = m.matches() ? buscarCalle(m.group(1), Integer.parseInt(m.group(2)), lugar)
                    : new ArrayList<JSONObject>();
            if (l.isEmpty()) {
                l = buscarCalle(calle, -1, lugar);
            }
            for (JSONObject a : l) {
                r.put(resultado(a));
            }
        } else {
            return googleError("Falta address o latlng");
        }
        return new JSONObject().put("status", r.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", r);
    }

    /** Addresses whose street contains the words calle (and whose number is numero, unless -1; and whose town contains lugar). */
    private static List<JSONObject> buscarCalle(String calle, int numero, String lugar) throws JSONException {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject a : objetos("direcciones")) {
            String donde = " " + norm(a.getString("localidad") + " " + a.getString("provincia") + " " + pais(a)) + " ";
            if ((" " + norm(a.getString("calle")) + " ").contains(" " + calle + " ") && (numero == -1 || a.getInt("numero") == numero)
                    && (lugar.isEmpty() || donde.contains(" " + lugar + " "))) {
                l.add(a);
            }
        }
        return l;
    }

    private static JSONObject cercana(double lat, double lng, double radio) throws JSONException {
        JSONObject mejor = null;
        double min = radio;
        for (JSONObject a : objetos("direcciones")) {
            double dist = distancia(lat, lng, a.getDouble("lat"), a.getDouble("lng"));
            if (dist <= min) {
                min = dist;
                mejor = a;
            }
        }
        return mejor;
    }

    private static JSONObject resultado(JSONObject a) throws JSONException {
        String numero = String.valueOf(a.getInt("numero"));
        JSONArray comp = new JSONArray()
                .put(componente(numero, numero, "street_number"))
                .put(componente(a.getString("calle"), a.getString("calle"), "route"))
                .put(componente(a.getString("localidad"), a.getString("localidad"), "locality", "political"))
                .put(componente(a.getString("provincia"), a.getString("provincia"), "administrative_area_level_1", "political"))
                .put(componente(pais(a), a.optString("codigoPais", "AR"), "country", "political"));
        JSONObject lugar = new JSONObject().put("lat", a.getDouble("lat")).put("lng", a.getDouble("lng"));
        // Every result here has location_type ROOFTOP and types street_address, however it was
        // matched, while Google sets these per result, for example APPROXIMATE for a less exact
        // match. The place_id is built from the normalized formatted address, so "San Martin 100,
        // Salta, Salta, Argentina" gives "dir-san-martin-100-salta-salta-argentina", whereas
        // Google's place IDs are opaque tokens.
        return new JSONObject().put("formatted_address", formato(a)).put("address_components", comp)
                .put("geometry", new JSONObject().put("location", lugar).put("location_type", "ROOFTOP"))
                .put("place_id", "dir-" + norm(formato(a)).replace(' ', '-'))
                .put("types", new JSONArray().put("street_address"));
    }

    private static JSONObject componente(String largo, String corto, String... tipos) throws JSONException {
        JSONArray t = new JSONArray();
        for (String s : tipos) {
            t.put(s);
        }
        return new JSONObject().put("long_name", largo).put("short_name", corto).put("types", t);
    }

    private static String formato(JSONObject a) throws JSONException {
        return a.getString("calle") + " " + a.getInt("numero") + ", " + a.getString("localidad") + ", "
                + a.getString("provincia") + ", " + pais(a);
    }

    private static String pais(JSONObject a) {
        return a.optString("pais", "Argentina");
    }

    /** Routes in an L through a corner; with alternatives=true both corners, so the app picks the shorter. */
    private static JSONObject direcciones(JSONObject d) throws JSONException {
        // Origin and destination must each be "LAT,LNG", and anything else gives INVALID_REQUEST
        // with an empty routes list. Google's directions service also accepts an address or place
        // name there and geocodes it.
        double[] o = punto(d.optString("origin")), f = punto(d.optString("destination"));
        if (o == null || f == null) {
            return googleError("origin y destination deben ser LAT,LNG").put("routes", new JSONArray());
        }
        JSONArray rutas = new JSONArray();
        // Each route is at most two straight great-circle legs, from the origin to a corner and
        // from the corner to the destination, instead of a path along roads as Google's service
        // gives. The first corner keeps the origin's latitude and the destination's longitude, and
        // the second corner the reverse.
        double[][] esquinas = {{o[0], f[1]}, {f[0], o[1]}};
        // With alternatives=true this stub always returns exactly two routes, one per corner, and
        // otherwise one. Google returns as many alternatives as the road network offers, which may
        // be just one.
        for (int i = 0; i < ("true".equals(d.optString("alternatives")) ? 2 : 1); i++) {
            JSONArray pasos = new JSONArray();
            double total = 0;
            double[][] puntos = {o, esquinas[i], f};
            for (int j = 0; j < 2; j++) {
                double m = distancia(puntos[j][0], puntos[j][1], puntos[j + 1][0], puntos[j + 1][1]);
                if (m >= QUIETO || (j == 1 && pasos.length() == 0)) {
                    // Instructions are plain Spanish text naming only a compass direction, with no
                    // HTML markup and no per-step polyline. Google's steps carry HTML-formatted
                    // instructions and an encoded polyline for each step.
                    pasos.put(new JSONObject().put("start_location", latLng(puntos[j])).put("end_location", latLng(puntos[j + 1]))
                            .put("distance", medida(m)).put("duration", duracion(m)).put("travel_mode", "DRIVING")
                            .put("html_instructions", "Dirigirse hacia el " + rumbo(puntos[j], puntos[j + 1])));
                    total += m;
                }
            }
            // start_address and end_address come from the nearest listed address within 2000 m of
            // each end, or "" when there is none. Google fills them from its own geocoder for any
            // point.
            JSONObject desde = cercana(o[0], o[1], RADIO_GEOCODER), hasta = cercana(f[0], f[1], RADIO_GEOCODER);
            JSONObject tramo = new JSONObject().put("distance", medida(total)).put("duration", duracion(total))
                    .put("start_location", latLng(o)).put("end_location", latLng(f))
                    .put("start_address", desde == null ? "" : formato(desde)).put("end_address", hasta == null ? "" : formato(hasta))
                    .put("steps", pasos);
            rutas.put(new JSONObject().put("summary", "Ruta " + (i + 1)).put("legs", new JSONArray().put(tramo))
                    .put("warnings", new JSONArray()));
        }
        return new JSONObject().put("status", "OK").put("routes", rutas);
    }

    private static JSONObject latLng(double[] p) throws JSONException {
        return new JSONObject().put("lat", p[0]).put("lng", p[1]);
    }

    private static JSONObject medida(double m) throws JSONException {
        long v = Math.round(m);
        return new JSONObject().put("value", v).put("text", v < 1000 ? v + " m" : String.format(Locale.US, "%.1f km", v / 1000.0));
    }

    /** At 25 km/h, town speed. */
    private static JSONObject duracion(double m) throws JSONException {
        // Durations assume a constant 25 km/h, that is about 6.94 m/s, so 1000 m gives round(1000
        // / 6.944) = 144 s and the text "2 min" (144 / 60 = 2.4, rounded). Google derives
        // durations from road speeds instead.
        long s = Math.round(m / (25 / 3.6));
        return new JSONObject().put("value", s).put("text", (s == 0 ? 0 : Math.max(1, Math.round(s / 60.0))) + " min");
    }

    private static String rumbo(double[] a, double[] b) {
        if (Math.abs(b[0] - a[0]) >= Math.abs(b[1] - a[1])) {
            return b[0] > a[0] ? "norte" : "sur";
        }
        return b[1] > a[1] ? "este" : "oeste";
    }

    private static JSONObject googleError(String mensaje) throws JSONException {
        return new JSONObject().put("status", "INVALID_REQUEST").put("error_message", mensaje).put("results", new JSONArray());
    }

    // ---------------------------------------------------------------- helpers

    /** Great-circle distance in metres by the spherical law of cosines, as the app computes it. */
    static double distancia(double lat1, double lng1, double lat2, double lng2) {
        double a = lat1 * Math.PI / 180.0, b = lng1 * Math.PI / 180.0, c = lat2 * Math.PI / 180.0, e = lng2 * Math.PI / 180.0;
        double x = Math.sin(a) * Math.sin(c) + Math.cos(a) * Math.cos(c) * Math.cos(e - b);
        return RADIO_TIERRA * Math.acos(Math.max(-1, Math.min(1, x)));
    }

    private static double[] punto(String s) {
        String[] p = s.split(",");
        try {
            return p.length == 2 ? new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject ok(String mensaje) throws JSONException {
        return new JSONObject().put("OK", mensaje);
    }

    private static JSONObject error(String mensaje) throws JSONException {
        return new JSONObject().put("error", mensaje);
    }

    private static JSONArray lista(String k) throws JSONException {
        return estado.getJSONArray(k);
    }

    private static List<JSONObject> objetos(String k) throws JSONException {
        List<JSONObject> l = new ArrayList<JSONObject>();
        JSONArray a = lista(k);
        for (int i = 0; i < a.length(); i++) {
            l.add(a.getJSONObject(i));
        }
        return l;
    }

    private static int nuevoId(String k) throws JSONException {
        int max = 0;
        for (JSONObject o : objetos(k)) {
            max = Math.max(max, o.getInt("id"));
        }
        return max + 1;
    }

    private static double positivo(JSONObject d, String k, double defecto) {
        double v = d.optDouble(k);
        return v > 0 ? v : defecto;
    }

    private static double numero(JSONObject d, String k) {
        double v = d.optDouble(k);
        return Double.isNaN(v) ? 0 : v;
    }

    private static double redondear(double x) {
        return Math.round(x * 100) / 100.0;
    }

    private static String pesos(double x) {
        return String.format(Locale.US, "%.2f", x);
    }

    private static String placa(String s) {
        return s.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }

    /** Lower case, no accents, only letters, digits and single spaces. */
    static String norm(String s) {
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    private static String ahora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "ISO-8859-1");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Non-ASCII characters as \\uXXXX escapes (they only occur inside JSON strings). */
    private static String ascii(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return b.toString();
    }

    private static byte[] leer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
