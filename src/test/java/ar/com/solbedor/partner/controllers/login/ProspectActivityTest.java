/*
 * Covers the path for an account that is not yet enabled. Setup logs in with a seeded account that
 * MainActivity hands on to ProspectActivity. prospect opens MainActivity, waits for that handover
 * and then for the first dialog. One test answers the permissions dialog and checks the requested
 * permissions, the tracker start and the link opened by the sign-up button. The other raises the
 * minimum version in backend state and checks that the update dialog cannot be cancelled and sends
 * the user to the store.
 */
package ar.com.solbedor.partner.controllers.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.controllers.main.MainActivity;
import ar.com.solbedor.partner.services.TrackerService;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProspectActivityTest {

    @Before
    public void setUp() {
        Host.start();
        assertNull(Host.login("ana@example.com", "clave456"));
    }

    /** The main screen's shift check answers 302: the welcome screen, once the welcome has arrived. */
    private ProspectActivity prospect() {
        MainActivity main = Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class));
        // The next screen started within 10000 ms must be ProspectActivity, or the cast fails.
        ProspectActivity prospect = (ProspectActivity) Host.next(10000);
        assertTrue(main.isFinishing());
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        Host.show(prospect);
        return prospect;
    }

    private static AlertDialog dialog(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the title makes sure the test acts on the dialog it expects and not on an older
        // one.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void notEnabledAccountGetsTheWelcomeAndThePermissionsAsk() {
        ProspectActivity prospect = prospect();
        assertTrue(Host.texts(prospect).contains("Te escribimos a ana@example.com"));
        assertTrue(Host.texts(prospect).contains("Completar datos"));

        dialog("Permisos").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        ShadowActivity.PermissionsRequest asked = shadowOf(prospect).getLastRequestedPermission();
        // The code the activity checks in onRequestPermissionsResult; the answer below is given
        // with the same code.
        assertEquals(2343, asked.requestCode);
        // foreground location first: the system grants background location only after it
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA}, asked.requestedPermissions);
        // Grants all three permissions, which lets the screen start the tracker.
        prospect.onRequestPermissionsResult(2343, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        boolean tracker = false;
        // Scans every started service; the or-assignment keeps true once TrackerService is seen.
        for (Intent i; (i = shadowOf(Host.app()).getNextStartedService()) != null; ) {
            tracker |= i.getComponent() != null && TrackerService.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(tracker);

        prospect.findViewById(R.id.btn_prospect).performClick();
        Intent browser = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("https://partner.courio.example/alta", browser.getDataString());
        // The screen finishes after opening the browser.
        assertTrue(prospect.isFinishing());
    }

    @Test
    public void forcedUpdateAsksToGoToTheStore() throws Exception {
        // Setting a minimum version of 2 in the backend state brings up the forced-update dialog.
        Host.backend.state().put("versionMinima", 2);
        ProspectActivity prospect = prospect();
        AlertDialog update = dialog("Actualización");
        // Not cancelable, so the back key cannot dismiss it.
        assertFalse(shadowOf(update).isCancelable());
        update.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle(100);
        // The neutral button opens the store page for this app's own package.
        assertEquals("market://details?id=" + prospect.getPackageName(), shadowOf(Host.app()).getNextStartedActivity().getDataString());
    }
}
