/*
 * Tests the batch scan screen, which collects labels into a list, fetches each label's info, and
 * on confirmation sends the whole list. It sends a route, or a pickup when started with crossdock
 * true. Scans go to the ZBarScannerView kept as the last child of the view container. send walks
 * the start, confirm, progress and result dialogs in that order. The list is kept in preferences,
 * so the tests pause and resume the activity to show what survives, and that the crossdock and
 * normal lists stay separate.
 */
package ar.com.solbedor.partner.controllers.mercadolibre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.controllers.main.MainActivity;

import com.google.android.material.navigation.NavigationView;

import host.Host;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class FastScanActivityTest {
    private static final String INFO_4412 = "Envío 4412 — Perú 500, CABA";
    private static final String INFO_4413 = "Envío 4413 — Av. Corrientes 1234, CABA";

    @Before
    public void setUp() {
        Host.start();
        // the phone's sound files: 100 ms each
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        assertNull(Host.login("juan@example.com", "clave123"));
    }

    private static ActivityController<FastScanActivity> open(Intent intent) {
        // setup runs create through resume, and the short idle lets posted start-up work finish.
        ActivityController<FastScanActivity> c = Robolectric.buildActivity(FastScanActivity.class, intent).setup();
        Host.idle(100);
        return c;
    }

    private static Intent scanIntent(boolean crossdock) {
        return new Intent(Host.app(), FastScanActivity.class).putExtra("crossdock", crossdock);
    }

    /** The camera reads a label. */
    private static void scan(FastScanActivity a, String text) {
        // The scanner is the container's last child.
        ViewGroup view = a.findViewById(R.id.view);
        ((ZBarScannerView) view.getChildAt(view.getChildCount() - 1)).scan(text, BarcodeFormat.CODE128);
    }

    private static String count(FastScanActivity a) {
        return ((TextView) a.findViewById(R.id.cantidad)).getText().toString();
    }

    private static ShadowMediaPlayer.State sound(FastScanActivity a) {
        // Only the ok sound is checked. Its state tells whether a scan played it and whether it
        // has finished.
        return shadowOf(a.okSound).getState();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A button of the latest dialog; its click is handled on the main looper. */
    private static void click(int which) {
        dialog().getButton(which).performClick();
        // Idling runs the click's posted handler before the test reads the next dialog.
        Host.idle(0);
    }

    /** Start, confirm, and wait for the reply's dialog; its message. */
    private static String send(FastScanActivity a) {
        a.findViewById(R.id.btn_start).performClick();
        assertEquals("¿Ha escaneado la totalidad de las etiquetas?", shadowOf(dialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        // The progress dialog stays the latest dialog until the reply replaces it.
        assertTrue(Host.waitFor(() -> !(dialog() instanceof ProgressDialog), 10000));
        assertEquals("Acmeship", shadowOf(dialog()).getTitle());
        return shadowOf(dialog()).getMessage().toString();
    }

    private static JSONObject recorded(String key) throws Exception {
        // The first item recorded under rutas or crossdock is what the backend received.
        return Host.backend.state().getJSONArray(key).getJSONObject(0);
    }

    @Test
    public void scanBatchAndStartRoute() throws Exception {
        ActivityController<FastScanActivity> c = open(scanIntent(false));
        FastScanActivity a = c.get();
        scan(a, "4412");
        // The ok sound starts at once on an accepted scan, before any reply.
        assertEquals(ShadowMediaPlayer.State.STARTED, sound(a));
        scan(a, "4413");
        assertEquals("2 etiquetas escaneadas", count(a));
        // each row gets its own label's info, also when the second is read before the first reply
        assertTrue(Host.waitFor(() -> Host.texts(a).contains(INFO_4412) && Host.texts(a).contains(INFO_4413)
                && sound(a) == ShadowMediaPlayer.State.PLAYBACK_COMPLETED, 10000));
        // A repeat of a listed label is not added and plays nothing, so the player stays
        // completed.
        scan(a, "4412");
        assertEquals("a duplicate is dropped, silently", "2 etiquetas escaneadas", count(a));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, sound(a));

        // A full stop and restart must keep both the list and the rows' info.
        c.pause().stop().start().resume();
        Host.idle(100);
        assertEquals("2 etiquetas escaneadas", count(a));
        assertTrue(Host.texts(a).contains(INFO_4413));

        assertEquals("Ruta creada con 2 envíos", send(a));
        assertEquals("p-1001", recorded("rutas").getString("partner"));
        // Tags are sent in scan order.
        assertEquals("[\"4412\",\"4413\"]", recorded("rutas").getJSONArray("tags").toString());
        // Accepting the result closes the screen and returns to home.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Pausing after a successful send stores an empty list under SCANNED_TAGS.
        c.pause();
        assertEquals("[]", Host.app().getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE)
                .getString("SCANNED_TAGS", null));
    }

    @Test
    public void crossdockFromDrawerKeepsItsOwnListAndStartsPickup() throws Exception {
        MainActivity home = Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class));
        NavigationView nav = home.findViewById(R.id.nav_view);
        // The crossdock entry is not in the drawer at once, so the test waits for it before
        // invoking it.
        assertTrue(Host.waitFor(() -> nav.getMenu().findItem(R.id.nav_crossdock) != null, 10000));
        nav.getMenu().performIdentifierAction(R.id.nav_crossdock, 0);
        Intent started;
        // Home may start other activities first; the loop skips them until it reaches the scan
        // screen.
        do {
            started = shadowOf(Host.app()).getNextStartedActivity();
        } while (!started.getComponent().getClassName().equals(FastScanActivity.class.getName()));

        ActivityController<FastScanActivity> c = open(started);
        FastScanActivity a = c.get();
        assertEquals("Comenzar Pickup", ((TextView) a.findViewById(R.id.btn_start)).getText().toString());
        scan(a, "4413");
        c.pause();
        // A normal scan screen opened in the meantime shows none of the crossdock labels.
        ActivityController<FastScanActivity> normal = open(scanIntent(false));
        assertEquals("0 etiquetas escaneadas", count(normal.get()));
        normal.pause();
        c.resume();
        // The crossdock list comes back on resume.
        assertEquals("1 etiquetas escaneadas", count(a));

        assertEquals("Pickup iniciado: 1 paquetes", send(a));
        assertEquals("[\"4413\"]", recorded("crossdock").getJSONArray("tags").toString());
        // A pickup writes only to crossdock, never to rutas.
        assertFalse(Host.backend.state().has("rutas"));
    }

    @Test
    public void unknownLabelClearAndFailedSend() {
        ActivityController<FastScanActivity> c = open(scanIntent(false));
        FastScanActivity a = c.get();
        // An unknown label is still accepted and listed, and keeps its first text because no info
        // replaces it.
        scan(a, "9999");
        scan(a, "4412");
        assertTrue(Host.waitFor(() -> Host.texts(a).contains(INFO_4412), 10000));
        assertTrue("an unknown label keeps its first text", Host.texts(a).contains("Etiqueta aceptada."));

        a.findViewById(R.id.btn_clear).performClick();
        assertEquals("¿Esta seguro?", shadowOf(dialog()).getTitle());
        // Cancelling the confirmation keeps both labels. Accepting clears them, and the empty list
        // survives a pause.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("2 etiquetas escaneadas", count(a));
        a.findViewById(R.id.btn_clear).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0 etiquetas escaneadas", count(a));
        c.pause().resume();
        assertEquals("0 etiquetas escaneadas", count(a));

        // no server: the progress goes, the button comes back, the list stays
        scan(a, "4412");
        // The backend is stopped after the scan, so the label is listed but the send fails.
        Host.backend.stop();
        a.findViewById(R.id.btn_start).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) dialog();
        assertTrue(Host.waitFor(() -> !progress.isShowing(), 10000));
        assertTrue(a.findViewById(R.id.btn_start).isEnabled());
        // No result dialog follows a failed send, so the progress dialog is still the latest.
        assertEquals(progress, dialog());
        assertEquals("1 etiquetas escaneadas", count(a));

        // a label of digits keeps its leading zeros
        scan(a, "004412");
        assertTrue(Host.waitFor(() -> Host.texts(a).contains("004412"), 5000));
    }
}
