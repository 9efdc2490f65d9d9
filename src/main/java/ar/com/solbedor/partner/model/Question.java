/*
 * Builds a yes/no question tree from server JSON. Each node copies its optional keys over fixed
 * defaults and builds its si and no children by recursion, so the tree is as deep as the JSON
 * nesting. A type mismatch at any depth throws out of the outermost constructor, and no partial
 * tree is returned.
 */
package ar.com.solbedor.partner.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Question implements Serializable {
    public Boolean finish = Boolean.TRUE;
    public Boolean signRequired = Boolean.FALSE;
    public String explanation = "";
    public String  questionText = "";
    public String endpoint = null;
    public String trigger = "?";
    public String phone = "";
    public String whatsapp = "";
    public Boolean support  = false;

    public Boolean camera = false;

    public String icon = "";

    /**
     * transient, so Java serialization drops it; a deserialized Question has signatureScreen and
     * source null.
     */
    public transient SignatureScreen signatureScreen = null;

    public Question yesBranch;
    public Question noBranch;

    transient JSONObject source;

    /**
     * Keys absent from j keep the field defaults: finish true, endpoint null, trigger ?, the other
     * flags false and the other strings empty.
     */
    public Question(JSONObject j) throws JSONException {

        if (j.has("finish")) {
            finish = j.getBoolean("finish");
        }
        if (j.has("explicacion")) {
            explanation = j.getString("explicacion");
        }
        if (j.has("pregunta")) {
            questionText = j.getString("pregunta");
        }
        if (j.has("firmar")) {
            signRequired = j.getBoolean ("firmar");
        }
        if (j.has("endpoint")) {
            endpoint =  j.getString("endpoint");
        }

        if (j.has("trigger")) {
            trigger = j.getString("trigger");
        }

        if (j.has("camara")) {
            camera = j.getBoolean("camara");
        }

        if (j.has("telefono")) {
            this.phone = j.getString("telefono");
        }
        if (j.has("whatsapp")) {
            this.whatsapp = j.getString("whatsapp");
        }

        if (j.has("icon")) {
            this.icon = j.getString("icon");
        }

        if (j.has("soporte")){
            this.support = j.getBoolean("soporte");
        }

        if (j.has("firmaScreen")){
            this.signatureScreen = new SignatureScreen(j.getJSONObject("firmaScreen"));
        }

        //recursion
        if (j.has("si")) {
            yesBranch = new Question(j.getJSONObject("si"));
        }
        if (j.has("no")) {
            noBranch = new Question(j.getJSONObject("no"));
        }

        // Set last, so getSource returns the very object passed in, nested si and no objects
        // included.
        this.source = j;
    }

    public JSONObject getSource() {
        return source;
    }
}
