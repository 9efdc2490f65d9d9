/*
 * Reads four boolean keys of a JSON object in a fixed order. The first key that throws is caught
 * and printed, and the keys after it are skipped.
 */
package ar.com.solbedor.partner.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Badges implements Serializable {
    public Badges(JSONObject json) {
        try{
            json.getBoolean("firsttimer");
            json.getBoolean("doingdeliveries");
            json.getBoolean("diddeliveries");
            json.getBoolean("alot");
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
