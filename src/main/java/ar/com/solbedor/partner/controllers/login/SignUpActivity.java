/*
 * Collects a partner's sign-up form and submits it through PartnerManager.registerAccount, opening
 * SplashActivity when registration completes. onCreate fills the locality field from shared
 * preferences and uses the API tenant URL to choose the locality list and whether the terms
 * checkboxes are shown. It then wires three listeners that share the activity's fields: the
 * locality field opens showLocalityPicker, the password watcher sets passwordValid, and the
 * sign-up button checks that flag and the terms boxes before reading the form.
 */
package ar.com.solbedor.partner.controllers.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.ApiService;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.controllers.SplashActivity;

import java.util.regex.Pattern;

public class SignUpActivity extends AppCompatActivity {

    /**
     * Stays null for the CO tenant and for any URL the switch does not list, and is then passed to
     * showLocalityPicker as is.
     */
    String[] localities;
    CheckBox termsCheck;
    CheckBox termsCheckSecond;
    LinearLayout termsLayout;
    /**
     * Starts false, so sign-up is refused until the password watcher has seen a matching password.
     */
    boolean passwordValid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        SharedPreferences preferences = getSharedPreferences("SolbedorPreferences", MODE_PRIVATE);
        // Defaults to an empty string, so the field starts blank when no province was stored.
        String localidad = preferences.getString("PARTNER_PROVINCE", "");

        TextView local = findViewById(R.id.txt_localidad);

