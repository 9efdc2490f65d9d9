/*
 * Holds one offered order as public fields, with lats and lons as comma-split coordinate lists.
 * The JSON constructor and the two static parsers serve server replies, the Bundle constructor
 * serves push extras, and save and load round-trip an instance through "SolbedorPreferences" so
 * the last offer outlives the process. The three sources treat missing values differently: JSON
 * keeps the defaults, the Bundle gives nulls, and preferences use their own fallbacks. texts,
 * blocked and origin are handled differently on each path.
 */
package ar.com.solbedor.partner.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order model filled from a server JSON object, a push Bundle, or the copy saved in the shared
 * preferences file; fields not supplied keep the defaults below.
 */
public class PendingOrder {
    /**
     * These defaults survive only on the no-arg and JSON paths; the Bundle constructor overwrites
     * most of them, with null when a key is missing.
     */
    public String orderId = "";
    public String time = "";
    public String date = "";
    public String sendDate = "";
    public String notification = "";
    public String price = "";
    public String street = "";
    public String number = "";
    public String city = "";
    public String text = "";
    public Boolean taken = false;

    /**
     * Filled by splitting comma-separated text, one coordinate string per element; save joins them
     * back with commas.
     */
    public String[] lats = {};
    public String[] lons = {};

    public String origin = "";
    public String distance ="";
    public String state = "";
    public int mode = 0;
    /**
     * 35 is also load's fallback and the Bundle parse default; 1 is load's fallback for buttons.
     */
    public int duration = 35;
    public int buttons = 1;

    /**
     * Starts null. The JSON constructor sets it to a possibly empty list unless parsing stops
     * earlier, the Bundle constructor never sets it, and load replaces it only when a set is
     * stored.
     */
    public ArrayList<String> texts;
    /**
     * blocked holds the parsed object, while blockedJson holds raw text that only the Bundle
     * constructor sets and only save writes out.
     */
    public Blocked blocked = null;
    public String blockedJson;

    public PendingOrder() {
    }

