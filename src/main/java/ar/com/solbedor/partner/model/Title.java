/*
 * Holds one display title under a lookup name, both read as strings from a single JSON object;
 * failures are only logged, so a Title is always built, even from an empty object.
 */
package ar.com.solbedor.partner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of "titles" in the text configuration reply, keyed by name like Dialog.
 */
public class Title {

    public String name;
    public String title;

    /**
     * Each key is read in its own try, so a missing key leaves only that field null.
     */
    public Title(JSONObject json) {
        try {
            name = json.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            title = json.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
