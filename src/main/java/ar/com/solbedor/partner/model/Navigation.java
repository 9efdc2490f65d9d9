/*
 * Turns a server route response into the destination list, partner import and total distance held
 * on the shared PartnerManager routeData, and keeps the raw body so it can be written to
 * SolbedorPreferences. save writes routeData.response under savedNavigation, and restore parses
 * that string back through applyResponse, so save has something to write only after applyResponse
 * has run on routeData.
 */
package ar.com.solbedor.partner.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ar.com.solbedor.partner.api.PartnerManager;

public class Navigation {

    public JSONObject response;
    public ArrayList<Destination> destinations = new ArrayList<>();
    public String partnerImport;
    public String totalDistance;


    /**
     * Parsed values go to PartnerManager's routeData, while body is stored in this.response. body
     * is stored even when it has no response object; in that case the catch leaves response null
     * and all parsing is skipped.
     */
    public void applyResponse(JSONObject body, Context c) {

        PartnerManager pm = PartnerManager.getInstance(c);
        JSONObject response = null;
        try {
            response = body.getJSONObject("response");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (response != null) {
            try {
                // Destinations are cleared before reading, so a missing destinos array leaves the
                // list empty. If the third element fails to parse, the first two stay in the list
                // and the rest are dropped.
                pm.routeData.destinations.clear();
                JSONArray dest = response.getJSONArray("destinos");
                for (int i = 0; i < dest.length(); i++) {
                    JSONObject d = dest.getJSONObject(i);
                    Destination ruta = new Destination(d);
                    pm.routeData.destinations.add(ruta);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // When a key is absent, the previous value of partnerImport or totalDistance is
                // kept.
                if (response.has("importePartner")) {
                    pm.routeData.partnerImport = response.getString("importePartner");
                }
                if (response.has("distanciaTotal")) {
                    pm.routeData.totalDistance = response.getString("distanciaTotal");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.response = body;
    }

    public static void save(Context c){
        PartnerManager pm = PartnerManager.getInstance(c);
        SharedPreferences sp = c.getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString("savedNavigation", pm.routeData.response.toString());
        e.apply();
    }

    public static void restore(Context c){

        PartnerManager pm = PartnerManager.getInstance(c);
        SharedPreferences sp = c.getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);

        try {
            // With nothing saved, the empty default string does not parse. The exception is only
            // logged and routeData is left as it was.
            JSONObject saved = new JSONObject(sp.getString("savedNavigation",""));
            pm.routeData.applyResponse(saved, c);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
