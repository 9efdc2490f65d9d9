/*
 * Address entry with a status, tag and description, read from and written back to JSON objects
 * that use the same four keys.
 */
package ar.com.solbedor.partner.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressStatus implements Serializable {

    public String status;
    public String address;
    public String tag;
    public String description;


    /**
     * Missing keys leave the field null; if a read throws, the remaining fields stay null and the
     * error is discarded.
     */
    public AddressStatus(JSONObject json) {
        try {
            if (json.has("status")) {
                status = json.getString("status");
            }
            if (json.has("address")) {
                address = json.getString("address");
            }
            if (json.has("tag")) {
                tag = json.getString("tag");
            }
            if (json.has("description")) {
                description = json.getString("description");
            }
        } catch (Exception e) {

        }
    }

    /**
     * With org.json, putting a null value removes the key, so null fields are left out of the
     * result.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            json.put("address", address);
            json.put("tag", tag);
            json.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}
