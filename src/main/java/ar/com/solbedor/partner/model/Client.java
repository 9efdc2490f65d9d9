/*
 * Extracts the phone number from a client JSON object, optionally nested under "cliente".
 */
package ar.com.solbedor.partner.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Client {
    public String phone;

    public Client() {

    }

    /**
     * Keys are read in order inside one try. If an earlier read such as cuentaCorriente throws,
     * telefono is skipped and phone keeps its previous value. If the "cliente" unwrap fails, the
     * outer object is read instead.
     */
    public void updateFromJson(JSONObject json) {
        if (json.has("cliente")) {
            try {
                json = json.getJSONObject("cliente");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        try {
            if (json.has("nombre")) {
                json.getString("nombre");
            }
            if (json.has("email")) {
                json.getString("email");
            }
            if (json.has("cuentaCorriente")) {
                json.getBoolean("cuentaCorriente");
            }
            if (json.has("telefono")) {
                phone = json.getString("telefono");
            }
            if (json.has("id")) {
                json.getString("id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
