/*
 * Runs the partner app's main screen. It is a drawer-driven activity that swaps fragments into a
 * single content frame and keeps an atHome flag, so Back either finishes the activity or returns
 * to the home fragment. onCreate builds the toolbar and drawer, shows home, fills the profile
 * header, registers push tokens, loads server text for the advance dialog, sets a locale and
 * drawer menu from the tenant URL, and finally checks location and camera permissions, which
 * starts TrackerService once they are granted. The home fragment receives menuCallback, which
 * rebuilds the drawer's tail items from the partner profile flags. onResume restarts the tracker,
 * refreshes the version label and reloads the profile picture.
 */
package ar.com.solbedor.partner.controllers.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.api.ApiService;
import ar.com.solbedor.partner.controllers.SplashActivity;
import ar.com.solbedor.partner.controllers.TermsFragment;
import ar.com.solbedor.partner.controllers.history.HistoryFragment;
import ar.com.solbedor.partner.controllers.mercadolibre.FastScanActivity;
import ar.com.solbedor.partner.controllers.profile.ProfileFragment;
import ar.com.solbedor.partner.controllers.rates.RatesFragment;
import ar.com.solbedor.partner.model.DialogsResponse;
import ar.com.solbedor.partner.model.AppInitializer;
import ar.com.solbedor.partner.model.Consumer;
import ar.com.solbedor.partner.services.TrackerService;

import com.google.android.gms.tasks.Task;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import java.util.Locale;

/**
 * Drawer items and the profile button replace the fragment in R.id.content_frame. The advance
 * feature instead chains dialogs whose behaviour depends on the server-supplied button labels.
 */
