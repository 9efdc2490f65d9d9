/*
 * Tests the home fragment inside MainActivity: the notices it adds for account and device state,
 * its update prompts, its offline toggle and its behaviour once removed. Each test first sets the
 * backend state, the battery broadcast, the GPS provider, preferences or permissions, and only
 * then opens home, because the check runs on launch. Changes made later only show after
 * refreshListener.onRefresh runs the check again. The dialog helper searches the shown dialogs
 * newest first, so a repeated title yields the latest one.
 */
package ar.com.solbedor.partner.controllers.main;

import static ar.com.solbedor.partner.controllers.main.MainActivityTest.home;
import static ar.com.solbedor.partner.controllers.main.MainActivityTest.notices;
import static ar.com.solbedor.partner.controllers.main.MainActivityTest.partner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.view.View;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.controllers.login.ProspectActivity;
import ar.com.solbedor.partner.model.SignatureStore;

import host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    private static final String JUAN = "juan@example.com";

    @Before
    public void setUp() {
        // Reuses the home-screen setup so these tests start with the same permissions and battery
        // exemption.
        new MainActivityTest().setUp();
    }

    private static MainFragment fragment(MainActivity a) {
        // Home is whatever fragment content_frame holds. The cast throws if a different fragment
        // type has replaced it.
        return (MainFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The last dialog shown with this title. */
    private static AlertDialog dialog(String title) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks backwards so a title shown twice gives the newest dialog. Dialogs that are not
        // AlertDialogs are skipped, and no match returns null.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && title.equals(shadowOf((AlertDialog) shown.get(i)).getTitle())) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    @Test
    public void deviceAndAccountStateShowAsNoticesAndAFailedCheckAsBadConnection() throws Exception {
        // Each step below sets up one warning: an inactive account, a battery at 10 of 100, GPS
        // off, a stored Google API error and queued signatures.
        partner(JUAN).put("activo", false);
        // The battery state is a sticky broadcast, so home reads it when it registers, even though
        // it was sent before launch.
        Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // commit writes synchronously, unlike apply, so the value is in place before home reads
        // it.
        Host.app().getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE).edit().putInt("GoogleApiError", 9).commit();
        new SignatureStore().save(Host.app());
        // Two saved signatures still give a single Firma notice.
        new SignatureStore().save(Host.app());
        MainActivity a = home(JUAN, "clave123");
        // The device and account warnings come before the backend notices, in this fixed order.
        assertEquals(List.of("Desactivado", "Bateria", "GPS", "Google Service", "Firma", "Bienvenido"), notices(a).subList(0, 6));
        // An inactive account hides the menu button and shows the activate button.
        assertEquals(View.GONE, a.findViewById(R.id.btn_menu).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_active).getVisibility());

        // With the backend stopped the refresh fails. A toast is shown, and a bad-connection
        // notice goes to the top of the list.
        Host.backend.stop();
        fragment(a).refreshListener.onRefresh();
        assertTrue(Host.waitFor(() -> "Error al conectarse con el servidor".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("Mala conexion de internet", notices(a).get(0));
    }

    @Test
    public void asksForNotificationSettingsAndForBackgroundLocationInTheList() {
        MainActivity a = home(JUAN, "clave123");
        // The notification-settings prompt appears on the first home launch. Accepting it opens
        // the system page and records notificationSettings as asked.
        dialog("Partnerly").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(Host.app().getSharedPreferences("SolbedorPreferences", 0).getBoolean("notificationSettings", false));

        // Denying background location after launch only shows once a refresh reruns the check,
        // which adds the Recibir viajes notice.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        fragment(a).refreshListener.onRefresh();
        assertEquals(List.of("Bienvenido", "Recibir viajes"), notices(a));
    }

    @Test
    public void withoutBackgroundLocationTheOnlyNoticeStaysAndASwipeKeepsOneGpsReceiver() throws Exception {
        shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Emptying pedidos and dropping the second aviso and the partner's preguntas leaves the
        // welcome notice as the only backend one.
        Host.backend.state().put("pedidos", new JSONArray()).getJSONArray("avisos").remove(1);
        partner(JUAN).remove("preguntas");
        MainActivity a = home(JUAN, "clave123");
        assertEquals(List.of("Bienvenido", "Recibir viajes"), notices(a));

        // a swipe reruns the check but keeps one GPS receiver
        fragment(a).refreshListener.onRefresh();
        Host.idle(500);
        // Exactly one receiver for provider changes must remain, so a rerun check may not leave a
        // second GPS receiver behind.
        assertEquals(1, shadowOf(Host.app()).getReceiversForIntent(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION)).size());
    }

    @Test
    public void updateAnsweredAfterTheHomeScreenLeftIsDropped() {
        MainActivity a = home(JUAN, "clave123");
        MainFragment home = fragment(a);
        // commitNow removes the fragment synchronously, so the callbacks below run on a detached
        // fragment.
        a.getSupportFragmentManager().beginTransaction().remove(home).commitNow();
        home.updateCallback.onRetry();
        home.updateCallback.onFailureMessage("Hay una versión nueva de la app");
        // A late retry or failure message must not show the update dialog once the fragment is
        // gone.
        assertNull(dialog("Actualización"));
    }

    @Test
    public void partnerNotEnabledIsSentToTheProspectScreen() {
        // This account logs in but is not enabled, so launching home moves on to the prospect
        // screen.
        assertNull(Host.login("ana@example.com", "clave456"));
        Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class));
        assertEquals(ProspectActivity.class, Host.next(10000).getClass());
    }

    @Test
    public void updatePromptsForcedAndSuggested() throws Exception {
        Host.backend.state().put("versionMinima", 2);
        MainActivity a = home(JUAN, "clave123");
        // A minimum version of 2 gives an update dialog that cannot be cancelled, and its neutral
        // button opens the store page for this package.
        AlertDialog forced = dialog("Actualización");
        assertFalse(shadowOf(forced).isCancelable());
        forced.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle(100);
        assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());

        // Lowering the minimum and raising the suggested version turns the next prompt into a
        // cancelable one. The wait compares identity, so it passes only once a new dialog is
        // shown.
        Host.backend.state().put("versionMinima", 1).put("versionSugerida", 2);
        fragment(a).refreshListener.onRefresh();
        assertTrue(Host.waitFor(() -> dialog("Actualización") != forced, 10000));
        assertTrue(shadowOf(dialog("Actualización")).isCancelable());
    }

    @Test
    public void goOfflineForHoursAndBackOnline() {
        MainActivity a = home(JUAN, "clave123");
        JSONObject juan = partner(JUAN);
        // menu_item2 takes the partner offline for two hours. The backend then holds activo false
        // and a desconectadoHasta time, and home shows the Desactivado notice.
        a.findViewById(R.id.menu_item2).performClick();
        assertEquals("Desactivado por 2 horas", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.waitFor(() -> a.findViewById(R.id.btn_active).getVisibility() == View.VISIBLE, 10000));
        assertFalse(juan.optBoolean("activo"));
        assertTrue(juan.has("desconectadoHasta"));
        assertTrue(notices(a).contains("Desactivado"));

        // btn_active sets the partner active again on the backend, which brings the menu button
        // back.
        a.findViewById(R.id.btn_active).performClick();
        assertTrue(Host.waitFor(() -> a.findViewById(R.id.btn_menu).getVisibility() == View.VISIBLE, 10000));
        assertTrue(juan.optBoolean("activo"));

        // With no backend, going offline through menu_item1 ends in a connection-error toast.
        Host.backend.stop();
        a.findViewById(R.id.menu_item1).performClick();
        assertTrue(Host.waitFor(() -> "Error de conección".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }
}
