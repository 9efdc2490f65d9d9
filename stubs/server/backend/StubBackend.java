// Stand-in for the app's backend server, which can't be had here: an in-memory HTTP/JSON server for tests and runs.
// Alone: java -cp <android-all jar> stubs/server/backend/StubBackend.java [port]   (run from the project folder)
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is the seed (seed.json) held in memory and changed by requests. Orders carry "estado"
 * (Disponible, Programado, En curso, Finalizado, Cancelado), "partner" (its taker) and "ofrecido"
 * (partners it is offered to). Replies are built from that state in the shapes the app's models read.
 */
public class StubBackend {
    // Keys the replies copy from a stored partner and order (what Partner and Order read)
    private static final String[] PARTNER = {"id", "nombre", "email", "foto", "activo", "pretomador", "cbu", "cuit",
            "birthday", "phone", "bank", "bankIsCC", "mpEmail", "payByMP", "deliveryBox", "habilitado", "scan",
            "crossdock", "libreta", "vehiculos", "others", "badges", "referral"};
    private static final String[] ORDER = {"id", "friendly", "distancia", "fecha", "estado", "puerta", "importe",
            "importePartner", "cobrado", "destinos", "adicionales", "cliente", "preguntaCancel", "subtotal", "importeSub"};
    private static final String[] OFFER = {"texto", "tiempo", "fechaEnvio", "importePartner", "estado", "duracion",
            "botones", "mode"};
    private static final String ID = "([^/]+)";
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final HttpServer server;
    private final JSONObject st;
    private String[] g = {};

    /** An error reply: status code and message. */
    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private StubBackend(HttpServer server, JSONObject seed) {
        this.server = server;
        this.st = seed;
    }

