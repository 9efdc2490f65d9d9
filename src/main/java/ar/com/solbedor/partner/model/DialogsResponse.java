/*
 * Parses a response that holds two arrays, dialogs and titles, into two lists. It builds each
 * element with Dialog or Title.
 */
package ar.com.solbedor.partner.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogsResponse {
    public ArrayList<Dialog> dialogs = new ArrayList<>();
    public ArrayList<Title> titles= new ArrayList<>();

    public DialogsResponse() { }

    /**
     * A missing "response" object, or "dialogs" or "titles" array, leaves that list empty.
     */
    public DialogsResponse(JSONObject json) {
        // Stays empty when there is no "response" object, so both lookups below fail and the lists
        // stay empty.
        JSONObject response = new JSONObject();
        try {
            response = json.getJSONObject("response");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray jsonDialogs = null;
        try {
            jsonDialogs = response.getJSONArray("dialogs");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray jsonTitles = null;
        try {
            jsonTitles = response.getJSONArray("titles");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonDialogs != null) {
            for(int i = 0; i < jsonDialogs.length(); i++) {
                // An element that is not a JSON object is still added, as null. This keeps list
                // positions aligned with the array indexes; for example, a bad entry at index 1
                // gives dialogs.get(1) == null.
                Dialog dialog = null;
                try {
                    JSONObject jsonDialog = jsonDialogs.getJSONObject(i);
                    dialog = new Dialog(jsonDialog);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialogs.add(dialog);
            }
        }


        if (jsonTitles != null) {
            for(int i = 0; i < jsonTitles.length(); i++) {
                Title title = null;
                try {
                    JSONObject jsonTitle = jsonTitles.getJSONObject(i);
                    title = new Title(jsonTitle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                titles.add(title);
            }
        }
    }
}
