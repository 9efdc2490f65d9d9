/*
 * Drives PartnerManager against the Host harness and its fake backend. signDestination is judged
 * by the callback it picks and the count of queued SignatureStore records, startSession by which
 * flow callback fires, and syncPartnerData by the backend's stored partner state. The singleton
 * and stored preferences carry over between calls within a test, so each assertion depends on the
 * ones before it.
 */
package ar.com.solbedor.partner.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import ar.com.solbedor.partner.model.Destination;
import ar.com.solbedor.partner.model.Order;
import ar.com.solbedor.partner.model.SignatureStore;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PartnerManagerTest {
    /**
     * Records callback labels in order; sign and start clear it first and read it back joined with
     * commas.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Each method logs a label naming where that flow leads, so the expected strings read as
     * outcomes.
     */
    private final PartnerManager.SignatureCallback steps = new PartnerManager.SignatureCallback() {
        public void onNext() {
            heard.add("next");
        }

        public void onFinished() {
            heard.add("signature screen");
        }

        public void onAllDone() {
            heard.add("all done");
        }

        public void onRetry() {
            heard.add("camera");
        }
    };

    /** What signDestination answered, and how many records are queued after it. */
    private String sign(String signature, String name, String id, String reason, int index, boolean override) {
        heard.clear();
        PartnerManager.getInstance(Host.app()).signDestination(signature, name, id, reason, index, override, steps,
                message -> heard.add("error " + message));
        return String.join(",", heard) + " " + SignatureStore.load(Host.app()).size();
    }

    private static String record(int i) {
        SignatureStore s = SignatureStore.load(Host.app()).get(i);
        // Joins the fields with "|", so empty fields show as adjacent bars, as in
        // "o-7|a||||Cliente ausente|SIGNATURE".
        return String.join("|", s.orderId, s.destinationId, s.image, s.signer, s.dni, s.reason, s.type);
    }

    @Test
    public void signDestinationRules() throws Exception {
        Host.start();
        PartnerManager pm = PartnerManager.getInstance(Host.app());
        // org.json's lenient parser accepts the single quotes. Stops a, b and c ask for a
        // signature, an ID and nothing.
        String order = "{'id': 'o-7', 'destinos': [{'id': 'a', 'layoutFirma': true}, {'id': 'b', 'layoutDni': true}, {'id': 'c'}]}";
        pm.activeOrder.updateFromJson(new JSONObject(order));
        // A route stop belonging to another order, reached below through index 9999.
        pm.routeData.destinations.add(new Destination(new JSONObject("{'id': 'r', 'pedidoId': 'o-8'}")));

        // a stop that needs a signature: without signature and name the signature screen opens; a reason is enough
        assertEquals("signature screen 0", sign("", "Ana", "", "", 0, true));
        assertEquals("next 1", sign("", "", "", "Cliente ausente", 0, true));
        assertEquals("o-7|a||||Cliente ausente|SIGNATURE", record(0));
        // Reads the order back from storage, showing the advance to index 1 was saved and not just
        // held in memory.
        assertEquals(1, Order.load(Host.app()).index);
        // a stop that needs an ID: without one the camera opens
        assertEquals("camera 1", sign("firma", "Ana", "", "", 1, true));
        assertEquals("next 2", sign("firma", "Ana", "30111222", "", 1, true));
        assertEquals("o-7|b|firma|Ana|30111222||SIGNATURE", record(1));
        // a stop that asks for nothing is signed only when overriding
        assertEquals("error No se requiere acciones para este destino 2", sign("", "", "", "", 2, false));
        // 9999: the route stop at selectedIndex, of its own order; the active order doesn't move on
        assertEquals("next 3", sign("firma", "Ana", "", "", 9999, true));
        assertEquals("o-8|r|firma|Ana|||SIGNATURE", record(2));
        assertEquals(2, pm.activeOrder.index);
        // the last stop ends the order on the phone
        assertEquals("all done 4", sign("", "", "", "", 2, true));
        // After the last stop the stored order id is cleared to "".
        assertEquals("", Order.load(Host.app()).id);
        // The double space means the error message was empty, and the count staying at 4 means
        // nothing was queued.
        assertEquals("error  4", sign("firma", "Ana", "", "", 0, true));
        // a route stop is signed with no active order too
        assertEquals("all done 5", sign("firma", "Ana", "", "", 9999, true));

        pm.activeOrder.updateFromJson(new JSONObject(order));
        // Index 5 is beyond the three stops of the reloaded order, so it ends in the retry error
        // and the count stays at 5.
        assertEquals("error No se ha podido procesar la firma, por favor reintente 5", sign("firma", "Ana", "", "", 5, true));
    }

    /** Where startSession leads. */
    private String start(PartnerManager pm) {
        heard.clear();
        pm.startSession(null, () -> heard.add("main"), new PartnerManager.FlowCallback() {
            public void onStart() {
                heard.add("start");
            }

            public void onSkip() {
                heard.add("order");
            }

            public void onReady() {
                heard.add("country");
            }
        });
        // The waitFor result is ignored, so a timeout shows up as an empty string in the
        // assertion.
        Host.waitFor(() -> !heard.isEmpty(), 10000);
        return String.join(",", heard);
    }

    @Test
    public void startGoesOnAfterACleanPushAndWhenTheFirstConfigFails() {
        Host.start();
        PartnerManager pm = PartnerManager.getInstance(Host.app());
        assertNull(Host.login("juan@example.com", "clave123"));
        Bundle clean = new Bundle();
        clean.putString("clean", "1");
        // A "clean" push arrives between the two logins; the session after it must still lead to
        // the main screen.
        pm.handlePush(clean);
        assertNull(Host.login("juan@example.com", "clave123"));
        assertEquals("main", start(pm));

        // Removing the cached "config.json" and stopping the backend makes the first config fetch
        // fail; start must still reach main.
        Host.app().getSharedPreferences("SolbedorPreferences", 0).edit().remove("config.json").commit();
        Host.backend.stop();
        assertEquals("main", start(pm));
    }

    @Test
    public void aSingleVehicleIsSynced() throws Exception {
        Host.start();
        JSONObject juan = Host.backend.state().getJSONArray("partners").getJSONObject(0);
        // Leaves the partner with a single vehicle on the backend before login, so the profile
        // holds exactly one.
        juan.getJSONArray("vehiculos").remove(1);
        assertNull(Host.login("juan@example.com", "clave123"));
        PartnerManager pm = PartnerManager.getInstance(Host.app());
        pm.partnerProfile.vehicles.get(0).value = false;
        pm.syncPartnerData(() -> heard.add("saved"), message -> heard.add("error"), false);
        assertTrue(Host.waitFor(() -> !heard.isEmpty(), 10000));
        assertEquals("[saved]", heard.toString());
        // Checks the backend's own copy, showing the local false value was sent.
        assertFalse(juan.getJSONArray("vehiculos").getJSONObject(0).getBoolean("value"));
    }
}