        local.setText(localidad);
        termsCheck = findViewById(R.id.sign_terms_check);
        termsCheckSecond = findViewById(R.id.sign_terms_check2);
        termsLayout = findViewById(R.id.sign_terms_layout);
        TextView termsTxt = findViewById(R.id.sign_terms_text);
        TextView prvTxt = findViewById(R.id.sign_pol_text2);
        TextView mndTxt = findViewById(R.id.sign_mandato_text);
        termsTxt.setMovementMethod(LinkMovementMethod.getInstance());
        prvTxt.setMovementMethod(LinkMovementMethod.getInstance());
        mndTxt.setMovementMethod(LinkMovementMethod.getInstance());
        // The return value is unused; the call only obtains the shared instance with the
        // application context before the click handlers call it.
        PartnerManager.getInstance(getApplicationContext());
        // On the MX tenant the document field becomes plain text input, so letters can be typed;
        // other tenants keep the layout's input type. This test ignores case, while the switch
        // below and the submit check compare exactly.
        if (ApiService.getInstance(getApplicationContext()).config.tenantUrl.equalsIgnoreCase("https://mx.courier.example")) {
            ((TextView) findViewById(R.id.txt_documento)).setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // The terms layout is made visible only for MX and CO, the same two tenants whose submit
        // requires both terms boxes.
        switch (ApiService.getInstance(getApplicationContext()).config.tenantUrl) {
            case "https://ar.courier.example":
                localities = new String[]{"CABA", "GBA", "La Plata", "Córdoba", "Rosario", "Mendoza", "Mar del Plata", "Tucumán", "Salta",};
                break;
            case "https://mx.courier.example":
                localities = new String[]{"CDMX", "Guadalajara", "Monterrey"};
                termsLayout.setVisibility(View.VISIBLE);
                break;
            case "https://co.courier.example":
                termsLayout.setVisibility(View.VISIBLE);
                break;
            case "https://uy.courier.example":
                localities = new String[]{"Montevideo", "Punta del Este"};
                break;

        }

        local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLocalityPicker(SignUpActivity.this, localities);
            }
        });


        ((EditText)findViewById(R.id.txt_password)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String passTxt = s.toString();
                // The lookaheads require at least 8 characters in total, a lowercase letter, an
                // uppercase letter, two adjacent digits and a non-word character after at least
                // one other character. For example, "Abcdef12!" matches, while "Abcd1e2f!" fails
                // because its digits are not adjacent. The lowercase rule is not listed in the
                // hint text below.
                String regex = "^.*(?=.{8,})(?=.*[a-z])(?=.*[A-Z]{1,})(?=.*\\d{2,})(?=.+\\W{1,}).*$";
                // Pattern.matches must match the whole string; the leading and trailing .* let the
                // lookaheads decide the result.
                if (passTxt.length() > 0 && Pattern.matches(regex, passTxt)) {
                    ((TextView) findViewById(R.id.signup_pass_desc_txt)).setText(" ✓ Contraseña valida");
                    passwordValid = true;
                    Log.i("treeg", "RegeX!");
                } else {
                    ((TextView) findViewById(R.id.signup_pass_desc_txt)).setText("-Minimo 8 caracteres \n-Una letra mayuscula\n-Dos numeros \n-Un simbolo");
                    passwordValid = false;
                    Log.i("treeg", "No RegeX!");
                }
            }

        });


        findViewById(R.id.btn_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The password must pass the rules shown under its field
                if (!passwordValid) {
                    Toast.makeText(SignUpActivity.this, "La contraseña no cumple los requisitos", Toast.LENGTH_LONG).show();
                    return;
                }
                // Terms must be accepted only on the MX and CO servers
                if ((termsCheck.isChecked() && termsCheckSecond.isChecked()) || (!ApiService.getInstance(getApplicationContext()).config.tenantUrl.equals("https://mx.courier.example") && !ApiService.getInstance(getApplicationContext()).config.tenantUrl.equals("https://co.courier.example"))) {
                    String nombre = ((TextView) findViewById(R.id.txt_nombre)).getText().toString();
                    String email = ((TextView) findViewById(R.id.txt_email)).getText().toString();
                    String password = ((TextView) findViewById(R.id.txt_password)).getText().toString();
                    String documento = ((TextView) findViewById(R.id.txt_documento)).getText().toString();
                    String telefono = ((TextView) findViewById(R.id.txt_telefono)).getText().toString();
                    String localidad = ((TextView) findViewById(R.id.txt_localidad)).getText().toString();

                    Boolean parking = ((CheckBox) findViewById(R.id.check_caja)).isChecked();
                    Boolean hours = ((CheckBox) findViewById(R.id.check_libreta)).isChecked();
                    // Only the first box's state is sent, so on tenants with a hidden terms layout
                    // it carries whatever state that hidden box holds.
                    boolean termsChecked = termsCheck.isChecked();

                    // With no option chosen, the group returns -1 and findViewById gives null,
                    // which yields an empty string. Each option needs a tag in the layout, because
                    // its tag text is what gets sent.
                    RadioButton rbTipoMoto = findViewById(((RadioGroup) findViewById(R.id.radioButton)).getCheckedRadioButtonId());
                    String tipoMoto = ((rbTipoMoto != null) ? rbTipoMoto.getTag().toString() : "");


                    RadioButton rbComoComenzo = findViewById(((RadioGroup) findViewById(R.id.signup_comollego)).getCheckedRadioButtonId());
                    String comoComenzo = ((rbComoComenzo != null) ? rbComoComenzo.getTag().toString() : "");

                    // On success the form is replaced by SplashActivity. On error the message is
                    // shown as a toast and the form stays filled for another try.
                    PartnerManager.getInstance(getApplicationContext()).registerAccount(nombre, email, password, documento, telefono, localidad, "", tipoMoto, comoComenzo, parking, hours, termsChecked, new PartnerManager.CompleteCallback() {
                        @Override
                        public void onComplete() {

                            Intent intent = new Intent(SignUpActivity.this, SplashActivity.class);

                            startActivity(intent);
                            // Finishing removes the sign-up screen, so Back from the splash does
                            // not return to it.
                            finish();

                        }
                    }, new PartnerManager.ErrorCallback() {
                        @Override
                        public void onError(String message) {

                            Toast.makeText(SignUpActivity.this, message, Toast.LENGTH_SHORT).show();

                        }
                    });
                }else{
                    Toast.makeText(SignUpActivity.this, "Debe aceptar los Terminos y Privacidad para continuar", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Shows items as a list dialog and writes the tapped entry into txt_localidad, the same field
     * the sign-up handler reads as localidad. The index which selects from items, so the displayed
     * list and the written value always match. The title lowercases the locality label resource.
     */
    public void showLocalityPicker(Context context, String[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Elija su " + getResources().getString(R.string.signup_locality).toLowerCase());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TextView txtLocalidad = findViewById(R.id.txt_localidad);
                txtLocalidad.setText(items[which]);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
