/*
 * Holds app settings read from the JSON string stored under config.json in SolbedorPreferences.
 * load reads that string and passes it to applyConfig. applyConfig keeps the whole object in
 * config and copies pretomar and cancelations from it, or from its nested config object. save
 * writes config back as text.
 */
package ar.com.solbedor.partner.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInitializer {
    public boolean preTake = false;
    public JSONObject config;
    public String cancelations[] = new String[0];
    public boolean loaded = false;

    public static AppInitializer load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);
        AppInitializer i = new AppInitializer();
        String jsonString = preferences.getString("config.json", "");
        // An empty stored string means nothing was saved, so the defaults are returned.
        if (!jsonString.equalsIgnoreCase("")) {
            try {
                i.applyConfig(new JSONObject(jsonString));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return i;
    }

    public JSONObject getConfig() {
        return this.config;
    }

    public void save(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // config must be set first; on a fresh instance it is null, and toString throws
        // NullPointerException.
        editor.putString("config.json", getConfig().toString());
        editor.apply();
    }

    public void applyConfig(JSONObject json) {
        // config keeps the outer object and the unwrapped one is only read. For example,
        // {"config":{"pretomar":true}} leaves config as that whole object and sets preTake to
        // true.
        config = json;
        if (json.has("config")) {
            try {
                json = json.getJSONObject("config");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            if (json.has("firmas")) {
                json.getBoolean("firmas");
            }
            if (json.has("pretomar")) {
                preTake = json.getBoolean("pretomar");
            }
            if (json.has("cancelations")) {
                JSONArray reasons = json.getJSONArray("cancelations");
                cancelations = new String[reasons.length()];
                for (int i = 0, k = reasons.length(); i < k; ++i) {
                    try {
                        // An element that fails stays null in the array, and the loop carries on.
                        cancelations[i] = reasons.getString(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only when nothing above threw, so a bad pretomar or cancelations value
            // leaves loaded false.
            loaded = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public AppInitializer() {

    }
}
