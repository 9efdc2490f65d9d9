/*
 * Reads the avisos array of a server response into Notice objects, one per array element, copying
 * each optional key only when it is present. Every element is parsed in its own try, so a bad
 * element is dropped while the ones around it survive.
 */
package ar.com.solbedor.partner.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain holder of a notice's display fields. parseList leaves any field whose key is missing at
 * null, or at 0 for mode.
 */
public class Notice {
    public String icon;
    public String title;
    public String text;
    public String detail;
    public String sentDate;
    public String imageUrl;
    public String clickAction;
    public String clickMeta;
    public String status;
    public int mode;

    public PendingOrder pendingOrder;

    public Question question;

    public Blocked blockedInfo;

    public Notice () {

    }

    /**
     * Builds notices from the "avisos" array. A missing or non-array value yields an empty list,
     * never null. detail, mode and question are not filled here.
     */
    public static ArrayList<Notice> parseList(JSONObject j) {

        // Stays null when avisos is absent or is not an array, which leads to the early empty
        // return below.
        JSONArray jlist = null;
        if (j.has("avisos")){
            try {
                jlist = j.getJSONArray("avisos");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ArrayList<Notice> result = new ArrayList<Notice>();

        if (jlist == null) {
            return result;
        }

        for (int i = 0; i < jlist.length(); i++) {
            // The try wraps one element. If element 2 is not an object, or its blocked value is
            // not an object, only that notice is skipped; elements 0, 1 and 3 onward are still
            // added.
            try {

                Notice n = new Notice();
                JSONObject json = jlist.getJSONObject(i);

                if (json.has("icon")) {
                    n.icon = json.getString("icon");
                }
                if (json.has("text")) {
                    n.text = json.getString("text");
                }
                if (json.has("title")) {
                    n.title = json.getString("title");
                }
                if (json.has("click_action")) {
                    n.clickAction = json.getString("click_action");
                }
                if (json.has("click_meta")) {
                    n.clickMeta = json.getString("click_meta");
                }

                if (json.has("fechaEnvio")) {
                    n.sentDate = json.getString("fechaEnvio");
                }
                if (json.has("imageUrl")) {
                    n.imageUrl = json.getString("imageUrl");
                }

                if (json.has("estado")) {
                    n.status = json.getString("estado");
                }

                // An absent blocked key leaves blockedInfo null.
                if (json.has("blocked")) {
                    n.blockedInfo = new Blocked(json.getJSONObject("blocked"));
                }

                // This parser never fills pendingOrder.
                n.pendingOrder = null;

                result.add(n);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

}
