/*
 * Screen filled from PartnerManager.loadWelcome each time it resumes. The returned Details supply
 * the texts, an optional button that opens the URL in details.label, and the enabled flag that
 * chooses between the permission flow and a blocking update prompt. The permission flow is gated
 * by a first-open flag in the SolbedorPreferences file and explains itself in a dialog before
 * calling checkAndRequestPermissions. onRequestPermissionsResult then starts TrackerService when
 * fine location is granted under request code 2343.
 */
package ar.com.solbedor.partner.controllers.login;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.model.Consumer;
import ar.com.solbedor.partner.model.Details;
import ar.com.solbedor.partner.services.TrackerService;

/**
 * Filled from loadWelcome on every resume. Depending on details.enabled, it either asks once
 * for location and camera permissions or shows an update prompt that cannot be dismissed.
 */
public class ProspectActivity extends AppCompatActivity {
    /**
     * Both fields are set in onCreate, which runs before onResume, so the loadWelcome callback can
     * use them; the one editor is reused for every write.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prospect);
        preferences = getSharedPreferences("SolbedorPreferences", MODE_PRIVATE);
        preferencesEditor = preferences.edit();
    }

    /**
     * Sends one request for the whole array on the first entry that is missing, or as soon as
     * background location is denied. Entries needing a rationale are skipped.
     */
    private void checkAndRequestPermissions(String[] permString, int requestId) {
        int hasAccessPermission;
        int counter = 0;
        for (String permission : permString) {
            // counter follows the loop position, so permString[counter] is the same as permission.
            hasAccessPermission = ContextCompat.checkSelfPermission(this, permString[counter]);
            counter++;
            // Worked case: if fine and coarse location are granted but background location is
            // denied, the request is sent on the first entry, because no rationale applies to an
            // already granted permission. If fine location is denied and its rationale is due, the
            // loop moves on to coarse location.
            if ((hasAccessPermission != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_DENIED) && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // The whole array is requested, not just the entry that triggered the request, and
                // the break allows only one request per call.
                ActivityCompat.requestPermissions(this, permString, requestId);
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 2343 is the request code passed by the permission dialog below; any other code is
        // ignored.
        switch (requestCode) {
            case 2343: {
                // Only the first result is checked, which is fine location in the array sent below,
                // so camera denial doesn't stop the tracker. An interrupted request gives
                // an empty array and starts nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, TrackerService.class);
                    // The service is started whenever this grant arrives, not from onResume.
                    this.startService(intent);
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the texts, the button listener and the dialogs are rebuilt each
        // time the screen returns to the front, for example after coming back from the store.
        PartnerManager.getInstance(this).loadWelcome(new Consumer<Details>() {
            @Override
            public void accept(final Details details) {

                // hint and value are optional and checked for null; name is set unconditionally.
                if(details.hint != null) {
                    TextView textEmail = findViewById(R.id.textEmail);
                    textEmail.setText(details.hint);
                }
                TextView text = findViewById(R.id.textView);
                text.setText(details.name);

                // The button is made visible only here; with a null value it keeps its layout
                // visibility. Its caption comes from value and its target from label.
                if(details.value != null) {
                    Button btn = findViewById(R.id.btn_prospect);
                    btn.setVisibility(View.VISIBLE);
                    btn.setText(details.value);

                    findViewById(R.id.btn_prospect).setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            // Opens details.label in whichever app handles ACTION_VIEW, then
                            // finishes this screen.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(details.label));
                            startActivity(browserIntent);
                            finish();

                        }});
                }

                // Are we supposed to upgrade app?

                if (!details.enabled) {

                    // Only ask on the first open of this screen

                    boolean verified = preferences.getBoolean("first_open_prospect", false);

                    // The flag is stored before any dialog shows, so later opens skip this block
                    // even if the user never accepts.
                    if (!verified) {

                        // Ask for permission

                        Log.i("appPer", "permiso prospect");
                        preferencesEditor.putBoolean("first_open_prospect", true);
                        preferencesEditor.apply();

                        boolean status = false;
                        // status becomes true when fine location is not granted or background
                        // location is denied; with both granted, no dialog appears.
                        if (ContextCompat.checkSelfPermission(ProspectActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(ProspectActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED ||
                                ContextCompat.checkSelfPermission(ProspectActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_DENIED)
                            status = true;

                        if (status == true) {
                            // A separate editor on the same SolbedorPreferences file, recording
                            // that the explanation dialog was shown.
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("SolbedorPreferences", MODE_PRIVATE).edit();
                            editor.putBoolean("permissionAsked", true);
                            editor.apply();

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ProspectActivity.this);
                            alertDialog.setTitle("Permisos");
                            alertDialog.setMessage("La aplicacion Courier App necesita permiso para acceder a los siguientes servicios para poder funcionar:\n\n-Ubicación\n-Camara");
                            alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Foreground location is asked for here; background location
                                    // can only be granted after it.
                                    checkAndRequestPermissions(new String[]{
                                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.CAMERA}, 2343);
                                    // The request is sent before the dialog is dismissed, so the
                                    // system permission prompt follows straight after this dialog.
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    }
                } else {
                    // Upgrade applications ui

                    new AlertDialog.Builder(ProspectActivity.this)
                            .setTitle("Actualización")
                            .setMessage(getResources().getText(R.string.text_actualizar))
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                // OK first tries the store app's market URI; if no activity
                                // handles it, the ActivityNotFoundException leads to the web store
                                // page for the same package name. The dialog is not cancelable, so
                                // Back and outside taps do not close it, and while enabled stays
                                // true the next resume shows it again.
                                public void onClick(DialogInterface dialog, int id) {
                                    // User clicked OK button
                                    String packageName = getApplicationContext().getPackageName();
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                    }
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        });


    }
}
