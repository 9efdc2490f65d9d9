/*
 * Tests MainActivity's drawer entries and prompts, and provides helpers that the other screen
 * tests reuse. main logs in and runs SplashActivity into MainActivity; drain moves started
 * activities into the static sent list; asked polls that list for a screen and removes it; pick
 * fires a drawer item; click taps a dialog button. Because sent is static, main clears it on every
 * start. After drain, getNextStartedActivity finds nothing, so callers must use asked. Tests edit
 * backend config and dialogs before calling main, so the screen reads those values when it loads.
 */
package ar.com.solbedor.partner.controllers.main;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.controllers.SplashActivity;
import ar.com.solbedor.partner.controllers.pedido.PedidoActivity;
import ar.com.solbedor.partner.services.TrackerService;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.android.material.navigation.NavigationView;

import host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The drawer's advance payment and support chat, the rate-the-app, permission and setting prompts, and the language. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {
    /** What the app asked of the system since the main screen started (screens, prompts, settings). */
    public static final List<Intent> sent = new ArrayList<>();

    private JSONObject state;
    private MainActivity main;

    /** Logs the partner in and starts the app from its launcher screen up to the main screen. */
    public static MainActivity main(String email, String password) {
        assertNull(Host.login(email, password));
        Host.launch(SplashActivity.class, new Intent(Host.app(), SplashActivity.class));
        // Once the partner is logged in, the splash hands over to MainActivity; any other next
        // screen fails the cast.
        MainActivity main = (MainActivity) Host.next(10000);
        // The list is static and outlives a test, so it is cleared before this start's intents are
        // drained into it.
        sent.clear();
        drain();
        return main;
    }

    /** Moves what the app asked of the system so far into {@link #sent}. */
    public static void drain() {
        // getNextStartedActivity removes each intent as it returns it, so the loop stops when the
        // queue is empty.
        for (Intent i; (i = shadowOf(Host.app()).getNextStartedActivity()) != null; ) {
            sent.add(i);
        }
    }

    /** Waits for the app to ask for the screen; its intent. */
    public static Intent asked(Class<?> screen) {
        Intent[] found = new Intent[1];
        // Drains on every poll because the app may start the screen while the test waits; the
        // one-element array lets the lambda hand back what it found.
        Host.waitFor(() -> {
            drain();
            sent.stream().filter(i -> i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
                    .findFirst().ifPresent(i -> found[0] = i);
            return found[0] != null;
        }, 10000);
        // Removing the match makes a second asked for the same screen wait for a new request; on
        // timeout found[0] is null, nothing is removed and null is returned.
        sent.remove(found[0]);
        return found[0];
    }

    /** Picks a drawer entry as a tap on it does. */
    public static void pick(MainActivity main, int id) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction returns false when the menu has no item with that id, which
        // fails the assertion.
        assertTrue(nav.getMenu().performIdentifierAction(id, 0));
        // Runs posted work so the drawer's handling is finished before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a dialog button; the latest dialog afterwards. */
    public static AlertDialog click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // If the button opened no new dialog, the same dialog comes back; the server-labels test
        // relies on this.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String message(AlertDialog dialog) {
        // String.valueOf turns a null message into the text null instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The view under root that shows the text, or null. */
    private static View find(View root, String text) {
        // contentEquals compares the characters of the shown CharSequence, so styled text still
        // matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // Depth-first search through children in order; the first match is returned.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Before
    public void startBackend() {
        state = Host.start().state();
    }

    private void awaitTexts(String positive) {
        // advancePositiveLabel is set once the server's dialog labels arrive; waiting for it makes
        // sure the advance dialog uses them.
        assertTrue(Host.waitFor(() -> positive.equals(main.advancePositiveLabel), 10000));
    }

    @Test
    public void advanceFromTheDrawer() throws Exception {
        // With pretomar on, the drawer gets the advance entry.
        state.getJSONObject("config").put("pretomar", true);
        main = main("juan@example.com", "clave123");
        awaitTexts("Pedir");
        pick(main, R.id.nav_advance);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Podés pedir el total de tus viajes no cobrados. Se acredita en 48 hs.", message(offer));
        AlertDialog sure = click(offer, BUTTON_POSITIVE);
        assertEquals("¿Estas seguro que deseas solicitar el adelanto de dinero?", message(sure));
        click(sure, BUTTON_POSITIVE);
        // Polls until a dialog other than the confirmation is shown, which is the server's answer.
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != sure, 10000));
        assertEquals("Solicitaste un adelanto de $700. Se acreditará en 48 hs.", message(ShadowAlertDialog.getLatestAlertDialog()));
        // The backend recorded one advance with the amount the message shows.
        assertEquals(700, state.getJSONArray("adelantos").getJSONObject(0).getInt("importe"));
    }

    @Test
    public void serverLabelsDecideWhatTheAdvanceButtonsDo() throws Exception {
        state.getJSONObject("config").put("pretomar", true);
        // Changing the first server dialog's labels changes what each of its buttons does.
        state.getJSONArray("dialogs").getJSONObject(0).put("yes", "Entendido").put("no", "Soporte");
        main = main("juan@example.com", "clave123");
        awaitTexts("Entendido");
        pick(main, R.id.nav_advance);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // "entendido" only closes the dialog, "soporte" opens the chat
        assertSame(offer, click(offer, BUTTON_POSITIVE));
        pick(main, R.id.nav_advance);
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
        assertEquals(1, Freshchat.getInstance(main).getConversationsShown());
        // No advance request reached the backend.
        assertNull(state.optJSONArray("adelantos"));
    }

    @Test
    public void supportOpensTheChatWithThePartner() {
        main = main("juan@example.com", "clave123");
        // without the tenant's pre-take setting the drawer has no advance entry
        assertNull(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_advance));
        pick(main, R.id.nav_support);
        Freshchat chat = Freshchat.getInstance(main);
        assertEquals(1, chat.getConversationsShown());
        // The chat is opened with the partners tag and the support title, and the next lines check
        // that the user's profile was passed to it.
        assertEquals(Collections.singletonList("partners"), chat.getLastConversationOptions().getTags());
        assertEquals("Soporte", chat.getLastConversationOptions().getFilteredViewTitle());
        assertEquals("Juan Pérez", chat.getUser().getFirstName());
        assertEquals("juan@example.com", chat.getUser().getEmail());
        assertEquals("1155556666", chat.getUser().getPhone());
        assertEquals("p-1001", chat.getUserProperties().get("id"));
    }

    @Test
    public void asksOnceToRateTheAppAfterAFirstTrip() {
        main("carlos@example.com", "clave789");
        // his order under way opens the order screen: his first trip
        Host.launch(PedidoActivity.class, asked(PedidoActivity.class));
        // A new MainActivity, started after the trip, is the one that shows the rate prompt.
        main = Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class));
        assertEquals(1, rateDialogs().size());
        // Drops the activities started so far, so the next started activity is the store.
        drain();
        click(rateDialogs().get(0), BUTTON_POSITIVE);
        Intent store = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + main.getPackageName()), store.getData());
        Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class));
        // After another launch there is still one rate dialog, so no second prompt is shown once
        // the first has been answered.
        assertEquals(1, rateDialogs().size());
    }

    private static List<AlertDialog> rateDialogs() {
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Matches the exact message text, including its spaces and line breaks.
            if (d instanceof AlertDialog && "¿Tenes alguna sugerencia o comentario? \n\n Calificanos en Play Store".equals(message((AlertDialog) d))) {
                found.add((AlertDialog) d);
            }
        }
        return found;
    }

    @Test
    public void asksForPermissionsAndTheBatterySettingAndStartsTheTracker() {
        main = main("juan@example.com", "clave123");
        // The battery-optimisation settings request is among the intents main drained.
        assertTrue(sent.stream().anyMatch(i -> Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(i.getAction())));
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Request code 1; the answers below reuse it.
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA}, asked.requestedPermissions);
        // Empties the service queue, so later checks only see services started by the permission
        // answers.
        while (shadowOf(Host.app()).getNextStartedService() != null) {
            // the tracker the screen starts on each resume
        }
        // With fine location denied, no tracker starts, even though coarse location and camera are
        // granted.
        main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertNull(shadowOf(Host.app()).getNextStartedService());
        // Granting fine location alone is enough to start the tracker.
        main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals(TrackerService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

        // background location, from the home notice: explained first, then asked for
        assertTrue(Host.waitFor(() -> find(main.findViewById(R.id.noti_list), "Recibir viajes") != null, 10000));
        View notice = find(main.findViewById(R.id.noti_list), "Recibir viajes");
        // Climbs from the text view to the nearest parent that has a click listener, because the
        // text itself takes no tap.
        while (!notice.hasOnClickListeners()) {
            notice = (View) notice.getParent();
        }
        notice.performClick();
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Velozo", shadowOf(why).getTitle().toString());
        click(why, BUTTON_POSITIVE);
        // Only the first requested permission is checked.
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // its other button shows the privacy policy
        notice.performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
        // The privacy page is loaded into the screen's own WebView.
        WebView page = main.findViewById(R.id.webView);
        assertEquals("https://ar.velozo.example/privacidad.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void mainScreenSetsTheTenantLanguage() {
        main = main("juan@example.com", "clave123");
        // the stand-in's address is none of the tenants the code names: it falls back to Argentina's
        assertEquals(new Locale("es", "AR"), main.getResources().getConfiguration().locale);
        // The process default locale is changed too, not only the resources.
        assertEquals(new Locale("es", "AR"), Locale.getDefault());
    }
}
