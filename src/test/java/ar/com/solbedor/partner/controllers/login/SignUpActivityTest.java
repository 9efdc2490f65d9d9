/*
 * Tests the sign-up form. Setup opens login, taps its second button and takes the next started
 * screen as the form. signUp always types the same password, document and phone and only varies
 * name and email, then taps submit. One test checks the new partner record in backend state and
 * follows the app through SplashActivity to MainActivity. The other checks the live password-rule
 * text and the refusals for an email already in use, an empty name and a password the rule
 * rejects.
 */
package ar.com.solbedor.partner.controllers.login;

import static ar.com.solbedor.partner.controllers.login.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.controllers.SplashActivity;
import ar.com.solbedor.partner.controllers.main.MainActivity;
import ar.com.solbedor.partner.model.Partner;

import host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {
    private SignUpActivity form;

    @Before
    public void setUp() {
        Host.start();
        LoginActivity login = Host.launch(LoginActivity.class, new Intent(Host.app(), LoginActivity.class));
        login.findViewById(R.id.btn_login2).performClick();
        // The next screen started within 10000 ms must be SignUpActivity, or the cast fails.
        form = (SignUpActivity) Host.next(10000);
    }

    private void signUp(String name, String email) {
        // fields and values are paired by index, so both arrays must keep the same length and
        // order.
        int[] fields = {R.id.txt_nombre, R.id.txt_email, R.id.txt_password, R.id.txt_documento, R.id.txt_telefono};
        // The fixed password passes the rule, so refusals in the second test come from the other
        // fields.
        String[] values = {name, email, "Clave12!x", "30111222", "1199990000"};
        for (int i = 0; i < fields.length; i++) {
            type(form.findViewById(fields[i]), values[i]);
        }
        form.findViewById(R.id.btn_signup).performClick();
    }

    @Test
    public void signUpMakesTheAccountAndGoesOnThroughTheSplash() throws Exception {
        ((RadioGroup) form.findViewById(R.id.radioButton)).getChildAt(0).performClick();
        // Ticking the box is what makes deliveryBox true in the record.
        form.findViewById(R.id.check_caja).performClick();
        signUp("Lucía Díaz", "lucia@example.com");

        Host.waitFor(() -> form.isFinishing(), 10000);
        Intent splash = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        JSONArray partners = Host.backend.state().getJSONArray("partners");
        // The new account is appended to the end of partners.
        JSONObject made = partners.getJSONObject(partners.length() - 1);
        assertEquals("lucia@example.com", made.getString("email"));
        assertEquals("30111222", made.getString("dni"));
        assertEquals("moto", made.getString("tipo"));
        assertTrue(made.getBoolean("deliveryBox"));
        // Sign-up also stores the new partner id on the device, which lets the splash go on to the
        // main screen.
        assertEquals(made.getString("id"), Partner.load(Host.app()).partnerId);

        Host.launch(SplashActivity.class, splash);
        assertEquals(MainActivity.class, Host.next(10000).getClass());
    }

    @Test
    public void passwordRuleAndServerRefusals() {
        TextView rule = form.findViewById(R.id.signup_pass_desc_txt);
        type(form.findViewById(R.id.txt_password), "abc");
        // Three characters fail the length requirement, so the rule text starts with it.
        assertTrue(rule.getText().toString().startsWith("-Minimo 8 caracteres"));
        type(form.findViewById(R.id.txt_password), "Ab12cdef!");
        // Nine characters with upper and lower case, digits and a symbol meet the rule.
        assertEquals(" ✓ Contraseña valida", rule.getText().toString());

        // This email already belongs to a seeded account.
        signUp("Juan Otro", "juan@example.com");
        assertTrue(Host.waitFor(() -> "Ya existe una cuenta con ese email".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // An empty name is refused even though the other fields are filled.
        signUp("", "nuevo@example.com");
        assertTrue(Host.waitFor(() -> "Debe completar todos los campos".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // a password the rule marks as not valid is not sent
        type(form.findViewById(R.id.txt_nombre), "Nuevo Socio");
        // Only the name and password change here; the other fields still hold the values from the
        // last signUp call.
        type(form.findViewById(R.id.txt_password), "clave123");
        form.findViewById(R.id.btn_signup).performClick();
        assertTrue(Host.waitFor(() -> "La contraseña no cumple los requisitos".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // None of these refusals started a screen or stored a partner.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertEquals("", Partner.load(Host.app()).partnerId);
    }
}
