/*
 * Turns a JSON response's feedbacks array into Feedback objects, each with text, a date, a numeric
 * rating and a rating string made of star icon markers.
 */
package ar.com.solbedor.partner.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feedback {
    public String text;
    public int starCount;
    public String stars;
    public String date;

    /**
     * A JSON error stops parsing and returns the entries built so far, which may be an empty list.
     */
    public static ArrayList<Feedback> parseList(JSONObject root) {
        ArrayList<Feedback> feedbacks = new ArrayList<Feedback>();
        try {
            JSONArray array = root.getJSONArray("feedbacks");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Feedback f = new Feedback();
                f.parse(o);
                feedbacks.add(f);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return feedbacks;
    }

    /**
     * Absent keys keep their defaults, so a missing stars key yields five empty-star markers.
     */
    private void parse(JSONObject json) {
        try {
            if (json.has("feedback")) {
                text = json.getString("feedback");
            }
            if (json.has("stars")) {
                starCount = json.getInt("stars");
            }
            if (json.has("date")) {
                date = json.getString("date");
            }
        } catch (Exception e) {}

        // Fills five slots: a starCount of 3 gives three {fa-star} markers, then two {fa-star-o},
        // each followed by a space.
        stars = "";
        for (int k = 0; k < starCount; k++) {
            stars += "{fa-star} ";
        }
        for (int k = starCount; k < 5; k++) {
            stars += "{fa-star-o} ";
        }
    }
}
