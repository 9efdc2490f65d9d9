/*
 * Login screen reached after the country picker. The login button validates both fields locally
 * and, only when neither field has an error, passes the credentials to PartnerManager.login. Its
 * success callback opens MainActivity and its error callback shows the message as a toast. A
 * second button leaves for SignUpActivity, and a link opens a dialog that sends a password-reset
 * request through PartnerManager. onCreate also reveals one flag image, chosen by the tenant URL
 * held in the ApiService config.
 */
package ar.com.solbedor.partner.controllers.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.ApiService;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.controllers.main.MainActivity;

public class LoginActivity extends AppCompatActivity {
    EditText emailInput;
    EditText passwordInput;
    /**
     * Last address submitted from the reset dialog; it is set only when that dialog's OK button is
     * pressed.
     */
    String resetEmail;

    /**
     * Both fields are validated before either result is used, so an empty email and a short
     * password show their errors together instead of one per tap.
     */
    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String email = emailInput.getText().toString();
            String password = passwordInput.getText().toString();

            // Check password
            if (TextUtils.isEmpty(password)) {
                passwordInput.setError(getString(R.string.error_empty));
            } else if (!isValidPassword(password)) {
                passwordInput.setError(getString(R.string.error_invalid_password));
            }

            // Check email
            if (TextUtils.isEmpty(email)) {
                emailInput.setError(getString(R.string.error_empty));
            } else if (!isValidEmail(email)) {
                emailInput.setError(getString(R.string.error_invalid_email));
            }

            // Try to login if there's no errors
            if (emailInput.getError() == null && passwordInput.getError() == null) {
                // The application context goes to PartnerManager.getInstance, while the callbacks
                // are fields of this activity and act on it when they fire.
                PartnerManager.getInstance(getApplicationContext()).login(email, password, loginSuccessListener, loginErrorListener);
            }
        }
    };

    PartnerManager.CompleteCallback loginSuccessListener = new PartnerManager.CompleteCallback() {
        @Override
        public void onComplete() {
            // Opening MainActivity and finishing leaves no login screen behind it in the back
            // stack.
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    };

    PartnerManager.ErrorCallback loginErrorListener = new PartnerManager.ErrorCallback() {
        @Override
        public void onError(String error) {
            // The error text comes from PartnerManager and is shown as a short toast; the fields
            // keep what the user typed.
            Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Only checks for an '@' anywhere in the text: "a@b" passes and "ab.com" fails.
     */
    private boolean isValidEmail(String email) {
        return email.contains("@");
    }
    /**
     * Requires at least five characters: "abcd" (length 4) fails and "abcde" passes.
     */
    private boolean isValidPassword(String password) {
        return password.length() > 4;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailInput = findViewById(R.id.txt_email);
        passwordInput = findViewById(R.id.txt_password);

        findViewById(R.id.btn_login).setOnClickListener(loginClickListener);

        // Sign-up button; this screen finishes as it opens SignUpActivity.
        findViewById(R.id.btn_login2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
                startActivity(intent);
                finish();
            }
        });



        // Builds the forgot-password dialog on each tap, with a fresh email field as its only
        // content.
        findViewById(R.id.login_olvide).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this);
                alertDialog.setTitle(getString(R.string.forgot_title));
                alertDialog.setMessage(getString(R.string.forgot_description));
                final EditText resetInput = new EditText(LoginActivity.this);
                resetInput.setHint("Email");
                // Combines plain text with the email-address variation so the keyboard suits
                // addresses.
                resetInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                resetInput.setLayoutParams(lp);
                alertDialog.setView(resetInput);

                alertDialog.setPositiveButton(getString(R.string.forgot_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {
                                resetEmail = resetInput.getText().toString();
                                // Only empty input is refused here; any other text, with or
                                // without an '@', is sent to resetPassword.
                                if (!resetEmail.equals("")) {
                                    // Both the success and the error callback only dismiss the
                                    // dialog, so the error string is not shown to the user.
                                    PartnerManager.getInstance(LoginActivity.this).resetPassword(resetEmail, new PartnerManager.ActionCallback() {
                                        @Override
                                        public void onAction() {
                                            dialog.dismiss();
                                        }
                                    }, new PartnerManager.ErrorCallback() {
                                        @Override
                                        public void onError(String s) {
                                            dialog.dismiss();
                                        }
                                    });
                                } else {
                                    Toast.makeText(LoginActivity.this, "Ingrese email", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                alertDialog.setNegativeButton(getString(R.string.forgot_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                alertDialog.show();
            }
        });
        // Tenant URL as CountryActivity set it on the ApiService instance; the switch compares it
        // with equals against the same literal URLs.
        String tenant = ApiService.getInstance(getApplicationContext()).config.tenantUrl;

        // Shows at most one flag image. A URL that matches no case, such as the pe tenant, leaves
        // all five images as the layout defines them.
        switch (tenant){
            case "https://ar.courier.example":
                android.widget.ImageView imageAr = findViewById(R.id.sign_up_img_ar);
                imageAr.setVisibility(View.VISIBLE);
                break;
            case "https://mx.courier.example":
                android.widget.ImageView imageMX = findViewById(R.id.sign_up_img_mx);
                imageMX.setVisibility(View.VISIBLE);
                break;
            case "https://co.courier.example":
                android.widget.ImageView imageCo = findViewById(R.id.sign_up_img_co);
                imageCo.setVisibility(View.VISIBLE);
                break;
            case "https://uy.courier.example":
                android.widget.ImageView imageUy = findViewById(R.id.sign_up_img_uy);
                imageUy.setVisibility(View.VISIBLE);
                break;
            case "https://br.courier.example":
                android.widget.ImageView imageBr = findViewById(R.id.sign_up_img_br);
                imageBr.setVisibility(View.VISIBLE);
                break;
        }

    }

}
