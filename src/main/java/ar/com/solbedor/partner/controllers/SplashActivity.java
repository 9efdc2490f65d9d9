/*
 * Shows the splash screen, sets the app's locale from the configured tenant and, after a short
 * delay, hands off to PartnerManager's session start, whose callbacks choose the next screen.
 * onCreate reads an optional order id from the launch Intent's data URI, adjusts the locale, then
 * posts loadTask. loadTask passes that id and both callback objects to startSession. Every
 * callback that opens a screen also finishes this activity, and onStart only finishes it, so the
 * splash is gone from the back stack once any callback fires.
 */
package ar.com.solbedor.partner.controllers;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.ApiService;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.controllers.login.CountryActivity;
import ar.com.solbedor.partner.controllers.main.MainActivity;
import ar.com.solbedor.partner.controllers.pedido.PedidoActivity;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity {
    /**
     * Value of the "pedido" query parameter of the launch URI, or null when the activity started
     * without data; loadTask reads it, so it must be set before the delayed post runs.
     */
    private String pedidoId;

    /**
     * Delay in milliseconds between the end of onCreate and the session start.
     */
    private static int splashDelay = 1000;

    private Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread through the Handler posted in onCreate; the order id passed
            // here may be null.
            PartnerManager.getInstance(getApplicationContext()).startSession(pedidoId, mainListener, routeListener);
        }
    };

    private PartnerManager.FlowCallback routeListener = new PartnerManager.FlowCallback() {

        @Override
        public void onStart() {
            // Closes the splash without opening another screen.
            finish();
        }

        @Override
        public void onSkip() {
            Intent i = new Intent(SplashActivity.this, PedidoActivity.class);
            startActivity(i);
            finish();
        }

        @Override
        public void onReady() {
            Intent i = new Intent(SplashActivity.this, CountryActivity.class);
            startActivity(i);
            finish();
        }
    };

    private PartnerManager.ActionCallback mainListener = new PartnerManager.ActionCallback() {
        @Override
        public void onAction() {
            Intent i = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(i);
            finish();
        }
    };

    /**
     * Builds the locale from a two-letter country code: "BR" in any case gives Portuguese and
     * every other code gives Spanish, so "MX" becomes language es with country MX. It replaces the
     * JVM default locale and the base context's resource configuration, so formatting and
     * resources resolved after this call use it.
     */
    public void setLanguage(String country) {
        Locale locale;
        if (country.equalsIgnoreCase("BR")) {
            locale = new Locale("pt", country);
        } else {
            locale = new Locale("es", country);
        }

        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        Log.i("tregggg", "Current Lang: " + getBaseContext().getResources().getConfiguration().locale.getLanguage() + " " + getBaseContext().getResources().getConfiguration().locale.getCountry());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Hides the navigation and status bars while the splash is visible.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

        Intent i = getIntent();
        // A plain launch has no data URI, while a link that opens the app carries one; only its
        // "pedido" query parameter is kept, and getQueryParameter gives null when that parameter
        // is absent.
        if (i.getData() != null) {
            pedidoId = i.getData().getQueryParameter("pedido");
        } else {
            pedidoId = null;
        }

        Resources res = getResources();
        Log.i("tregggg", "Previous Lang: " + res.getConfiguration().locale.getLanguage() + "  " + res.getConfiguration().locale.getCountry());

        // Picks the country from the tenant base URL: each known tenant maps to its own country
        // code and any other value falls back to AR, so setLanguage is only ever called with AR,
        // MX, CO, BR or UY.
        switch (ApiService.getInstance(getApplicationContext()).config.tenantUrl) {
            case "https://ar.courier.example":
                if (!res.getConfiguration().locale.getLanguage().equalsIgnoreCase("es-AR")) {
                    this.setLanguage("AR");
                }
                break;
            case "https://mx.courier.example":
                if (!res.getConfiguration().locale.getLanguage().equalsIgnoreCase("es-MX")) {
                    this.setLanguage("MX");
                }
                break;
            case "https://co.courier.example":
                if (!res.getConfiguration().locale.getLanguage().equalsIgnoreCase("es-CO")) {
                    this.setLanguage("CO");
                }
                break;
            case "https://br.courier.example":
                if (!res.getConfiguration().locale.getLanguage().equalsIgnoreCase("pt-BR")) {
                    this.setLanguage("BR");
                }
                break;
            case "https://uy.courier.example":
                if (!res.getConfiguration().locale.getLanguage().equalsIgnoreCase("es-UY")) {
                    this.setLanguage("UY");
                }
                break;
            default:
                if (!res.getConfiguration().locale.getLanguage().equalsIgnoreCase("es-AR")) {
                    this.setLanguage("AR");
                }
                break;
        }

        // The locale is set before the delayed start, so each screen the callbacks open is created
        // with it.
        new Handler().postDelayed(loadTask, splashDelay);
    }
}
