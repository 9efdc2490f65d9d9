/*
 * Holds the home-screen tests and the helpers that the other main-screen tests import. setUp
 * grants location and camera permissions and exempts the app from battery optimisation, so home
 * opens without prompts. home logs in, launches MainActivity and waits for the backend to answer
 * its check. notices, tap and drawer read the notice list and the navigation menu as a user sees
 * them. partner returns the live JSON object the backend keeps for an email, so tests can change
 * it before a launch and read afterwards what the app wrote to it.
 */
package ar.com.solbedor.partner.controllers.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.controllers.pedido.PedidoActivity;
import ar.com.solbedor.partner.model.Notice;
import ar.com.solbedor.partner.model.Order;
import ar.com.solbedor.partner.model.SignatureStore;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Host.start();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(Host.app().getPackageName(), true);
    }

    /** Logs in and opens the home screen, as the splash does after a log-in. */
    public static MainActivity home(String email, String password) {
        // A non-null result from Host.login fails here, before any screen is launched.
        assertNull(Host.login(email, password));
        return home(email);
    }

    /** Opens the home screen and waits for its shift check to be answered. */
    public static MainActivity home(String email) {
        JSONObject partner = partner(email);
        // Removing version first makes its return a sign that this launch's check reached the
        // backend, not an earlier one. The wait also needs the refresh spinner stopped, so the
        // reply has been applied to the screen.
        partner.remove("version");
        MainActivity a = Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class));
        SwipeRefreshLayout refresh = a.findViewById(R.id.swipe_refresh);
        assertTrue(Host.waitFor(() -> partner.has("version") && !refresh.isRefreshing(), 10000));
        return a;
    }

    public static JSONObject partner(String email) {
        // optJSONArray gives null when there is no partners array, and then length throws.
        JSONArray partners = Host.backend.state().optJSONArray("partners");
        for (int i = 0; i < partners.length(); i++) {
            // Rows are matched by email through optString, so a row without an email never
            // matches. When no row matches, the method returns null.
            if (partners.optJSONObject(i).optString("email").equals(email)) return partners.optJSONObject(i);
        }
        return null;
    }

    public static List<String> notices(MainActivity a) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = ((ListView) a.findViewById(R.id.noti_list)).getAdapter();
        // Each adapter item is cast to Notice, so the titles come out in list order. tap relies on
        // this order to find a row's position.
        for (int i = 0; i < adapter.getCount(); i++) titles.add(((Notice) adapter.getItem(i)).title);
        return titles;
    }

    /** Taps the notice with this title, as its list row does; the activity it starts, if any. */
    public static Intent tap(MainActivity a, String title) {
        ListView list = a.findViewById(R.id.noti_list);
        // A fresh row is built through the adapter for the notice's position and clicked, which
        // runs whatever click listener the adapter attached to it.
        list.getAdapter().getView(notices(a).indexOf(title), null, list).performClick();
        // The idle lets the click's posted work run before the started activity is read.
        // getNextStartedActivity returns null when the tap started nothing.
        Host.idle(100);
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    private static List<String> drawer(MainActivity a) {
        List<String> titles = new ArrayList<>();
        Menu menu = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** Google Play services' part: the Instance ID token it hands the app. */
    @Implements(FirebaseInstanceId.class)
    public static class PlayServicesToken {
        @Implementation
        protected Task<InstanceIdResult> getInstanceId() {
            // Tasks.forResult gives an already completed task, so listeners get the result without
            // waiting.
            return Tasks.forResult(new InstanceIdResult() {
                public String getId() {
                    return "iid-1";
                }

                public String getToken() {
                    return "tok-1";
                }
            });
        }

        @Implementation
        protected String getToken() {
            return "tok-1";
        }
    }

    @Test
    @Config(shadows = PlayServicesToken.class)
    public void homeChecksTheShiftAndRegistersForPush() {
        MainActivity a = home("juan@example.com", "clave123");
        // Only the five backend notices appear, in this order. setUp granted everything, so no
        // device warning is added.
        assertEquals(List.of("Bienvenido", "Soporte por WhatsApp", "Retiro en local", "Viaje programado", "¿Tenés caja de delivery?"),
                notices(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_menu).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_active).getVisibility());
        assertTrue(drawer(a).containsAll(List.of("Escaneo de etiquetas", "Pickup a Crossdock", "Soporte")));
        // Push registration runs asynchronously, so the test waits until the backend's partner row
        // holds the shadowed token.
        assertTrue(Host.waitFor(() -> "tok-1".equals(partner("juan@example.com").optString("token")), 10000));
        assertEquals("tok-1", Freshchat.getInstance(a).getPushRegistrationToken());
    }

    @Test
    public void foregroundPermissionsGrantedAreNotAskedAgainWithoutBackgroundLocation() {
        // Only background location is denied; the foreground permissions from setUp stay granted.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MainActivity a = home("juan@example.com", "clave123");
        // Nothing was requested, yet location_permit is stored as true, so foreground location
        // alone counts as enough.
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertTrue(a.getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE).getBoolean("location_permit", false));
    }

    @Test
    public void serverActiveOrderOpensTheOrderScreenUnlessItsSignaturesAreStillQueued() {
        MainActivity a = home("carlos@example.com", "clave789");
        // This account has an order under way on the backend, so home opens the order screen by
        // itself and stores that order locally.
        assertEquals(PedidoActivity.class, Host.next(5000).getClass());
        assertEquals("o-5002", Order.load(a).id);
        // While an order is active, the label-scanning entry is left out of the drawer.
        assertFalse(drawer(a).contains("Escaneo de etiquetas"));

        // A signature queued locally makes the second launch of home skip opening the order
        // screen, so no activity is started.
        new SignatureStore().save(a);
        home("carlos@example.com");
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }
}
