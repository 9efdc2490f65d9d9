/*
 * Checks the country screen. Tapping a country starts login, finishes the country screen, writes
 * the tenant URL both to SolbedorPreferences and to ApiService's live config, and sets the app's
 * locale. The second test restarts through SplashActivity to show that the stored country's locale
 * wins over the device language.
 */
package ar.com.solbedor.partner.controllers.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.ApiService;
import ar.com.solbedor.partner.controllers.SplashActivity;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CountryActivityTest {

    @Test
    public void choosingACountryStoresItsTenantAndOpensLogIn() {
        Host.start();
        CountryActivity country = Host.launch(CountryActivity.class, new Intent(Host.app(), CountryActivity.class));
        country.findViewById(R.id.argentina).performClick();

        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        // getNextStartedActivity returns the intent the click started, which must target
        // LoginActivity.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(country.isFinishing());
        // The value is checked both in stored preferences and in ApiService's running config, so
        // both the saved copy and the in-memory copy were updated.
        assertEquals("https://ar.courier.example", Host.app().getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE)
                .getString("TENANT_URL", ""));
        assertEquals("https://ar.courier.example", ApiService.getInstance(Host.app()).config.tenantUrl);
        // the app's own resources get the country's language, not the country code read as one
        assertEquals("es", Host.app().getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void brazilChosenStartsTheAppInPortuguese() {
        Host.start();
        Host.launch(CountryActivity.class, new Intent(Host.app(), CountryActivity.class)).findViewById(R.id.brasil).performClick();
        // the app starts again, in the phone's own language, with the tenant the country screen wrote
        RuntimeEnvironment.setQualifiers("es-rAR");
        // A fresh SplashActivity reads the stored tenant on start and applies its locale to its
        // own resources.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(new Locale("pt", "BR"), splash.getResources().getConfiguration().locale);
    }
}
