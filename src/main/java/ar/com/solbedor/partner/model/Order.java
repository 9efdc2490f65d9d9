/*
 * Models an order as read from server JSON and stored locally. parseOrders and load both build an
 * empty Order and fill it through updateFromJson. That method unwraps an optional pedido object
 * and copies only the keys present, so other fields keep their defaults. toJson writes a subset of
 * those keys back under the same names, and save stores that JSON plus the id for load to read
 * back. Keys that toJson does not write, such as friendly, cobrado, cliente and adicionales, come
 * back as defaults after a save and load.
 */
package ar.com.solbedor.partner.model;

import android.content.Context;
import android.content.SharedPreferences;

import ar.com.solbedor.partner.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order as sent by the server. save and load persist it to SolbedorPreferences through toJson and
 * updateFromJson.
 */
public class Order {

    public String id = "";
    public String state = "";
    public ArrayList<Destination> destinations = new ArrayList<>();
    public ArrayList<Extra> extras = new ArrayList<>();
    public Client client = new Client();
    public Boolean active = false;
    public Boolean quote = false;
    public String date = "";
    public int distance = 0;
    public Boolean door = false;
    public Boolean cancelled = false;
    public Boolean taken = false;
    public Integer amount = 0;
    public Integer partnerAmount = 0;
    public String friendlyId = "";
    public String subtotal = "";
    public Integer subtotalAmount = 0;
    public Boolean paid = false;
    public Question cancelQuestion;

    /**
     * Carried to and from the index key; it stays 0 when the JSON has none.
     */
    public int index = 0;

