/*
 * Drives a full log-out and a fresh log-in through the real screens. A long press on the home
 * toolbar asks for confirmation. Accepting it returns to the splash, wipes the stored partner and
 * marks the backend session closed. The splash then leads through the country and login screens to
 * a home screen for a different account. The order of steps matters because each Host.next call
 * takes the next activity that the previous step started.
 */
package ar.com.solbedor.partner.controllers.main;

import static ar.com.solbedor.partner.controllers.login.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.controllers.SplashActivity;
import ar.com.solbedor.partner.controllers.login.CountryActivity;
import ar.com.solbedor.partner.controllers.login.LoginActivity;
import ar.com.solbedor.partner.model.Partner;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logOutClearsTheProfileAndStartingAgainWorks() throws Exception {
        Host.start();
        assertNull(Host.login("juan@example.com", "clave123"));
        MainActivity main = Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class));
        Host.idle(1000);
        // Launching home also starts these settings screens. Clearing them here lets the first
        // Host.next after the log-out see the splash instead of one of them.
        shadowOf(Host.app()).clearNextStartedActivities(); // the settings screens the main screen asks for

        main.findViewById(R.id.toolbar).performLongClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SplashActivity.class, Host.next(10000).getClass());
        // An empty partnerId is what a wiped profile loads as.
        assertEquals("", Partner.load(Host.app()).partnerId);
        // The first partner in the backend state is the account just logged out, so its sesion
        // flag must now be false.
        assertFalse(Host.backend.state().getJSONArray("partners").getJSONObject(0).getBoolean("sesion"));

        Activity country = Host.next(10000);
        assertEquals(CountryActivity.class, country.getClass());
        country.findViewById(R.id.argentina).performClick();
        Activity login = Host.next(10000);
        assertEquals(LoginActivity.class, login.getClass());
        type(login.findViewById(R.id.txt_email), "carlos@example.com");
        type(login.findViewById(R.id.txt_password), "clave789");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class, Host.next(10000).getClass());
        // A second account logs in on the same device, and its id replaces the wiped one.
        assertEquals("p-1003", Partner.load(Host.app()).partnerId);
    }
}
