/*
 * Keeps the partner's profile, settings and counters: it loads them from SolbedorPreferences,
 * merges server JSON into them and saves them back. load reads each field under its static key,
 * parses the stored vehicle and other-item arrays into ProfileItem lists, and keeps the raw array
 * and badge strings. updateFromJson copies only the keys present in a response, in groups that
 * each stop at the first type error, and refreshes both the parsed lists and the raw strings. save
 * writes the same keys that load reads, with the raw strings standing in for the lists, so a load
 * after a save rebuilds the lists from those strings.
 */
package ar.com.solbedor.partner.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Partner profile kept in the SolbedorPreferences file. load and save mirror each other key by key,
 * and updateFromJson merges in a server response.
 */
public class Partner {
    public String partnerId = "";
    public String name = "";
    public String email = "";
    public String phone = "";
    /**
     * Held as a double but stored as a float, so saving rounds it. Near 34 degrees, one float step
     * is about 3.8e-6 degrees.
     */
    public double latitude = 0.0;
    public double longitude = 0.0;
    public float accuracy = 0;
    public String photo = "";
    public String regId = "";
    public String cuit = "";
    public String cbu = "";
    public String bank = "";
    public String birthday = "";
    public boolean bankIsCc = false;
    public String mpEmail = "";
    public boolean deliveryBox = false;
    public boolean libreta = false;
    public boolean payByMp = false;
    public boolean scan = false;
    public boolean crossdock = false;
    public int orders = 0;
    public float stars = 0;
    public boolean active = false;
    public boolean pretomador = false;
    public ArrayList<ProfileItem> vehicles = new ArrayList<>();
    /**
     * Unlike vehicles, this starts null. It stays null after load or an update unless an others
     * array was parsed.
     */
    public ArrayList<ProfileItem> others;
    public String referral = "";

    /**
     * Raw JSON text of the vehicle, other-item and badge data. save writes these to preferences in
     * place of the parsed objects.
     */
    public String vehiclesJson;
    public String othersJson;
    public String badgesJson;

    /**
     * Preference key names. load and save must use the same key for a field, or a value written by
     * one is not found by the other.
     */
    private static String idKey = "partner.id";
    private static String nameKey = "partner.name";
    private static String birthdayKey = "partner.birthday";
    private static String phoneKey = "partner.phone";
    private static String emailKey  = "partner.email";
    private static String photoKey  = "partner.photo";
    private static String accuracyKey  = "partner.accurancy";
    private static String longitudeKey = "partner.long";
    private static String latitudeKey = "partner.lat";
    private static String regIdKey = "partner.regid";
    private static String activeKey  = "partner.activo";
    private static String pretomadorKey  = "partner.pretomador";
    private static String mpEmailKey  = "partner.mpemail";
    private static String cbuKey  =  "partner.cbu";
    private static String cuitKey  = "partner.cuit";
    private static String bankKey  = "partner.bank";
    private static String bankIsCcKey  = "partner.bankiscc";
    private static String ordersKey  = "partner.orders";
    private static String starsKey  = "partner.stars";
    private static String deliveryBoxKey  = "partner.deliverybox";
    private static String payByMpKey  = "partner.paybymp";
    private static String scanKey  = "partner.scan";
    private static String crossdockKey  = "partner.crossdock";
    private static String libretaKey  = "partner.libreta";
    private static String vehiclesKey = "partner.vehiculos";
    private static String othersKey = "partner.others";
    private static String badgesKey = "partner.badges";
    private static String referralKey = "partner.referral";

    public Partner() {

    }

    /**
     * Builds a fresh Partner from preferences. Missing keys give empty strings, 0 or false.
     */
    public static Partner load(Context c){
        SharedPreferences sp = c.getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);
        Partner partner = new Partner();
        partner.partnerId = sp.getString(idKey,"");

        // An empty id falls back to partnerId in the SOLBEDOR_SHARED_PREFERENCE file, so an id
        // stored only there is still found.
        if (partner.partnerId.equalsIgnoreCase("")){
            SharedPreferences tmpSP = c.getSharedPreferences("SOLBEDOR_SHARED_PREFERENCE", Context.MODE_PRIVATE);
            partner.partnerId = tmpSP.getString("partnerId","");
        }