public class MainActivity extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * Tells onBackPressed whether to finish or go back to home. The scan and crossdock items also
     * set it true, because they put the home fragment back behind the activity they launch.
     */
    private boolean atHome = true;
    private NavigationView navigationView;
    private PartnerManager manager;

    /**
     * Hands menuCallback to the new fragment before the commit, so the fragment can later trigger
     * the drawer rebuild. Also marks the home item as checked in the drawer.
     */
    private void showHome() {
        this.atHome = true;
        this.navigationView.setCheckedItem(R.id.nav_home);
        MainFragment fragment = MainFragment.newInstance();
        fragment.menuCallback = this.menuCallback;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
    }

    /**
     * Replaces the toolbar menu with R.menu.menu and sends its clicks to the profile fragment's
     * menuListener. onBackPressed and the drawer listener clear that menu again when leaving. The
     * drawer is closed because this also runs from the header's profile button while the drawer is
     * open.
     */
    public void openProfile() {

        this.toolbar.getMenu().clear();
        this.toolbar.inflateMenu(R.menu.menu);
        this.atHome = false;
        ProfileFragment profileFragment = ProfileFragment.newInstance();
        this.toolbar.setOnMenuItemClickListener(profileFragment.menuListener);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, profileFragment);
        transaction.commit();
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
    }

    /**
     * Bound to R.id.btn_profile in onResume, not in onCreate.
     */
    private View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openProfile();
        }
    };


    /**
     * Builds a looping video inside a layout for the background-location rationale, then checks
     * each permission in order. Precondition: preferencesEditor must already be assigned, because
     * the first granted entry writes through it. onCreate assigns it before calling here.
     */
    public void requestLocationPermissions(String[] permissions, int requestId) {

        LinearLayout linearLayout = new LinearLayout(this);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);

        final VideoView videoView = new VideoView(this);
        // The video starts loading before any dialog exists. It is only shown if the
        // background-location branch below builds one.
        videoView.setVideoPath("https://i.imgur.com/VnUQqQx.mp4");
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is set once the player is prepared, so the clip repeats for as long as
                // the dialog stays open.
                mp.setLooping(true);
            }
        });
        videoView.start();

        float density = getResources().getDisplayMetrics().density;
        // Converts 250 dp to pixels, rounding to the nearest pixel. At density 2.0 this is 250 ×
        // 2.0 + 0.5 = 500.5, truncated to 500 px. At density 1.5 it is 375.5, giving 375.
        int pixels = (int) ((250 * density) + 0.5f);

        ViewGroup.LayoutParams layoutVideoParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels);
        videoView.setLayoutParams(layoutVideoParams);

        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.addView(videoView);

        // Index kept alongside the for-each so permissions[i] names the same entry as the loop
        // variable. It only advances past entries that are granted.
        int i = 0;
        for (String permission: permissions) {
            int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, permissions[i]);

            // Any permission not yet granted sends the whole array back to the system prompt and
            // returns at once. The tracker service is started here only when every entry passes,
            // so a partial grant never starts it from this path.
            if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && permissions[i] == Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
                    // On Android 11 and later, background location gets an explanatory dialog that
                    // cannot be cancelled. Continuar requests the whole array. The privacy button
                    // only opens the privacy page in the content frame and requests nothing.
                    new AlertDialog.Builder(this)
                            .setTitle("Velozo")
                            .setMessage("La aplicación Velozo Partner necesita permiso para obtener tu ubicación en segundo plano para las siguientes funcionalidades:\n\n" +
                                    "-Recibir alertas de viajes.\n\n" +
                                    "Si no tenemos acceso a tu ubicación siempre no podremos saber que viajes se encuentran cerca de ti.\nPor favor configure los permisos necesarios a continuación.\n")
                            .setView(linearLayout)
                            .setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    ActivityCompat.requestPermissions(MainActivity.this, permissions, requestId);
                                }
                            })
                            .setNegativeButton("Politica de privacidad", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    Fragment fragment = TermsFragment.newInstance("https://ar.velozo.example/privacidad.html");
                                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                    transaction.replace(R.id.content_frame, fragment);
                                    transaction.commit();
                                }
                            }).setCancelable(false)
                            .show();
                }else {
                    // Results come back to onRequestPermissionsResult with the same requestId.
                    ActivityCompat.requestPermissions(this, permissions, requestId);
                }
                return;
            }
            // Written once for every granted entry before the loop can exit. A later denied entry
            // returns without clearing the flag, so it can be true even though the tracker was not
            // started here.
            preferencesEditor.putBoolean("location_permit",true);
            preferencesEditor.apply();
            i += 1;
        }

        // Reached only when every entry is granted, or when the array is empty, in which case
        // nothing is checked at all.
        Intent intent = new Intent(this, TrackerService.class);
        startService(intent);
    }

    /**
     * BR maps to Portuguese and every other code to Spanish with that country, so "UY" becomes
     * es_UY. The change sets the JVM default and updates the base context's resources. Text
     * already placed in views keeps its old language; only later resource lookups use the new
     * locale.
     */
    public void setLocale(String country) {
        Locale locale;
        if (country.equalsIgnoreCase("BR")) {
            locale = new Locale("pt", country);
        }else {
            locale = new Locale("es", country);
        }
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onBackPressed() {

        // When not at home, clears the toolbar menu that openProfile may have inflated, then shows
        // a fresh home fragment instead of finishing.
        if (this.atHome) {
            finish();
        } else {
            toolbar.getMenu().clear();
            this.showHome();
        }
    }

    /**
     * Defaults for the advance dialog until fetchTextConfig supplies server text. The two labels
     * also pick what the buttons do.
     */
    String advanceMessage = "Ahora podés solicitar el total acumulado del mes en cualquier momento con solo 1 click.\n\nSe cobrará una comisión de 5% del total.";
    String advancePositiveLabel = "OK";
    String advanceNegativeLabel = "Cancelar";
    /**
     * Every selection clears the toolbar menu and closes the drawer before choosing what to show.
     * Support and advance return early without touching the fragment. Every other branch assigns a
     * fragment that replaces the content frame at the end.
     */
    private NavigationView.OnNavigationItemSelectedListener drawerItemListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            atHome = false;
            int id = item.getItemId();
            Fragment fragment = null;

            toolbar.getMenu().clear();
            final DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(Gravity.START);


            if (id == R.id.nav_home) {
                atHome = true;
                fragment = MainFragment.newInstance();
            } else if (id == R.id.nav_historial) {
                fragment = HistoryFragment.newInstance();
            } else if (id == R.id.nav_mercadoenvios) {
                // The scan and crossdock items both restore home underneath and then launch
                // FastScanActivity. Only the crossdock item adds the "crossdock" extra, which
                // tells the scan activity which mode to run in.
                atHome = true;
                fragment = MainFragment.newInstance();
                Intent intent = new Intent(MainActivity.this, FastScanActivity.class);
                startActivity(intent);
            } else if (id == R.id.nav_crossdock) {
                atHome = true;
                fragment = MainFragment.newInstance();
                Intent intent = new Intent(MainActivity.this, FastScanActivity.class);
                intent.putExtra("crossdock",true);
                startActivity(intent);

            } else if (id == R.id.nav_support) {
                Freshchat.showConversations(MainActivity.this, manager.chatOptions);
                return true;
            } else if (id == R.id.nav_rates) {
                fragment = RatesFragment.newInstance();
            } else if (id == R.id.nav_pregs) {
                fragment = TermsFragment.newInstance("https://velozo.example/faq");
            } else if (id == R.id.nav_politica) {

                // The privacy page is picked per tenant URL. Any tenant not listed falls back to
                // the AR page.
                switch (ApiService.getInstance(getApplicationContext()).config.tenantUrl) {
                    case "https://mx.courier.example":
                        fragment = TermsFragment.newInstance("https://mx.velozo.example/privacidad.html");
                        break;
                    case "https://ar.courier.example":
                        fragment = TermsFragment.newInstance("https://ar.velozo.example/privacidad.html");
                        break;
                    case "https://co.courier.example":
                        fragment = TermsFragment.newInstance("https://co.velozo.example/privacidad.html");
                        break;
                    case "https://uy.courier.example":
                        fragment = TermsFragment.newInstance("https://uy.velozo.example/privacidad.html");
                        break;
                    case "https://br.courier.example":
                        fragment = TermsFragment.newInstance("https://br.velozo.example/privacidad.html");
                        break;
                    default:
                        fragment = TermsFragment.newInstance("https://ar.velozo.example/privacidad.html");
                        break;
                }
            }else if (id == R.id.nav_advance) {

                // Reads the current advance fields, so the text and labels are either the defaults
                // or whatever fetchTextConfig last stored. Which listener actually acts depends on
                // those labels.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(advanceMessage);
                builder.setTitle("");
                builder.setPositiveButton(advancePositiveLabel, advanceConfirmListener);
                builder.setNegativeButton(advanceNegativeLabel, supportListener);
                builder.create();
                builder.show();
                return true;
            }

            FragmentTransaction transaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

            return true;
        }
    };

    /**
     * When the positive label is "entendido" in any case, the dialog is purely informational and
     * the button just closes it. Any other label opens a confirmation, and its "Si" button goes on
     * to advanceRequestListener.
     */
    DialogInterface.OnClickListener advanceConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (!advancePositiveLabel.equalsIgnoreCase("entendido")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("¿Estas seguro que deseas solicitar el adelanto de dinero?");
                builder.setTitle("");
                builder.setPositiveButton("Si", advanceRequestListener);
                builder.setNegativeButton("No", supportListener);
                builder.create();
                builder.show();
            }
        }

    };

    DialogInterface.OnClickListener advanceRequestListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
           // Shows whatever message the server sends back. A failed request shows an error
           // toast.
           PartnerManager.getInstance(MainActivity.this).requestAdvance(new PartnerManager.ResponseCallback() {
               @Override
               public void onResponse(String message) {
                   AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                   builder.setMessage(message);
                   builder.setPositiveButton("OK", null);
                   builder.create();
                   builder.show();
               }
           }, new PartnerManager.ErrorCallback() {
               @Override
               public void onError(String message) {
                   Toast.makeText(MainActivity.this, "Hubo un error al solicitar el adelanto", Toast.LENGTH_LONG).show();
               }
           });
        }
    };

    /**
     * Used as the negative button for both advance dialogs. It opens the chat only when the
     * negative label is "soporte"; with any other label, pressing it just closes the dialog.
     */
    DialogInterface.OnClickListener supportListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (advanceNegativeLabel.equalsIgnoreCase("soporte")) {
                Freshchat.showConversations(MainActivity.this, manager.chatOptions);
            }
        }
    };

    /**
     * Assigned in onCreate and holds the flags "rated", "first_trip" and "location_permit". It is
     * shared by the rating prompt and requestLocationPermissions.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for the header, chat options and logout. Other places call
        // PartnerManager.getInstance again instead of using this field.
        this.manager = PartnerManager.getInstance(this);

        setContentView(R.layout.activity_main);
        Iconify.with(new FontAwesomeModule());

        toolbar = this.findViewById(R.id.toolbar);
        toolbar.setTitle(getApplicationInfo().loadLabel(getPackageManager()));
        toolbar.getMenu().clear();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation icon to the drawer. syncState makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        this.navigationView = findViewById(R.id.nav_view);
        this.navigationView.setNavigationItemSelectedListener(this.drawerItemListener);
        this.showHome();

        ((TextView)this.navigationView.getHeaderView(0).findViewById(R.id.lblEmail)).setText(this.manager.partnerProfile.email);
        ((TextView)this.navigationView.getHeaderView(0).findViewById(R.id.lblName)).setText(this.manager.partnerProfile.name);

        final ImageView imgProfile = this.navigationView.getHeaderView(0).findViewById(R.id.imgProfile);
        // ProfileImageTask loads the picture into the header from a URL built from partnerId.
        // onResume starts the same load again.
        new ProfileImageTask(imgProfile).execute("http://empresas.velozocity.example/access/partners/" + this.manager.partnerProfile.partnerId + ".jpg");


        // Its preTake flag later chooses between the two drawer menu layouts.
        AppInitializer app = AppInitializer.load(getApplication());

        Intent intent = new Intent();
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // On versions after M, if the app is not exempt from battery optimization, this opens the
        // system screen asking for the exemption. It repeats on every onCreate until the user
        // grants it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        }

        // The instance ID arrives asynchronously. On success its token goes to registerDevice,
        // which shows a toast on error. A failed task is only logged.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.iid.InstanceIdResult>() {
            @Override
            public void onComplete(Task<com.google.firebase.iid.InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.w("TAG", "getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token
                com.google.firebase.iid.InstanceIdResult result = task.getResult();
                manager.registerDevice(result.getToken(), new PartnerManager.ErrorCallback() {
                    @Override
                    public void onError(String message) {
                        Toast.makeText(MainActivity.this, "Error registrando!", Toast.LENGTH_LONG).show();
                    }
                });
            }

        });

        // Stores the server text for the advance dialog from the entry named "adv". If several
        // entries share that name, the last one wins. Errors are ignored, so the defaults stay in
        // place.
        PartnerManager.getInstance(this).fetchTextConfig(new PartnerManager.ResultCallback<DialogsResponse>() {
            @Override
            public void onResult(DialogsResponse result) {
                Log.i("Velozo", result.dialogs.toString());
                for (int x = 0; x < result.dialogs.size(); x++) {
                    if (result.dialogs.get(x).name.equals("adv")) {
                        advanceMessage = result.dialogs.get(x).description;
                        advancePositiveLabel = result.dialogs.get(x).yes;
                        advanceNegativeLabel = result.dialogs.get(x).no;
                    }
                }
            }
        }, new PartnerManager.ErrorCallback() {
            @Override
            public void onError(String message) {

            }
        });


        // A long press on the toolbar asks whether to log out. Returning false leaves the event
        // unconsumed. After logout completes, SplashActivity is started, but this activity is not
        // finished here.
        toolbar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Quiere cerrar sesion?");
                builder.setTitle("Logout");
                builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        manager.logout(new PartnerManager.ActionCallback() {
                            @Override
                            public void onAction() {
                                Intent intent = new Intent(MainActivity.this, SplashActivity.class);
                                startActivity(intent);
                            }
                        });
                    }
                });
                builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create();
                builder.show();
                return false;
            }
        });

        // Must run before requestLocationPermissions at the end of onCreate, which writes through
        // preferencesEditor.
        this.preferences = MainActivity.this.getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);
        this.preferencesEditor = preferences.edit();

        // Shown once, after a first trip has been recorded and no rating prompt has appeared yet.
        // "rated" is set true as soon as the dialog is shown, whatever the user chooses. Aceptar
        // tries the store app's market URI and falls back to the web page if no activity handles
        // it.
        if (preferences.getBoolean("rated",false) == false && preferences.getBoolean("first_trip",false)) {
            new AlertDialog.Builder(this)
                    .setTitle("Velozo")
                    .setMessage("¿Tenes alguna sugerencia o comentario? \n\n Calificanos en Play Store")
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            String appPackageName = getApplicationContext().getPackageName();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }

                        }
                    })
                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setCancelable(true)
                    .show();
            preferencesEditor.putBoolean("rated", true);
            preferencesEditor.apply();
        }

        String token = FirebaseInstanceId.getInstance().getToken();
        // Gives the chat library the current push token so it can deliver its own notifications.
        Freshchat.getInstance(this).setPushRegistrationToken(token);

        Resources resources = this.getResources();
        Log.i("velozooo","Previous LangMAin: " + resources.getConfiguration().locale.getLanguage() + " " + resources.getConfiguration().locale.getCountry());

        // Maps each tenant URL to a country code for setLocale. An unknown tenant is treated as
        // AR.
        switch (ApiService.getInstance(getApplicationContext()).config.tenantUrl) {
            case "https://mx.courier.example":
                if (!resources.getConfiguration().locale.getLanguage().equalsIgnoreCase("es-MX")) {
                    this.setLocale("MX");
                }
                break;
            case "https://ar.courier.example":
                if (!resources.getConfiguration().locale.getLanguage().equalsIgnoreCase("es-AR")) {
                    this.setLocale("AR");
                }
                break;
            case "https://co.courier.example":
                if (!resources.getConfiguration().locale.getLanguage().equalsIgnoreCase("es-CO")) {
                    this.setLocale("CO");
                }
                break;
            case "https://uy.courier.example":
                if (!resources.getConfiguration().locale.getLanguage().equalsIgnoreCase("es-UY")) {
                    this.setLocale("UY");
                }
                break;
            case "https://br.courier.example":
                if (!resources.getConfiguration().locale.getLanguage().equalsIgnoreCase("pt-BR")) {
                    this.setLocale("BR");
                }
                break;
            default:
                if (!resources.getConfiguration().locale.getLanguage().equalsIgnoreCase("es-AR")) {
                    this.setLocale("AR");
                }
                break;
        }

        // Mexico gets its own drawer menus. Within each pair, preTake picks the second
        // layout.
        if (!ApiService.getInstance(getApplicationContext()).config.tenantUrl.equals("https://mx.courier.example")) {
            if (app.preTake) {
                this.navigationView.inflateMenu(R.menu.activity_main_drawer2);
            }else {
                this.navigationView.inflateMenu(R.menu.activity_main_drawer);
            }
        }else {
            if (app.preTake) {
                this.navigationView.inflateMenu(R.menu.activity_main_drawer2_mx);
            }else {
                this.navigationView.inflateMenu(R.menu.activity_main_drawer_mx);
            }
        }

        // Request code 1 is the one onRequestPermissionsResult checks for. This list holds fine
        // location, coarse location and camera.
        this.requestLocationPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // Only the first result is checked. For example, if fine location is granted and
            // camera is denied, grantResults starts with GRANTED and the tracker still starts.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, TrackerService.class);
                startService(intent);
            }
        }
    }

    /**
     * Removes the five tail items and then adds them back, so repeated calls never duplicate them.
     * Scan and crossdock come back only when the matching partner profile flag is true, followed
     * by FAQ, privacy and support. The item IDs match the drawer listener's branches, so re-added
     * items keep their behaviour.
     */
    Consumer menuCallback = new Consumer<String>() {
        @Override
        public void accept(String s) {
            navigationView.getMenu().removeItem(R.id.nav_mercadoenvios);
            navigationView.getMenu().removeItem(R.id.nav_crossdock);
            navigationView.getMenu().removeItem(R.id.nav_pregs);
            navigationView.getMenu().removeItem(R.id.nav_support);
            navigationView.getMenu().removeItem(R.id.nav_politica);

            if (PartnerManager.getInstance(MainActivity.this).partnerProfile.scan) {
                // The two flag-dependent adds are posted with runOnUiThread, while the other menu
                // changes run on whatever thread calls accept.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navigationView.getMenu().add(0, R.id.nav_mercadoenvios, 0, "Escaneo de etiquetas");
                    }
                });
            }

            if (PartnerManager.getInstance(MainActivity.this).partnerProfile.crossdock) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navigationView.getMenu().add(0, R.id.nav_crossdock, 0, "Pickup a Crossdock");
                    }
                });
            }

            navigationView.getMenu().add(0, R.id.nav_pregs, 0, "Preguntas frecuentes");
            navigationView.getMenu().add(0, R.id.nav_politica, 0, "Política de privacidad");



            navigationView.getMenu().add(0, R.id.nav_support, 0, "Soporte");
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Starts the tracker on every resume without checking permissions. If the service is
        // already running, this just delivers another start request to it.
        Intent intent = new Intent(this, TrackerService.class);
        startService(intent);

        // Stays empty if the package lookup fails, so the label reads "Version: ".
        String versionName = "";
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        ((TextView)findViewById(R.id.lbl_version)).setText("Version: "+ versionName);
        findViewById(R.id.btn_profile).setOnClickListener(this.profileClickListener);
        this.manager.partnerProfile.cbu.equalsIgnoreCase("");

        // Reloads the header picture on every resume, so the header shows the current image after
        // returning to this screen.
        final ImageView imgProfile = this.navigationView.getHeaderView(0).findViewById(R.id.imgProfile);
        new ProfileImageTask(imgProfile).execute("https://empresas.velozocity.example/access/partners/" + this.manager.partnerProfile.partnerId + ".jpg");
    }

}
