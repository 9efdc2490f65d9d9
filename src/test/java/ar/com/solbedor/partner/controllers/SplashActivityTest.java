/*
 * Launches SplashActivity with different intents and stored state and checks which screen it
 * starts next: the country screen without a session, main when logged in, PedidoActivity plus
 * FirmaService for a stored order with queued signatures, and the acceptance screen for an order
 * link. It also checks that the tenant URL sets the app locale. setUp starts a fresh Host before
 * every test.
 */
package ar.com.solbedor.partner.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import ar.com.solbedor.partner.api.ApiService;
import ar.com.solbedor.partner.controllers.login.CountryActivity;
import ar.com.solbedor.partner.controllers.main.MainActivity;
import ar.com.solbedor.partner.controllers.pedido.AceptacionActivity;
import ar.com.solbedor.partner.controllers.pedido.PedidoActivity;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.model.Order;
import ar.com.solbedor.partner.model.PendingOrder;
import ar.com.solbedor.partner.model.SignatureStore;
import ar.com.solbedor.partner.services.FirmaService;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        Host.start();
    }

    /** Starts the splash with the given intent; the intent of the screen it routes to. */
    private Intent route(Intent launch) {
        // Returns the first activity intent the app starts after the launch, polling for up to 10
        // seconds; null if none came.
        Host.launch(SplashActivity.class, launch);
        Intent[] next = new Intent[1];
        Host.waitFor(() -> (next[0] = shadowOf(Host.app()).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    /** Whether FirmaService is among the services started since the last call. */
    private static boolean firmaServiceStarted() {
        boolean found = false;
        // Drains the whole started-service queue rather than stopping at the first match, so a
        // later call sees only services started after this one.
        for (Intent i; (i = shadowOf(Host.app()).getNextStartedService()) != null; ) {
            found |= FirmaService.class.getName().equals(target(i));
        }
        return found;
    }

    private static String target(Intent intent) {
        // Implicit intents have no component and give null, which never equals a class name.
        return intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void launcherWithNobodyLoggedInOpensCountryScreen() {
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        // Confirms the splash is the launcher entry before launching it through that intent.
        assertEquals(SplashActivity.class.getName(), target(launcher));
        Host.launch(SplashActivity.class, launcher);
        assertEquals(CountryActivity.class, Host.next(10000).getClass());
    }

    @Test
    public void loggedInGoesToMainScreenOrStoredOrderAndRestartsQueuedSignatures() {
        assertNull(Host.login("juan@example.com", "clave123"));
        assertEquals(MainActivity.class.getName(), target(route(new Intent(Host.app(), SplashActivity.class))));
        // No signature is stored yet, so FirmaService must not start.
        assertFalse(firmaServiceStarted());

        // an order and a signature left from before a restart
        Order order = new Order();
        order.id = "o-5002";
        order.save(Host.app());
        SignatureStore signature = new SignatureStore();
        signature.orderId = "o-5002";
        signature.save(Host.app());
        // Drops the in-memory singleton, so the next splash must read the order and signature back
        // from storage, as after a restart.
        PartnerManager.reset();
        assertEquals(PedidoActivity.class.getName(), target(route(new Intent(Host.app(), SplashActivity.class))));
        assertTrue(firmaServiceStarted());
    }

    @Test
    public void colombiaTenantStartsTheAppInColombianSpanish() {
        // Set before the activity is built, so the locale comes from the tenant URL alone.
        ApiService.getInstance(Host.app()).config.tenantUrl = "https://co.courier.example";
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(new Locale("es", "CO"), splash.getResources().getConfiguration().locale);
    }

    @Test
    public void pedidoLinkOpensTheOffersAcceptance() {
        assertNull(Host.login("juan@example.com", "clave123"));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.example/viaje?pedido=o-5001"));
        Intent next = route(link);
        assertEquals(AceptacionActivity.class.getName(), target(next));
        // The offer is read back with PendingOrder.load, so the splash must have saved it by the
        // time this screen started.
        assertTrue(next.getBooleanExtra("push", false));
        PendingOrder offer = new PendingOrder();
        offer.load(Host.app());
        assertEquals("o-5001", offer.orderId);
    }
}
