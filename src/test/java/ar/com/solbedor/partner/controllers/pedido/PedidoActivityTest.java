/*
 * Robolectric tests for the order screen, together with static helpers that the navigation tests
 * import. openOrder logs in, launches MainActivity and takes each activity it opens until a
 * PedidoActivity appears, then waits for PartnerManager's activeOrders to fill. order and stop
 * return the fake backend's live JSON objects, so tests change fixture data before opening or
 * relaunching a screen, and the next load sees the change. tap clicks a dialog button and then
 * idles the main looper, so handlers posted by the click have run before the test asserts.
 */
package ar.com.solbedor.partner.controllers.pedido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.controllers.main.MainActivity;
import ar.com.solbedor.partner.model.Destination;
import ar.com.solbedor.partner.model.PendingOrder;
import ar.com.solbedor.partner.model.SignatureStore;
import ar.com.solbedor.partner.services.TrackerService;

import com.google.android.material.tabs.TabLayout;

import host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class PedidoActivityTest {

    @Before
    public void setUp() {
        Host.start();
    }

    public static PartnerManager pm() {
        // The application's PartnerManager; tests read activeOrder, activeOrders and routeData
        // from it to see what the screens loaded.
        return PartnerManager.getInstance(Host.app());
    }

    /** An order in the backend's state. */
    public static JSONObject order(String id) {
        // Searches "pedidos" linearly and returns the stored object itself, not a copy, so a put
        // on the result changes what the backend serves next.
        JSONArray orders = Host.backend.state().optJSONArray("pedidos");
        for (int i = 0; ; i++) {
            // The loop has no bound. If no id matches, optJSONObject returns null past the end of
            // the array and optString then throws NullPointerException.
            if (orders.optJSONObject(i).optString("id").equals(id)) return orders.optJSONObject(i);
        }
    }

    public static JSONObject stop(String orderId, int i) {
        // i indexes "destinos" in stored order, so stop 0 is the first destination of the order.
        return order(orderId).optJSONArray("destinos").optJSONObject(i);
    }

    /** Carlos logs in; the home screen the log-in opens finds his order o-5002 and opens the order screen. */
    public static PedidoActivity openOrder() {
        // A null result from Host.login is what a successful log-in gives here.
        assertNull(Host.login("carlos@example.com", "clave789"));
        Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class));
        Activity a;
        while (!((a = Host.next(10000)) instanceof PedidoActivity)) assertNotNull(a);
        // The screen can exist before the order data arrives, so callers get it only after
        // activeOrders is filled.
        assertTrue(Host.waitFor(() -> pm().activeOrders != null && !pm().activeOrders.isEmpty(), 10000));
        return (PedidoActivity) a;
    }

    /** Taps row i of a destination list. */
    public static void tapRow(Activity a, int i) {
        ListView list = a.findViewById(R.id.lst_address);
        // Passes a freshly built row with i as both position and id, so the list's item-click
        // listener runs as it would for a user tap.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    public static void tap(DialogInterface dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling runs the work the click posted to the main thread, such as dismissing the dialog
        // and starting requests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started() {
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void showsTheActiveOrderAndStartsTrackingOnceLocationIsAllowed() {
        PedidoActivity a = openOrder();
        // The fixture order has two stops. With only one active order, the tab strip stays hidden.
        assertEquals(2, ((ListView) a.findViewById(R.id.lst_address)).getAdapter().getCount());
        assertTrue(Host.texts(a).containsAll(java.util.Arrays.asList("3Km", "$600", "Av. de Mayo 800 -- ", "Perú 500 -- 1A")));
        assertEquals(View.GONE, a.findViewById(R.id.tabs).getVisibility());

        // The screen asks for location permission with request code 1 as soon as it opens.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        // Discards services the home screen started, so the next check sees only the service
        // started after the grant.
        while (shadowOf(Host.app()).getNextStartedService() != null) {
            // services the home screen started
        }
        // Feeding a grant back for the same request starts TrackerService.
        a.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(TrackerService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

        // denied once: it is asked again, not tracked without it
        shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(asked.requestedPermissions[0], true);
        a = Host.launch(PedidoActivity.class, new Intent(Host.app(), PedidoActivity.class));
        assertNotNull(shadowOf(a).getLastRequestedPermission());
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void rowsShowTheirIconsAndOnlyTheirOwnTimeOnTheRoute() throws Exception {
        // Gives the pending stop a time and a distance, so the navigation list has values it could
        // show.
        stop("o-5002", 1).put("tiempo", "8 min").put("distancia", "2 km");
        PedidoActivity a = openOrder();
        ListView list = a.findViewById(R.id.lst_address);
        ((Destination) list.getAdapter().getItem(1)).showTextIcon = true;
        assertEquals("\uf044", ((android.widget.TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.lbl_icon)).getText().toString());

        a.findViewById(R.id.btn_navi).performClick();
        Activity route = Host.next(10000);
        ListView stops = route.findViewById(R.id.lst_address);
        // The navigation list is filled after the screen opens, so the adapter may be null or
        // short at first.
        assertTrue(Host.waitFor(() -> stops.getAdapter() != null && stops.getAdapter().getCount() == 2, 10000));
        View row = stops.getAdapter().getView(1, null, stops);
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_navi_time).getVisibility());
        // the delivered stop, drawn in the same recycled row
        stops.getAdapter().getView(0, row, stops);
        assertEquals(View.GONE, row.findViewById(R.id.row_navi_time).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.row_navi_distance).getVisibility());
    }

    @Test
    public void eachActiveOrderGetsATab() throws Exception {
        // A second order in progress for the same partner gives two active orders and one tab
        // each. Tab 0 is A-5001, and its "$850" is shown first.
        order("o-5001").put("estado", "En curso").put("partner", "p-1003");
        PedidoActivity a = openOrder();
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertTrue(Host.waitFor(() -> tabs.getTabCount() == 2, 10000));
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("A-5001", tabs.getTabAt(0).getText().toString());
        assertEquals("$850", ((android.widget.TextView) a.findViewById(R.id.lbl_money)).getText().toString());

        // Selecting tab 1 loads o-5002, whose total is "$600" and whose row 1 is stop d-4.
        tabs.getTabAt(1).select();
        assertTrue(Host.waitFor(() -> Host.texts(a).contains("$600") && pm().activeOrders.size() == 2, 10000));
        assertEquals("o-5002", pm().activeOrder.id);
        assertEquals("d-4", ((Destination) ((ListView) a.findViewById(R.id.lst_address)).getAdapter().getItem(1)).id);
    }

    @Test
    public void cancelledOrderShowsTheCancelledScreen() throws Exception {
        openOrder();
        // The order is cancelled after the screen opened once. The relaunch must then show
        // CanceladoActivity and clear the active order's id to "".
        order("o-5002").put("estado", "Cancelado");
        Host.launch(PedidoActivity.class, new Intent(Host.app(), PedidoActivity.class));
        Activity next = Host.next(10000);
        assertEquals(CanceladoActivity.class, next.getClass());
        assertTrue(Host.texts(next).contains("El pedido fue cancelado"));
        assertEquals("", pm().activeOrder.id);
    }

    @Test
    public void orderTakenFromThePartnerOpensTheNextOffer() throws Exception {
        openOrder();
        // Handing the order to another partner sends the relaunched screen to AceptacionActivity.
        // The offer stored for it is o-5001, which PendingOrder.load reads back.
        order("o-5002").put("partner", "p-1001");
        Host.launch(PedidoActivity.class, new Intent(Host.app(), PedidoActivity.class));
        assertEquals(AceptacionActivity.class, Host.next(10000).getClass());
        PendingOrder offer = new PendingOrder();
        offer.load(Host.app());
        assertEquals("o-5001", offer.orderId);
        assertEquals("", pm().activeOrder.id);
    }

    @Test
    public void onMyWayDialogMarksTheNextStop() throws Exception {
        // the first stop is delivered, the other two are pending: the second one is next
        order("o-5002").getJSONArray("destinos").put(new JSONObject(stop("o-5002", 1).toString())
                .put("id", "d-20").put("calle", "Florida").put("numero", "100"));
        PedidoActivity a = openOrder();
        // The question arrives after the order loads, so the wait matches on its title. The
        // message names stop 1, "Perú 500".
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "¿Te diriges al próximo destino?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Perú 500"));
        tap(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> !dialog.isShowing(), 10000));
        assertTrue(Host.waitFor(() -> "En camino".equals(stop("o-5002", 1).optString("estado")), 10000));

        // at the door of the first stop, which asks for nothing: it is queued and the order moves on
        a.findViewById(R.id.btn_puerta).performClick();
        assertEquals("d-3", SignatureStore.load(Host.app()).get(0).destinationId);
        assertEquals(1, pm().activeOrder.index);

        // asked for a later stop, that stop is the one marked
        a.confirmNextDestination(2);
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(later).getMessage().toString().contains("Florida"));
        tap(later, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> "En camino".equals(stop("o-5002", 2).optString("estado")), 10000));
    }

    @Test
    public void idStopTakesAPictureOfTheIdAndTheLastStopOpensTheNextOffer() throws Exception {
        // With the signature layout off and the document layout on, tapping row 1 starts the
        // camera for result with request code 1888. The photo is queued as the stop's dni,
        // non-empty.
        stop("o-5002", 1).put("layoutFirma", false).put("layoutDni", true);
        PedidoActivity a = openOrder();
        tapRow(a, 1);
        assertEquals(1888, shadowOf(a).peekNextStartedActivityForResult().requestCode);
        CameraActivityTest.takePhoto(a);
        SignatureStore queued = SignatureStore.load(Host.app()).get(0);
        assertEquals("d-4", queued.destinationId);
        assertTrue(queued.dni.length() > 0);
        // That stop was the last pending one, so the order ends and the next offer opens.
        assertEquals(AceptacionActivity.class, Host.next(10000).getClass());
        assertEquals("", pm().activeOrder.id);
    }

    @Test
    public void cancelAsksFirstAndCanBeRetried() throws Exception {
        PedidoActivity a = openOrder();
        View cancel = a.findViewById(R.id.btn_cancel);
        // The button stays disabled while the question is open, and "No" enables it again.
        cancel.performClick();
        assertFalse(cancel.isEnabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Seguro que desea cancelar?", shadowOf(dialog).getTitle());
        tap(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancel.isEnabled());

        // A finished order makes the cancel request fail: the button comes back and a retry toast
        // shows.
        order("o-5002").put("estado", "Finalizado");
        cancel.performClick();
        tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(cancel::isEnabled, 10000));
        assertEquals("No se pudo cancelar el viaje, por favor reintente", ShadowToast.getTextOfLatestToast());

        // Back in progress, the cancel succeeds. It records the reason "Pantalla principal",
        // returns the order to "Disponible", clears the active order and finishes the screen.
        order("o-5002").put("estado", "En curso");
        cancel.performClick();
        tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(a::isFinishing, 10000));
        assertEquals("Pantalla principal", Host.backend.state().getJSONArray("cancelaciones").getJSONObject(0).get("motivo"));
        assertEquals("Disponible", order("o-5002").get("estado"));
        assertEquals("", pm().activeOrder.id);
    }

    @Test
    public void atTheDoorNextSendsTheOrderAndShowsTheReply() throws Exception {
        // With puerta set, the door button is hidden. Next sends a comment whose text is the order
        // id, and shows the reply text in a dialog.
        order("o-5002").put("puerta", true);
        PedidoActivity a = openOrder();
        ShadowAlertDialog.reset(); // the "on my way" question the screen opens with
        assertEquals(View.GONE, a.findViewById(R.id.btn_puerta).getVisibility());
        a.findViewById(R.id.btn_next).performClick();
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        assertEquals("Comentario recibido", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("o-5002", Host.backend.state().getJSONArray("comentarios").getJSONObject(0).get("texto"));

        // With the backend stopped, next still opens a dialog, with an empty message.
        Host.backend.stop();
        ShadowAlertDialog.reset();
        a.findViewById(R.id.btn_next).performClick();
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        assertEquals("", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void callAndMapOpenTheDialerAndTheMapsApp() {
        PedidoActivity a = openOrder();
        // Empties the start queue, so the dial and map intents are the next two entries.
        while (started() != null) {
            // screens opened so far
        }
        a.findViewById(R.id.btn_call).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The call button dials the fixture's number through ACTION_DIAL, which only opens the
        // dialer.
        assertEquals("tel:1143332222", call.getDataString());

        ListView list = a.findViewById(R.id.lst_address);
        list.getAdapter().getView(1, null, list).findViewById(R.id.pin).performClick();
        Intent map = started();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:00?q=-34.6158,-58.3731", map.getDataString());
    }
}
