/*
 * Lets the user pick a country before logging in. Each of the six country buttons runs the same
 * steps with its own values: it builds a locale, applies it to the activity's base context and to
 * the application context, and stores a per-country tenant URL through TenantSettings.save and in
 * the ApiService configuration. It then opens LoginActivity and finishes itself. LoginActivity
 * later reads that tenant URL from ApiService to choose which flag image to show.
 */
package ar.com.solbedor.partner.controllers.login;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.ApiService;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.model.TenantSettings;

import java.util.Locale;

public class CountryActivity extends AppCompatActivity {
    /**
     * Language half of the locale for every country except Brazil, which hardcodes "pt"; for
     * Argentina the click builds Locale("es", "AR").
     */
    String language = "es";

    /**
     * Takes the Configuration object from the context's resources, changes it in place so it
     * carries only a language with no country, and pushes it back with the current display
     * metrics. The click handlers call it with the application context after they have updated the
     * base context themselves.
     */
    public static void setAppLocale(Context context, String language) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = new Locale(language);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain all six country views, because each findViewById result gets a
        // listener without a null check.
        setContentView(R.layout.activity_country);

        // Reset the partner manager before a country is chosen
        PartnerManager.reset();

        // Argentina handler. Locale.setDefault changes the process-wide default locale used for
        // formatting, while updateConfiguration on the base context's resources changes which
        // string resources this activity resolves; both happen before the tenant is stored.
        findViewById(R.id.argentina).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Locale locale = new Locale(language, "AR");
                Locale.setDefault(locale);
                Configuration configuration = new Configuration();
                configuration.locale = locale;
                getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());

                // The same URL is written twice: once through TenantSettings.save with the
                // application context, and once directly on the config of the ApiService instance,
                // which is the value LoginActivity reads next.
                TenantSettings tenant = new TenantSettings();
                tenant.tenantUrl = "https://ar.courier.example";
                tenant.save(getApplicationContext());
                setAppLocale(getApplicationContext(), language);

                ApiService.getInstance(getApplicationContext()).config.tenantUrl = "https://ar.courier.example";
                Intent intent = new Intent(CountryActivity.this, LoginActivity.class);
                startActivity(intent);
                // Finishing removes this picker from the back stack, so pressing Back on the login
                // screen does not return to it.
                finish();
            }
        });


        findViewById(R.id.brasil).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Brazil is the only handler that ignores the language field: the locale becomes
                // pt_BR, and setAppLocale below also gets "pt".
                Locale locale = new Locale("pt", "BR");
                Locale.setDefault(locale);
                Configuration configuration = new Configuration();
                configuration.locale = locale;
                getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());

                TenantSettings tenant = new TenantSettings();
                tenant.tenantUrl = "https://br.courier.example";
                tenant.save(getApplicationContext());
                setAppLocale(getApplicationContext(), "pt");

                ApiService.getInstance(getApplicationContext()).config.tenantUrl = "https://br.courier.example";

                Intent intent = new Intent(CountryActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });


        findViewById(R.id.uruguay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uruguay, Mexico, Colombia and Peru repeat the Argentina steps with only the
                // country code and tenant host changed; for example, Uruguay gives Locale("es",
                // "UY") and the uy tenant URL.
                Locale locale = new Locale(language, "UY");
                Locale.setDefault(locale);
                Configuration configuration = new Configuration();
                configuration.locale = locale;
                getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());

                TenantSettings tenant = new TenantSettings();
                tenant.tenantUrl = "https://uy.courier.example";
                tenant.save(getApplicationContext());
                setAppLocale(getApplicationContext(), language);

                ApiService.getInstance(getApplicationContext()).config.tenantUrl =  "https://uy.courier.example";
                Intent intent = new Intent(CountryActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.mexico).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mexico: Locale("es", "MX"), and LoginActivity shows its mx flag for this tenant.
                Locale locale = new Locale(language, "MX");
                Locale.setDefault(locale);
                Configuration configuration = new Configuration();
                configuration.locale = locale;
                getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());

                TenantSettings tenant = new TenantSettings();
                tenant.tenantUrl = "https://mx.courier.example";
                tenant.save(getApplicationContext());
                setAppLocale(getApplicationContext(), language);

                ApiService.getInstance(getApplicationContext()).config.tenantUrl =  "https://mx.courier.example";
                Intent intent = new Intent(CountryActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });


            findViewById(R.id.colombia).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Colombia: Locale("es", "CO"), and LoginActivity shows its co flag for this
                // tenant.
                Locale locale = new Locale(language, "CO");
                Locale.setDefault(locale);
                Configuration configuration = new Configuration();
                configuration.locale = locale;
                getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());

                TenantSettings tenant = new TenantSettings();
                tenant.tenantUrl = "https://co.courier.example";
                tenant.save(getApplicationContext());
                setAppLocale(getApplicationContext(), language);

                ApiService.getInstance(getApplicationContext()).config.tenantUrl =  "https://co.courier.example";
                Intent intent = new Intent(CountryActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });


        findViewById(R.id.peru).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Peru: Locale("es", "PE"). LoginActivity's tenant switch has no case for the pe
                // URL, so it makes no flag image visible after this choice.
                Locale locale = new Locale(language, "PE");
                Locale.setDefault(locale);
                Configuration configuration = new Configuration();
                configuration.locale = locale;
                getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());

                TenantSettings tenant = new TenantSettings();
                tenant.tenantUrl = "https://pe.courier.example";
                tenant.save(getApplicationContext());
                setAppLocale(getApplicationContext(), language);

                ApiService.getInstance(getApplicationContext()).config.tenantUrl =  "https://pe.courier.example";
                Intent intent = new Intent(CountryActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });


    }
}
