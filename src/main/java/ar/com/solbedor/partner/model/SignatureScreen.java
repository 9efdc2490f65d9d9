/*
 * Reads the firma, nombre and dni flags of a JSON object when present. The first read that throws
 * is caught and printed, and the rest are skipped.
 */
package ar.com.solbedor.partner.model;

import org.json.JSONObject;

public class SignatureScreen {
    public SignatureScreen(JSONObject json) {
        try {
            if (json.has("firma")) {
                json.getBoolean("firma");
            }
            if (json.has("nombre")) {
                json.getBoolean("nombre");
            }
            if (json.has("dni")) {
                json.getBoolean("dni");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