    public static StubBackend start(int port) throws IOException, JSONException {
        System.setProperty("java.awt.headless", "true");
        InputStream in = StubBackend.class.getResourceAsStream("seed.json");
        String seed = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
                : Files.readString(Path.of("stubs/server/backend/seed.json"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubBackend backend = new StubBackend(server, new JSONObject(seed));
        server.createContext("/", backend::handle);
        server.start();
        return backend;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JSONObject state() {
        return st;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    private void handle(HttpExchange ex) throws IOException {
        String req = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        Object r;
        int code = 200;
        try {
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                r = route(req, raw.isBlank() ? new JSONObject() : new JSONObject(raw), ex.getRequestHeaders().getFirst("partner"));
            }
        } catch (Fail f) {
            code = f.code;
            r = "{\"message\":" + JSONObject.quote(f.getMessage()) + "}";
        } catch (Exception e) {
            // a body that is not JSON or lacks an object the app always sends
            code = e instanceof JSONException ? 400 : 500;
            if (code == 500) e.printStackTrace();
            r = "{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] out = r instanceof byte[] ? (byte[]) r : r.toString().getBytes(StandardCharsets.UTF_8);
        System.out.println(req + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", r instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** One dispatch on "METHOD /path"; hp is the "partner" header. */
    private Object route(String req, JSONObject b, String hp) throws Exception {
        if (is(req, "POST /logins/partner")) return login(b);
        if (is(req, "POST /signup/partner")) return signUp(b);
        if (is(req, "POST /1/partner/reset")) return reset(b);
        if (is(req, "POST /partner/start")) return start(partner(pid(b, hp)), b);
        if (is(req, "POST /partner/(conectar|desconectar)")) return connect(partner(pid(b, hp)), g[1].equals("conectar"), b);
        if (is(req, "POST /partner/pedidos")) return list(pid(b, hp), "Finalizado");
        if (is(req, "POST /partner/pedidos/activos")) return list(pid(b, hp), "En curso");
        if (is(req, "POST /partner/pedido")) return status(pid(b, hp), b);
        if (is(req, "POST /partner/aceptar")) return accept(pid(b, hp), b);
        if (is(req, "POST /partner/agendar")) return schedule(pid(b, hp), b);
        if (is(req, "POST /partner/ignorar")) return ignore(pid(b, hp), b);
        if (is(req, "POST /partner/cancelar")) return cancel(pid(b, hp), b);
        if (is(req, "POST /partner/destino")) return deliver(pid(b, hp), b);
        if (is(req, "POST /partner/confirmar")) return comment(hp, b);
        if (is(req, "POST /partner/tag/info")) return new JSONObject().put("info", tag(b).getString("info"));
        if (is(req, "POST /partners/location")) return location(partner(pid(b, hp)), b);
        if (is(req, "POST /partners/status")) return record(partner(pid(b, hp)), "reporte", b);
        if (is(req, "POST /partners/registrar")) return record(partner(pid(b, hp)), "token", b.optString("regId"));
        if (is(req, "GET /1/order/" + ID + "/map")) return map(order(g[1]));
        if (is(req, "GET /1/order/" + ID + "/push/" + ID)) return offer(order(g[1]), partner(g[2]).getString("id"));
        if (is(req, "GET /1/partner/" + ID + "/config")) return new JSONObject().put("config", st.get("config"));
        if (is(req, "GET /1/partner/" + ID + "/app/textConfig")) return texts();
        if (is(req, "GET /1/partner/" + ID + "/logout")) return record(partner(g[1]), "sesion", false);
        if (is(req, "GET /1/partner/" + ID + "/profile")) return partnerReply(partner(g[1]));
        if (is(req, "POST /1/partner/" + ID + "/profile")) return saveProfile(partner(g[1]), b);
        if (is(req, "GET /1/partner/" + ID + "/feedback")) return feedback(partner(g[1]));
        if (is(req, "GET /1/partner/" + ID + "/aceptacion/" + ID + "/open")) return opened(partner(g[1]), order(g[2]));
        if (is(req, "GET /0/partner/" + ID + "/next")) return next(partner(g[1]));
        if (is(req, "GET /1/partner/" + ID + "/next/" + ID)) return onMyWay(partner(g[1]), g[2]);
        if (is(req, "POST /1/partner/" + ID + "/event/(.+)")) return event(partner(g[1]), g[2], b);
        if (is(req, "GET /1/partner/" + ID + "/destinos/")) return destinations(partner(g[1]));
        if (is(req, "GET /1/partner/" + ID + "/welcome")) return welcome(partner(g[1]));
        if (is(req, "GET /0/partner/" + ID + "/advance")) return advance(partner(g[1]));
        if (is(req, "POST /1/partner/" + ID + "/crossdock")) return scan(partner(g[1]), "crossdock", b);
        if (is(req, "POST /1/partner/" + ID + "/mercadolibre/start")) return scan(partner(g[1]), "rutas", b);
        if (is(req, "POST /1/partner/" + ID + "/mercadolibre/check")) return check(partner(g[1]), b);
        throw new Fail(404, "No existe " + req);
    }

    private boolean is(String req, String regex) {
        Matcher m = Pattern.compile(regex).matcher(req);
        if (!m.matches()) return false;
        g = new String[m.groupCount() + 1];
        for (int i = 0; i < g.length; i++) g[i] = m.group(i);
        return true;
    }

    // ---- log-in, accounts, profile

    private JSONObject login(JSONObject b) throws JSONException {
        JSONObject p = byEmail(b.optString("email"));
        if (p == null || !p.optString("password").equals(b.optString("password"))) {
            throw new Fail(401, "Usuario y/o contraseña incorrecta");
        }
        return partnerReply(p.put("sesion", true));
    }

    private JSONObject signUp(JSONObject b) throws JSONException {
        // no "localidad": the form's locality list is chosen per tenant URL and none matches, so it comes empty
        for (String k : new String[]{"nombre", "email", "pass", "dni", "telfo"}) {
            if (b.optString(k).isEmpty()) throw new Fail(406, "Debe completar todos los campos");
        }
        if (byEmail(b.getString("email")) != null) throw new Fail(409, "Ya existe una cuenta con ese email");
        JSONArray partners = st.getJSONArray("partners");
        JSONObject p = new JSONObject(b.toString()).put("id", "p-" + (1001 + partners.length()))
                .put("habilitado", false).put("activo", false).put("sesion", true);
        p.put("password", p.remove("pass")).put("phone", p.remove("telfo"));
        partners.put(p);
        return partnerReply(p);
    }

    private JSONObject reset(JSONObject b) throws JSONException {
        JSONObject p = byEmail(b.optString("email"));
        if (p == null) throw new Fail(404, "No hay una cuenta con ese email");
        // Only a time is stamped; no email goes out here, though the reply says one was sent.
        p.put("reset", now());
        return new JSONObject().put("alert", "Te enviamos un email a " + p.getString("email") + " para restablecer tu contraseña");
    }

    private JSONObject connect(JSONObject p, boolean on, JSONObject b) throws JSONException {
        p.put("activo", on).remove("desconectadoHasta");
        if (!on) p.put("desconectadoHasta", ISO.format(Instant.now().plusSeconds(3600L * b.optInt("tiempo"))));
        return partnerReply(p);
    }

    /** The profile form sends snake_case keys; the stored partner keeps the keys Partner reads. */
    private JSONObject saveProfile(JSONObject p, JSONObject b) throws JSONException {
        String[][] keys = {{"cbu", "cbu"}, {"cuit", "cuit"}, {"phone", "phone"}, {"bank", "bank"}, {"birthday", "birthday"},
                {"libreta", "libreta"}, {"bank_is_cc", "bankIsCC"}, {"mp_mail", "mpEmail"}, {"pay_by_mp", "payByMP"},
                {"delivery_box", "deliveryBox"}, {"picture", "foto"}};
        for (String[] k : keys) if (b.has(k[0])) p.put(k[1], b.get(k[0]));
        // Items come back with their values only (an empty list when the app has none):
        // the stored items keep their names, types and layout
        for (String k : new String[]{"vehiculos", "others"}) {
            JSONArray sent = b.optJSONArray(k), kept = p.optJSONArray(k);
            for (int i = 0; sent != null && kept != null && i < Math.min(sent.length(), kept.length()); i++) {
                for (String v : new String[]{"value", "sValue"}) {
                    if (sent.getJSONObject(i).has(v)) kept.getJSONObject(i).put(v, sent.getJSONObject(i).get(v));
                }
            }
        }
        return new JSONObject();
    }

    private JSONObject feedback(JSONObject p) throws JSONException {
        JSONArray f = p.optJSONArray("feedbacks");
        return new JSONObject().put("feedbacks", f != null ? f : new JSONArray());
    }

    private JSONObject texts() throws JSONException {
        return new JSONObject().put("response", new JSONObject().put("dialogs", st.get("dialogs")).put("titles", new JSONArray()));
    }

    private JSONObject welcome(JSONObject p) throws JSONException {
        return new JSONObject(st.getJSONObject("bienvenida").toString()).put("emailTxt", "Te escribimos a " + p.optString("email"))
                .put("forzarupdate", p.optInt("version", st.optInt("versionMinima")) < st.optInt("versionMinima"));
    }

    // ---- home screen, offers and orders

    private JSONObject start(JSONObject p, JSONObject b) throws JSONException {
        p.put("version", b.optInt("version"));
        if (!p.optBoolean("habilitado")) throw new Fail(302, "Cuenta no habilitada");
        String id = p.getString("id");
        JSONObject r = partnerReply(p);
        if (b.optInt("version") < st.optInt("versionMinima")) r.put("forzarupdate", true);
        else if (b.optInt("version") < st.optInt("versionSugerida")) r.put("update", "Hay una versión nueva de la app");
        JSONArray questions = p.optJSONArray("preguntas");
        r.put("avisos", st.get("avisos")).put("pedidos", offers(id, false)).put("programados", offers(id, true))
                .put("preguntas", questions != null ? questions : new JSONArray());
        List<JSONObject> active = orders(id, "En curso");
        if (!active.isEmpty()) r.put("pedido", orderView(active.get(0)));
        return r;
    }

    private JSONObject list(String id, String estado) throws JSONException {
        partner(id);
        JSONArray r = new JSONArray();
        for (JSONObject o : orders(id, estado)) r.put(orderView(o));
        return new JSONObject().put("pedidos", r);
    }

    private JSONObject status(String id, JSONObject b) throws JSONException {
        partner(id);
        return new JSONObject().put("pedido", orderView(mine(order(b.getJSONObject("pedido").optString("id")), id)));
    }

    private JSONObject accept(String id, JSONObject b) throws JSONException {
        partner(id);
        JSONObject o = order(b.getJSONObject("aceptacion").optString("id"));
        String estado = o.getString("estado"), owner = o.optString("partner");
        if (estado.equals("Cancelado")) return new JSONObject().put("cancelado", true);
        if (estado.equals("Finalizado") || !owner.isEmpty() && !owner.equals(id)) return new JSONObject().put("tomado", true);
        o.put("partner", id).put("estado", "En curso").put("aceptado", new JSONObject().put("origin", b.optString("origin"))
                .put("wifi", b.optBoolean("wifi")).put("fecha", now()));
        return new JSONObject().put("pedido", orderView(o));
    }

    private JSONObject schedule(String id, JSONObject b) throws JSONException {
        partner(id);
        JSONObject o = order(b.getJSONObject("aceptacion").optString("id"));
        String owner = o.optString("partner");
        if (!o.getString("estado").equals("Programado") || !owner.isEmpty() && !owner.equals(id)) {
            throw new Fail(409, "El viaje ya fue tomado");
        }
        o.put("partner", id);
        return new JSONObject();
    }

    private JSONObject ignore(String id, JSONObject b) throws JSONException {
        partner(id);
        drop(order(b.getJSONObject("aceptacion").optString("id")).optJSONArray("ofrecido"), id);
        return new JSONObject();
    }

    /** The partner drops the order: it is offered again to the others. */
    private JSONObject cancel(String id, JSONObject b) throws JSONException {
        partner(id);
        JSONObject o = mine(order(b.getJSONObject("pedido").optString("id")), id);
        if (o.getString("estado").equals("Finalizado")) throw new Fail(409, "El pedido ya finalizó");
        st.append("cancelaciones", new JSONObject().put("partner", id).put("pedido", o.getString("id"))
                .put("motivo", b.optString("motivo")).put("fecha", now()));
        o.remove("partner");
        if (o.getString("estado").equals("En curso")) o.put("estado", "Disponible");
        drop(o.optJSONArray("ofrecido"), id);
        return new JSONObject();
    }

    private JSONObject opened(JSONObject p, JSONObject o) throws JSONException {
        o.append("vistoPor", p.getString("id"));
        return new JSONObject();
    }

    private JSONObject next(JSONObject p) throws JSONException {
        JSONArray offers = offers(p.getString("id"), false);
        return offers.length() > 0 ? offers.getJSONObject(0) : new JSONObject();
    }

    /** A location fix may bring an offer not yet pushed to this partner, when connected and free. */
    private JSONObject location(JSONObject p, JSONObject b) throws JSONException {
        String id = p.getString("id");
        p.put("ubicacion", new JSONObject().put("latitud", b.opt("latitud")).put("longitud", b.opt("longitud")).put("fecha", now()));
        if (!p.optBoolean("activo") || !orders(id, "En curso").isEmpty()) return new JSONObject();
        JSONArray offers = offers(id, false);
        for (int i = 0; i < offers.length(); i++) {
            String oid = offers.getJSONObject(i).getString("aceptacion");
            if (!has(p.optJSONArray("notificados"), oid)) {
                p.append("notificados", oid);
                return new JSONObject().put("push", offers.getJSONObject(i));
            }
        }
        return new JSONObject();
    }

    // ---- on the route: destinations, deliveries, answers

    private JSONObject destinations(JSONObject p) throws JSONException {
        JSONArray ds = new JSONArray();
        int amount = 0, km = 0;
        for (JSONObject o : orders(p.getString("id"), "En curso")) {
            amount += o.optInt("importePartner");
            km += o.optInt("distancia");
            for (JSONObject d : objs(orderView(o).optJSONArray("destinos"))) ds.put(d);
        }
        return new JSONObject().put("response", new JSONObject().put("importePartner", "" + amount)
                .put("distanciaTotal", km + " km").put("destinos", ds));
    }

    private JSONObject onMyWay(JSONObject p, String destId) throws JSONException {
        for (JSONObject o : orders(p.getString("id"), "En curso")) {
            for (JSONObject d : objs(o.optJSONArray("destinos"))) {
                if (!d.getString("id").equals(destId)) continue;
                if (d.optString("estado").equals("Pendiente")) d.put("estado", "En camino");
                return new JSONObject();
            }
        }
        throw new Fail(404, "Destino inexistente");
    }

    /** Signature, photo or cancel reason for one destination; the last one closes the order. */
    private JSONObject deliver(String id, JSONObject b) throws JSONException {
        partner(id);
        JSONObject x = b.getJSONObject("pedido"), o = mine(order(x.optString("id")), id), d = null;
        for (JSONObject e : objs(o.optJSONArray("destinos"))) if (e.getString("id").equals(x.optString("destino"))) d = e;
        if (d == null) throw new Fail(404, "Destino inexistente");
        String tipo = b.optString("tipo"), motivo = x.optString("motivo");
        JSONObject rec = new JSONObject(x.toString()).put("partner", id).put("tipo", tipo).put("fecha", now());
        st.append("entregas", rec.put("pedido", rec.remove("id")));
        if (tipo.equals("PICTURE")) return msg("Foto recibida");
        d.put("estado", motivo.isEmpty() ? "Entregado" : "cancelado").put("delivered", motivo.isEmpty());
        if (!x.optString("firma").isEmpty()) d.put("firma", true);
        if (pending(o) < 0 && o.getString("estado").equals("En curso")) {
            o.put("estado", "Finalizado").put("fecha", now());
            return msg("Pedido finalizado");
        }
        return msg(motivo.isEmpty() ? "Entrega registrada" : "Motivo registrado");
    }

    /** An answer in a question tree; a home question whose tree holds the endpoint is answered. */
    private JSONObject event(JSONObject p, String tipo, JSONObject b) throws JSONException {
        st.append("eventos", new JSONObject(b.toString()).put("partner", p.getString("id")).put("tipo", tipo).put("fecha", now()));
        JSONArray q = p.optJSONArray("preguntas");
        for (int i = q == null ? -1 : q.length() - 1; i >= 0; i--) {
            if (q.get(i).toString().contains("\"endpoint\":" + JSONObject.quote(tipo))) q.remove(i);
        }
        JSONObject r = st.getJSONObject("respuestas").optJSONObject(tipo);
        return r != null ? new JSONObject(r.toString()) : msg("Registramos tu respuesta");
    }

    private JSONObject comment(String id, JSONObject b) throws JSONException {
        partner(id);
        st.append("comentarios", new JSONObject().put("partner", id).put("texto", b.optString("id")).put("fecha", now()));
        return msg("Comentario recibido");
    }

    // ---- money and labels

    private JSONObject advance(JSONObject p) throws JSONException {
        int total = 0;
        for (JSONObject o : orders(p.getString("id"), "Finalizado")) {
            if (o.optBoolean("cobrado") || o.optBoolean("adelantado")) continue;
            total += o.optInt("importePartner");
            // Orders are only flagged and the total logged; no money is moved, whatever the reply
            // promises.
            o.put("adelantado", true);
        }
        if (total == 0) return msg("No tenés saldo disponible para adelantar");
        st.append("adelantos", new JSONObject().put("partner", p.getString("id")).put("importe", total).put("fecha", now()));
        return msg("Solicitaste un adelanto de $" + total + ". Se acreditará en 48 hs.");
    }

    private JSONObject tag(JSONObject b) throws JSONException {
        JSONObject t = st.getJSONObject("etiquetas").optJSONObject(b.optString("tag"));
        if (t == null) throw new Fail(404, "Etiqueta desconocida");
        return t;
    }

    /** A batch of scanned labels: crossdock pickup or a new route. */
    private JSONObject scan(JSONObject p, String key, JSONObject b) throws JSONException {
        JSONArray tags = b.optJSONArray("tags");
        int n = tags != null ? tags.length() : 0;
        // The labels are only logged: no pickup or route is built, and the reply only counts them.
        st.append(key, new JSONObject().put("partner", p.getString("id")).put("tags", tags).put("fecha", now()));
        return key.equals("crossdock") ? msg("Pickup iniciado: " + n + " paquetes")
                : new JSONObject().put("observaciones", "Ruta creada con " + n + " envíos");
    }

    private JSONObject check(JSONObject p, JSONObject b) throws JSONException {
        JSONObject o = order(tag(b).getString("pedido"));
        if (!p.getString("id").equals(o.optString("partner")) || !o.getString("estado").equals("En curso")) {
            throw new Fail(409, "El paquete no pertenece a tu ruta");
        }
        return msg("Paquete " + b.optString("tag") + " pertenece a tu ruta");
    }

    private JSONObject record(JSONObject p, String key, Object value) throws JSONException {
        p.put(key, value instanceof JSONObject ? new JSONObject(value.toString()).put("fecha", now()) : value);
        return new JSONObject();
    }

    /** Static map: the order's destinations as pins joined by its path, on a plain street grid. */
    private byte[] map(JSONObject o) throws IOException, JSONException {
        List<JSONObject> ds = objs(o.optJSONArray("destinos"));
        int w = 600, h = 300, n = ds.size();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D gr = img.createGraphics();
        gr.setColor(new Color(0xEDE9E0));
        gr.fillRect(0, 0, w, h);
        gr.setColor(Color.WHITE);
        for (int i = 20; i < w; i += 60) gr.fillRect(i, 0, 8, h);
        for (int i = 20; i < h; i += 60) gr.fillRect(0, i, w, 8);
        double laMin = 90, laMax = -90, loMin = 180, loMax = -180;
        for (JSONObject d : ds) {
            laMin = Math.min(laMin, d.getDouble("latitud"));
            laMax = Math.max(laMax, d.getDouble("latitud"));
            loMin = Math.min(loMin, d.getDouble("longitud"));
            loMax = Math.max(loMax, d.getDouble("longitud"));
        }
        int[] xs = new int[n], ys = new int[n];
        for (int i = 0; i < n; i++) {
            xs[i] = 40 + (int) ((ds.get(i).getDouble("longitud") - loMin) / Math.max(loMax - loMin, 1e-9) * (w - 80));
            ys[i] = h - 40 - (int) ((ds.get(i).getDouble("latitud") - laMin) / Math.max(laMax - laMin, 1e-9) * (h - 80));
        }
        gr.setColor(new Color(0x3B78D8));
        gr.setStroke(new BasicStroke(4));
        gr.drawPolyline(xs, ys, n);
        gr.setColor(new Color(0xD0342C));
        for (int i = 0; i < n; i++) gr.fillOval(xs[i] - 9, ys[i] - 9, 18, 18);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- views of the state in the shapes the app reads

    /** Partner (under "partner"), with "orders" and "stars" counted from the state. */
    private JSONObject partnerReply(JSONObject p) throws JSONException {
        List<JSONObject> fb = objs(p.optJSONArray("feedbacks"));
        double sum = 0;
        for (JSONObject f : fb) sum += f.optInt("stars");
        JSONObject v = new JSONObject(p, PARTNER).put("orders", orders(p.getString("id"), "Finalizado").size())
                .put("stars", fb.isEmpty() ? 0 : Math.round(sum * 10 / fb.size()) / 10.0);
        // the item lists come even when empty: the profile's save reads "others"
        for (String k : new String[]{"vehiculos", "others"}) if (!v.has(k)) v.put(k, new JSONArray());
        return new JSONObject().put("partner", v);
    }

    /** Order: a copy with the flags and the current destination index computed from "estado". */
    private JSONObject orderView(JSONObject o) throws JSONException {
        JSONObject v = new JSONObject(new JSONObject(o.toString()), ORDER);
        for (JSONObject d : objs(v.optJSONArray("destinos"))) {
            String e = d.optString("estado");
            d.put("pedidoId", o.getString("id")).put("activo", !e.equals("Entregado") && !e.equals("cancelado"));
        }
        String estado = o.getString("estado");
        return v.put("activo", estado.equals("En curso")).put("cancelado", estado.equals("Cancelado")).put("tomado", false)
                .put("index", Math.max(pending(o), 0));
    }

    /** PendingOrder as seen by partner id: coordinates as comma lists, mode 2 once they scheduled it. */
    private JSONObject offer(JSONObject o, String id) throws JSONException {
        List<String> la = new ArrayList<>(), lo = new ArrayList<>();
        JSONArray textos = new JSONArray();
        List<JSONObject> ds = objs(o.optJSONArray("destinos"));
        for (JSONObject d : ds) {
            la.add("" + d.getDouble("latitud"));
            lo.add("" + d.getDouble("longitud"));
            textos.put(d.optString("calle") + " " + d.optString("numero") + ", " + d.optString("localidad"));
        }
        JSONObject first = ds.isEmpty() ? new JSONObject() : ds.get(0);
        String owner = o.optString("partner");
        JSONObject v = new JSONObject(o, OFFER).put("aceptacion", o.getString("id")).put("distancia", "" + o.optInt("distancia"))
                .put("calle", first.optString("calle")).put("numero", first.optString("numero"))
                .put("localidad", first.optString("localidad")).put("latitud", String.join(",", la))
                .put("longitud", String.join(",", lo)).put("textos", textos).put("tomado", !owner.isEmpty() && !owner.equals(id));
        if (owner.equals(id) && o.getString("estado").equals("Programado")) v.put("mode", 2);
        return v;
    }

    /** Offers open to id: "Disponible" ones, or "Programado" ones (also those id scheduled). */
    private JSONArray offers(String id, boolean scheduled) throws JSONException {
        JSONArray r = new JSONArray();
        for (JSONObject o : objs(st.getJSONArray("pedidos"))) {
            String owner = o.optString("partner");
            boolean offered = owner.isEmpty() && has(o.optJSONArray("ofrecido"), id);
            if (o.getString("estado").equals(scheduled ? "Programado" : "Disponible") && (offered || scheduled && owner.equals(id))) {
                r.put(offer(o, id));
            }
        }
        return r;
    }

    // ---- lookups

    private static String pid(JSONObject b, String header) {
        Object p = b.opt("partner");
        return p instanceof JSONObject ? ((JSONObject) p).optString("id") : p instanceof String ? (String) p : header;
    }

    private JSONObject partner(String id) throws JSONException {
        for (JSONObject p : objs(st.getJSONArray("partners"))) if (p.getString("id").equals(id)) return p;
        throw new Fail(404, "Partner inexistente");
    }

    private JSONObject byEmail(String email) throws JSONException {
        for (JSONObject p : objs(st.getJSONArray("partners"))) if (p.optString("email").equalsIgnoreCase(email)) return p;
        return null;
    }

    private JSONObject order(String id) throws JSONException {
        for (JSONObject o : objs(st.getJSONArray("pedidos"))) if (o.getString("id").equals(id)) return o;
        throw new Fail(404, "Pedido inexistente");
    }

    private static JSONObject mine(JSONObject o, String id) {
        if (!id.equals(o.optString("partner"))) throw new Fail(409, "El pedido no es tuyo");
        return o;
    }

    private List<JSONObject> orders(String id, String estado) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject o : objs(st.getJSONArray("pedidos"))) {
            if (id.equals(o.optString("partner")) && o.getString("estado").equals(estado)) r.add(o);
        }
        return r;
    }

    /** Index of the first destination neither delivered nor cancelled, or -1. */
    private static int pending(JSONObject o) {
        List<JSONObject> ds = objs(o.optJSONArray("destinos"));
        for (int i = 0; i < ds.size(); i++) {
            String e = ds.get(i).optString("estado");
            if (!e.equals("Entregado") && !e.equals("cancelado")) return i;
        }
        return -1;
    }

    private static List<JSONObject> objs(JSONArray a) {
        List<JSONObject> r = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) r.add(a.optJSONObject(i));
        return r;
    }

    private static boolean has(JSONArray a, String v) {
        for (int i = 0; a != null && i < a.length(); i++) if (v.equals(a.optString(i))) return true;
        return false;
    }

    private static void drop(JSONArray a, String v) {
        for (int i = a == null ? -1 : a.length() - 1; i >= 0; i--) if (v.equals(a.optString(i))) a.remove(i);
    }

    private static JSONObject msg(String text) throws JSONException {
        return new JSONObject().put("message", text);
    }

    private static String now() {
        return ISO.format(Instant.now());
    }
}
