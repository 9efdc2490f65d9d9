/*
 * Reads an optional title and message from a JSON object. A missing title stays null and a missing
 * message stays empty. If reading the title throws, the message is not read.
 */
package ar.com.solbedor.partner.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Blocked {
    public String title;
    public String message = "";

    public Blocked(JSONObject json) {
        try {
            if (json.has("title")) {
                title = json.getString("title");
            }
            if (json.has("message")) {
                message = json.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
