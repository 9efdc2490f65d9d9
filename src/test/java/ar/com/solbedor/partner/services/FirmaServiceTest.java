/*
 * Tests FirmaService, which sends queued SignatureStore records of a delivery, pictures and
 * signatures, to the server. setUp logs a partner in and gives PartnerManager a location, which
 * the tests expect on every sent record. Each test queues records, starts the service and waits
 * until the store is empty, then reads the server's "entregas" list. upload() serves other tests,
 * in which app code asked for the service to start.
 */
package ar.com.solbedor.partner.services;

import static ar.com.solbedor.partner.controllers.pedido.PedidoActivityTest.order;
import static ar.com.solbedor.partner.controllers.pedido.PedidoActivityTest.pm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import ar.com.solbedor.partner.model.SignatureStore;

import host.Host;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirmaServiceTest {

    @Before
    public void setUp() {
        Host.start();
        assertNull(Host.login("carlos@example.com", "clave789"));
        Location here = new Location("gps");
        here.setLatitude(-34.6157);
        here.setLongitude(-58.3732);
        pm().updateLocation(here);
    }

    /** Runs FirmaService as the system would for the start the app asked for, until the queue is sent. */
    public static void upload() {
        Intent start;
        do {
            // Started services are consumed in order until FirmaService's intent turns up,
            // skipping any other services the app started. Running out of intents fails at
            // assertNotNull.
            start = shadowOf(Host.app()).getNextStartedService();
            assertNotNull(start);
        } while (!start.getComponent().getClassName().equals(FirmaService.class.getName()));
        // The app's own intent is handed to buildService, so whatever extras it carried reach the
        // service.
        Robolectric.buildService(FirmaService.class, start).create().startCommand(0, 1);
        assertTrue(Host.waitFor(() -> SignatureStore.load(Host.app()).isEmpty(), 15000));
    }

    /**
     * Every record targets the same order and destination, and the image is a fixed string, so the
     * test can compare exactly what the server stored.
     */
    private static void queue(String type, String signer) {
        SignatureStore record = new SignatureStore();
        record.orderId = "o-5002";
        record.destinationId = "d-4";
        record.type = type;
        record.image = "aW1hZ2Vu";
        record.signer = signer;
        record.save(Host.app());
    }

    private static void run() {
        Robolectric.buildService(FirmaService.class, new Intent(Host.app(), FirmaService.class)).create().startCommand(0, 1);
    }

    @Test
    public void sendsTheQueueInOrderWithTheStoredLocation() throws Exception {
        queue("PICTURE", "");
        queue("SIGNATURE", "Pedro Díaz");
        // A single start sends both records, and the server receives them in the order they were
        // saved: picture first, then signature.
        run();
        assertTrue(Host.waitFor(() -> SignatureStore.load(Host.app()).isEmpty(), 15000));
        JSONArray sent = Host.backend.state().getJSONArray("entregas");
        assertEquals(2, sent.length());
        assertEquals("PICTURE", sent.getJSONObject(0).get("tipo"));
        JSONObject delivery = sent.getJSONObject(1);
        assertEquals("SIGNATURE o-5002 d-4 Pedro Díaz aW1hZ2Vu p-1003", String.join(" ", delivery.getString("tipo"),
                delivery.getString("pedido"), delivery.getString("destino"), delivery.getString("firmante"),
                delivery.getString("firma"), delivery.getString("partner")));
        assertEquals(-34.6157, delivery.getDouble("latitud"), 1e-9);
        assertEquals(-58.3732, delivery.getDouble("longitud"), 1e-9);
        assertEquals("Finalizado", order("o-5002").get("estado"));
        assertEquals("Pedido finalizado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedRecordStaysAndIsSentAgainLater() throws Exception {
        queue("SIGNATURE", "Pedro Díaz");
        // Assigning the order to another partner makes the server refuse the record. It must
        // therefore stay queued, and "entregas" must never be created.
        order("o-5002").put("partner", "p-1001");
        run();
        Host.idle(2000);
        assertEquals(1, SignatureStore.load(Host.app()).size());
        assertTrue(!Host.backend.state().has("entregas"));

        order("o-5002").put("partner", "p-1003");
        // With the owner restored, advancing the main looper ten seconds lets the service try
        // again, and the record is then sent exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(Host.waitFor(() -> SignatureStore.load(Host.app()).isEmpty(), 10000));
        assertEquals(1, Host.backend.state().getJSONArray("entregas").length());
    }
}
