/*
 * Robolectric tests for the navigation screen, reached by logging in through
 * PedidoActivityTest.openOrder and tapping the order screen's navigation button. setUp waits until
 * the money label is visible, so each test starts with the route on screen. It also opens the same
 * "SolbedorPreferences" file the screen writes its flags to. The helpers imported from
 * PedidoActivityTest read and edit the fake backend's JSON state in place. started() and drain()
 * consume the application's queue of started-activity intents, so each assertion sees only the
 * intent produced by the tap just made.
 */
package ar.com.solbedor.partner.controllers.pedido;

import static ar.com.solbedor.partner.controllers.pedido.PedidoActivityTest.order;
import static ar.com.solbedor.partner.controllers.pedido.PedidoActivityTest.pm;
import static ar.com.solbedor.partner.controllers.pedido.PedidoActivityTest.stop;
import static ar.com.solbedor.partner.controllers.pedido.PedidoActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.controllers.SplashActivity;
import ar.com.solbedor.partner.controllers.mercadolibre.FastScanActivity;
import ar.com.solbedor.partner.model.SignatureStore;
import ar.com.solbedor.partner.services.FirmaServiceTest;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.model.Marker;

import host.Host;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class NavigationActivityTest {
    /**
     * The screen the order's navigation button opened; every test drives this instance.
     */
    private NavigationActivity route;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The host must be started before any screen is opened, because openOrder logs in against
        // it.
        Host.start();
        PedidoActivityTest.openOrder().findViewById(R.id.btn_navi).performClick();
        // The click starts the navigation screen, and Host.next hands back that activity, cast
        // here because the tests reach its fields.
        route = (NavigationActivity) Host.next(10000);
        // A visible money label is taken as the sign that the screen has filled itself. Tests read
        // its views only after this wait succeeds.
        assertTrue(Host.waitFor(() -> route.findViewById(R.id.lbl_money).getVisibility() == View.VISIBLE, 10000));
        prefs = Host.app().getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);
    }

    private static Intent started() {
        // Each call removes the oldest recorded start intent from the shadow's queue and returns
        // it, or null once the queue is empty.
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    private static void drain() {
        // Discards every queued intent, such as those from log-in and from opening the order, so
        // the next started() returns the one intent the following tap caused.
        while (started() != null) {
            // screens opened so far
        }
    }

    private static void tapInRow(Activity a, int row, int id) {
        // The row is built fresh from the adapter with no recycled view. Clicking a child then
        // runs the listener getView bound to it, without the list having to lay out.
        ListView list = a.findViewById(R.id.lst_address);
        list.getAdapter().getView(row, null, list).findViewById(id).performClick();
    }

    /** A marker as the map hands it to the click listener. */
    private static Marker marker(int tag) {
        // The proxy implements zzt and answers only a call named zzk, returning the tag wrapped in
        // ObjectWrapper. Every other call returns null. The Marker built on it is what the test
        // passes to the screen's listener.
        return new Marker((zzt) Proxy.newProxyInstance(zzt.class.getClassLoader(), new Class<?>[]{zzt.class},
                (proxy, method, args) -> method.getName().equals("zzk") ? ObjectWrapper.wrap(tag) : null));
    }

    @Test
    public void showsTheRouteAndAsksForTheNextStop() throws Exception {
        // The fixture order shows its total, its distance, and the pending stop's address as
        // street and number, "--", then the apartment.
        assertTrue(Host.texts(route).containsAll(Arrays.asList("$600", "3 km", "Perú 500 -- 1A")));
        assertEquals(2, ((ListView) route.findViewById(R.id.lst_address)).getAdapter().getCount());
        // Opening the screen sets the navigationScreen flag and saves the route, whose saved text
        // includes the pending stop's id "d-4".
        assertTrue(prefs.getBoolean("navigationScreen", false));
        assertTrue(prefs.getString("savedNavigation", "").contains("d-4"));

        // The screen opens with the on-my-way question, naming the first pending stop. Answering
        // yes must turn stop 1 of o-5002 into "En camino" in the backend.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Te diriges al próximo destino?", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Perú 500"));
        tap(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> "En camino".equals(stop("o-5002", 1).optString("estado")), 10000));
    }

    @Test
    public void mapPinsRouteModeMenuAndBack() {
        drain();
        // The pin of row 1, the pending stop, opens a geo: view intent built from that stop's
        // coordinates.
        tapInRow(route, 1, R.id.pin);
        assertEquals("geo:00?q=-34.6158,-58.3731", started().getDataString());

        // Route mode keeps only pending stops, so the count drops to 1, and the mode is stored as
        // navigationIsActive.
        route.findViewById(R.id.navi_switch_active).performClick();
        assertEquals("Pendientes: 1", ((TextView) route.findViewById(R.id.lbl_count)).getText().toString());
        assertTrue(prefs.getBoolean("navigationIsActive", false));
        // A marker with tag 0 leads to the same geo intent as the row-1 pin.
        route.markerClickListener.onMarkerClick(marker(0));
        assertEquals("geo:00?q=-34.6158,-58.3731", started().getDataString());

        // Menu item 0 starts FastScanActivity; item 1 opens a Freshchat conversation, which
        // getConversationsShown counts.
        route.findViewById(R.id.btn_menu).performClick();
        ListPopupWindow menu = shadowOf(Host.app()).getLatestListPopupWindow();
        menu.getListView().performItemClick(null, 0, 0);
        assertEquals(FastScanActivity.class.getName(), started().getComponent().getClassName());
        route.findViewById(R.id.btn_menu).performClick();
        shadowOf(Host.app()).getLatestListPopupWindow().getListView().performItemClick(null, 1, 1);
        assertEquals(1, Freshchat.getInstance(Host.app()).getConversationsShown());

        // Back returns to the order screen, finishes this one and clears navigationScreen.
        route.onBackPressed();
        assertEquals(PedidoActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(route.isFinishing());
        assertTrue(!prefs.getBoolean("navigationScreen", true));
    }

    @Test
    public void beforeTheMapIsReadyTheSheetAndRouteModeWorkAndAProblemNamesItsStop() throws Exception {
        // the map never gets ready here; the pending stop gets a problem question
        stop("o-5002", 1).put("preguntaProblema", stop("o-5001", 1).get("preguntaProblema"));
        pm().loadRoute(route.orderStateCallback);
        assertTrue(Host.waitFor(() -> pm().routeData.destinations.get(1).problemQuestion != null, 10000));
        drain();

        // These steps must run without an exception while the map is not ready; nothing is
        // asserted about them.
        route.findViewById(R.id.navi_tab_drawer).performClick();
        Host.idle(1000);
        tapInRow(route, 1, R.id.textos);

        // In route mode only the pending stop is listed, so it is row 0 now. Its problem label
        // starts ArbolActivity for "d-4".
        route.findViewById(R.id.navi_switch_active).performClick();
        ListView list = route.findViewById(R.id.lst_address);
        assertEquals(1, list.getAdapter().getCount());
        tapInRow(route, 0, R.id.lbl_problema);
        Intent problem = started();
        assertEquals(ArbolActivity.class.getName(), problem.getComponent().getClassName());
        assertEquals("d-4", problem.getStringExtra("destinoId"));
    }

    @Test
    public void signingAStopQueuesItAndAnEmptyRouteGoesBackToTheStart() throws Exception {
        drain();
        // The signature label of row 1 opens FirmaActivity with that stop's address and id.
        // Filling in a signer and tapping sign finishes it and queues a SIGNATURE entry for the
        // order and stop.
        tapInRow(route, 1, R.id.lbl_firma);
        Activity firma = Host.next(10000);
        assertEquals(FirmaActivity.class, firma.getClass());
        assertEquals("Perú 500", ((TextView) firma.findViewById(R.id.lbl_address)).getText().toString());
        assertEquals("d-4", firma.getIntent().getStringExtra("destinoId"));
        ((TextView) firma.findViewById(R.id.firmante)).setText("Pedro Díaz");
        firma.findViewById(R.id.btn_firmar).performClick();
        assertTrue(firma.isFinishing());
        SignatureStore queued = SignatureStore.load(Host.app()).get(0);
        assertEquals("o-5002 d-4 Pedro Díaz SIGNATURE", queued.orderId + " " + queued.destinationId + " " + queued.signer + " " + queued.type);

        // Uploading the queue finishes o-5002. A fresh navigation screen with no active order then
        // goes to SplashActivity and clears navigationScreen.
        FirmaServiceTest.upload();
        assertEquals("Finalizado", order("o-5002").getString("estado"));
        Host.launch(NavigationActivity.class, new Intent(Host.app(), NavigationActivity.class));
        assertEquals(SplashActivity.class, Host.next(10000).getClass());
        assertTrue(!prefs.getBoolean("navigationScreen", true));

        // a later order gets its own route
        order("o-5001").put("estado", "En curso").put("partner", "p-1003");
        NavigationActivity next = Host.launch(NavigationActivity.class, new Intent(Host.app(), NavigationActivity.class));
        assertTrue(Host.waitFor(() -> Host.texts(next).contains("$850"), 10000));
    }
}
