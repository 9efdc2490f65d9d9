/*
 * Models one delivery stop. It is built from a JSON object, optionally nested under "destino", and
 * can be turned back into a flat JSON object by toJson. Both constructors set the same defaults:
 * empty distance, time and orderId, active true, signed and dni false. The JSON constructor then
 * overwrites only the keys that are present.
 */
package ar.com.solbedor.partner.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Destination {
    public String id = "";
    public String orderId;
    public double longitude = 0.0;
    public double latitude = 0.0;
    public String name = "";
    public String locality = "";
    public String contact = "";
    public String door = "";
    public String state = "";
    public String distance;
    public String time;
    public boolean active;

    public Question problemQuestion;
    public Question signQuestion;
    public boolean delivered = false;
    public boolean signed;
    public boolean dni;

    public boolean layoutSignature;
    public boolean layoutDni;
    public boolean layoutName = false;

    public int index = 0;
    public int pinResId;
    public boolean showTextIcon;
    public boolean showDateIcon;

    /**
     * Writes the same keys the JSON constructor reads, except pedidoId, tiempo and distancia.
     * orderId, time and distance therefore do not survive a trip through toJson and back.
     * Questions are written from getSource() only when they are set.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONObject destination = new JSONObject();
        try {
            destination.put("id", this.id);
            destination.put("longitud", this.longitude);
            destination.put("latitud", this.latitude);
            destination.put("localidad", this.locality);
            destination.put("name", this.name);
            destination.put("puerta", this.door);
            destination.put("contacto", this.contact);
            destination.put("firma", this.signed);
            destination.put("dni", this.dni);
            destination.put("estado", this.state);
            destination.put("activo", this.active);
            if (this.signQuestion != null) {
                destination.put("preguntaFirma", this.signQuestion.getSource());
            }
            if (this.problemQuestion != null) {
                destination.put("preguntaProblema", this.problemQuestion.getSource());
            }
            destination.put("delivered", this.delivered);
            destination.put("layoutNombre", this.layoutName);
            destination.put("layoutDni", this.layoutDni);
            destination.put("layoutFirma", this.layoutSignature);

            json.put("destino", destination);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return destination;
    }

    public Destination() {
        distance = "";
        time = "";
        orderId = "";
        active = true;
        signed = false;
        dni = false;
    }

    public Destination(JSONObject json) {
        distance = "";
        time = "";
        orderId = "";
        active = true;
        signed = false;
        dni = false;

        // Accepts either the bare object or one wrapped under "destino". If the unwrap throws, the
        // outer object is read instead.
        if (json.has("destino")) {
            try {
                json = json.getJSONObject("destino");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Every key shares this one try, so the first read that throws stops parsing. Fields after
        // it keep their defaults.
        try {
            if (json.has("id")) {
                id = json.getString("id");
            }
            if (json.has("longitud")) {
                longitude = json.getDouble("longitud");
            }
            if (json.has("latitud")) {
                latitude = json.getDouble("latitud");
            }
            if (json.has("localidad")) {
                String loc = json.getString("localidad");
                // A value whose text is "null", in any case, is skipped, so locality keeps its
                // empty default.
                if (!loc.equalsIgnoreCase("null")) {
                    locality = json.getString("localidad");
                }
            }
            if (json.has("name")) {
                name = json.getString("name");
            }
            if (json.has("puerta")) {
                door = json.getString("puerta");
            }
            if (json.has("contacto")) {
                contact = json.getString("contacto");
            }
            if (json.has("firma")) {
                signed = json.getBoolean("firma");
            }
            if (json.has("dni")) {
                dni = json.getBoolean("dni");
            }
            if (json.has("estado")) {
                state = json.getString("estado");
            }
            if (json.has("activo")) {
                active = json.getBoolean("activo");
            }
            if (json.has("pedidoId")) {
                orderId = json.getString("pedidoId");
            }
            if (json.has("tiempo")) {
                time = json.getString("tiempo");
            }
            if (json.has("distancia")) {
                distance = json.getString("distancia");
            }
            // Builds a fallback name from the street and number when no usable name was given. For
            // example, calle "Mitre" and numero "120" give "Mitre 120". Without both keys, name
            // stays as it is.
            if (name == null || name.equalsIgnoreCase("") || name.equalsIgnoreCase("null")) {
                if (json.has("calle") && json.has("numero")) {
                    name = json.getString("calle") + " " + json.getString("numero");
                }
            }

            // Each question is built only when its key is present; otherwise the field stays null.
            if (json.has("preguntaFirma")) {
                signQuestion = new Question(json.getJSONObject("preguntaFirma"));
            }

            if (json.has("preguntaProblema")) {
                problemQuestion = new Question(json.getJSONObject("preguntaProblema"));
            }
            if (json.has("delivered")) {
                delivered = json.getBoolean("delivered");
            }
            if (json.has("layoutFirma")) {
                layoutSignature = json.getBoolean("layoutFirma");
            }
            if (json.has("layoutDni")) {
                layoutDni = json.getBoolean("layoutDni");
            }
            if (json.has("layoutNombre")) {
                layoutName = json.getBoolean("layoutNombre");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
