/*
 * Holds the partner app's session state in one process-wide object and turns server calls made
 * through ApiService into updates of that state and callbacks to the UI. The singleton keeps the
 * loaded TenantSettings, Partner profile, active Order, route Navigation and cached lists. Most
 * public methods issue one request, merge the reply into these fields and their stored copies,
 * then report through one of the nested callback interfaces. updateLocation and startSession open
 * the acceptance screen only while no stored PendingOrder holds it, while handlePush posts an
 * order notification instead. Signatures and photos are saved as SignatureStore records before
 * FirmaService is started.
 */
package ar.com.solbedor.partner.api;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.model.AddressStatus;
import ar.com.solbedor.partner.model.AppInitializer;
import ar.com.solbedor.partner.model.Consumer;
import ar.com.solbedor.partner.model.Destination;
import ar.com.solbedor.partner.model.Details;
import ar.com.solbedor.partner.model.Feedback;
import ar.com.solbedor.partner.model.Navigation;
import ar.com.solbedor.partner.model.Notice;
import ar.com.solbedor.partner.model.Order;
import ar.com.solbedor.partner.model.PendingOrder;
import ar.com.solbedor.partner.model.Partner;
import ar.com.solbedor.partner.model.DialogsResponse;
import ar.com.solbedor.partner.model.Question;
import ar.com.solbedor.partner.model.SignatureStore;
import ar.com.solbedor.partner.model.TenantSettings;
import ar.com.solbedor.partner.controllers.SplashActivity;
import ar.com.solbedor.partner.controllers.pedido.AceptacionActivity;
import ar.com.solbedor.partner.controllers.pedido.CanceladoActivity;
import ar.com.solbedor.partner.services.FirmaService;

import com.facebook.FacebookSdk;
import com.freshchat.consumer.sdk.ConversationOptions;
import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatConfig;
import com.freshchat.consumer.sdk.FreshchatUser;
import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers read these public fields directly, and the reply callbacks below also write them.
 * activeOrder in particular is swapped for a fresh empty Order whenever a trip ends, so callers
 * should re-read the field instead of keeping an old reference.
 */
public class PartnerManager {

    /**
     * Created lazily by getInstance and cleared by reset. The first getInstance after a reset
     * reloads all stored state through the constructor.
     */
    private static PartnerManager instance = null;
    public TenantSettings serverConfig;
    /**
     * An empty partnerId means nobody is logged in, which is what startSession checks. logout and
     * clearSessionAndRestart replace the profile with a new Partner.
     */
    public Partner partnerProfile;
    /**
     * Null until loadActiveOrders first runs, which is why updateChatProperties checks it for
     * null.
     */
    public ArrayList<Order> activeOrders;
    /**
     * An empty id means no trip is in progress. showAcceptScreen, showOrderNotification and
     * handleSignatureFlow branch on that, and every trip-ending path assigns and saves a new Order
     * to get back to it.
     */
    public Order activeOrder;
    /**
     * Server-sent notices rebuilt by each successful checkVersion. getAlerts places the locally
     * derived warnings in front of them.
     */
    private ArrayList<Notice> alerts;
    /**
     * Filled by loadTripHistory: paid orders go here, unpaid ones go to regularOrders, and both go
     * to allOrders.
     */
    public ArrayList<Order> priorityOrders;
    public ArrayList<Order> regularOrders;
    public ArrayList<Order> allOrders;
    /**
     * The lists last parsed by checkVersion. Each entry also appears as a Notice in alerts,
     * carrying the PendingOrder itself.
     */
    private ArrayList<PendingOrder> assignedOrders;
    private ArrayList<PendingOrder> scheduledOrders;
    public ArrayList<Feedback> feedbacks;
    /**
     * Position in routeData.destinations that signDestination and uploadPhoto use when they are
     * given the index 9999.
     */
    public int selectedIndex;
    /**
     * Always an application context, both after construction and after any getInstance call with a
     * non-null argument, so it does not hold on to an Activity.
     */
    private Context context;
    public boolean pushEnabled = false;
    public byte[] imageData = null;
    /**
     * loadRoute refills its destinations list in place, and replaces the whole object with a new
     * Navigation when no destinations remain.
     */
    public Navigation routeData = new Navigation();
    /**
     * When set, uploadPhoto stores it as the record type instead of PICTURE and then clears it, so
     * it applies to one photo only.
     */
    public String pictureUri = null;
    /**
     * Set by failed checkVersion and updateLocation requests and cleared by their successes.
     * buildAlerts turns a true value into a bad-connection notice.
     */
    private Boolean connectionError = false;
    /**
     * Tag filter for the support chat, configured in initChat.
     */
    public ConversationOptions chatOptions = new ConversationOptions();

    /**
     * Loads the stored tenant settings, active order and partner through the passed context before
     * keeping only its application context, then sets up the chat user from the loaded partner.
     * The list fields start empty, while activeOrders stays null.
     */
    private PartnerManager(Context context) {
        serverConfig = TenantSettings.load(context);
        this.context = context.getApplicationContext();
        activeOrder = Order.load(context);
        partnerProfile = Partner.load(context);
        alerts = new ArrayList<>();
        priorityOrders = new ArrayList<>();
        regularOrders = new ArrayList<>();
        allOrders = new ArrayList<>();
        feedbacks = new ArrayList<>();
        initChat();
    }

    /**
     * Builds the singleton on the first call. On later calls it replaces the kept context with the
     * new argument's application context when that argument is not null. The method is
     * synchronized so two threads cannot each construct an instance.
     */
    public static synchronized PartnerManager getInstance(Context context) {
        if (instance == null)
            instance = new PartnerManager(context);
        if (context != null)
            instance.context = context.getApplicationContext();

        Log.i("LIBRARY", "Init");
        Log.i("LIBRARY", instance.partnerProfile.regId);

        return instance;
    }

    /**
     * Drops both this singleton and the ApiService one, so the next getInstance calls rebuild them
     * from stored data. References that callers already hold keep pointing at the old object.
     */
    public static synchronized void reset() {
        ApiService.resetInstance();
        instance = null;
    }

    /**
     * Outcome of checkActiveOrder and loadRoute. In checkActiveOrder a cancelled order reports
     * onPending, and an order that is no longer active reports onRejected.
     */
    public interface TripCallback {
        void onAccepted();

        void onRejected();

        void onPending();
    }

    /**
     * Receives a user-facing message. Several methods pass an empty string, and fetchPendingOrder
     * passes null, so callers should not rely on the text being present.
     */
    public interface ErrorCallback {
        void onError(String message);
    }

    /**
     * Used by checkVersion: onRetry when the server forces an update, onFailureMessage with the
     * server text when an update is only offered.
     */
    public interface FailureCallback {
        void onFailureMessage(String message);

        void onRetry();
    }

    /**
     * Used by checkVersion: onNo after a new active order was taken from the reply, onYes in every
     * other successful case.
     */
    public interface ChoiceCallback {
        void onYes();

        void onNo();
    }

    /**
     * Used by takeOrder: onSuccess when the reply marks the order taken, onFailure when it marks
     * it cancelled.
     */
    public interface RouteCallback {
        void onSuccess();

        void onFailure();
    }

    public interface OrderCallback {
        void onOrder(PendingOrder order);
    }

    public interface CompleteCallback {
        void onComplete();
    }

    public interface ActionCallback {
        void onAction();
    }

    public interface TextCallback {
        void onText(String message);
    }

    public interface ResponseCallback {
        void onResponse(String message);
    }

    public interface DoneCallback {
        void onDone();
    }

    public interface ConfirmCallback {
        void onConfirm();

        void onCancel();
    }

    /**
     * signDestination calls onNext when destinations remain, onAllDone after the last one,
     * onFinished when the name rule rejects the input, and onRetry when required identification is
     * missing. uploadPhoto always calls onNext.
     */
    public interface SignatureCallback {
        void onNext();

        void onFinished();

        void onAllDone();

        void onRetry();
    }

    /**
     * Used by startSession: onReady when no partner is logged in, onStart after a pushed order was
     * shown, and onSkip from handleSignatureFlow when a trip is active.
     */
    public interface FlowCallback {
        void onStart();

        void onSkip();

        void onReady();
    }

