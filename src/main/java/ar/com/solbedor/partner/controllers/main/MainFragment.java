/*
 * Shows the partner's alert list with swipe-to-refresh, and a floating menu that changes the
 * partner's active status. Each onResume registers a GPS provider receiver if none is held, turns
 * on the refresh spinner and calls PartnerManager.checkVersion with loadCallback, updateCallback,
 * errorCallback and a done callback. It then rebuilds the list from the alerts PartnerManager
 * holds, and most callbacks rebuild it again when they run. A swipe or a GPS change reruns
 * onResume, and onPause unregisters the receiver. The menu buttons send an hours value from their
 * view tag to updatePartnerStatus while a progress dialog is shown.
 */
package ar.com.solbedor.partner.controllers.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.model.Consumer;
import ar.com.solbedor.partner.model.Notice;
import ar.com.solbedor.partner.controllers.login.ProspectActivity;
import ar.com.solbedor.partner.controllers.pedido.PedidoActivity;
import ar.com.solbedor.partner.services.TrackerService;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;

public class MainFragment extends Fragment {
    /**
     * Replaced by refreshList with the list PartnerManager.getAlerts returns. Without background
     * location on newer Android it is then cleared and refilled with two rows.
     */
    private ArrayList<Notice> notifications = new ArrayList<>();
    private ListView notificationList;

    private Activity activity;
    private FloatingActionButton activeButton;
    private FloatingActionMenu menu;
    /**
     * Null whenever no receiver is registered. onResume creates and registers one only when this
     * is null, and onPause unregisters it and sets it back to null.
     */
    private GpsStateReceiver gpsReceiver;
    /**
     * Created anew on each menu click and dismissed by dismissCallback or dialogErrorCallback when
     * updatePartnerStatus answers.
     */
    ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Passed unchanged as the last argument of checkVersion on every onResume. It is null unless
     * something outside this class sets it.
     */
    public Consumer menuCallback = null;

    /**
     * Shows the message as a long toast only while a context is attached. It still stops the
     * spinner and rebuilds the list from whatever alerts PartnerManager holds.
     */
    private PartnerManager.ErrorCallback errorCallback = new PartnerManager.ErrorCallback() {
        @Override
        public void onError (String message) {
            if (getContext()!= null) {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
            swipeRefresh.setRefreshing(false);
            refreshList();
        }
    };

    private PartnerManager.ChoiceCallback loadCallback = new PartnerManager.ChoiceCallback() {
        @Override
        public void onYes () {
            // After the rebuild, two flags in SolbedorPreferences decide what follows. If
            // notificationSettings is still false and location_permit is true, a dialog asks for
            // lock-screen notifications and sound. Otherwise first_open is stored as true.
            swipeRefresh.setRefreshing(false);
            refreshList();

            if (getContext()!= null) {
                SharedPreferences sharedPref = getContext().getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = sharedPref.edit();
                boolean notifSettings = sharedPref.getBoolean("notificationSettings", false);
                boolean locationPermission = sharedPref.getBoolean("location_permit", false);
                if (!notifSettings && locationPermission)  {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Partnerly").setMessage("Para poder recibir viajes verifique que esten activas las siguientes caracteristicas de las notificaciones:\n-Notificaciones en la pantalla de bloqueo.\n-Permitir sonido.")
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick (DialogInterface dialog, int which) {
                                    // notificationSettings is stored as true before the settings
                                    // screen opens, so this dialog is not offered again on later
                                    // loads.
                                    editor.putBoolean("notificationSettings", true);
                                    editor.apply();
                                    dialog.dismiss();

                                    // The package name goes under the platform's APP_PACKAGE extra
                                    // key and also under app_package, together with app_uid. The
                                    // intent opens this app's own notification settings page.
                                    Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            .putExtra("android.provider.extra.APP_PACKAGE",getContext().getPackageName())
                                            .putExtra("app_package",getContext().getPackageName())
                                            .putExtra("app_uid",getContext().getApplicationInfo().uid);
                                    startActivity(intent);
                                }
                            })
                            .setCancelable(true)
                            .show();
                } else {
                    boolean first_open = sharedPref.getBoolean("first_open", false);
                    if (!first_open){
                        editor.putBoolean("first_open", true);
                        editor.apply();
                    }
                }
            }
        }

