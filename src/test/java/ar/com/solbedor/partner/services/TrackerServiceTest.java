/*
 * Tests TrackerService, which handles location fixes. Each fix is saved into the stored Partner
 * and posted to the server, and a reply may carry an offer that opens AceptacionActivity. Failures
 * surface as alerts on the home screen. The location client's connection failure, stored as
 * GoogleApiError in preferences, serves the second test as a heartbeat: the service reconnects
 * every five minutes and stops after destroy.
 */
package ar.com.solbedor.partner.services;

import static ar.com.solbedor.partner.controllers.pedido.PedidoActivityTest.pm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import ar.com.solbedor.partner.controllers.pedido.AceptacionActivity;
import ar.com.solbedor.partner.model.Notice;
import ar.com.solbedor.partner.model.PendingOrder;
import ar.com.solbedor.partner.model.Partner;

import com.google.android.gms.location.LocationListener;

import host.Host;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {

    /**
     * Returns true when an alert has exactly this title and its text contains the given text.
     * Because String.contains("") is always true, an empty text matches any alert with that title.
     */
    private static boolean notice(String title, String text) {
        for (Notice n : pm().getAlerts()) {
            if (n.title.equals(title) && n.text.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void fixIsSavedAndPostedAndMayBringAnOffer() throws Exception {
        Host.start();
        assertNull(Host.login("juan@example.com", "clave123"));
        TrackerService tracker = Robolectric.buildService(TrackerService.class).create().startCommand(0, 1).get();
        // no Google Play services here: the connection fails with code 9, shown on the home screen
        assertTrue(Host.waitFor(() -> notice("Google Service", "codigo de error:9"), 10000));

        // locationCallback is private, so reflection is used to reach it and feed in a fix as the
        // location client would.
        Field field = TrackerService.class.getDeclaredField("locationCallback");
        field.setAccessible(true);
        LocationListener gps = (LocationListener) field.get(tracker);
        Location fix = new Location("fused");
        fix.setLatitude(-34.6037);
        fix.setLongitude(-58.3816);
        gps.onLocationChanged(fix);
        Partner saved = Partner.load(Host.app());
        assertEquals(-34.6037, saved.latitude, 1e-5);
        assertEquals(-58.3816, saved.longitude, 1e-5);
        // the profile's items and badges stay stored
        assertEquals(2, saved.vehicles.size());
        assertTrue(saved.badgesJson.contains("diddeliveries"));

        // An offer that arrives with the fix starts AceptacionActivity marked as a push. Its
        // details are kept as a PendingOrder, with an empty date and the server's sendDate.
        assertTrue(Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null, 10000));
        Intent offer = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(AceptacionActivity.class.getName(), offer.getComponent().getClassName());
        assertTrue(offer.getBooleanExtra("push", false));
        PendingOrder stored = new PendingOrder();
        stored.load(Host.app());
        assertEquals("o-5001", stored.orderId);
        assertEquals("", stored.date);
        assertEquals("2025-05-02T15:00:00.000Z", stored.sendDate);
        JSONObject place = Host.backend.state().getJSONArray("partners").getJSONObject(0).getJSONObject("ubicacion");
        assertEquals(-34.6037, place.getDouble("latitud"), 1e-9);

        // a fix the server can't take raises the bad-connection notice
        Host.backend.stop();
        gps.onLocationChanged(fix);
        assertTrue(Host.waitFor(() -> notice("Mala conexion de internet", ""), 10000));
    }

    /**
     * Reads the stored Google API error code, or 0 when none is stored. The loop resets it to 0 so
     * it can see the next failure.
     */
    private static int googleError() {
        return Host.app().getSharedPreferences("SolbedorPreferences", 0).getInt("GoogleApiError", 0);
    }

    @Test
    public void silentTrackerStartsOverEveryFiveMinutesUntilDestroyed() {
        Host.start();
        assertNull(Host.login("juan@example.com", "clave123"));
        ServiceController<TrackerService> tracker = Robolectric.buildService(TrackerService.class).create().startCommand(0, 1);
        assertTrue(Host.waitFor(() -> googleError() == 9, 10000));
        for (int i = 0; i < 2; i++) {
            // five minutes without a fix: the client connects anew (and fails again here)
            Host.app().getSharedPreferences("SolbedorPreferences", 0).edit().putInt("GoogleApiError", 0).commit();
            // Advancing the main looper by five minutes runs the service's scheduled restart,
            // which fails again and stores 9.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            assertTrue(Host.waitFor(() -> googleError() == 9, 10000));
        }

        tracker.destroy();
        while (shadowOf(Host.app()).getNextStartedService() != null) ;
        // Six minutes is more than one period, so any restart still scheduled would have shown up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }
}