    /**
     * Reads the "pedidos" array. If the key is missing or an element is not an object, it returns
     * the orders parsed so far, possibly none, and never null.
     */
    public static ArrayList<PendingOrder> parseOrders(JSONObject root) {
        ArrayList<PendingOrder> res = new ArrayList<PendingOrder>();
        try {
            JSONArray array = root.getJSONArray("pedidos");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Each element goes through the JSON constructor, which also unwraps a nested
                // "push" object.
                res.add(new PendingOrder(o));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Same as parseOrders but reads the "programados" array.
     */
    public static ArrayList<PendingOrder> parseScheduled(JSONObject root) {
        ArrayList<PendingOrder> res = new ArrayList<PendingOrder>();
        try {
            JSONArray array = root.getJSONArray("programados");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                res.add(new PendingOrder(o));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Restores the last order written by save. Keys never saved fall back to the defaults given
     * here.
     */
    public void load(Context context) {
        // Must match the file name and mode save uses; any other name would read no keys and yield
        // every fallback.
        SharedPreferences prefs = context.getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);

        orderId = prefs.getString("push.orderid", "");
        time = prefs.getString("push.time", "");
        date = prefs.getString("push.date", "");
        sendDate = prefs.getString("push.senddate", "");
        notification = prefs.getString("push.notification", "");
        price = prefs.getString("push.price", "");
        street = prefs.getString("push.street", "");
        number = prefs.getString("push.number", "");
        city = prefs.getString("push.city", "");
        text = prefs.getString("push.text", "");
        taken = prefs.getBoolean("push.taken", false);
        // An unset key yields "", and splitting "" gives a one-element array holding "", not an
        // empty array.
        lats = prefs.getString("push.lats", "").split(",");
        lons = prefs.getString("push.lons", "").split(",");

        // mode, origin, distancia and estado are stored without the "push." prefix, unlike the
        // other fields.
        buttons = prefs.getInt("push.botones", 1);
        duration = prefs.getInt("push.duracion", 35);
        mode = prefs.getInt("mode", 0);
        origin = prefs.getString("origin", "error");
        distance = prefs.getString("distancia", "");
        state = prefs.getString("estado", "");

        // Stored as a set, so order is lost and duplicates collapse. texts stays as it was when
        // the key is absent.
        Set<String> textsSet = prefs.getStringSet("push.textos", null);
        if (textsSet != null) {
            texts = new ArrayList<>();
            for (String t : textsSet) {
                if (t != null) {
                    texts.add(t);
                }
            }
        }

        // With nothing saved the empty string fails to parse and blocked stays null.
        try {
            // A stored string that fails to parse leaves blocked at its previous value, which is
            // not necessarily null, because load does not clear it first.
            JSONObject ja = new JSONObject(prefs.getString("push.blocked", ""));
            blocked = new Blocked(ja);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing key gives "error", while an empty stored value is reported as "push".
        if (origin.equals("")) {
            origin = "push";
        }
    }

    /**
     * Writes every field under the keys load reads. apply writes to disk in the background, but a
     * load right after still sees the new values.
     */
    public void save(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SolbedorPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("push.orderid", this.orderId);
        editor.putString("push.time", this.time);
        editor.putString("push.date", this.date);
        editor.putString("push.senddate", this.sendDate);
        editor.putString("push.notification", this.notification);
        editor.putString("push.price", this.price);
        editor.putString("push.street", this.street);
        editor.putString("push.number", this.number);
        editor.putString("push.city", this.city);
        editor.putString("push.text", this.text);
        editor.putBoolean("push.taken", this.taken);
        // Stored as ints to match the getInt calls in load; a stored value of any other type makes
        // getInt throw ClassCastException.
        editor.putInt("push.duracion", this.duration);
        editor.putInt("push.botones", this.buttons);
        editor.putInt("mode", this.mode);
        editor.putString("origin", origin);
        editor.putString("distancia", distance);
        editor.putString("estado", state);

        // Joins with commas, e.g. {"-34.6", "-34.7"} becomes "-34.6,-34.7". Leading empty elements
        // are dropped because the result is still "".
        String lats = "";
        for (String lat : this.lats) {
            if (lats.equalsIgnoreCase("")) {
                lats = lat;
            } else {
                lats = lats + "," + lat;
            }
        }
        String lons = "";
        for (String lon : this.lons) {
            if (lons.equalsIgnoreCase("")) {
                lons = lon;
            } else {
                lons = lons + "," + lon;
            }
        }

        // A round trip keeps empty coordinates empty: "" loads as {""}, which this loop writes
        // back as "".
        editor.putString("push.lats", lats);
        editor.putString("push.lons", lons);

        // When texts is null the key is removed, so an earlier offer's stored set is not loaded back.
        if (texts != null) {
            Set<String> textsSet = new HashSet<String>();
            textsSet.addAll(texts);
            editor.putStringSet("push.textos", textsSet);
        } else {
            editor.remove("push.textos");
        }

        // Only the Bundle constructor sets blockedJson; load parses it back into blocked.
        editor.putString("push.blocked", blockedJson);
        editor.apply();
    }

    /**
     * Assigns each field only when its key is present, so absent keys keep the field defaults and
     * no string becomes null, unlike the Bundle path.
     */
    public PendingOrder(JSONObject json) {
        // Payloads may wrap the order in a "push" object. If that value is not an object, the
        // outer object is read instead.
        if (json.has("push")) {
            try {
                json = json.getJSONObject("push");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // One try covers every field, so a type mismatch stops parsing there. Later fields keep
        // their defaults, and texts may stay null.
        try {
            if (json.has("aceptacion")) {
                orderId = json.getString("aceptacion");
            }
            if (json.has("tiempo")) {
                time = json.getString("tiempo");
            }
            if (json.has("fecha")) {
                date = json.getString("fecha");
            }
            if (json.has("fechaEnvio")) {
                sendDate = json.getString("fechaEnvio");
            }
            if (json.has("notification")) {
                notification = json.getString("notification");
            }
            if (json.has("importePartner")) {
                // The amount is read as an int and stored as text, so a fractional part is dropped
                // (12.5 becomes "12").
                price = "" + json.getInt("importePartner");
            }
            if (json.has("calle")) {
                street = json.getString("calle");
            }
            if (json.has("numero")) {
                number = json.getString("numero");
            }
            if (json.has("localidad")) {
                city = json.getString("localidad");
            }
            if (json.has("texto")) {
                text = json.getString("texto");
            }
            if (json.has("tomado")) {
                taken = json.getBoolean("tomado");
            }
            if (json.has("latitud")) {
                // For example, "-34.6,-34.7" gives two elements. String.split drops trailing empty
                // strings, so "a,b," gives {"a","b"}, while "" still gives {""}.
                lats = json.getString("latitud").split(",");
            }
            if (json.has("longitud")) {
                lons = json.getString("longitud").split(",");
            }
            if (json.has("duracion")) {
                // A value getInt cannot read as a number throws and ends parsing for every field
                // after it.
                duration = json.getInt("duracion");
            }
            if (json.has("botones")) {
                buttons = json.getInt("botones");
            }
            if (json.has("mode")) {
                mode = json.getInt("mode");
            }
            if (json.has("distancia")) {
                distance = json.getString("distancia");
            }
            if (json.has("estado")) {
                state = json.getString("estado");
            }

            JSONArray textsArray = null;
            if (json.has("textos")) {
                textsArray = json.getJSONArray("textos");
            }
            // Set to an empty list even when "textos" is absent, so after a full parse texts is
            // never null.
            texts = new ArrayList<String>();
            if (textsArray != null) {
                for (int i = 0; i < textsArray.length(); i++) {
                    String val = textsArray.getString(i);
                    // Keeps array order and duplicates; those are lost only after a trip through
                    // save and load.
                    texts.add(val);
                }
            }

            if (json.has("blocked")) {
                // A "blocked" value that is not an object throws here and is only logged, leaving
                // blocked null.
                blocked = new Blocked(json.getJSONObject("blocked"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing keys make these fields null rather than "". latitud and longitud must be present
     * because split is called on them directly.
     */
    public PendingOrder(Bundle extras) {
        // getString also returns null for a key holding a non-String value. origin is never set
        // here and stays "", which save stores and load then reports as "push".
        orderId = extras.getString("aceptacion");
        time = extras.getString("tiempo");
        date = extras.getString("fecha");
        sendDate = extras.getString("fechaEnvio");
        notification = extras.getString("notification");
        // Kept as the raw extra text, not truncated the way the JSON path's getInt is, so "12.5"
        // stays "12.5".
        price = extras.getString("importePartner");
        street = extras.getString("calle");
        number = extras.getString("numero");
        city = extras.getString("localidad");
        distance = extras.getString("distancia");
        text = extras.getString("texto");
        state = extras.getString("estado");
        lats = extras.getString("latitud").split(",");
        lons = extras.getString("longitud").split(",");

        String dur = extras.getString("duracion");
        if (dur != null) {
            // An absent duracion keeps 35, and a non-numeric one also gives 35.
            duration = parseIntOrDefault(dur, 35);
        }
        // Always overwritten, so an absent or non-numeric mode gives 0, the same as the field
        // default; " 2 " gives 2 after trimming.
        mode = parseIntOrDefault(extras.getString("mode"), 0);
        String buttons_str = extras.getString("botones");
        if (buttons_str != null) {
            // An absent botones keeps 1, but a non-numeric value gives 0.
            buttons = parseIntOrDefault(buttons_str, 0);
        }

        // Kept as raw text for save. blocked itself is not built here.
        blockedJson = extras.getString("blocked");
    }

    // Parses a bundle value as an int, falling back to the default when it is missing or not a number.
    private static int parseIntOrDefault(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // trim lets padded values such as " 3 " parse as 3, while "3.0" or "" still fall back
            // to the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

}
