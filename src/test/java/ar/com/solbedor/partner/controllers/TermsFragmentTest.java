/*
 * Opens two drawer items from the main screen and checks the URL each one loads in the web view,
 * including that the privacy page follows the tenant URL when it changes at runtime. Login and
 * drawer selection use DrawerJobsTest's static helpers.
 */
package ar.com.solbedor.partner.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.ApiService;
import ar.com.solbedor.partner.controllers.main.DrawerJobsTest;
import ar.com.solbedor.partner.controllers.main.MainActivity;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermsFragmentTest {
    @Test
    public void drawerOpensTheFaqAndPrivacyPages() {
        Host.start();
        MainActivity main = DrawerJobsTest.main("juan@example.com", "clave123");
        DrawerJobsTest.pick(main, R.id.nav_pregs);
        assertEquals("https://velozo.example/faq", page(main));
        DrawerJobsTest.pick(main, R.id.nav_politica);
        assertEquals("https://ar.velozo.example/privacidad.html", page(main));
        // Only tenantUrl changes, with no new login, yet the privacy page host must switch; the
        // FAQ page is not checked after the switch.
        ApiService.getInstance(Host.app()).config.tenantUrl = "https://co.courier.example";
        DrawerJobsTest.pick(main, R.id.nav_politica);
        assertEquals("https://co.velozo.example/privacidad.html", page(main));
    }

    private static String page(MainActivity main) {
        WebView web = main.findViewById(R.id.webView);
        // Every page check also requires JavaScript to be enabled on the web view.
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // Only the latest load is returned, so each pick must be asserted before the next one.
        return shadowOf(web).getLastLoadedUrl();
    }
}