        partner.name = sp.getString(nameKey,"");
        partner.birthday = sp.getString(birthdayKey, "");
        partner.phone = sp.getString(phoneKey,"");
        partner.email = sp.getString(emailKey, "");
        partner.photo = sp.getString(photoKey, "");
        // Coordinates are read back as floats and widened to double.
        partner.longitude = sp.getFloat(longitudeKey, 0);
        partner.latitude = sp.getFloat(latitudeKey, 0);
        partner.accuracy = sp.getFloat(accuracyKey, 0);
        partner.regId = sp.getString(regIdKey, "");
        partner.active = sp.getBoolean(activeKey, false);
        partner.pretomador = sp.getBoolean(pretomadorKey, false);
        partner.cbu = sp.getString(cbuKey, "");
        partner.cuit = sp.getString(cuitKey, "");
        partner.bank = sp.getString(bankKey, "");
        partner.mpEmail = sp.getString(mpEmailKey, "");
        // orders is stored as an int and stars as a float, and save uses the matching putInt and
        // putFloat. Reading a key with a different type than it was stored with throws.
        partner.orders = sp.getInt(ordersKey, 0);
        partner.stars = sp.getFloat(starsKey, 0);

        partner.bankIsCc = sp.getBoolean(bankIsCcKey,false);
        partner.deliveryBox = sp.getBoolean(deliveryBoxKey,false);
        partner.payByMp = sp.getBoolean(payByMpKey,false);
        partner.scan = sp.getBoolean(scanKey,false);
        partner.crossdock = sp.getBoolean(crossdockKey,false);
        partner.libreta = sp.getBoolean(libretaKey,false);
        partner.referral = sp.getString(referralKey,"");


