/*
 * Reads a dialog's name, description and button labels from a JSON object.
 */
package ar.com.solbedor.partner.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Dialog {

    public String name;
    public String description;
    public String no;
    public String yes;
    
    public Dialog(JSONObject json) {
        try {
            name = json.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each key has its own try. A missing key leaves only its own field null and does not stop
        // the keys after it.
        try {
            json.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            description = json.getString("description");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            yes = json.getString("yes");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            no = json.getString("no");
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
}
