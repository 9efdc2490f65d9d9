/*
 * Every operation goes through the whole stored list. load parses the array into SignatureStore
 * objects, and save or removeFirst change that list in memory. saveAll then rewrites the full
 * array. toJson and updateFromJson use the same key names, so an entry reads back with the fields
 * it was saved with.
 */
package ar.com.solbedor.partner.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queue of pending signatures, persisted as a JSON array string under "firmas" in
 * SolbedorPreferences. save appends to the end, and removeFirst drops the oldest entry.
 */
public class SignatureStore {

    public String orderId = "";
    public String destinationId = "";
    public String signer = "";
    public String image = "";
    public String dni = "";
    public String reason = "";
    public String type = "";

    private static String KEY = "firmas";

    public SignatureStore() {
    }

    public static ArrayList<SignatureStore> load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);
        // When nothing is stored, the default is an empty string. new JSONArray then throws, and
        // the silent catch returns an empty list.
        String stringData = preferences.getString(KEY, "");
        ArrayList<SignatureStore> stores = new ArrayList<>();
        // If an element fails partway through, the entries parsed before it are kept and the rest
        // are dropped from the result.
        try {
            JSONArray array = new JSONArray(stringData);
            for (int i = 0; i < array.length(); i++) {
                JSONObject payload = array.getJSONObject(i);
                SignatureStore store = new SignatureStore(payload);
                stores.add(store);
            }
        } catch (Exception e) {

        }
        return stores;
    }

    /**
     * Returns the stored array text as is, or an empty string when nothing was saved.
     */
    public static String loadJson(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);
        return preferences.getString(KEY, "");
    }


    public static void removeFirst(Context context) {

        ArrayList<SignatureStore> stores = load(context);
        // An empty or unreadable store returns without writing, so the stored text is left
        // untouched.
        if (stores.size() == 0) return;

        stores.remove(0);
        // This is load, modify, then rewrite, and it is not atomic with other callers doing the
        // same. Two overlapping calls can each drop the same oldest entry.
        saveAll(stores, context);
    }

    /**
     * Replaces the whole stored array. apply writes asynchronously, so a load right after it still
     * sees the new value through the same SharedPreferences.
     */
    private static void saveAll(ArrayList<SignatureStore> stores, Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        JSONArray array = new JSONArray();
        for (SignatureStore store : stores) {
            JSONObject json = store.toJson();
            array.put(json);
        }

        editor.putString(KEY, array.toString());
        editor.apply();
    }

    public JSONObject toJson() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("orderId", orderId);
            payload.put("destinoId", destinationId);
            payload.put("firmante", signer);
            payload.put("imagen", image);
            payload.put("dni", dni);
            payload.put("motivo", reason);
            payload.put("tipo", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * Appends this entry after the existing ones. Each call reads and rewrites the full list, so
     * its cost grows with the queue length.
     */
    public void save(Context context) {
        ArrayList<SignatureStore> stores = load(context);
        stores.add(this);
        saveAll(stores, context);
    }

    /**
     * Only keys that are present overwrite fields. A read that throws is silently ignored and
     * stops the keys after it, which keep their previous values.
     */
    public void updateFromJson(JSONObject json) {
        try {
            if (json.has("orderId")) {
                orderId = json.getString("orderId");
            }
            if (json.has("destinoId")) {
                destinationId = json.getString("destinoId");
            }
            if (json.has("firmante")) {
                signer = json.getString("firmante");
            }
            if (json.has("imagen")) {
                image = json.getString("imagen");
            }
            if (json.has("dni")) {
                dni = json.getString("dni");
            }
            if (json.has("motivo")) {
                reason = json.getString("motivo");
            }
            if (json.has("tipo")) {
                type = json.getString("tipo");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds an entry from a payload in the format written by toJson.
     */
    public SignatureStore(JSONObject json) {
        updateFromJson(json);
    }
}