    /**
     * Reports the installed version code and package name at the start of a shift and handles the
     * reply. The reply may request a forced or optional update, refresh the profile, rebuild the
     * alert list from notices, assigned orders, scheduled orders and questions, and hand over an
     * active order. On success choice is always called exactly once, at the end.
     */
    public void checkVersion(ChoiceCallback choice,
                             FailureCallback failure,
                             ErrorCallback error,
                             DoneCallback done,
                             Consumer downloaded)
    {
        // Stays 0 when the package lookup fails, and 0 is then sent to the server as the version.
        int version = 0;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String packageName = context.getPackageName();

        ApiService.getInstance(context).startShift(partnerProfile.partnerId, version, packageName, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {

                connectionError = false;

                // A forced update wins over the optional one: when forzarupdate is true, the
                // update text is not read. Processing continues either way, so the profile, alerts
                // and choice are still handled below.
                try {
                    if(body.has("forzarupdate") && body.getBoolean("forzarupdate")){
                        failure.onRetry();
                    }else if(body.has("update")){
                        failure.onFailureMessage(body.getString("update"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.i("Courio",body.toString());

                // The profile is merged from the whole body, not just from the partner member, and
                // saved at once. downloaded receives a single space only as a signal that the
                // profile changed.
                if(body.has("partner")) {
                    partnerProfile.updateFromJson(body);
                    partnerProfile.save(context);
                    if(downloaded != null) downloaded.accept(" ");
                }

                if(body.has("avisos")){
                    // alerts is replaced on every check, emptied when the body has no "avisos". The
                    // order, scheduled and question loops below then append to it.
                    alerts = Notice.parseList(body);
                } else {
                    alerts = new ArrayList<>();
                }

                // Each assigned order becomes a notice that carries the order, its state and its
                // blocked info. The price gets a dollar prefix, so a price of 350 shows as $350.
                if(body.has("pedidos")){
                    assignedOrders = PendingOrder.parseOrders(body);
                    for(PendingOrder pendingOrder : assignedOrders) {
                        Notice notice = new Notice();
                        notice.icon = "0xf041";
                        notice.text = "En " + pendingOrder.city + " a " + pendingOrder.time;
                        notice.title = pendingOrder.text;
                        notice.status = pendingOrder.state;
                        notice.pendingOrder = pendingOrder;
                        notice.detail = "$" + pendingOrder.price;
                        notice.blockedInfo = pendingOrder.blocked;
                        alerts.add(notice);
                    }
                }
                // Scheduled orders become notices like assigned ones, but they carry the send date
                // and mode instead of the state.
                if(body.has("programados")){
                    scheduledOrders = PendingOrder.parseScheduled(body);
                    for(PendingOrder pendingOrder : scheduledOrders) {
                        Notice notice = new Notice();
                        notice.icon = "0xf017";
                        notice.text = "En " + pendingOrder.city + " a " + pendingOrder.time;
                        notice.title = pendingOrder.text;
                        notice.sentDate = pendingOrder.sendDate;
                        notice.pendingOrder = pendingOrder;
                        notice.mode = pendingOrder.mode;
                        notice.detail = "$" + pendingOrder.price;
                        notice.blockedInfo = pendingOrder.blocked;
                        alerts.add(notice);
                    }
                }

                // Questions are parsed one by one, and any exception ends the loop silently; those
                // parsed before it still become notices. Each question notice gets an empty
                // PendingOrder rather than null, and mode 424.
                if(body.has("preguntas")){
                    ArrayList<Question> pendingQuestions = new ArrayList<>();
                    try {
                        for (int i = 0; i < body.getJSONArray("preguntas").length(); i++) {
                            pendingQuestions.add(new Question((JSONObject)body.getJSONArray("preguntas").get(i)));
                        }
                    }catch (Exception e){}

                    for(Question pendingQuestion : pendingQuestions) {
                        Notice notice = new Notice();
                        notice.icon = "0xf187";
                        notice.text = "";
                        notice.title = pendingQuestion.questionText;
                        notice.sentDate = "";
                        notice.pendingOrder = new PendingOrder();
                        notice.mode = 424;
                        notice.question = pendingQuestion;
                        alerts.add(notice);
                    }
                }

                // A pedido member replaces activeOrder unless isActiveOrder reports that it is the
                // current order while signatures are still queued. The replacement is saved before
                // choice.onNo runs.
                if(body.has("pedido")){

                    Order pedido = new Order();
                    pedido.updateFromJson(body);

                    if(!isActiveOrder(pedido)) {
                        // Nuevo pedido activo
                        activeOrder = pedido;
                        activeOrder.updateFromJson(body);
                        activeOrder.save(context);
                        choice.onNo();
                    }else{
                        choice.onYes();
                    }

                }else{
                    choice.onYes();
                }
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                // Code 302 goes to done without marking the connection as failed. Every other code
                // sets connectionError, which buildAlerts shows as a bad-connection notice, and
                // then reports a fixed message.
                if (code == 302) {
                    done.onDone();
                } else {
                    connectionError = true;
                    error.onError("Error al conectarse con el servidor");
                }
            }
        });
    }

    /**
     * True only when at least one signature record is queued and the ids match ignoring case. For
     * example, with the same id but an empty signature queue the result is false, so checkVersion
     * replaces and re-saves activeOrder.
     */
    private boolean isActiveOrder(Order pedido) {
        boolean pending = SignatureStore.load(context).size()>0;
        boolean currentOrder = pedido.id.equalsIgnoreCase(activeOrder.id);
        return pending && currentOrder;

    }

    /**
     * Relaunches the launcher activity in a fresh task and clears the existing back stack.
     * NEW_TASK is required because the kept context is the application context, not an Activity.
     */
    private void resetApp() {
        Intent i = context.getPackageManager()
            .getLaunchIntentForPackage( context.getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Wipes the stored partner and the whole SolbedorPreferences file, then relaunches the app the
     * same way resetApp does. activeOrder is replaced only in memory here; Order.save is not
     * called.
     */
    private void clearSessionAndRestart() {

        // Reset everything (force logout)
        partnerProfile = new Partner();
        partnerProfile.save(context);
        activeOrder = new Order();

        // Clear shared preferences
        SharedPreferences sharedPreferences = context.getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();

        // Restart app
        Intent i = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Posts or replaces the single general notification under id 150, which is the id
     * cancelNotification removes. With foreground set it gets FLAG_NO_CLEAR so the user cannot
     * swipe it away; otherwise it auto-cancels when tapped. With a class given, a tap opens that
     * activity in a fresh task.
     */
    private void showNotification(String message, boolean foreground, Class cls) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setTicker(message);
        builder.setContentTitle("Courio");
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_motorcycle_white_24dp);

        if (cls != null) {
            Intent intent = new Intent(context, cls);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
            builder.setContentIntent(contentIntent);
        }

        Notification notification = builder.build();
        if (foreground) {
            notification.flags |= Notification.FLAG_NO_CLEAR;
        } else {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        nm.notify(150, notification);

    }

    /**
     * Removes only the id-150 notification. The order notification from showOrderNotification uses
     * id 0 and is left in place.
     */
    private void cancelNotification() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(150);
    }

    /**
     * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its last
     * intent without subscribing to updates.
     */
    private int getBatteryLevel() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Scales the raw level to a percentage and rounds it. For example, level 45 of scale 50
        // gives round(0.9 × 100) = 90.
        return Math.round((level / (float) scale) * 100f);
    }

    /**
     * On success the server's alert text is shown as a toast when present, and action runs even
     * when that member is missing. On error failure gets a fixed word and a retry-later toast is
     * shown.
     */
    public void resetPassword(String email, final ActionCallback action, final ErrorCallback failure) {
        ApiService.getInstance(context).resetPassword(email, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                try {
                    String alert = body.getString("alert");
                    Toast.makeText(context, alert, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                action.onAction();
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                failure.onError("error");
                Toast.makeText(context, "Intente de nuevo mas tarde", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds a new list on every call, with local device and session warnings first and the server
     * notices last stored by checkVersion after them. Callers may change the returned list without
     * affecting the cached alerts.
     */
    public ArrayList<Notice> getAlerts() {
        ArrayList<Notice> alertList = buildAlerts();
        alertList.addAll(alerts);
        return alertList;
    }

    /**
     * Checks, in this order, the last connection result, whether the partner is active, battery
     * below 15 percent, whether the GPS provider is off, a stored Google API error code and queued
     * signatures. It adds one notice for each check that applies. The local list shadows the
     * alerts field, which is not changed here.
     */
    private ArrayList<Notice> buildAlerts() {
        int googleError;
        LocationManager locationManager;
        ArrayList<Notice> alerts = new ArrayList<>();

        ArrayList<SignatureStore> stores = SignatureStore.load(context);

        if (connectionError) {
            Notice notice = new Notice();
            notice.icon = "0xf071";
            notice.title = "Mala conexion de internet";
            notice.text = "No vas a poder recibir alertas de viajes, verifica tu conexión de internet";
            alerts.add(notice);
        }

        if (!partnerProfile.active) {
            Notice notice = new Notice();
            notice.icon = "0xf071";
            notice.title = "Desactivado";
            notice.text = "Las alertas de viaje se encuentran desactivadas";
            alerts.add(notice);
        }

        // The comparison is strict, so a battery at exactly 15 percent adds no notice.
        if (getBatteryLevel() < 15) {
            Notice notice = new Notice();
            notice.icon = "0xf071";
            notice.title = "Bateria";
            notice.text = "La bateria esta muy baja, por favor ponga a cargar el celular o no podra recibir viajes";
            alerts.add(notice);
        }

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Notice notice = new Notice();
            notice.icon = "0xf071";
            notice.title = "GPS";
            notice.text = "Su gps se encuentra apagado, por favor activelo o no podra recibir viajes";
            alerts.add(notice);
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);
        // A stored value of 0, which is also the default when the key is absent, means no error.
        // Any other code is appended to the notice text.
        googleError = sharedPreferences.getInt("GoogleApiError", 0);
        if (googleError != 0) {
            Notice notice = new Notice();
            notice.icon = "0xf071";
            notice.title = "Google Service";
            notice.text = "No se pudo conectar con el servicio de google \n codigo de error:" + googleError;
            alerts.add(notice);
        }

        if (stores.size() != 0) {
            Notice notice = new Notice();
            notice.icon = "0xf0ee";
            notice.title = "Firma";
            // The wording follows the count: one queued record gives the singular sentence, and
            // three give the plural one with 3 in it.
            if(stores.size()>1)
                notice.text = "Tienes " + stores.size() + " firmas en proceso de envio.";
            else
                notice.text = "Tiene " + stores.size() + " firma en proceso de envio.";
            alerts.add(notice);
        }

        return alerts;
    }

    /**
     * Hands the raw reply body to action. On error failure gets an empty message.
     */
    public void setNextDestination(String destinationId, final ResultCallback<JSONObject> action, final ErrorCallback failure) {
        ApiService.getInstance(context).setNextDestination(partnerProfile.partnerId, destinationId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                Log.i("Courio", body.toString());
                action.onResult(body);
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                failure.onError("");
            }
        });
    }

    /**
     * Toggles availability based on the in-memory active flag: an active partner is disconnected
     * for the given hours, and an inactive one is reconnected. The reply is merged into the
     * profile in memory only and is not saved, unlike in loadProfile.
     */
    public void updatePartnerStatus(int hours, ActionCallback action, ErrorCallback failure) {
        if (partnerProfile.active) {
            ApiService.getInstance(context).disconnect(hours, partnerProfile.partnerId, new ApiService.SuccessCallback() {
                @Override
                public void onSuccess(JSONObject body) {
                    partnerProfile.updateFromJson(body);
                    action.onAction();
                }
            }, new ApiService.ErrorCallback() {
                @Override
                public void onError(int code, JSONObject body) {
                    failure.onError("Error de conección");
                }
            });
        } else {
            ApiService.getInstance(context).connect(partnerProfile.partnerId, new ApiService.SuccessCallback() {
                @Override
                public void onSuccess(JSONObject body) {
                    partnerProfile.updateFromJson(body);
                    action.onAction();
                }
            }, new ApiService.ErrorCallback() {
                @Override
                public void onError(int code, JSONObject body) {
                    failure.onError("Error de conección");
                }
            });
        }
    }

    /**
     * Wraps the reply in a DialogsResponse before handing it to action. On error failure gets an
     * empty message.
     */
    public void fetchTextConfig(final ResultCallback<DialogsResponse> action, final ErrorCallback failure) {
        ApiService.getInstance(context).getTextConfig(partnerProfile.partnerId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                DialogsResponse data = new DialogsResponse(body);
                Log.i("Courio", body.toString());
                action.onResult(data);
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                failure.onError("");
            }
        });
    }

    /**
     * Falls back to the text Error when the reply has no info member. When the request fails,
     * neither callback runs.
     */
    public void fetchInfo(String tag, final TextCallback action, final ErrorCallback failure) {
        ApiService.getInstance(context).getTagInfo(tag, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                String info = "Error";
                try {
                    info = body.getString("info");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                action.onText(info);
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {

            }
        });
    }

    /**
     * activeOrders is replaced by a new empty list before the request is sent, so it reads as
     * empty while the request runs and after a failure. On failure action still runs after
     * failure, so the caller can continue with no orders.
     */
    public void loadActiveOrders(final ActionCallback action, final ErrorCallback failure) {
        activeOrders = new ArrayList<Order>();
        ApiService.getInstance(context).getActiveOrders(partnerProfile.partnerId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                for (Order p : Order.parseOrders(body
                )) {
                    activeOrders.add(p);
                }
                action.onAction();
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                failure.onError("");
                action.onAction();
            }
        });
    }

    /**
     * On success both the stored push order and the active order are reset to empty, which
     * releases the lock that showAcceptScreen checks. cancelNotification runs as soon as the
     * request is issued, not in the reply, so the id-150 notification is removed even when the
     * request then fails.
     */
    public void ignoreScheduledOrder(PendingOrder order, final ActionCallback action, final ErrorCallback failure) {
        ApiService.getInstance(context).ignoreScheduledOrder(order.origin, partnerProfile.partnerId, order.orderId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                // Clear current pushOrder
                PendingOrder pushOrder = new PendingOrder();
                pushOrder.save(context.getApplicationContext());

                activeOrder = new Order();
                activeOrder.save(context);

                action.onAction();
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                failure.onError("");
            }
        });
        cancelNotification();
    }

    /**
     * Runs the app start sequence. With no partner logged in it ends at flow.onReady. A pushId
     * fetches that pushed order, opens the acceptance screen, calls flow.onStart and skips
     * everything else. Otherwise the configuration is refreshed, and handleSignatureFlow chooses
     * between action and flow.onSkip.
     */
    public void startSession(final String pushId, final ActionCallback action, final FlowCallback flow) {

        if (partnerProfile.partnerId.equalsIgnoreCase("")) {
            flow.onReady();
            return; // Not logged in
        }

        // An empty tenant URL is replaced with the built-in default and saved before any request
        // is made.
        if (serverConfig.tenantUrl.equalsIgnoreCase("")) {
            serverConfig.tenantUrl = "https://partner.courio.example";
            serverConfig.save(context);
        }

        // When the push lookup fails, no callback runs and the method still returns without
        // refreshing the config.
        if (pushId != null) {
            ApiService.getInstance(context).pushOrder(partnerProfile.partnerId, pushId, new ApiService.SuccessCallback() {
                @Override
                public void onSuccess(JSONObject body) {

                    final PendingOrder newOrder = new PendingOrder(body);
                    // Show new order dialog
                    showAcceptScreen(newOrder);
                    flow.onStart();
                }
            }, new ApiService.ErrorCallback() {
                @Override
                public void onError(int code, JSONObject body) {

                }
            });
            return;
        }

        AppInitializer config = AppInitializer.load(context);
        // handleSignatureFlow runs once per start. It runs here when config was already loaded, or
        // otherwise in the callback once the first load succeeds or fails. The callbacks skip it
        // when config was loaded before.
        if (config.loaded) {
            handleSignatureFlow(action, flow);
        }

        // Update local configuration
        ApiService.getInstance(context).getConfig(partnerProfile.partnerId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                // The config is reloaded here instead of reusing the outer copy. loaded is read
                // before applyConfig and save, so the check reflects the state from before this
                // reply.
                AppInitializer config = AppInitializer.load(context);
                Boolean current = config.loaded;
                config.applyConfig(body);
                config.save(context);

                if (!current) {
                    handleSignatureFlow(action, flow);
                }
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                AppInitializer config = AppInitializer.load(context);
                Boolean current = config.loaded;

                if (!current) {
                    handleSignatureFlow(action, flow);
                }
            }
        });
    }

    /**
     * Saves an empty PendingOrder to release the push-order lock, and starts FirmaService whenever
     * SignatureStore records are queued. It then calls action when no trip is active, or
     * flow.onSkip when one is.
     */
    private void handleSignatureFlow(ActionCallback action, FlowCallback flow) {
        // Clear current pushOrder
        PendingOrder pushOrder = new PendingOrder();
        pushOrder.save(context);

        ArrayList<SignatureStore> pendingSignatures = SignatureStore.load(context);
        if (pendingSignatures.size() > 0) {
            Intent serviceStartIntent = new Intent(context, FirmaService.class);
            context.startService(serviceStartIntent);
        }

        // Proceed with Active/Latest pedido
        if (activeOrder.id.equalsIgnoreCase("")) {
            action.onAction();
        } else {
            flow.onSkip();
        }
    }

    /**
     * On success a new partner is built from the typed email plus the reply, saved, and reloaded
     * from storage so partnerProfile matches the stored copy. The config fetch must also succeed
     * before complete runs; if it fails, the partner stays stored and error gets a connection
     * message. Every failure of the login request itself maps to the wrong-credentials message.
     */
    public void login(String email, String password, final CompleteCallback complete, final ErrorCallback error) {
        ApiService.getInstance(context).login(email, password, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                Partner newPartner = new Partner();
                newPartner.email = email;
                newPartner.updateFromJson(body);
                newPartner.save(context);
                partnerProfile = Partner.load(context);
                // The support chat was set up before this partner logged in
                initChat();
                ApiService.getInstance(context).getConfig(partnerProfile.partnerId, new ApiService.SuccessCallback() {
                    @Override
                    public void onSuccess(JSONObject body) {
                        AppInitializer config = AppInitializer.load(context);
                        config.applyConfig(body);
                        config.save(context);
                        complete.onComplete();
                    }
                }, new ApiService.ErrorCallback() {
                    @Override
                    public void onError(int code, JSONObject body) {
                        error.onError("Error de conexion");
                    }
                });
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                Log.i("courioo"," "+code+body);
                error.onError("Usuario y/o contraseña incorrecta");
            }
        });
    }

    /**
     * Only a successful server logout saves an empty Partner and calls action. On error the
     * profile is unchanged and action is not called.
     */
    public void logout(final ActionCallback action) {
        ApiService.getInstance(context).logout(partnerProfile.partnerId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                Partner newPartner = new Partner();
                newPartner.save(context);
                // The stored and the in-memory profile are reset to an empty Partner, until login or
                // registerAccount loads one again.
                partnerProfile = newPartner;
                action.onAction();
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                AppInitializer config = AppInitializer.load(context);
                Boolean current = config.loaded;
            }
        });
    }

    /**
     * Passes the reply's message member to action, or an empty string when it is missing. On error
     * failure gets a resend-route message.
     */
    public void startCrossdock(ArrayList<AddressStatus> route, final TextCallback action, final ErrorCallback failure) {
        ApiService.getInstance(context).startCrossdock(route, partnerProfile.partnerId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                String msg = "";
                try {
                    msg = body.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                action.onText(msg);
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                failure.onError("No se ha podido enviar la ruta, reintente");
            }
        });
    }

    /**
     * Same flow as startCrossdock through a different endpoint, except that the text comes from
     * the observaciones member.
     */
    public void startMercadoLibre(ArrayList<AddressStatus> route, final TextCallback action, final ErrorCallback failure) {
        ApiService.getInstance(context).startMercadoLibre(route, partnerProfile.partnerId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                String msg = "";
                try {
                    msg = body.getString("observaciones");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                action.onText(msg);
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                failure.onError("No se ha podido enviar la ruta, reintente");
            }
        });
    }

    /**
     * Same as ignoreScheduledOrder through a different endpoint: on success the stored push order
     * and the active order are emptied. The local order inside the callback shadows the parameter.
     */
    public void ignoreOffer(PendingOrder order, final ActionCallback action, final ErrorCallback failure) {
        ApiService.getInstance(context).ignoreOffer(order.origin, partnerProfile.partnerId, order.orderId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                PendingOrder order = new PendingOrder();
                order.save(context.getApplicationContext());

                activeOrder = new Order();
                activeOrder.save(context);

                action.onAction();
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                failure.onError("");
            }
        });
        cancelNotification();
    }

    /**
     * Sends the rejection without any reply callbacks and removes the general notification. The
     * stored push-order lock is not released here.
     */
    public void rejectOrder(String orderId) {
        ApiService.getInstance(context).handleEmptyPush(partnerProfile.partnerId, orderId);
        cancelNotification();
    }

    /**
     * Uses activeOrder.id at call time, so the event is tied to whichever order is active then. On
     * success action runs before message receives the reply body. On error action still runs, but
     * message does not.
     */
    public void sendEvent(String destinationId, String event, final ActionCallback action, final ErrorCallback failure, Consumer message) {
        ApiService.getInstance(context).sendEvent(partnerProfile.partnerId, activeOrder.id, destinationId, event, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                action.onAction();
                message.accept(body);
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                action.onAction();
            }
        });
    }

    /**
     * Passes all text empty with override set. Because of the checks in signDestination, a
     * destination that needs a signature then ends in onFinished and one that needs identification
     * ends in onRetry. Only a destination that needs neither gets a record, which override allows.
     */
    public void signItem(int index, SignatureCallback action, ErrorCallback failure) {
        signWithDefaults("", "", index, true, action, failure);
    }

    /**
     * Same as signItem, except the caller chooses override. With false, a destination that needs
     * neither identification nor a signature ends in failure and nothing is stored.
     */
    public void signItemWithFlag(int index, boolean override, SignatureCallback action, ErrorCallback failure) {
        signWithDefaults("", "", index, override, action, failure);
    }

    /**
     * Sends one queued record with all its fields. onConfirm runs before any server message is
     * shown as a toast, and onCancel runs on any error. The record itself is not removed here.
     */
    public void uploadSignature(SignatureStore store, final ConfirmCallback action) {
        ApiService.getInstance(context).submitDelivery(partnerProfile.partnerId, store.orderId, store.destinationId, store.dni, store.signer, store.image, store.reason, store.type, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                action.onConfirm();
                if(body.has("message")){
                    try {
                        String msg = body.getString("message");
                        Toast.makeText(context,msg,Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                action.onCancel();
            }
        });
    }

    /**
     * Checks the input against the destination's layout flags, queues one SignatureStore, starts
     * FirmaService and then moves the active order forward. The checks run in order: the name
     * rule, the identification rule, then whether any action is needed at all. The inputs are
     * stored under other field names: firstName in image, lastName in signer and phoneNumber in
     * reason.
     */
    public void signDestination(String firstName, String lastName, String identification, String phoneNumber, int index, boolean override, SignatureCallback action, ErrorCallback failure) {

        // The 9999 path reads routeData, so only a signature by position needs active order
        // destinations.
        if (index != 9999 && activeOrder.destinations.size() == 0) {
            failure.onError("");
            return;
        }

        try {
            Destination destination;
            // 9999 selects the route destination at selectedIndex. Any other value indexes
            // activeOrder.destinations, and an index out of range throws into the catch below,
            // which reports the generic retry message.
            if (index == 9999) {
                destination = routeData.destinations.get(selectedIndex);
            } else {
                destination = activeOrder.destinations.get(index);
            }

            // A missing first name, or a missing last name where the destination asks for a name,
            // is accepted only when a phone number is given. Otherwise a destination that needs a
            // signature returns through onFinished and nothing is stored.
            if (phoneNumber.equals("") && destination.layoutSignature && ((destination.layoutName && lastName.equalsIgnoreCase("")) || firstName.equalsIgnoreCase(""))){
                action.onFinished();
                return;
            }

            if (destination.layoutDni && identification.equalsIgnoreCase("")) {
                action.onRetry();
                return;
            }

            // Reached only after the earlier checks pass. With override false and a destination
            // that needs neither identification nor a signature, nothing is stored.
            if (!(destination.layoutDni || destination.layoutSignature || override)) {
                failure.onError("No se requiere acciones para este destino");
                return;
            }

            SignatureStore store = new SignatureStore();
            store.image = firstName;
            store.signer = lastName;
            store.type = "SIGNATURE";
            if (index == 9999) {
                store.orderId = routeData.destinations.get(selectedIndex).orderId;
            } else {
                store.orderId = activeOrder.id;
            }
            store.dni = identification;
            store.destinationId = destination.id;
            store.reason = phoneNumber;
            store.save(context);
            Intent serviceStartIntent = new Intent(context, FirmaService.class);
            context.startService(serviceStartIntent);
            // nextIndex stays 0 on the 9999 path, so there the branch depends only on whether
            // activeOrder has any destinations. For example, index 2 of 3 destinations gives
            // nextIndex 3, which is not below 3, so the trip ends; index 1 gives 2, so the order
            // is saved and onNext runs. activeOrder.index advances only when override is set.
            int nextIndex = 0;
            if (index != 9999) {
                nextIndex = index + 1;
                if (override) {
                    activeOrder.index = nextIndex;
                }
            }
            if(nextIndex < activeOrder.destinations.size()) {
                activeOrder.save(context);
                action.onNext();
            } else {
                // The last destination ends the trip: activeOrder is emptied and saved, and the
                // general notification is removed after onAllDone.
                activeOrder = new Order();
                activeOrder.save(context);
                action.onAllDone();
                cancelNotification();
            }

        } catch (Exception e) {
            failure.onError("No se ha podido procesar la firma, por favor reintente");
        }
    }

    /**
     * Fills identification and phone with empty strings, which keeps the name rule in
     * signDestination from being bypassed.
     */
    private void signWithDefaults(String firstName, String lastName, int index, boolean override, SignatureCallback action, ErrorCallback failure) {
        signDestination(firstName, lastName, "", "", index, override, action, failure);
    }

    /**
     * Queues a base64 image for a destination chosen the same way as in signDestination, but
     * without any layout checks, and then calls onNext. An index out of range throws straight to
     * the caller, because there is no catch here.
     */
    public void uploadPhoto(String base64, int index, SignatureCallback action, ErrorCallback failure) {
        Destination destination;

        if (index == 9999) {
            destination = routeData.destinations.get(selectedIndex);
        } else {
            destination = activeOrder.destinations.get(index);
        }

        SignatureStore store = new SignatureStore();
        store.image = base64;
        store.signer = "";
        if (index == 9999) {
            store.orderId = routeData.destinations.get(selectedIndex).orderId;
        } else {
            store.orderId = activeOrder.id;
        }
        store.dni = "";
        store.destinationId = destination.id;
        store.reason = "";

        // The override type applies once, because pictureUri is cleared after the record is
        // queued.
        if (pictureUri != null) {
            store.type = pictureUri;
        } else {
            store.type = "PICTURE";
        }

        store.save(context);
        Intent serviceStartIntent = new Intent(context, FirmaService.class);
        context.startService(serviceStartIntent);

        action.onNext();
        pictureUri = null;
    }

    /**
     * Stores the fix in the profile and saves it before the request is sent; regId is read first
     * and sent along with it. A reply that carries push opens the acceptance screen, subject to
     * the same lock as in startSession.
     */
    public void updateLocation(final Location current) {

        String oldReg = partnerProfile.regId;
        partnerProfile.longitude = current.getLongitude();
        partnerProfile.latitude = current.getLatitude();
        partnerProfile.accuracy = current.getAccuracy();
        partnerProfile.save(context);

        ApiService.getInstance(context).updateLocation(current.getLatitude(), current.getLongitude(), partnerProfile.partnerId, oldReg, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {

                connectionError = false;

                if (body.has("push")) {
                    final PendingOrder newOrder = new PendingOrder(body);
                    // Show new order dialog
                    showAcceptScreen(newOrder);
                }
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                connectionError = true;
            }
        });
    }

    /**
     * A stored push order or an active trip blocks the screen, and each case is only logged to the
     * server. Otherwise the new order is saved first, which takes the lock, and AceptacionActivity
     * opens in a new task with the push extra set.
     */
    private void showAcceptScreen(PendingOrder newOrder) {

        // The stored push order acts as a lock. Any non-empty orderId means an acceptance screen
        // is already pending. ignoreScheduledOrder, ignoreOffer, takeOrder and handleSignatureFlow release
        // it by saving an empty PendingOrder.
        PendingOrder checkOrder = new PendingOrder();
        checkOrder.load(this.context.getApplicationContext());

        // Do not show order if already pending
        if (!checkOrder.orderId.equalsIgnoreCase("")) {
            ApiService.getInstance(context).logEvent("NoMuestra", "mostrando otra push", "mute", partnerProfile.partnerId, checkOrder.orderId);
            Log.e("TOMA", "No abre la push porque ya esta mostrando otra push");
            return;
        }

        // Do not show order if there is an active one
        if (!activeOrder.id.equalsIgnoreCase("")) {
            // checkOrder.orderId is empty at this point, because the check above returned on any
            // non-empty id.
            ApiService.getInstance(context).logEvent("NoMuestra", "pedido activo","sleuth_or_spy", partnerProfile.partnerId, checkOrder.orderId);
            Log.e("TOMA", "No abre la push porque tengo un pedido activo");
            return;
        }

        // Store order
        newOrder.save(context.getApplicationContext());

        // Open the acceptance screen
        Intent pushIntent = new Intent(context, AceptacionActivity.class);
        pushIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        pushIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pushIntent.putExtra("push", true);
        context.startActivity(pushIntent);
    }

    /**
     * Collects the battery level, the clock time, the GPS state, the queued signature JSON, device
     * and app version and the last saved location, and sends them in one request. Both reply
     * callbacks do nothing.
     */
    private void sendStatusReport() {

        // Get battery level
        int level = getBatteryLevel();

        // Get time
        Calendar c = Calendar.getInstance();
        int seconds = c.get(Calendar.SECOND);
        int minutes = c.get(Calendar.MINUTE);
        // HOUR is the 12-hour field, and none of the parts are zero-padded, so 14:05:09 is sent as
        // 2:5:9.
        int hour = c.get(Calendar.HOUR);

        // Get GPS status
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Get active/pending order
        String orderPending = SignatureStore.loadJson(context);
        String date = hour + ":" + minutes + ":" + seconds;

        // Get app version info
        String model = Build.MODEL;
        String manufact = Build.MANUFACTURER;
        int androidVersion = Build.VERSION.SDK_INT;
        int version = 0;
        String versionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionCode;
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String phoneDesc = manufact + " " + model;

        // Send status report
        ApiService.getInstance(context).sendStatus(date, level, (float) partnerProfile.latitude, (float) partnerProfile.longitude, enabled, partnerProfile.accuracy, activeOrder.id, orderPending, version, versionName, phoneDesc, androidVersion, context.getPackageName(), partnerProfile.partnerId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {

            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {

            }
        });
    }

    /**
     * Turns the vehicle and other item lists into JSON arrays and sends them with the profile
     * fields. On success it reloads the profile through loadProfile, so action runs only after
     * that reload succeeds, and a failed reload also reaches failure.
     */
    public void syncPartnerData(final ActionCallback action, final ErrorCallback failure, boolean includePicture) {

        JSONObject vehicle;
        JSONArray vehicleList = new JSONArray();

        // Vehicles and other items are sent whenever there are any. With no entries an empty array
        // is sent.
        if (partnerProfile.vehicles.size() > 0) {
            for (int i = 0; i < partnerProfile.vehicles.size(); i++) {
                    vehicle = null;
                try {
                    vehicle = new JSONObject();
                    vehicle.put("name", partnerProfile.vehicles.get(i).name);
                    vehicle.put("code", partnerProfile.vehicles.get(i).code);
                    // sValue takes priority. The numeric value is sent under "value" only
                    // when sValue is null.
                    if (partnerProfile.vehicles.get(i).sValue != null) {
                        vehicle.put("sValue", partnerProfile.vehicles.get(i).sValue);
                    } else {
                        vehicle.put("value", partnerProfile.vehicles.get(i).value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Once the JSONObject is constructed it is never null, so an item whose put threw
                // is still added with the members set before the exception.
                if (vehicle != null) {
                    vehicleList.put(vehicle);
                }
            }
        }

        JSONObject other;
        JSONArray otherList = new JSONArray();

        // Other items follow the same rules as vehicles, including the priority of sValue over
        // value.
        if (partnerProfile.others.size() > 0) {
            for (int i = 0; i < partnerProfile.others.size(); i++) {
                other = null;
                try {
                    other = new JSONObject();
                    other.put("name", partnerProfile.others.get(i).name);
                    other.put("code", partnerProfile.others.get(i).code);
                    if (partnerProfile.others.get(i).sValue != null) {
                        other.put("sValue", partnerProfile.others.get(i).sValue);
                    } else {
                        other.put("value", partnerProfile.others.get(i).value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (other != null) {
                    otherList.put(other);
                }
            }
        }

        ApiService.getInstance(context).updateProfile(partnerProfile.partnerId, partnerProfile.cbu, partnerProfile.phone, partnerProfile.cuit, partnerProfile.bank, partnerProfile.birthday, partnerProfile.bankIsCc, partnerProfile.mpEmail, partnerProfile.payByMp, partnerProfile.deliveryBox,partnerProfile.libreta, partnerProfile.photo, vehicleList, otherList, includePicture, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                loadProfile(action, failure);
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                failure.onError("");
            }
        });
    }

    /**
     * Saves the new push id locally before the request, so it is kept even when registration
     * fails. Success only logs the reply.
     */
    public void registerDevice(String regId, final ErrorCallback failure) {
        partnerProfile.regId = regId;
        partnerProfile.save(context);
        ApiService.getInstance(context).registerDevice(partnerProfile.partnerId, regId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                Log.i("Courio", body.toString());

            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                failure.onError("No se pudo registrar correctamente");
            }
        });
    }

    /**
     * Sends the given flags together with the current GPS provider state, with no reply callbacks.
     */
    public void updateAvailability(boolean available, int error, boolean humanError) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        ApiService.getInstance(context).logStatus(available, error, enabled, humanError, partnerProfile.partnerId);
    }

    /**
     * Builds the heads-up notification for an offered order. Unlike showAcceptScreen, it checks
     * only for an active trip, not for a stored push order, and it overwrites the stored push
     * order before posting. The map is loaded with Glide, and the notification is posted under id
     * 0 once the image arrives or fails, with a short wake lock when the screen is off.
     */
    public void showOrderNotification(PendingOrder newOrder) {

        String CHANNEL_ID = "notify_001";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID);

        // Do not show order if there is an active one
        if (this.activeOrder != null && !this.activeOrder.id.equalsIgnoreCase("")) {
            ApiService.getInstance(context).logEvent("NoMuestra", "pedido activo","sleuth_or_spy", partnerProfile.partnerId, newOrder.orderId);
            Log.e("TOMA", "No abre la push porque tengo un pedido activo");
            return;
        }

        // Store order
        newOrder.save(context.getApplicationContext());

        // new order action
        Intent pushIntent = new Intent(context, AceptacionActivity.class);
        pushIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        pushIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pushIntent.putExtra("push", true);
            PendingIntent pushPending = PendingIntent.getActivity(context, 0, pushIntent, 0);


        // The same RemoteViews serves as both the collapsed and the expanded layout, so the map
        // bitmap set later appears in both.
        final RemoteViews remoteViews = new RemoteViews(FacebookSdk.getApplicationContext().getPackageName(), R.layout.notification_accept_large);

            builder.setContentIntent(pushPending);

        builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setAutoCancel(true);
        builder.setCustomContentView(remoteViews);
        builder.setCustomBigContentView(remoteViews);

        builder.setContentTitle(newOrder.street);
        builder.setContentText(newOrder.state+" ($"+newOrder.price+")");

        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setStyle(new NotificationCompat.BigTextStyle());


        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        // Channels exist only from Android O on, and there the builder's channel changes from
        // notify_001 to this one. A channel keeps the settings it was first created with, so a new
        // sound or vibration takes effect only under a new channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes att = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("SolbedorNotification_11", "Alertas de viajes", importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // The pattern alternates off and on durations in milliseconds, starting with a 0 ms
            // delay before the first vibration.
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 500, 500, 500, 500, 2000});
            notificationChannel.enableLights(true);
            Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + context.getPackageName()+"/" + R.raw.beep);
            notificationChannel.setSound(sound, att);
            builder.setSound(sound);
            notificationManager.createNotificationChannel(notificationChannel);

            builder.setChannelId("SolbedorNotification_11");
        }

        // Static map image url
        String mapa_url = serverConfig.tenantUrl + "/1/order/" + newOrder.orderId + "/map";

        // Add pushOrder data
        String texts = "";

        // The main text comes first and each extra text follows on its own line, trimmed at the
        // end. For example, a null text with texts A and B gives A, newline, B.
        if (newOrder.text != null) {
            texts = newOrder.text;
        }

        if ((newOrder.texts != null)) {
            for (String new_text : newOrder.texts) {
                texts += "\n" + new_text;
            }
        }

        remoteViews.setTextViewText(R.id.notification_notificacion,newOrder.state);
        remoteViews.setTextViewText(R.id.notification_street,newOrder.street+" "+newOrder.number+"\n"+newOrder.city);
        // The number of addresses is taken from lats.length, so lats must not be null here.
        remoteViews.setTextViewText(R.id.notification_resumen,"Distancia "+newOrder.distance+"Km, "+newOrder.lats.length+" direcciones");
        remoteViews.setTextViewText(R.id.notification_texts, texts.trim());
        remoteViews.setTextViewText(R.id.notification_cost,"$"+newOrder.price);
        com.bumptech.glide.RequestBuilder<Bitmap> mapRequest = com.bumptech.glide.Glide.with(FacebookSdk.getApplicationContext()).asBitmap();
        mapRequest.load(mapa_url);
        // On failure the error drawable is passed to onLoadFailed but is not put into remoteViews.
        // Both the ready and failed paths post the notification, so it appears with or without the
        // map.
        mapRequest.error(FacebookSdk.getApplicationContext().getDrawable(R.drawable.staticmap)).into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(final Bitmap resourceBitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> glideAnimation) {

                Log.i("COURIO_PARTNER", "Imagen cargada si!");
                remoteViews.setImageViewBitmap(R.id.notification_mapa, resourceBitmap);

                notificationManager.notify(0, builder.build());

                PowerManager powerManager = (PowerManager) FacebookSdk.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                boolean isScreenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
                if (!isScreenOn) {
                    // The wake lock turns the screen on dimly and releases itself after 3000 ms.
                    PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "courio:notificationLock");
                    wl.acquire(3000);
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                Log.i("COURIO_PARTNER", "Error");
                notificationManager.notify(0, builder.build());

                PowerManager powerManager = (PowerManager) FacebookSdk.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                boolean isScreenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
                if (!isScreenOn) {
                    PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "courio:notificationLock");
                    wl.acquire(3000);
                }

            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                Log.i("COURIO_PARTNER", "Cleared");
            }
        });
    }

    /**
     * Shows a 4-second Flashbar at the top of the given activity with the primary dark color,
     * vibrating on show and on dismiss.
     */
    public void showTopAlert(Activity activity, String message) {
        com.andrognito.flashbar.Flashbar.Builder alert = new com.andrognito.flashbar.Flashbar.Builder(activity);
        alert.gravity(com.andrognito.flashbar.Flashbar.Gravity.TOP);
        alert.message(message);
        alert.title("\nCourio");
        alert.vibrateOn(com.andrognito.flashbar.Flashbar.Vibration.SHOW, com.andrognito.flashbar.Flashbar.Vibration.DISMISS);
        alert.duration(4000L);
        alert.backgroundColorRes(R.color.colorPrimaryDark);
        alert.showOverlay();
        alert.build().show();
    }

    /**
     * Same as showTopAlert except for the green background.
     */
    public void showTopSuccessAlert(Activity activity, String message) {
        com.andrognito.flashbar.Flashbar.Builder alert = new com.andrognito.flashbar.Flashbar.Builder(activity);
        alert.gravity(com.andrognito.flashbar.Flashbar.Gravity.TOP);
        alert.message(message);
        alert.title("\nCourio");
        alert.vibrateOn(com.andrognito.flashbar.Flashbar.Vibration.SHOW, com.andrognito.flashbar.Flashbar.Vibration.DISMISS);
        alert.duration(4000L);
        alert.backgroundColorRes(R.color.green);
        alert.showOverlay();
        alert.build().show();
    }

    /**
     * On success the new partner is saved and reloaded as in login, but the chat and the config
     * are not refreshed. Error code 406 maps to a fill-all-fields message, 409 to an
     * existing-email message, and any other code to a generic one.
     */
    public void registerAccount(String name, final String email, String password, String dni, String phone, String locality, String vehicle, String vehicleType, String via, Boolean deliveryBox, Boolean libreta, boolean termsAccepted, CompleteCallback success, final ErrorCallback failure) {
        ApiService.getInstance(context).signUp(name, email, password, dni, phone, locality, vehicle, vehicleType, via, deliveryBox, libreta, termsAccepted, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                Partner newPartner = new Partner();
                newPartner.email = email;
                newPartner.updateFromJson(body);
                newPartner.save(context);
                partnerProfile = Partner.load(context);
                success.onComplete();
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                if (code == 406) {
                    failure.onError("Debe completar todos los campos");
                } else if (code == 409) {
                    failure.onError("Ya existe una cuenta con ese email");
                } else {
                    failure.onError("Por favor verifique los campos ingresados");
                }
            }
        });
    }

    /**
     * Initializes the support chat SDK, limits conversations to the partners tag under the Soporte
     * label, and sets the chat user from the current profile. It runs from the constructor and
     * again after login, so the chat user follows the logged-in partner. A
     * MethodNotAllowedException from setUser is only printed, and the user properties are still
     * sent.
     */
    public void initChat() {
        final String APP_ID = "YOUR_FRESHCHAT_APP_ID";
        final String APP_KEY = "YOUR_FRESHCHAT_APP_KEY";

        FreshchatConfig freshchatConfig = new FreshchatConfig(APP_ID, APP_KEY);
        Freshchat.getInstance(context).init(freshchatConfig);

        List<String> tags = new ArrayList<>();
        tags.add("partners");
        chatOptions.filterByTags(tags, "Soporte");

        FreshchatUser user = Freshchat.getInstance(context).getUser();

        //User setter API
        user.setFirstName(partnerProfile.name);
        user.setEmail(partnerProfile.email);
        user.setPhone("", partnerProfile.phone);

        try {
            Freshchat.getInstance(context).setUser(user);
        } catch (MethodNotAllowedException e) {
            e.printStackTrace();
        }

        updateChatProperties();
    }

    public void updateChatProperties() {

        Map<String, String> propertyMap = new HashMap<String, String>();

        propertyMap.put("id", partnerProfile.partnerId);

        // With more than one active order, each id goes under IdPedido0, IdPedido1 and so on. With
        // exactly one, its destination names go under Direccion0, Direccion1 instead. With none or
        // a null list, only the id and the location are sent.
        if (activeOrders != null && activeOrders.size() > 1) {
            for (int i = 0; i < activeOrders.size(); i++) {
                propertyMap.put("IdPedido" + i, activeOrders.get(i).id);
            }
        } else if (activeOrders != null && activeOrders.size() == 1) {
            for (int i = 0; i < activeOrders.get(0).destinations.size(); i++) {
                propertyMap.put("Direccion" + i, activeOrders.get(0).destinations.get(i).name);
            }
        }

        propertyMap.put("latitude", String.valueOf(partnerProfile.latitude));
        propertyMap.put("longitude", String.valueOf(partnerProfile.longitude));

        try {
            Freshchat.getInstance(context).setUserProperties(propertyMap);
        } catch (MethodNotAllowedException e) {
            e.printStackTrace();
        }

    }

    public void loadFeedback(final ActionCallback action, final ErrorCallback failure) {
        // On success the feedback list is replaced from the reply before action runs.
        ApiService.getInstance(context).getFeedback(partnerProfile.partnerId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                feedbacks = Feedback.parseList(body);
                action.onAction();
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                failure.onError("");
            }
        });
    }

    /**
     * Merges the reply into the current profile and saves it before action runs, which is the step
     * syncPartnerData waits for.
     */
    public void loadProfile(final ActionCallback action, final ErrorCallback failure) {
        ApiService.getInstance(context).getProfile(partnerProfile.partnerId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                partnerProfile.updateFromJson(body);
                partnerProfile.save(context);
                action.onAction();
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                failure.onError("");
            }
        });
    }

    /**
     * A reply without a message member gives an empty string. On error failure gets an empty
     * message.
     */
    public void requestAdvance(final ResponseCallback response, ErrorCallback failure) {
        ApiService.getInstance(context).getAdvance(partnerProfile.partnerId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                String message = "";
                try {
                    message = body.getString("message");
                } catch (JSONException e) {
                }
                response.onResponse(message);
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                failure.onError("");
            }
        });
    }

    /**
     * Accepts the offered order and sends whether Wi-Fi is connected. The reply is merged into
     * activeOrder, and the push-order lock is released in every successful case.
     */
    public void takeOrder(PendingOrder order, final RouteCallback action, final ErrorCallback failure) {
        ConnectivityManager connManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();

        ApiService.getInstance(context).acceptOrder(order, partnerProfile.partnerId, connected, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                activeOrder.updateFromJson(body);
                PendingOrder order = new PendingOrder();
                order.save(context);
                // taken ends in onSuccess and cancelled in onFailure, both with activeOrder
                // emptied and saved. In any other state the order is kept as the active trip, the
                // app is relaunched in a fresh task, and an auto-cancel notice is posted that
                // opens SplashActivity.
                if (activeOrder.taken) {
                    activeOrder = new Order();

                    activeOrder.save(context);
                    action.onSuccess();
                } else if (activeOrder.cancelled) {

                    activeOrder = new Order();
                    activeOrder.save(context);
                    action.onFailure();
                } else {

                    activeOrder.save(context);
                    Intent i = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                    showNotification("El pedido ha sido tomado", false, SplashActivity.class);
                }
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {

                failure.onError("Error de conección");

            }
        });
        // Runs as soon as the request is issued, not after the reply.
        cancelNotification();
    }

    /**
     * activeOrder is emptied and saved only after the server confirms the cancellation. On error
     * it stays as it was.
     */
    public void cancelTrip(String reason, final ActionCallback action, final ErrorCallback failure) {
        ApiService.getInstance(context).cancelOrder(partnerProfile.partnerId, activeOrder.id, reason, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {

                activeOrder = new Order();
                activeOrder.save(context);

                action.onAction();
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                failure.onError("No se pudo cancelar el viaje, por favor reintente");
            }
        });
    }

    /**
     * Refreshes the active order from the server and maps the result: cancelled goes to onPending
     * and no longer active goes to onRejected, both emptying and saving it. Otherwise the order is
     * saved and onAccepted runs.
     */
    public void checkActiveOrder(final TripCallback action) {
        Log.i("Courio", activeOrder.id);
        ApiService.getInstance(context).getOrderStatus(partnerProfile.partnerId, activeOrder.id, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                activeOrder.updateFromJson(body);
                if (activeOrder.cancelled) {
                    activeOrder = new Order();
                    activeOrder.save(context);
                    action.onPending();
                } else if(!activeOrder.active) {
                    activeOrder = new Order();
                    activeOrder.save(context);
                    action.onRejected();
                } else {
                    activeOrder.save(context);
                    action.onAccepted();
                }
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                // Codes 409 and 404 both empty the active order and call onRejected. Any other
                // error code calls nothing.
                if (code == 409) {
                    activeOrder = new Order();
                    activeOrder.save(context);
                    action.onRejected();
                }
                if (code == 404) {
                    activeOrder = new Order();
                    activeOrder.save(context);
                    action.onRejected();
                }
            }
        });
    }

    /**
     * Stores the raw reply in routeData, rebuilds its destinations from response.destinos, and
     * copies the partner amount and total distance when present. A parse error part way through
     * keeps the destinations read so far. Errors from the request itself call nothing.
     */
    public void loadRoute(final TripCallback action) {
        Log.i("Courio", activeOrder.id);
        ApiService.getInstance(context).getDestinations(partnerProfile.partnerId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                routeData.response = body;
                JSONObject response;
                try {
                    response = body.getJSONObject("response");
                } catch (JSONException e) {
                    e.printStackTrace();
                    response = null;
                }
                if (response != null) {
                    try {
                        // The list is cleared only when response exists. Without it the previous
                        // destinations stay and decide the branch below.
                        routeData.destinations.clear();
                        JSONArray destinationList = response.getJSONArray("destinos");
                        for (int i = 0; i < destinationList.length(); i++) {
                            Destination destination = new Destination(destinationList.getJSONObject(i));
                            routeData.destinations.add(destination);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (response.has("importePartner")) {
                            routeData.partnerImport = response.getString("importePartner");
                        }
                        if (response.has("distanciaTotal")) {
                            routeData.totalDistance = response.getString("distanciaTotal");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // No destinations left: drop the active order and the route
                if (routeData.destinations.size() == 0) {
                    // Only the in-memory id is cleared and nothing is saved, so the stored order
                    // keeps its id until another path saves one.
                    activeOrder.id = "";
                    routeData = new Navigation();
                    action.onRejected();
                } else {
                    action.onAccepted();
                }
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
            }
        });
    }

    public void loadTripHistory(final ActionCallback action, final ErrorCallback failure) {
        ApiService.getInstance(context).getOrders(partnerProfile.partnerId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {

                // For example, a paid order with partnerAmount 0 and subtotalAmount 120 goes into
                // priorityOrders and allOrders, while an order with both amounts at 0 goes into
                // none of the three lists.
                ArrayList<Order> loadedOrders = Order.parseOrders(body);
                priorityOrders = new ArrayList<>();
                regularOrders = new ArrayList<>();
                allOrders = new ArrayList<>();

                // Skip orders without any amount, split the rest by payment
                for (Order order : loadedOrders) {
                    if (order.partnerAmount > 0 || order.subtotalAmount > 0) {
                        if (order.paid) {
                            priorityOrders.add(order);
                        } else {
                            regularOrders.add(order);
                        }
                        allOrders.add(order);
                    }
                }

                action.onAction();
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                failure.onError("");
            }
        });
    }

    /**
     * Only signals success; the reply body is not read. On error failure gets an empty message.
     */
    public void scheduleOrder(PendingOrder order, final ActionCallback action, final ErrorCallback failure) {
        ApiService.getInstance(context).scheduleAppointment(partnerProfile.partnerId, order.orderId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                action.onAction();
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                failure.onError("");
            }
        });
    }

    /**
     * On error failure receives null instead of a message, unlike most methods here.
     */
    public void fetchPendingOrder(final OrderCallback response, ErrorCallback failure) {
        ApiService.getInstance(context).fetchNext(partnerProfile.partnerId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                PendingOrder order = new PendingOrder(body);
                // Orders fetched this way carry the origin "concatenate". ignoreScheduledOrder and
                // ignoreOffer pass origin on to the server.
                order.origin = "concatenate";
                response.onOrder(order);
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                failure.onError(null);
            }
        });

    }

    /**
     * Generic callback that hands over either a raw reply body or a parsed result such as
     * DialogsResponse.
     */
    public interface ResultCallback<T> {
        void onResult(T body);
    }


    /**
     * Tells the server that the acceptance screen for orderId was opened. Both reply callbacks are
     * empty.
     */
    public void openAcceptance(String orderId, Consumer action) {
        ApiService.getInstance(context).openAcceptance(partnerProfile.partnerId, orderId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {

            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
            }
        });
    }

    /**
     * Dispatches an incoming push by its data keys. A non-empty aceptacion shows an order
     * notification when a partner is logged in, and ends handling. Otherwise notification and
     * remove are each handled and fall through; service, clean, reset and status each end
     * handling; cancelar empties the active trip and opens the cancel screen. For example, a
     * bundle with both notification and status posts the notice and then sends a status report.
     */
    public void handlePush(Bundle bundle) {

        Log.i("NOTIFICACION", "Llega una notificacion");

        if (!bundle.getString("aceptacion", "").equalsIgnoreCase("")) {
            Log.i("NOTIFICACION", "aceptacion");
            Log.e("PUSH", bundle.toString());
            String currentUser = partnerProfile.partnerId;
            if (currentUser != null && !currentUser.equalsIgnoreCase("")) {
                PendingOrder newOrder = new PendingOrder(bundle);
                showOrderNotification(newOrder);
            }
            return;
        }

        if (!bundle.getString("notification", "").equalsIgnoreCase("")) {
            Log.i("NOTIFICACION", "mostrar notificacion");
            // permanent is parsed as a boolean, so only the text true, in any case, makes a
            // non-dismissable notice. A missing value gives false.
            Boolean forced = Boolean.parseBoolean(bundle.getString("permanent"));
            showNotification(bundle.getString("notification", ""), forced, SplashActivity.class);
        }
        if (!bundle.getString("remove", "").equalsIgnoreCase("")) {
            Log.i("NOTIFICACION", "remove notificacion");
            cancelNotification();
        }
        if (!bundle.getString("service", "").equalsIgnoreCase("")) {
            Log.i("NOTIFICACION", "start service");
            return;
        }
        if (!bundle.getString("clean", "").equalsIgnoreCase("")) {
            Log.i("NOTIFICACION", "CLEAN");
            clearSessionAndRestart();
            return;
        }
        if (!bundle.getString("reset", "").equalsIgnoreCase("")) {
            Log.i("NOTIFICACION", "reset");
            resetApp();
            return;
        }
        if (!bundle.getString("status", "").equalsIgnoreCase("")) {
            Log.i("NOTIFICACION", "status");
            sendStatusReport();
            return;
        }
        // Reached only when none of service, clean, reset or status was set, since each of those
        // returns first.
        if (!bundle.getString("cancelar", "").equalsIgnoreCase("")) {
            Log.i("NOTIFICACION", "cancelacion");
            activeOrder = new Order();
            activeOrder.save(context);
            showCanceledScreen();
        }
    }

    /**
     * Opens the cancel screen in a new task, with both the cancelado and pagado extras set to
     * true.
     */
    private void showCanceledScreen() {
        Intent intent = new Intent(context, CanceladoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("cancelado", true);
        intent.putExtra("pagado", true);
        context.startActivity(intent);
    }

    /**
     * Builds a Details from the welcome reply: the text as name, the button text as value, the
     * button url as label, the email text as hint and the forced-update flag as enabled. Errors
     * from the request produce no callback.
     */
    public void loadWelcome(Consumer welcome) {
        ApiService.getInstance(context).fetchWelcome(partnerProfile.partnerId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {

                JSONObject buttons;
                buttons = null;
                Details details = new Details();

                String text = "";
                String btnTxt = null;
                String url = null;
                String emailTxt = null;

                try {
                    if (body.has("button")) {
                        buttons = body.getJSONObject("button");
                    }
                    // A missing text member throws here, which skips the button, email and update
                    // members. Details is still passed on, with whatever was read before the
                    // exception.
                    text = body.getString("text");

                    if (buttons != null) {
                        btnTxt = null;
                        url = null;

                        if (buttons.has("btnTxt")) {
                            btnTxt = buttons.getString("btnTxt");
                        }

                        if (buttons.has("url")) {
                            url = buttons.getString("url");
                        }
                    }

                    if (body.has("emailTxt")) {
                        emailTxt = body.getString("emailTxt");
                    }
                    if (body.has("forzarupdate")) {
                        details.enabled = body.getBoolean("forzarupdate");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                details.name = text;
                details.value = btnTxt;
                details.label = url;
                details.hint = emailTxt;

                welcome.accept(details);

            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
            }
        });

    }

    public interface MessageCallback {
        void onMessage(String message);
    }

    /**
     * On success action gets the reply's message member, or a fixed could-not-connect text when it
     * is absent. On error failure gets the error body's message, or an empty string when the body
     * is null or lacks that member.
     */
    public void checkMercadoLibre(String tag, final MessageCallback action, final ErrorCallback failure) {
        ApiService.getInstance(context).checkMercadoLibre(partnerProfile.partnerId, tag, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                String message = "No se pudo conectar con el servidor";
                try {
                    message = body.getString("message");
                } catch (JSONException e) {
                }
                action.onMessage(message);
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                String message = "";
                try {
                    message = body.getString("message");
                } catch (Exception e) {
                }
                failure.onError(message);
            }
        });
    }

    /**
     * Passes the reply's message member to action, or an empty string when it is missing. On error
     * failure always gets an empty message.
     */
    public void confirmOrder(String orderId, final TextCallback action, final ErrorCallback failure) {
        ApiService.getInstance(context).confirmAppointment(orderId, partnerProfile.partnerId, new ApiService.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                String msg = "";
                try {
                    msg = body.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                action.onText(msg);
            }
        }, new ApiService.ErrorCallback() {
            @Override
            public void onError(int code, JSONObject body) {
                failure.onError("");

            }
        });
    }

}