        @Override
        public void onNo () {
            // Leaves for PedidoActivity and finishes the host activity so this screen is not kept
            // behind it. It does nothing once the fragment is detached.
            if (activity== null) return;
            swipeRefresh.setRefreshing(false);
            Intent mIntent = new Intent(activity, PedidoActivity.class);
            startActivity(mIntent);
            activity.finish();
        }
    };

    /**
     * Both branches show the same update dialog text from R.string.text_actualizar. onRetry's
     * dialog cannot be cancelled, while onFailureMessage's can be, and msg is not shown.
     */
    PartnerManager.FailureCallback updateCallback = new PartnerManager.FailureCallback() {
        @Override
        public void onRetry() {
            if (activity == null) return;
            swipeRefresh.setRefreshing(false);
            AlertDialog.Builder alert = new AlertDialog.Builder(activity)
                    .setTitle("Actualización").setMessage(getResources().getText(R.string.text_actualizar)).setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                            final String appPackageName = activity.getApplicationContext().getPackageName();
                            try {
                                // Tries the store app through the market scheme first. If no
                                // activity handles it, ActivityNotFoundException falls back to the
                                // web store page for the same package.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }

                        }
                    }).setCancelable(false);
            alert.show();
        }

        @Override
        public void onFailureMessage(String msg) {
            if (activity == null) return;
            swipeRefresh.setRefreshing(false);
            AlertDialog.Builder alert = new AlertDialog.Builder(activity)
                    .setTitle("Actualización").setMessage(getResources().getText(R.string.text_actualizar)).setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                            final String appPackageName = activity.getApplicationContext().getPackageName();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    }).setCancelable(true);
            alert.show();
        }
    };

    SwipeRefreshLayout.OnRefreshListener refreshListener = new  SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh () {
            // A swipe reruns the whole resume path, including the version check and the list
            // rebuild. The receiver stays registered once.
            onResume();
        }
    };

    /**
     * Shared by the three menu items and activeButton. Each view's tag holds an hours value as a
     * string. For example, a tag of "2" toasts "Desactivado por 2 horas" and sends 2, while a tag
     * of "0" shows no toast and sends 0.
     */
    View.OnClickListener menuClickListener = new  View.OnClickListener() {
        @Override
        public void onClick (View v) {
            progressDialog = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
            progressDialog.setMessage("Conectando con el servidor");
            progressDialog.show();

            int desactivatedTime = Integer.parseInt((String) v.getTag());
            if (desactivatedTime != 0) {
                Toast.makeText(getContext(), "Desactivado por " + desactivatedTime + " horas", Toast.LENGTH_SHORT).show();
            }
            PartnerManager.getInstance(activity).updatePartnerStatus(desactivatedTime, dismissCallback, dialogErrorCallback);
        }
    };

    /**
     * Dismisses the dialog opened by the menu click, then rebuilds the list. If dismiss throws,
     * the method returns without rebuilding.
     */
    PartnerManager.ActionCallback dismissCallback = new PartnerManager.ActionCallback() {
        @Override
        public void onAction () {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                return;
            }
            refreshList();
        }
    };

    /**
     * Works like dismissCallback, then shows the server's error as a short toast if a context is
     * still attached.
     */
    PartnerManager.ErrorCallback dialogErrorCallback = new PartnerManager.ErrorCallback() {
        @Override
        public void onError (String error) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                return;
            }

            refreshList();
            if (getContext() != null) {
                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Gives the fragment an empty arguments bundle; nothing in this class reads from it.
     */
    public static MainFragment newInstance() {
        MainFragment fragment = new MainFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Does nothing while detached. Otherwise it rebinds a new adapter to the current alerts and
     * closes the menu without animation. It then shows either the menu or only activeButton,
     * depending on partnerProfile.active.
     */
    private void refreshList () {
        if (activity == null) return;
        notifications = PartnerManager.getInstance(activity).getAlerts();
        notificationList.setAdapter(new NotificationAdapter(activity, R.id.noti_list, notifications));

        menu.close(false);

        // Applies only on API 30 (VERSION_CODES.R) and above. There the list becomes two rows
        // whenever background location is not granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            Notice tmpNotice = new Notice();

            // Sin ubicacion en segundo plano se muestra un aviso para pedir el permiso
            if (ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_DENIED) {
                // The first stored alert is kept. With none, a blank Notice takes its place
                // before the permission notice.
                if (notifications.size() > 0) tmpNotice = notifications.get(0);
                // notifications is the same list the adapter was just given, so clearing it and
                // adding to it here change what the list view shows.
                notifications.clear();
                Notice permissionNotice = new Notice();
                permissionNotice.title = "Recibir viajes";
                permissionNotice.text = "Para poder recibir viajes cercanos a traves de la app hace click aca";
                // NotificationAdapter reads this as a hex code point after the 0x prefix and draws
                // it as the row's icon glyph.
                permissionNotice.icon = "0xf279";
                // The adapter matches noLocation and asks MainActivity for the location
                // permissions.
                permissionNotice.clickAction = "noLocation";
                notifications.add(tmpNotice);
                notifications.add(permissionNotice);
            }
        }


        // An active partner gets the full menu with its timed options. An inactive one sees only
        // activeButton.
        if (PartnerManager.getInstance(activity).partnerProfile.active) {
            menu.setVisibility(View.VISIBLE);
            activeButton.setVisibility(View.GONE);
        } else {
            menu.setVisibility(View.GONE);
            activeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * PROVIDERS_CHANGED_ACTION is broadcast when a location provider such as GPS is switched on or
     * off.
     */
    private void registerGpsReceiver () {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        activity.registerReceiver(gpsReceiver, filter);
    }

    /**
     * Must follow a matching register. onPause calls it and relies on onResume having registered
     * gpsReceiver first.
     */
    private void unregisterGpsReceiver () {
        activity.unregisterReceiver(gpsReceiver);
    }

    /**
     * Reruns onResume on every provider change. onResume's null check on gpsReceiver stops it from
     * registering itself twice.
     */
    public class GpsStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            // Si cambia el estado del GPS se debe recargar la activity
            if (activity!= null) {
                MainFragment.this.onResume();
            }
        }
    }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        // Kept so callbacks that run after detach can check it for null. onDetach clears it.
        this.activity = activity;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        notificationList = view.findViewById(R.id.noti_list);

        menu = view.findViewById(R.id.btn_menu);
        view.findViewById(R.id.menu_item1).setOnClickListener(menuClickListener);
        view.findViewById(R.id.menu_item2).setOnClickListener(menuClickListener);
        view.findViewById(R.id.menu_item3).setOnClickListener(menuClickListener);

        activeButton = view.findViewById(R.id.btn_active);
        activeButton.setOnClickListener(menuClickListener);

        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(refreshListener);

        return view;
    }

    @Override
    public void onDetach () {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onPause () {
        super.onPause();
        // Unregisters first and then clears the field, so the next onResume creates and registers
        // a fresh receiver.
        unregisterGpsReceiver();
        gpsReceiver = null;
    }

    /**
     * Only request code 12 is handled. When its first result is granted, TrackerService starts.
     * Any other code, or an empty result array from a cancelled request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 12:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getContext().startService(new Intent(getContext(), TrackerService.class));
                }
                break;
        }
    }

    @Override
    public void onResume () {
        super.onResume();

        // The receiver is created and registered once until onPause drops it, so a swipe or a GPS
        // change that reruns this does not register it again.
        if (gpsReceiver == null) {
            gpsReceiver = new GpsStateReceiver();
            registerGpsReceiver();
        }

        // The spinner stays on until one of the checkVersion callbacks turns it off.
        swipeRefresh.setRefreshing(true);
        PartnerManager.getInstance(activity).checkVersion(loadCallback, updateCallback, errorCallback, new PartnerManager.DoneCallback() {
            @Override
            public void onDone() {
                // In this outcome the user is sent to ProspectActivity and the host activity is
                // finished, but only while a context is still attached.
                swipeRefresh.setRefreshing(false);
                if (getContext() != null) {
                    Intent mIntent = new Intent(getContext(), ProspectActivity.class);
                    startActivity(mIntent);
                    activity.finish();
                }
            }
        }, menuCallback);

        // Rebuilds the list from the alerts held right now, whichever checkVersion callback runs.
        refreshList();
    }
}
