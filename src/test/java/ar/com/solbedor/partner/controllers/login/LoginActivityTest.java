/*
 * Exercises the login screen against the Host backend. type fills a field through an input
 * connection, logIn fills both fields and taps the button, and toastShown polls for a toast
 * because server answers come back asynchronously. The tests cover a successful login that saves
 * the partner profile, local field checks that send nothing, a refused password, and the
 * forgot-password dialog with its three outcomes.
 */
package ar.com.solbedor.partner.controllers.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.controllers.main.MainActivity;
import ar.com.solbedor.partner.model.Partner;

import host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity login;
    private EditText email;
    private EditText password;

    @Before
    public void setUp() {
        Host.start();
        login = Host.launch(LoginActivity.class, new Intent(Host.app(), LoginActivity.class));
        email = login.findViewById(R.id.txt_email);
        password = login.findViewById(R.id.txt_password);
    }

    /** Types into a field as the keyboard does (which also takes away its error). */
    public static void type(EditText field, String text) {
        // Clears the field first, so the committed text replaces the old value instead of adding
        // to it.
        field.setText("");
        // commitText takes the keyboard path, so the field's watchers react as they would to real
        // typing; the argument 1 puts the cursor after the text.
        field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    private void logIn(String mail, String pass) {
        type(email, mail);
        type(password, pass);
        login.findViewById(R.id.btn_login).performClick();
    }

    private static boolean toastShown(String text) {
        // Only the latest toast counts: a matching toast that is then followed by another fails
        // the wait.
        return Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void goodCredentialsSaveTheProfileAndOpenTheMainScreen() {
        logIn("juan@example.com", "clave123");
        // The wait's result is not asserted here; the next line fails anyway if no screen was
        // started.
        Host.waitFor(() -> login.isFinishing(), 10000);
        assertEquals(MainActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        // Partner.load reads the profile stored on the device, so this checks what the login
        // saved.
        Partner saved = Partner.load(Host.app());
        assertEquals("p-1001", saved.partnerId);
        assertEquals("Juan Pérez", saved.name);
    }

    @Test
    public void fieldChecksAndWrongCredentials() throws Exception {
        logIn("", "");
        // Empty fields get error_empty on both fields.
        assertEquals(login.getString(R.string.error_empty), email.getError().toString());
        assertEquals(login.getString(R.string.error_empty), password.getError().toString());
        logIn("juan.example.com", "abcd");
        // An address without @ and a four-character password each get their own format error.
        assertEquals(login.getString(R.string.error_invalid_email), email.getError().toString());
        assertEquals(login.getString(R.string.error_invalid_password), password.getError().toString());
        // Waits 500 ms and then expects no toast: the bad input was rejected on the device, and no
        // server reply came back.
        Host.idle(500);
        assertEquals(0, ShadowToast.shownToastCount());

        logIn("juan@example.com", "clave999");
        assertTrue(toastShown("Usuario y/o contraseña incorrecta"));
        // A refused login starts no screen.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        // A refused login leaves the stored partner id empty.
        assertEquals("", Partner.load(Host.app()).partnerId);
    }

    /** Sends the forgot-password dialog with the given email. */
    private void forgot(String mail) {
        login.findViewById(R.id.login_olvide).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(mail);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short idle lets the click's handlers run before the caller checks the result.
        Host.idle(100);
    }

    @Test
    public void forgotPasswordShowsTheServersAlert() throws Exception {
        forgot("juan@example.com");
        // The field uses the email-address variation of text input.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getInputType());
        assertTrue(toastShown("Te enviamos un email a juan@example.com para restablecer tu contraseña"));
        JSONObject juan = Host.backend.state().getJSONArray("partners").getJSONObject(0);
        // The backend marks the partner with a reset field when the request reaches it.
        assertTrue(juan.has("reset"));

        forgot("");
        // An empty email is refused at once with a toast, without a server round trip.
        assertEquals("Ingrese email", ShadowToast.getTextOfLatestToast());
        forgot("nadie@example.com");
        // An unknown email gets the generic try-again message.
        assertTrue(toastShown("Intente de nuevo mas tarde"));
    }
}
