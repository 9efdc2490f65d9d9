/*
 * Drives FCMListenerService directly with data pushes and token changes, then checks the effects
 * on notifications, the stored session, started activities, the server state and the chat SDK.
 * Each test starts the host anew and creates a fresh service. push() turns key/value pairs into a
 * RemoteMessage, hands it to onMessageReceived and then idles, so the assertions that follow see
 * what the service did. Several behaviours depend on a session: an offer push is dropped while
 * logged out and also while an order is active.
 */
package ar.com.solbedor.partner.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.controllers.SplashActivity;
import ar.com.solbedor.partner.controllers.login.CountryActivity;
import ar.com.solbedor.partner.controllers.main.MainActivityTest;
import ar.com.solbedor.partner.controllers.pedido.AceptacionActivity;
import ar.com.solbedor.partner.controllers.pedido.CanceladoActivity;
import ar.com.solbedor.partner.model.Order;
import ar.com.solbedor.partner.model.Partner;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.firebase.messaging.RemoteMessage;

import host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FCMListenerServiceTest {
    /**
     * Keys and values alternate so push(OFFER) can pair them up. The latitude and longitude fields
     * each carry two comma-separated values, and the summary asserted below counts 2 addresses.
     */
    private static final String[] OFFER = {"aceptacion", "o-5001", "calle", "Av. Corrientes", "numero", "1234",
            "localidad", "CABA", "importePartner", "850", "estado", "Disponible", "texto", "Retiro en local",
            "distancia", "5", "latitud", "-34.6037,-34.6158", "longitud", "-58.3816,-58.3731", "duracion", "35", "botones", "1"};
    private NotificationManager notifications;
    private FCMListenerService service;

    @Before
    public void setUp() {
        Host.start();
        notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        service = Robolectric.buildService(FCMListenerService.class).create().get();
    }

    /** A data push, as the push service hands it over. */
    private void push(String... data) {
        Bundle bundle = new Bundle();
        // Keys sit at even indexes and each value at the next odd index. An odd-length argument
        // list would throw ArrayIndexOutOfBoundsException on its last key.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
        // Because every push ends with this idle, tests can assert right after push without
        // waiting themselves.
        Host.idle(200);
    }

    private void login() {
        assertNull(Host.login("juan@example.com", "clave123"));
    }

    private JSONObject juan() {
        return Host.backend.state().optJSONArray("partners").optJSONObject(0);
    }

    /**
     * Saves an order that has only an id and sets it as PartnerManager's active order. That makes
     * the partner busy for offer pushes and gives cancelar a matching order to clear.
     */
    private void activeOrder(String id) {
        Order order = new Order();
        order.id = id;
        order.save(Host.app());
        PartnerManager.getInstance(Host.app()).activeOrder = order;
    }

    @Test
    public void offerPushPostsTheOfferNotificationWithItsMapAndAlertSound() {
        // Runs MainActivityTest's setup before logging in, because home() and tap() below come
        // from that test.
        new MainActivityTest().setUp();
        login();
        // an offer from the home list, which lists its stops, is opened and left first
        Activity earlier = Host.launch(AceptacionActivity.class, MainActivityTest.tap(MainActivityTest.home("juan@example.com"), "Viaje programado"));
        assertTrue(Host.texts(earlier).contains("Av. Santa Fe 3200, Palermo"));
        // Leaving that screen first lets the test check that the notification opens the pushed
        // offer, not the one seen before.
        earlier.onBackPressed();
        push(OFFER);
        // The offer notification is posted asynchronously under id 0, so the test polls for it
        // instead of reading it at once.
        assertTrue(Host.waitFor(() -> shadowOf(notifications).getNotification(0) != null, 10000));
        Notification n = shadowOf(notifications).getNotification(0);
        assertEquals("SolbedorNotification_11", n.getChannelId());
        // Pins the raw resource id, because the channel's sound URI is compared as a string built
        // from that number.
        assertEquals(2131755009, R.raw.beep);
        assertEquals("android.resource://" + Host.app().getPackageName() + "/2131755009",
                notifications.getNotificationChannel("SolbedorNotification_11").getSound().toString());
        // The expanded RemoteViews are inflated into a throwaway FrameLayout so their TextViews
        // can be read like ordinary views.
        View view = n.bigContentView.apply(Host.app(), new FrameLayout(Host.app()));
        assertEquals("Av. Corrientes 1234\nCABA", ((TextView) view.findViewById(R.id.notification_street)).getText().toString());
        assertEquals("Distancia 5Km, 2 direcciones", ((TextView) view.findViewById(R.id.notification_resumen)).getText().toString());
        assertEquals("$850", ((TextView) view.findViewById(R.id.notification_cost)).getText().toString());
        // the map the stand-in draws for the order, not the placeholder
        assertEquals(600, ((BitmapDrawable) ((ImageView) view.findViewById(R.id.notification_mapa)).getDrawable()).getBitmap().getWidth());
        // getSavedIntent returns the intent wrapped in the PendingIntent, which is what a tap on
        // the notification would launch.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AceptacionActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("push", false));
        List<String> screen = Host.texts(Host.launch(AceptacionActivity.class, tap));
        assertTrue(screen.containsAll(List.of("Retiro en local", "Av. Corrientes 1234", "CABA", "850")));
        assertFalse(screen.contains("Av. Santa Fe 3200, Palermo"));
    }

    @Test
    public void offerPushIsDroppedWhenLoggedOutOrBusyWithAnOrder() {
        // First push with no session, then a second push while logged in but holding an active
        // order. Each time, id 0 must still be empty after a second of idling.
        push(OFFER);
        Host.idle(1000);
        assertNull(shadowOf(notifications).getNotification(0));
        login();
        activeOrder("o-5002");
        push(OFFER);
        Host.idle(1000);
        assertNull(shadowOf(notifications).getNotification(0));
    }

    @Test
    public void operatorNotificationIsShownAndRemoved() {
        login();
        push("notification", "Tu cuenta fue verificada");
        // Operator messages use id 150, apart from the offer's id 0. A later push therefore
        // replaces the shown one, as the permanent push below shows.
        Notification n = shadowOf(notifications).getNotification(150);
        assertEquals("Courio", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tu cuenta fue verificada", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Without "permanent" the notification can be swiped away, while "permanent"="true" sets
        // FLAG_NO_CLEAR. A "remove" push then cancels id 150.
        assertEquals(0, n.flags & Notification.FLAG_NO_CLEAR);
        push("notification", "Conectate para recibir viajes", "permanent", "true");
        assertTrue((shadowOf(notifications).getNotification(150).flags & Notification.FLAG_NO_CLEAR) != 0);
        push("remove", "1");
        assertNull(shadowOf(notifications).getNotification(150));
    }

    @Test
    public void cleanWipesTheSessionAndRestartsAtTheCountryScreen() {
        login();
        push("clean", "1");
        // clean must drop the tenant URL and blank the stored partner id before the app restarts
        // at SplashActivity and goes on to CountryActivity.
        assertFalse(Host.app().getSharedPreferences("SolbedorPreferences", 0).contains("TENANT_URL"));
        assertEquals("", Partner.load(Host.app()).partnerId);
        assertEquals(SplashActivity.class, Host.next(1000).getClass());
        assertEquals(CountryActivity.class, Host.next(5000).getClass());
    }

    @Test
    public void resetRelaunchesTheApp() {
        login();
        push("reset", "1");
        Intent launch = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes the relaunch replace the current task instead of stacking
        // on top of it.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void statusPushReportsTheDevice() {
        login();
        push("status", "1");
        // The device report reaches the server asynchronously, so the test polls the partner's
        // JSON until the "reporte" key appears.
        assertTrue(Host.waitFor(() -> juan().has("reporte"), 10000));
        JSONObject report = juan().optJSONObject("reporte");
        assertEquals(80, report.optInt("bateria"));
        assertEquals(Host.app().getPackageName(), report.optString("package"));
    }

    @Test
    public void cancelarClearsTheOrderAndSaysItIsPaid() {
        login();
        activeOrder("o-5001");
        // The pushed id matches the active order set just above. The saved order ends with an
        // empty id, and CanceladoActivity opens with the paid-anyway message.
        push("cancelar", "o-5001");
        assertEquals("", Order.load(Host.app()).id);
        Activity screen = Host.next(1000);
        assertEquals(CanceladoActivity.class, screen.getClass());
        assertTrue(Host.texts(screen).contains("El pedido fue cancelado. Se te abonará igualmente"));
    }

    @Test
    public void newTokenReachesTheServerAndTheChat() {
        login();
        // onNewToken is called directly, as on a token change. The new token must reach both the
        // partner's server record and the chat SDK's push registration.
        service.onNewToken("tok-2");
        assertTrue(Host.waitFor(() -> "tok-2".equals(juan().optString("token")), 10000));
        assertEquals("tok-2", Freshchat.getInstance(service).getPushRegistrationToken());
    }

    @Test
    public void chatPushGoesToTheChatOnly() {
        login();
        // A push with source=freshchat goes only to the chat SDK. Even though it carries a
        // notification text, nothing is posted under id 150.
        push("source", "freshchat", "notification", "Nuevo mensaje de soporte");
        assertEquals(1, Freshchat.getInstance(service).getHandledMessages().size());
        assertNull(shadowOf(notifications).getNotification(150));
    }
}