        JSONArray jlist = null;
        try {
            // When no vehicles were stored, the empty default is not valid JSON. The exception is
            // logged and vehicles stays an empty list.
            jlist = new JSONArray(sp.getString(vehiclesKey,""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jlist != null) {
            for (int i = 0; i < jlist.length(); i++) {
                ProfileItem vi = new ProfileItem();
                // An element that is not an object still adds a fresh ProfileItem, so the list
                // length matches the stored array.
                try {
                    vi.parse(jlist.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                partner.vehicles.add(vi);
            }
        }

        jlist = null;
        try {
            jlist = new JSONArray(sp.getString(othersKey,""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // others gets a list only when the stored string parses; otherwise it keeps its null
        // default.
        if (jlist != null) {
            partner.others = new ArrayList<>();
            for (int i = 0; i < jlist.length(); i++) {
                ProfileItem vi = new ProfileItem();
                try {
                    vi.parse(jlist.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                partner.others.add(vi);
            }
        }

        // The raw strings are kept, so a save without a server update in between stores them again.
        partner.vehiclesJson = sp.getString(vehiclesKey, null);
        partner.othersJson = sp.getString(othersKey, null);
        partner.badgesJson = sp.getString(badgesKey, null);

        JSONObject j = null;
        try {
            j = new JSONObject(sp.getString(badgesKey,""));
            Badges b = new Badges(j);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return partner;
    }

    /**
     * Accepts either the profile itself or a wrapper holding it under partner. regId, latitude,
     * longitude and accuracy are never read here, so they keep their current values.
     */
    public void updateFromJson(JSONObject json) {

        JSONObject j = json;

        if (j.has("partner")) {
            try {
                j = j.getJSONObject("partner");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            if (j.has("nombre")) {
                this.name = j.getString("nombre");
            }
            // name is read after nombre, so when both are present name wins.
            if (j.has("name")) {
                this.name = j.getString("name");
            }
            if (j.has("id")) {
                this.partnerId = j.getString("id");
            }
            if (j.has("foto")) {
                this.photo = j.getString("foto");
            }
            if (j.has("email")) {
                this.email = j.getString("email");
            }
            if (j.has("activo")) {
                this.active = j.getBoolean("activo");
            }
            if (j.has("pretomador")){
                this.pretomador = j.getBoolean("pretomador");
            }

            if (j.has("cbu")) {
                this.cbu = j.getString("cbu");
            }
            if (j.has("cuit")) {
                this.cuit = j.getString("cuit");
            }
            if (j.has("birthday")) {
                this.birthday = j.getString("birthday");
            }
            if (j.has("phone")) {
                this.phone = j.getString("phone");
            }

            if (j.has("bank")) {
                this.bank = j.getString("bank");
            }
            if (j.has("bankIsCC")) {
                this.bankIsCc = j.getBoolean("bankIsCC");
            }
            if (j.has("mpEmail")) {
                this.mpEmail = j.getString("mpEmail");
            }
            if (j.has("payByMP")) {
                this.payByMp = j.getBoolean("payByMP");
            }
        } catch (JSONException e) {
            // A type mismatch in this first group returns at once, so deliveryBox, counters,
            // lists, badges and referral are not updated.
            e.printStackTrace();
            return;
        }

        // deliveryBox and libreta each sit in their own try, so a bad value there is logged and
        // the update carries on.
        try {
            if (j.has("deliveryBox")){
                this.deliveryBox = j.getBoolean("deliveryBox");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // orders and stars share a try with scan and crossdock, so a non-numeric orders value
            // returns before those flags are read.
            if (j.has("orders")) {
                this.orders = j.getInt("orders");
            }
            if (j.has("stars")) {
                // The double is narrowed to float, so 4.87 is kept as the nearest float value.
                this.stars = (float) j.getDouble("stars");
            }
            if (j.has("habilitado")) {
                // read but not stored
                j.getBoolean("habilitado");
            }

            if (j.has("scan")) {
                this.scan = j.getBoolean("scan");
            }

            if (j.has("crossdock")) {
                this.crossdock = j.getBoolean("crossdock");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        try {
            if (j.has("libreta")) {
                this.libreta = j.getBoolean("libreta");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Raw arrays are kept in vehiclesJson and othersJson, and badges in badgesJson, for save.
        // The parsed lists are replaced only when their key is present.
        try {
            JSONArray jlist = null;
            JSONArray jlistOthers = null;

            // Each array is read twice, once for parsing and once for its text. vehiclesJson and
            // othersJson therefore change whenever their keys are present, even if a later element
            // fails to parse.
            if (j.has("vehiculos")) {
                jlist = j.getJSONArray("vehiculos");
            }
            if (j.has("vehiculos")) {
                this.vehiclesJson = j.getJSONArray("vehiculos").toString();
            }
            if (j.has("others")) {
                jlistOthers = j.getJSONArray("others");
            }
            if (j.has("others")) {
                this.othersJson = j.getJSONArray("others").toString();
            }

            if (jlistOthers != null) {
                this.others = new ArrayList<>();
            }

            // vehicles is cleared and refilled in place. Unlike in load, an element that is not an
            // object aborts the loop: the items read so far stay, and others, badges and referral
            // are skipped.
            if (jlist != null) {
                vehicles.clear();
                for (int i = 0; i < jlist.length(); i++) {
                    ProfileItem vi = new ProfileItem();
                    vi.parse(jlist.getJSONObject(i));
                    vehicles.add(vi);
                }
            }
            if (jlistOthers != null) {

                others.clear();
                for (int i = 0; i < jlistOthers.length(); i++) {
                    ProfileItem vi = new ProfileItem();
                    vi.parse(jlistOthers.getJSONObject(i));
                    others.add(vi);
                }
            }

            // badgesJson is updated only after the Badges constructor returns. If that constructor
            // throws a JSONException, the old string stays.
            if (j.has("badges")) {
                Badges b = new Badges(j.getJSONObject("badges"));
                this.badgesJson = j.getJSONObject("badges").toString();
            }

            if (j.has("referral")) {
                this.referral = j.getString("referral");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every field that load reads, under the same keys, then applies the edit
     * asynchronously. A null vehiclesJson, othersJson or badgesJson removes that key, as
     * SharedPreferences does for null strings, so the next load finds no stored list.
     */
    public void save(Context c){

        SharedPreferences sp = c.getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString(idKey, this.partnerId);
        e.putString(nameKey, this.name);
        e.putString(birthdayKey, this.birthday);
        e.putString(phoneKey, this.phone);
        e.putString(photoKey, this.photo);
        e.putString(emailKey, this.email);
        // Latitude and longitude are narrowed to float here, the only form load reads back.
        e.putFloat(longitudeKey, (float) this.longitude);
        e.putFloat(latitudeKey, (float) this.latitude);
        e.putFloat(accuracyKey, this.accuracy);
        e.putString(regIdKey, this.regId);
        e.putBoolean(activeKey, this.active);
        e.putBoolean(pretomadorKey, this.pretomador);
        e.putString(cuitKey, this.cuit);
        e.putString(cbuKey, this.cbu);
        e.putString(bankKey, this.bank);
        e.putString(mpEmailKey, this.mpEmail);
        e.putBoolean(bankIsCcKey, this.bankIsCc);
        e.putFloat(starsKey, this.stars);
        e.putInt(ordersKey, this.orders);
        e.putBoolean(deliveryBoxKey, this.deliveryBox);
        e.putBoolean(payByMpKey, this.payByMp);
        e.putBoolean(scanKey, this.scan);
        e.putBoolean(crossdockKey, this.crossdock);
        e.putBoolean(libretaKey, this.libreta);
        e.putString(vehiclesKey, this.vehiclesJson);
        e.putString(othersKey, this.othersJson);
        e.putString(badgesKey, this.badgesJson);
        e.putString(referralKey, this.referral);

        e.apply();
    }
}
