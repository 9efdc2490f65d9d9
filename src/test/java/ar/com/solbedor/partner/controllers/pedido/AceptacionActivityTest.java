/*
 * Drives the offer screen, AceptacionActivity, through Robolectric and checks it against the
 * shared Host backend, whose order records the tests edit in place through order(id). Each test
 * starts logged in as JUAN, then reaches an offer either through an offer link that goes through
 * SplashActivity (link, offer) or through a notice on the home screen (fromHome). The buttons
 * helper advances the main looper so the delayed buttons appear, and accept taps accept and then
 * the confirmation's "SI". The checks cover what the screen shows, the timeout, accepting,
 * conflicts with other partners, network failure, scheduled offers and declining versus backing
 * out.
 */
package ar.com.solbedor.partner.controllers.pedido;

import static ar.com.solbedor.partner.controllers.main.MainActivityTest.home;
import static ar.com.solbedor.partner.controllers.main.MainActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.controllers.SplashActivity;
import ar.com.solbedor.partner.controllers.main.MainActivity;
import ar.com.solbedor.partner.controllers.main.MainActivityTest;
import ar.com.solbedor.partner.model.Order;
import ar.com.solbedor.partner.model.PendingOrder;

import host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AceptacionActivityTest {
    /**
     * Every test logs in with this account, and fromHome opens this account's home screen.
     */
    private static final String JUAN = "juan@example.com";

    @Before
    public void setUp() {
        // Prepares the host the way the home-screen tests do, then logs in; login returns null on
        // success, as the assertion expects.
        new MainActivityTest().setUp();
        assertNull(Host.login(JUAN, "clave123"));
    }

    /** Opens the app from an offer link, as a tap on it would; the screen it leads to, if any. */
    private static Activity link(String orderId, long millis) {
        // The order id travels in the "pedido" query parameter of an ACTION_VIEW intent given to
        // SplashActivity, as a tapped link would.
        Host.launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://partner.courio.example/?pedido=" + orderId)));
        // Host.next waits up to millis for the next screen; the tests that expect the link to be
        // held back assert null here.
        return Host.next(millis);
    }

    /** An offer screen, its buttons shown. */
    private static AceptacionActivity offer(String orderId) {
        // Allows up to 10 s for the offer screen to open, then reveals its buttons.
        return buttons((AceptacionActivity) link(orderId, 10000));
    }

    /** Opens the offer from its notice on the home screen. */
    private static AceptacionActivity fromHome(String title) {
        return buttons(Host.launch(AceptacionActivity.class, tap(home(JUAN), title)));
    }

    /** Lets the seconds pass after which the offer shows its buttons. */
    private static AceptacionActivity buttons(AceptacionActivity a) {
        // Idling the main looper for 1.1 s runs the delayed step that makes accept and reject
        // visible; before it they are INVISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return a;
    }

    /** Taps accept and, when the confirmation comes, its "SI". */
    private static void accept(Activity a) {
        // Comparing the latest dialog before and after the click tells whether a confirmation
        // opened; a scheduled offer that may not start yet only toasts, so nothing is tapped then.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.btn_accept).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        if (confirm != before) {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Gives the accept request 100 ms to be handled before the caller checks the result.
            Host.idle(100);
        }
    }

    private static JSONObject order(String id) {
        // Returns the live JSONObject from the backend's "pedidos" array, so put and remove on it
        // change what the app later reads; returns null when no order has the id.
        JSONArray orders = Host.backend.state().optJSONArray("pedidos");
        for (int i = 0; i < orders.length(); i++) if (orders.optJSONObject(i).optString("id").equals(id)) return orders.optJSONObject(i);
        return null;
    }

    private static String inMinutes(int minutes) {
        // ISO-8601 with milliseconds in UTC; for example, 60 minutes gives the current time plus
        // 3,600,000 ms.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The 60000L literal keeps the multiplication in long arithmetic.
        return iso.format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    @Test
    public void offerScreenShowsTheOfferThenItsButtonsAndGivesUpAfterItsDuration() {
        // Opened without the buttons helper, so the offer is checked before its buttons appear.
        AceptacionActivity a = (AceptacionActivity) link("o-5001", 10000);
        List<String> texts = Host.texts(a);
        assertTrue(texts.containsAll(List.of("12 min", "850", "Av. Corrientes 1234", "CABA", "Recorrido Total: 5km - 2 direcciones")));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_accept).getVisibility());
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // Opening the offer raises the music stream to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The screen marks the order as seen on the backend, which adds "vistoPor" to the record.
        assertTrue(Host.waitFor(() -> order("o-5001").has("vistoPor"), 10000));

        buttons(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_accept).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_reject).getVisibility());
        // the screen made again, as on a rotation, still shows the offer
        AceptacionActivity turned = Robolectric.buildActivity(AceptacionActivity.class, a.getIntent()).setup().recreate().get();
        assertTrue(Host.texts(turned).contains("Av. Corrientes 1234"));
        // 35 s of idle time is past the offer's duration, so the screen gives up by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        assertTrue(a.isFinishing());
        // Timing out does not withdraw the offer: p-1001, the partner id an accepted order gets
        // for JUAN, stays in "ofrecido".
        assertTrue(order("o-5001").optJSONArray("ofrecido").toString().contains("p-1001"));
    }

    @Test
    public void nextOfferFollowsWhenTheOrderAtHandHasEnded() throws Exception {
        // Switches to a second partner whose order o-5002 is in progress.
        assertNull(Host.login("carlos@example.com", "clave789"));
        home("carlos@example.com");
        // Ending the order on the backend sends the app to the order screen first and then to the
        // next offer.
        order("o-5002").put("estado", "Finalizado");
        assertEquals(PedidoActivity.class, Host.next(10000).getClass());
        Activity next = Host.next(10000);
        assertEquals(AceptacionActivity.class, next.getClass());
        assertTrue(Host.texts(next).contains("Av. Corrientes 1234"));
        accept(next);
        // An offer accepted after an ended order is recorded with origin "concatenate".
        assertEquals("concatenate", order("o-5001").optJSONObject("aceptado").optString("origin"));
    }

    @Test
    public void offerLinkWaitsWhileAnotherOfferIsPendingOrAnOrderIsActive() {
        // A stored pending offer for o-5003 holds back the link for o-5001, so no screen opens
        // within 3 s.
        PendingOrder pending = new PendingOrder();
        pending.orderId = "o-5003";
        pending.save(Host.app());
        assertNull(link("o-5001", 3000));

        // Saving an empty PendingOrder clears the pending one, and then an active order on
        // PartnerManager blocks the link as well.
        new PendingOrder().save(Host.app());
        Order active = new Order();
        active.id = "o-5002";
        ar.com.solbedor.partner.api.PartnerManager.getInstance(Host.app()).activeOrder = active;
        assertNull(link("o-5001", 3000));
    }

    @Test
    public void acceptingAnOfferTakesItAndRestartsIntoTheOrderScreen() {
        AceptacionActivity a = offer("o-5001");
        // the reply comes after the offer's time is up
        synchronized (Host.backend) {
            accept(a);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
            assertFalse(a.isFinishing());
        }
        // A successful accept restarts the app through SplashActivity, which opens PedidoActivity
        // for the stored order.
        assertEquals(SplashActivity.class, Host.next(10000).getClass());
        assertEquals(PedidoActivity.class, Host.next(10000).getClass());
        assertEquals("o-5001", Order.load(Host.app()).id);
        assertEquals("p-1001", order("o-5001").optString("partner"));
        assertEquals("En curso", order("o-5001").optString("estado"));
        // Notification id 150 carries the "taken" message.
        Notification taken = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(150);
        assertEquals("El pedido ha sido tomado", taken.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void offerTakenByAnotherOrCancelledOpensTheCanceledScreenAndAFailedRequestLetsRetry() throws Exception {
        // With the order already assigned to another partner, accepting opens CanceladoActivity
        // and leaves no local order, whose id stays "".
        order("o-5001").put("partner", "p-1003");
        accept(offer("o-5001"));
        Activity gone = Host.next(10000);
        assertEquals(CanceladoActivity.class, gone.getClass());
        assertTrue(Host.texts(gone).contains("El pedido fue tomado por otro partner"));
        assertEquals("", Order.load(Host.app()).id);

        // Cancelled and unassigned gives the "cancelled" wording instead.
        order("o-5001").put("estado", "Cancelado").remove("partner");
        accept(offer("o-5001"));
        assertTrue(Host.texts(Host.next(10000)).contains("El pedido fue cancelado"));

        Activity a = offer("o-5003");
        // With the backend stopped, the request fails: a connection toast appears, accept is
        // enabled again for a retry, and the screen stays open.
        Host.backend.stop();
        accept(a);
        assertTrue(Host.waitFor(() -> "Error de conección".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(a.findViewById(R.id.btn_accept).isEnabled());
        assertFalse(a.isFinishing());
    }

    @Test
    public void scheduledOfferIsBookedThenStartedOnlyWithinHalfAnHourOfItsTime() throws Exception {
        // The first accept only books the scheduled trip: the partner is set and the screen closes
        // without starting the order.
        AceptacionActivity a = fromHome("Viaje programado");
        accept(a);
        assertTrue(Host.waitFor(a::isFinishing, 10000));
        assertEquals("p-1001", order("o-5003").optString("partner"));

        // One hour ahead is outside the half-hour window: reject is hidden, accept turns into
        // "Estoy en camino!", and a tap only shows a toast and opens no dialog.
        order("o-5003").put("fechaEnvio", inMinutes(60));
        a = fromHome("Viaje programado");
        assertEquals(View.GONE, a.findViewById(R.id.btn_reject).getVisibility());
        assertEquals("Estoy en camino!", ((TextView) a.findViewById(R.id.btn_accept)).getText().toString());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.btn_accept).performClick();
        assertEquals("Todavia no puede iniciar este viaje", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        // Ten minutes ahead is inside the window, so accept starts the trip, the app restarts and
        // the order is "En curso".
        order("o-5003").put("fechaEnvio", inMinutes(10));
        accept(fromHome("Viaje programado"));
        assertEquals(SplashActivity.class, Host.next(10000).getClass());
        assertEquals("En curso", order("o-5003").optString("estado"));
    }

    @Test
    public void decliningAnOfferIgnoresItWhileBackOnlyClosesTheScreen() {
        AceptacionActivity a = offer("o-5001");
        // Reject returns to MainActivity, withdraws the offer from p-1001 and clears the stored
        // pending offer.
        a.findViewById(R.id.btn_reject).performClick();
        assertEquals(MainActivity.class, Host.next(10000).getClass());
        assertFalse(order("o-5001").optJSONArray("ofrecido").toString().contains("p-1001"));
        PendingOrder stored = new PendingOrder();
        stored.load(Host.app());
        assertEquals("", stored.orderId);

        a = offer("o-5003");
        // Back only closes the screen; the order stays offered to p-1001.
        a.onBackPressed();
        Host.idle(1000);
        assertTrue(a.isFinishing());
        assertTrue(order("o-5003").optJSONArray("ofrecido").toString().contains("p-1001"));

        // Rejecting a booked scheduled trip from its home notice withdraws it as well.
        fromHome("Viaje programado").findViewById(R.id.btn_reject).performClick();
        assertEquals(MainActivity.class, Host.next(10000).getClass());
        assertFalse(order("o-5003").optJSONArray("ofrecido").toString().contains("p-1001"));
    }
}
