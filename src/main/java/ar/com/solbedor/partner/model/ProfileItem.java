/*
 * Holds one profile entry parsed from JSON.
 */
package ar.com.solbedor.partner.model;

import org.json.JSONObject;

public class ProfileItem {
    public boolean value;
    public boolean leftSpace;
    public String sValue;
    public String code;
    public String name;
    public String type = "";

    /**
     * Fills fields from the keys that are present and returns this, so it can be chained after new
     * ProfileItem(). The first read that throws is caught and stops the keys after it. Fields not
     * reached keep their current values, and type keeps its empty default.
     */
    public ProfileItem parse(JSONObject json) {
        try {
            if (json.has("value")) {
                value = json.getBoolean("value");
            }
            if (json.has("leftSpace")) {
                leftSpace = json.getBoolean("leftSpace");
            }
            if (json.has("sValue")) {
                sValue = json.getString("sValue");
            }

            if (json.has("name")) {
                name = json.getString("name");
            }
            if (json.has("code")) {
                code = json.getString("code");
            }
            if (json.has("type")) {
                type = json.getString("type");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }
}
