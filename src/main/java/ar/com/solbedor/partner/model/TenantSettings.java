/*
 * Stores the tenant URL in private shared preferences under TENANT_URL; load returns an empty
 * string when nothing has been saved.
 */
package ar.com.solbedor.partner.model;

import android.content.Context;
import android.content.SharedPreferences;

public class TenantSettings {
    public String tenantUrl;

    public static TenantSettings load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);

        TenantSettings st = new TenantSettings();
        st.tenantUrl = prefs.getString("TENANT_URL", "");
        return st;
    }

    public void save(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SolbedorPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TENANT_URL", tenantUrl);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following load already sees the value.
        editor.apply();
    }
}
