/*
 * Builds and sends each backend call of the partner app. Every method puts its arguments into a
 * JSON body or a URL path, adds a "partner" header carrying the partner id, sets a Volley
 * DefaultRetryPolicy and hands the request to the RequestManager queue, then returns at once.
 * Results arrive later through createResponseListener and createErrorListener, which turn Volley's
 * success and error events into this class's SuccessCallback and ErrorCallback. A single shared
 * instance comes from getInstance; it holds the application context and a TenantSettings loaded
 * once, whose tenantUrl starts every URL. No call depends on an earlier one, and resetInstance is
 * the only way to make the next instance read the settings again.
 */
package ar.com.solbedor.partner.api;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import ar.com.solbedor.partner.model.AddressStatus;
import ar.com.solbedor.partner.model.PendingOrder;
import ar.com.solbedor.partner.model.TenantSettings;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class ApiService {


    /**
     * Base timeout in milliseconds for almost every request. DefaultRetryPolicy adds current
     * timeout × backoff multiplier on each retry, so with multiplier 1.0 and 2 retries the
     * attempts wait 20, 40 and 80 seconds, about 140 seconds in the worst case before the error
     * callback runs. It is static and not final, so a change affects every request built
     * afterwards but not ones already queued.
     */
    private static int requestTimeout = 20000;
    /**
     * Loaded only in the constructor, and its tenantUrl is prefixed to every endpoint below. The
     * field is public and mutable, so reassigning it changes the host for later calls only;
     * requests already queued keep their URL.
     */
    public TenantSettings config;
    /**
     * Application context taken in the constructor. It is used to reach the RequestManager and
     * PartnerManager singletons and to show the location toast in submitDelivery.
     */
    private Context context;


    /**
     * Receives the response body parsed as a JSON object. Volley sends only 2xx responses to the
     * success path, so this runs for those, and only when the body is non-null.
     */
    interface SuccessCallback {
        public void onSuccess(JSONObject response);
    }

    /**
     * statusCode is the HTTP status from the server, 400 when the error has no network response at
     * all (timeout, no connection), or 0 when a success arrived with a null body. response is the
     * error body parsed as JSON, or null when there is none or it is not a JSON object.
     */
    interface ErrorCallback {
        public void onError(int statusCode, JSONObject response);
    }

    /**
     * Reachable only through getInstance. It keeps the application context rather than the
     * caller's context, so the long-lived singleton does not hold on to an activity. The settings
     * are read only here.
     */
    private ApiService(Context context) {
        this.context = context.getApplicationContext();
        this.config = TenantSettings.load(context.getApplicationContext());
    }

    /**
     * Sends a flat body {"id": orderId}, unlike most calls, which nest the partner as {"partner":
     * {"id": …}}. The partner id travels only in the header.
     */
    void confirmAppointment(String orderId, String partnerId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put("id", orderId);
        } catch (JSONException e) {
            // A JSONException here ends the try block, so any keys after the failing put are
            // missing. The request is still built and sent with whatever the body holds at that
            // point. Every method below follows the same pattern.
            e.printStackTrace();
        }

        String url = config.tenantUrl + "/partner/confirmar";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());

        HashMap<String, String> headers = new HashMap<String, String>();
        // Every partner-scoped call sends this header with the raw partner id. Only getTagInfo,
        // login, signUp and resetPassword differ.
        headers.put("partner", partnerId);

        // Both listeners are created fresh for each call, so each request reports only to the
        // callbacks passed in with it. newRequest receives the body, the headers and the two
        // listeners.
        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        // Two retries: up to three attempts of 20, 40 and 80 seconds. If an attempt times out
        // after the server has already processed it, the same confirmation body can reach the
        // server again.
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 2, 1.0f));
        // enqueue returns at once. Nothing about the outcome is known when this method returns;
        // the callbacks report it later.
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * The body nests the partner under "partner" and the order under "aceptacion", the same shape
     * acceptOrder and the ignore calls use.
     */
    void scheduleAppointment(String partnerId, String orderId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        JSONObject partner = new JSONObject();
        JSONObject order = new JSONObject();
        try {
            partner.put("id", partnerId);
            params.put("partner", partner);
            order.put("id", orderId);
            params.put("aceptacion", order);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = config.tenantUrl + "/partner/agendar";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        // Zero retries: a single 20-second attempt, after which a timeout reaches errorCallback
        // with status 400.
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * The order is nested under "pedido" here rather than "aceptacion", although the two ids are
     * the same as in scheduleAppointment.
     */
    void getOrderStatus(String partnerId, String orderId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        JSONObject partner = new JSONObject();
        JSONObject order = new JSONObject();
        try {
            partner.put("id", partnerId);
            params.put("partner", partner);
            order.put("id", orderId);
            params.put("pedido", order);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = config.tenantUrl + "/partner/pedido";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        // One retry: a 20-second attempt and then a 40-second one.
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 1, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    void getDestinations(String partnerId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();

        // The partner id goes into the path here and again in the header; the trailing slash is
        // part of the URL that is sent.
        String url = config.tenantUrl + "/1/partner/" + partnerId + "/destinos/";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        // The get factory takes only the URL, the headers and the listeners, so this call sends no
        // body.
        Request request = RequestManager.getInstance(this.context).get(url, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 1, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * Turns a VolleyError into ErrorCallback arguments without ever throwing. Each step that can
     * fail is in its own empty catch, so a missing status does not stop the body from being read,
     * and the reverse.
     */
    private Response.ErrorListener createErrorListener(final ErrorCallback callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w("ERROR", error.toString());
                JSONObject response = null;
                // Falls back to 400 when the error carries no network response
                int statusCode = 400;

                // networkResponse is null for timeouts and connection failures. Reading its status
                // then throws a NullPointerException, which is swallowed, and statusCode stays at
                // the 400 fallback. For example, a timeout on logout arrives as onError(400,
                // null).
                try {
                    statusCode = error.networkResponse.statusCode;
                } catch (Exception e) {
                }
                try {
                    // Decodes the raw bytes with the charset that HttpHeaderParser finds in the
                    // response headers. It then parses them as a JSON object; a non-JSON body such
                    // as an HTML error page fails here, so a 500 with HTML arrives as onError(500,
                    // null).
                    String jsonString = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    response = new JSONObject(jsonString);

                } catch (Exception e) {
                }
                // The error callback may be null. In that case the failure is only logged.
                if (callback != null) {
                    callback.onError(statusCode, response);
                }
            }
        };
    }

    /**
     * A GET on the partner's logout path, with no body. Two retries, so up to about 140 seconds
     * can pass before a failure is reported.
     */
    void logout(String partnerId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        String url = config.tenantUrl + "/1/partner/" + partnerId + "/logout";
        Log.i("SERVICE", url);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).get(url, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 2, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * The only partner-area call that sends an empty header map: no partner id is involved, and
     * the scanned code travels in the body under "tag".
     */
    void getTagInfo(String code, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put("tag", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = config.tenantUrl + "/partner/tag/info";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());

        HashMap<String, String> headers = new HashMap<String, String>();

        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        // Two retries, 20/40/80 seconds, like most lookups.
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 2, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);

    }

    /**
     * The shared instance. getInstance and resetInstance read and write it under the class lock;
     * it is package-visible, so same-package code could also touch it directly.
     */
    static ApiService instance;

    /**
     * synchronized, so two threads calling first at the same time still build only one instance.
     * The context argument is used only when the instance is created; later calls ignore it.
     */
    public static synchronized ApiService getInstance(Context context) {
        if (null == instance)
            instance = new ApiService(context);
        return instance;
    }

    /**
     * Clears the singleton so the next getInstance builds a new one and loads TenantSettings
     * again. Requests already queued still finish and call the callbacks they were given.
     */
    public static synchronized void resetInstance() {
        Log.i("SERVICE", "Igualo a NULL la instancia");
        instance = null;
    }

    /**
     * Flat body with all four ids as plain strings. The event type appears twice: at the end of
     * the path and again under "tipo".
     */
    void sendEvent(String partnerId, String orderId, String destinationId, String type, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put("partner", partnerId);
            params.put("pedido", orderId);
            params.put("destino", destinationId);
            params.put("tipo", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The partner id is both in the path and in the header, as in every "/1/partner/" call.
        String url = config.tenantUrl + "/1/partner/" + partnerId + "/event/" + type;
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        // Zero retries: one 20-second attempt, so each event is sent at most once from here.
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * The "pedido" object carries the order id as "id", the destination as "destino" and the
     * delivery proof fields, while "tipo" sits at the top level. On Android, JSONObject.put with a
     * null value removes the key, so a null signature, signer, dni or motive is simply absent from
     * the body.
     */
    void submitDelivery(String partnerId, String orderId, String destinationId, String dni, String signer, String signature, String motive, String type, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        JSONObject partner = new JSONObject();
        JSONObject destination = new JSONObject();
        try {
            partner.put("id", partnerId);
            params.put("partner", partner);
            destination.put("id", orderId);
            params.put("tipo", type);
            destination.put("destino", destinationId);
            destination.put("firma", signature);
            destination.put("firmante", signer);
            destination.put("dni", dni);
            destination.put("motivo", motive);
            // The location may not be available yet; the request is still sent without it
            try {
                // Coordinates come from the shared PartnerManager profile. Any exception here,
                // such as a missing profile or a non-finite number that JSONObject rejects, is
                // caught by the inner block, and the user sees a toast. If latitude succeeds and
                // longitude fails, only "latitud" is present.
                destination.put("latitud", PartnerManager.getInstance(this.context).partnerProfile.latitude);
                destination.put("longitud", PartnerManager.getInstance(this.context).partnerProfile.longitude);
            } catch (Exception e2) {
                e2.printStackTrace();
                // This toast only informs the user; the method goes on and the delivery is still
                // sent.
                Toast.makeText(context, "No se pudo obtener ubicacion, intente de nuevo en unos instantes", Toast.LENGTH_LONG).show();
            }
            // Runs after the inner try, so "pedido" is attached whether or not the location was
            // added.
            params.put("pedido", destination);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = config.tenantUrl + "/partner/destino";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        // Zero retries: a timed-out delivery is reported once with status 400 and is not resent by
        // this method.
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);

    }


    /**
     * Sends the whole editable profile in one body. Booleans go as JSON booleans, and the two
     * arrays are embedded as given. Null string arguments drop their keys.
     */
    void updateProfile(String partnerId, String cbu, String phone, String cuit, String bank, String birthday, boolean bankIsCc, String mpMail, boolean payByMp, boolean deliveryBox, boolean libreta, String picture, JSONArray vehicles, JSONArray others, boolean includePicture, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put("cbu", cbu);
            params.put("cuit", cuit);
            params.put("phone", phone);
            params.put("bank", bank);
            params.put("birthday", birthday);
            params.put("bank_is_cc", bankIsCc);
            params.put("mp_mail", mpMail);
            params.put("pay_by_mp", payByMp);
            params.put("delivery_box", deliveryBox);
            params.put("libreta", libreta);
            params.put("vehiculos", vehicles);
            params.put("others", others);
            // "picture" is added only when includePicture is true. With false the key is absent
            // even if picture is non-null, which keeps a large image out of the body.
            if (includePicture) {
                params.put("picture", picture);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same path as getProfile. This one sends a body through newRequest, while getProfile uses
        // get with none.
        String url = config.tenantUrl + "/1/partner/" + partnerId + "/profile";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * Sends a flat status snapshot of the device and partner. The float arguments are widened to
     * double by JSONObject.put. A NaN or infinite latitude throws a JSONException at "lat", which
     * skips "lon" and every later key, and the partial body is still sent.
     */
    void sendStatus(String time, int batteryLevel, float latitude, float longitude, boolean gps, float accuracy, String orderId, String signer, int versionCode, String versionName, String device, int sdk, String appPackage, String partnerId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put("hora", time);
            params.put("bateria", batteryLevel);
            params.put("lat", latitude);
            params.put("lon", longitude);
            params.put("gps", gps);
            params.put("accurancy", accuracy);
            params.put("pedido", orderId);
            params.put("firmante", signer);
            params.put("version_code", versionCode);
            params.put("version_name", versionName);
            params.put("device", device);
            params.put("sdk", sdk);
            params.put("package", appPackage);
            params.put("partner", partnerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The plural "/partners/" prefix is used here, and also by updateLocation and
        // registerDevice.
        String url = config.tenantUrl + "/partners/status";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        // Zero retries, so a slow status report is dropped after one 20-second attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }


    /**
     * The coordinates are boxed Doubles: a null one removes its key from the body, and NaN throws,
     * which skips the remaining puts. The Google access token travels in the body, not in a
     * header.
     */
    void updateLocation(Double lat, Double lng, String partnerId, String googleAccessToken, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put("partner", partnerId);
            params.put("tokenGoogle", googleAccessToken);
            params.put("latitud", lat);
            params.put("longitud", lng);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = config.tenantUrl + "/partners/location";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        // Two retries, so one location update can take up to about 140 seconds to fail.
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 2, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }


    /**
     * Both ids go into the path and nothing into a body; the request is built with the get
     * factory.
     */
    void openAcceptance(String partnerId, String orderId, SuccessCallback successCallback, ErrorCallback errorCallback) {

        String url = config.tenantUrl + "/1/partner/" + partnerId + "/aceptacion/" + orderId + "/open";
        Log.i("SERVICE", url);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).get(url, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 2, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * A GET with two retries; the response body goes to successCallback unchanged.
     */
    void fetchWelcome(String partnerId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        String url = config.tenantUrl + "/1/partner/" + partnerId + "/welcome";
        Log.i("SERVICE", url);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);
        Request request = RequestManager.getInstance(this.context).get(url, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 2, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * Reads orderId, origin and price from the PendingOrder. A null order throws a
     * NullPointerException before anything is queued, and the JSONException catch does not stop
     * it. A null desdeWifi removes the "wifi" key.
     */
    void acceptOrder(PendingOrder order, String partnerId, Boolean desdeWifi, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        JSONObject partner = new JSONObject();
        JSONObject order_ = new JSONObject();
        try {
            partner.put("id", partnerId);
            params.put("partner", partner);
            order_.put("id", order.orderId);
            params.put("aceptacion", order_);
            params.put("origin", order.origin);
            params.put("wifi", desdeWifi);
            params.put("importePartner", order.price);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = config.tenantUrl + "/partner/aceptar";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);
        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        // Two retries: if an attempt times out after the server has already taken the acceptance,
        // the same body can arrive again.
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 2, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * The body only carries the nested partner id; the endpoint path is the only thing that tells
     * it apart from getActiveOrders.
     */
    void connect(String partnerId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        JSONObject partner = new JSONObject();
        try {
            partner.put("id", partnerId);
            params.put("partner", partner);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = config.tenantUrl + "/partner/conectar";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);
        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 2, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * Same body and header as getOrders. Only the path differs: ".../pedidos/activos" here,
     * ".../pedidos" there.
     */
    void getActiveOrders(String partnerId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        JSONObject partner = new JSONObject();
        try {
            partner.put("id", partnerId);
            params.put("partner", partner);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = config.tenantUrl + "/partner/pedidos/activos";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);
        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 2, 1.0f));

        RequestManager.getInstance(this.context).enqueue(request);
    }

    void handleEmptyPush(String partnerId, String orderId) {
        logEvent("Nada", "Se mostro la push y no hizo nada", "thinking_face", partnerId, orderId);
    }

    void logEvent(String tag, String message, String icon, String partnerId, String orderId) {
    }

    void logStatus(boolean available, int error, boolean gps, boolean humanError, String partnerId) {
    }

    /**
     * Collects the tag of each AddressStatus in list order. An empty list sends {"tags": []}. A
     * null list throws a NullPointerException from the loop, which is not a JSONException, so it
     * reaches the caller and nothing is queued.
     */
    void startMercadoLibre(ArrayList<AddressStatus> items, String partnerId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (AddressStatus item : items) {
                array.put(item.tag);
            }
            params.put("tags", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        String url = config.tenantUrl + "/1/partner/" + partnerId + "/mercadolibre/start";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        // Uses its own 60-second timeout with no retry: one attempt that waits up to one minute,
        // then onError(400, null).
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);

    }

    /**
     * Same endpoint and body shape as ignoreOffer. The only difference is two retries here against
     * none there.
     */
    void ignoreScheduledOrder(String type, String partnerId, String orderId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        JSONObject partner = new JSONObject();
        JSONObject order = new JSONObject();
        try {
            partner.put("id", partnerId);
            params.put("partner", partner);
            order.put("id", orderId);
            params.put("aceptacion", order);
            params.put("origin", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = config.tenantUrl + "/partner/ignorar";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);
        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 2, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * Builds a Volley JsonObjectRequest directly instead of going through
     * RequestManager.newRequest, so this POST carries no partner header; the credentials go in the
     * JSON body.
     */
    void login(String email, String password, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = config.tenantUrl + "/logins/partner";
        Log.i("SERVICE", url);

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, params, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        // Zero retries, so a login timeout is reported after one 20-second attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);

    }

    void fetchNext(String partnerId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        // Uses the "/0/partner/" prefix, as getAdvance does, instead of "/1/partner/".
        String url = config.tenantUrl + "/0/partner/" + partnerId + "/next";
        Log.i("SERVICE", url);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).get(url, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        // Zero retries: one 20-second attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * A GET on the same path that updateProfile sends its body to. Two retries.
     */
    void getProfile(String partnerId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        String url = config.tenantUrl + "/1/partner/" + partnerId + "/profile";
        Log.i("SERVICE", url);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);
        Request request = RequestManager.getInstance(this.context).get(url, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 2, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    void pushOrder(String partnerId, String orderId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        // The order id comes first in this path and the partner id last, unlike the partner-first
        // paths elsewhere.
        String url = config.tenantUrl + "/1/order/" + orderId + "/push/" + partnerId;
        Log.i("SERVICE", url);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).get(url, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 2, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * A GET with two retries; the feedback JSON is passed to successCallback as received.
     */
    void getFeedback(String partnerId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        String url = config.tenantUrl + "/1/partner/" + partnerId + "/feedback";
        Log.i("SERVICE", url);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).get(url, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 2, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * Flat body with the partner id and regId. A null regId drops that key but still sends the
     * request.
     */
    void registerDevice(String partnerId, String regId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put("partner", partnerId);
            params.put("regId", regId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = config.tenantUrl + "/partners/registrar";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);

    }

    /**
     * Body: the nested partner, "aceptacion" holding the order id, and "origin" set to type. Zero
     * retries, so one attempt.
     */
    void ignoreOffer(String type, String partnerId, String orderId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        JSONObject partner = new JSONObject();
        JSONObject order_ = new JSONObject();
        try {
            partner.put("id", partnerId);
            params.put("partner", partner);
            order_.put("id", orderId);
            params.put("origin", type);
            params.put("aceptacion", order_);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = config.tenantUrl + "/partner/ignorar";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);
        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * There is no partner id before login, so the header holds a fixed value. The email goes in
     * the body.
     */
    void resetPassword(String email, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = config.tenantUrl + "/1/partner/reset";
        Log.i("SERVICE", url);

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", "aaa");

        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        // A shorter 5-second base timeout with two retries gives attempts of 5, 10 and 20 seconds,
        // 35 seconds in all.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * The order is nested under "pedido" and the reason goes at the top level as "motivo"; a null
     * reason removes that key.
     */
    void cancelOrder(String partnerId, String orderId, String motivo, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        JSONObject partner = new JSONObject();
        JSONObject order = new JSONObject();
        try {
            partner.put("id", partnerId);
            params.put("partner", partner);
            order.put("id", orderId);
            params.put("pedido", order);
            params.put("motivo", motivo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = config.tenantUrl + "/partner/cancelar";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);
        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * The URL is built before the body here, but the order has no effect. The tracking number is
     * sent under "tag", the same key getTagInfo uses.
     */
    void checkMercadoLibre(String partnerId, String trackingNumber, SuccessCallback successCallback, ErrorCallback errorCallback) {
        String url = config.tenantUrl + "/1/partner/" + partnerId + "/mercadolibre/check";
        JSONObject params = new JSONObject();
        try {
            params.put("tag", trackingNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * Like login, builds a JsonObjectRequest directly, so no partner header is sent. The boxed
     * Boolean arguments drop their keys when null, while the primitive tycCheck is always present.
     */
    void signUp(String nombre, String email, String pass, String dni, String telfo, String localidad, String vehiculo, String tipo, String via, Boolean deliveryBox, Boolean libreta, boolean tycCheck, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put("nombre", nombre);
            params.put("email", email);
            params.put("pass", pass);
            params.put("dni", dni);
            params.put("telfo", telfo);
            params.put("localidad", localidad);
            params.put("vehiculo", vehiculo);
            params.put("tipo", tipo);
            params.put("via", via);
            params.put("deliveryBox", deliveryBox);
            params.put("libreta", libreta);
            params.put("tycCheck", tycCheck);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = config.tenantUrl + "/signup/partner";
        Log.i("SERVICE", url);

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, params, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        // Zero retries: a sign-up is attempted once.
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * Two retries, for up to about 140 seconds in total.
     */
    void getConfig(String partnerId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        String url = config.tenantUrl + "/1/partner/" + partnerId + "/config";
        Log.i("SERVICE", url);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).get(url, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 2, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * Same path shape as getConfig under "/app/textConfig", but with zero retries, so it fails
     * after one 20-second attempt.
     */
    void getTextConfig(String partnerId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        String url = config.tenantUrl + "/1/partner/" + partnerId + "/app/textConfig";
        Log.i("SERVICE", url);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).get(url, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * Same body building as startMercadoLibre: the tags in list order, an empty array for an empty
     * list, and a NullPointerException for a null list. Only the path differs.
     */
    void startCrossdock(ArrayList<AddressStatus> items, String partnerId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (AddressStatus item : items) {
                array.put(item.tag);
            }
            params.put("tags", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        String url = config.tenantUrl + "/1/partner/" + partnerId + "/crossdock";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        // A single attempt of up to 60 seconds, like startMercadoLibre.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);

    }

    /**
     * hours is sent as a JSON integer under "tiempo", next to the nested partner id.
     */
    void disconnect(int hours, String partnerId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        JSONObject partner = new JSONObject();
        try {
            partner.put("id", partnerId);
            params.put("partner", partner);
            params.put("tiempo", hours);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = config.tenantUrl + "/partner/desconectar";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);
        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 2, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * Both ids go into the path; this is a GET with no body and one attempt.
     */
    void setNextDestination(String partnerId, String destinationId, SuccessCallback successCallback, ErrorCallback errorCallback) {

        String url = config.tenantUrl + "/1/partner/" + partnerId + "/next/" + destinationId;
        Log.i("SERVICE", url);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).get(url, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * "active" is sent as the string "true", not a JSON boolean, and "version" carries the integer
     * version code.
     */
    void startShift(String partnerId, int versionCode, String packageName, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        JSONObject partner = new JSONObject();
        try {
            partner.put("id", partnerId);
            params.put("partner", partner);
            params.put("version", versionCode);
            params.put("active", "true");
            params.put("package", packageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = config.tenantUrl + "/partner/start";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);
        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        // Zero retries: a shift start is sent once.
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * Same body as getActiveOrders, sent to the plain "/partner/pedidos" path, with two retries.
     */
    void getOrders(String partnerId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        JSONObject params = new JSONObject();
        JSONObject partner = new JSONObject();
        try {
            partner.put("id", partnerId);
            params.put("partner", partner);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = config.tenantUrl + "/partner/pedidos";
        Log.i("SERVICE", url);
        Log.i("PARAMS", params.toString());
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).newRequest(url, params, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 2, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    void getAdvance(String partnerId, SuccessCallback successCallback, ErrorCallback errorCallback) {
        // Uses the "/0/partner/" prefix like fetchNext, with zero retries.
        String url = config.tenantUrl + "/0/partner/" + partnerId + "/advance";
        Log.i("SERVICE", url);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("partner", partnerId);

        Request request = RequestManager.getInstance(this.context).get(url, headers, createResponseListener(successCallback, errorCallback), createErrorListener(errorCallback));
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, 1.0f));
        RequestManager.getInstance(this.context).enqueue(request);
    }

    /**
     * Bridges the Volley success listener to the callbacks. Both callbacks may be null; a null one
     * just drops that outcome.
     */
    private Response.Listener<JSONObject> createResponseListener(final SuccessCallback callback, final ErrorCallback errorListener) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("RESPONSE", response.toString());
                // A null body is sent to the error callback with status 0, so callers can tell it
                // apart from the 400 fallback used when there is no network response.
                if (null == response) {
                    if (errorListener != null) {
                        errorListener.onError(0, null);
                    }
                    return;
                }

                // Otherwise the parsed object goes to the success callback unchanged; nothing here
                // checks its contents.
                if (null != callback) {
                    callback.onSuccess(response);
                }
            }
        };
    }

}