    /**
     * All elements are read in one try. A missing pedidos key gives an empty list, and a failure
     * on element 3 returns only the orders built from elements 0 to 2.
     */
    public static ArrayList<Order> parseOrders(JSONObject response) {

        ArrayList<Order> orders = new ArrayList<>();

        try {
            JSONArray pedidosArray = response.getJSONArray("pedidos");
            for (int i = 0; i < pedidosArray.length(); i++) {
                JSONObject po = pedidosArray.getJSONObject(i);

                Order order = new Order();
                order.updateFromJson(po);

                orders.add(order);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orders;
    }

    public static Order load(Context c) {

        SharedPreferences sp = c.getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);
        Order order = new Order();
        // The id is read from its own key first. A stored JSON that has an id key then overwrites
        // it during updateFromJson.
        order.id = sp.getString("idPedido","");

        String poString = sp.getString("pedido.json","");
        JSONObject po = null;

        // An empty stored string means nothing was saved, so the order keeps its defaults apart
        // from the id.
        if (!poString.equalsIgnoreCase("")){
            try {
                po = new JSONObject(poString);
                order.updateFromJson(po);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return order;
    }

    public Order() {
    }

    /**
     * Values are written under the same keys updateFromJson reads, so the result can be fed back
     * into it. Destinations are written through each Destination's own toJson.
     */
    public JSONObject toJson(){
        JSONObject json = new JSONObject();

        try {

            json.put("id", id);
            json.put("activo", active);
            json.put("cotizacion", quote);
            json.put("distancia", distance);
            json.put("fecha", date);
            json.put("estado", state);

            json.put("index", index);

            json.put("tomado", taken);
            json.put("cancelado", cancelled);
            json.put("importePartner", partnerAmount);
            json.put("importe", amount);
            json.put("puerta", door);

            json.put("subtotal", subtotal);
            json.put("importeSub", subtotalAmount);

            JSONArray destinationsJson = new JSONArray();

            for (Destination d : destinations){
                destinationsJson.put(d.toJson());
            }

            json.put("destinos",destinationsJson);

        } catch (JSONException e){
            e.printStackTrace();
        }

        return json;
    }

    public void save(Context c){

        SharedPreferences sp = c.getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString("idPedido", this.id);
        // apply writes asynchronously. The id is also stored on its own, so load has it even when
        // the JSON part fails to parse.
        e.putString("pedido.json", toJson().toString());
        e.apply();
    }

    public void updateFromJson(JSONObject json) {
        JSONObject j = json;

        // Accepts either the order itself or a wrapper holding it under pedido. If pedido is not
        // an object, the outer object is read instead.
        if (j.has("pedido")) {
            try {
                j = j.getJSONObject("pedido");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
         // Pin icons by destination position: 62 entries running a to z twice, then b to k.
         // Destination 0 gets pina, destination 25 gets pinz, and destination 26 wraps to pina
         // again.
         int[] r = {R.mipmap.pina, R.mipmap.pinb, R.mipmap.pinc, R.mipmap.pind, R.mipmap.pine, R.mipmap.pinf, R.mipmap.ping, R.mipmap.pinh, R.mipmap.pini, R.mipmap.pinj,
                 R.mipmap.pink, R.mipmap.pinl, R.mipmap.pinm, R.mipmap.pinn, R.mipmap.pino, R.mipmap.pinp, R.mipmap.pinq, R.mipmap.pinr, R.mipmap.pins, R.mipmap.pint,
                 R.mipmap.pinu,R.mipmap.pinv,R.mipmap.pinw, R.mipmap.pinx, R.mipmap.piny, R.mipmap.pinz,
                 R.mipmap.pina, R.mipmap.pinb, R.mipmap.pinc, R.mipmap.pind, R.mipmap.pine, R.mipmap.pinf, R.mipmap.ping, R.mipmap.pinh, R.mipmap.pini, R.mipmap.pinj,
                 R.mipmap.pink, R.mipmap.pinl, R.mipmap.pinm, R.mipmap.pinn, R.mipmap.pino, R.mipmap.pinp, R.mipmap.pinq, R.mipmap.pinr, R.mipmap.pins, R.mipmap.pint,
                 R.mipmap.pinu,R.mipmap.pinv,R.mipmap.pinw, R.mipmap.pinx, R.mipmap.piny, R.mipmap.pinz,
                 R.mipmap.pinb, R.mipmap.pinc, R.mipmap.pind, R.mipmap.pine, R.mipmap.pinf, R.mipmap.ping, R.mipmap.pinh, R.mipmap.pini, R.mipmap.pinj,
                 R.mipmap.pink,};

        try {
            if (j.has("id")) {
                this.id = j.getString("id");
            }
            if (j.has("activo")) {
                this.active = j.getBoolean("activo");
            }
            if (j.has("cotizacion")) {
                this.quote = j.getBoolean("cotizacion");
            }
            if (j.has("distancia")) {
                this.distance = j.getInt("distancia");
            }
            if (j.has("fecha")) {
                this.date = j.getString("fecha");
            }
            if (j.has("estado")) {
                this.state = j.getString("estado");
            }
            if (j.has("friendly")) {
                this.friendlyId = j.getString("friendly");
            }
            if (j.has("index")) {
                this.index = j.getInt("index");
            }
            if (j.has("puerta")){
                this.door = j.getBoolean("puerta");
            }
        } catch (JSONException e) {
            // A type mismatch in this first group stops the whole update. Amounts, flags,
            // destinations, client and all later fields are left as they were.
            e.printStackTrace();
            return;
        }

        // Each amount has its own try, so a non-numeric importe resets only amount to 0 and
        // parsing carries on.
        try {
            if (j.has("importe")) {
                this.amount = j.getInt("importe");
            }
        } catch (Exception e) {
            this.amount = 0;
        }
        try {
            if (j.has("importePartner")) {
                this.partnerAmount  = j.getInt("importePartner");
            }
        } catch (Exception e) {
            this.partnerAmount  = 0;
        }

        try {
            if (j.has("cancelado")) {
                this.cancelled = j.getBoolean("cancelado");
            }
            if (j.has("cobrado")) {
                this.paid = j.getBoolean("cobrado");
            }
            if (j.has("tomado")) {
                this.taken= j.getBoolean("tomado");
            }


            // The list is replaced rather than merged, and only when destinos is present. Each
            // destination's pin is taken from r by its array position.
            if (j.has("destinos")) {
                this.destinations = new ArrayList<>();
                JSONArray dest = j.getJSONArray("destinos");
                for (int i = 0; i < dest.length(); i++) {

                    JSONObject d = dest.getJSONObject(i);
                    Destination destination = new Destination(d);
                    destination.pinResId = r[i];
                    this.destinations.add(destination);
                }

            }
            if (j.has("adicionales")) {
                extras = new ArrayList<>();
                JSONArray extrasJson = j.getJSONArray("adicionales");
                for (int i = 0; i < extrasJson.length(); i++) {

                    JSONObject d = extrasJson.getJSONObject(i);
                    Extra e = new Extra();
                    e.value = d.getString("adicional");
                    this.extras.add(e);
                }
            }
            if (j.has("errores")) {
                JSONArray errores = j.getJSONArray("errores");
                String resultadoAceptacion= errores.getString(0);
            }

            if (j.has("cliente")) {
                JSONObject clientJson =  j.getJSONObject("cliente");
                // The existing Client instance receives the cliente object through its own
                // updateFromJson instead of being replaced.
                this.client.updateFromJson(clientJson);
            }

            if (j.has("preguntaCancel")) {
                this.cancelQuestion = new Question(j.getJSONObject("preguntaCancel"));
            }

            if (j.has("subtotal")) {
                this.subtotal = j.getString("subtotal");}

            if (j.has("importeSub")) {
                this.subtotalAmount = j.getInt("importeSub");}

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
