/*
 * Shows a trip offer, either pushed or scheduled, and collects the partner's answer to it.
 * onCreate loads the stored PendingOrder, applies the mode-2 rules, starts the auto-reject timer
 * and reports the opening to the server. onResume fills the labels, text list and map markers,
 * shows the buttons after a delay, and for push offers logs the alert and may ring. Accept and
 * reject go through PartnerManager callbacks that dismiss the progress dialog and close the screen
 * or open another one; progressDialog doubles as the sign that an answer is in flight. Back press
 * and timeout both send a rejection, and onDestroy stops sound, vibration and timers.
 */
package ar.com.solbedor.partner.controllers.pedido;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.controllers.SplashActivity;
import ar.com.solbedor.partner.controllers.main.MainActivity;
import ar.com.solbedor.partner.model.Consumer;
import ar.com.solbedor.partner.model.Details;
import ar.com.solbedor.partner.model.PendingOrder;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AceptacionActivity extends AppCompatActivity {

    /**
     * Loaded from storage in onCreate and read by every later step; onDestroy replaces it with an
     * empty order only when the activity is finishing.
     */
    private PendingOrder order;

    private Button acceptButton;
    private Button rejectButton;

    private TextView textLabel;
    private TextView timeLabel;
    private TextView addressLabel;
    private TextView cityLabel;
    private TextView currencyLabel;
    private TextView priceLabel;
    private TextView descriptionLabel;
    private ListView addressList;

    /**
     * Timer that rejects the offer once order.duration seconds pass; kept in fields so onDestroy
     * can cancel it.
     */
    Handler autoRejectHandler;
    Runnable autoRejectRunnable;

    /**
     * Timer that reveals the answer buttons after order.buttons seconds; onResume replaces both
     * fields on each resume.
     */
    Handler enableButtonsHandler;
    Runnable enableButtonsRunnable;

    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;
    private AceptacionTextoAdapter adapter;
    /**
     * Backing list given to the adapter in onCreate; onResume refills this same list in place and
     * then notifies the adapter.
     */
    private ArrayList<String> listItems = new ArrayList<>();
    private FirebaseAnalytics analytics;

    private GoogleMap map;
    /**
     * Set from the "push" extra; it chooses the analytics events, which server calls accept and
     * reject use, and whether an alarm can play.
     */
    private boolean fromPush;
    /**
     * Set from the "silent" extra; it only matters for push offers, where it suppresses the alarm.
     */
    private boolean silent = false;

    /**
     * Non-null while an accept or reject request is pending; the auto-reject runnable checks it,
     * and every callback dismisses it and sets it back to null.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onBackPressed() {
        // Leaving with back counts as a rejection, sent before the activity closes.
        PartnerManager.getInstance(getApplicationContext()).rejectOrder(order.orderId);
        super.onBackPressed();
    }

    /**
     * Vibrates for as long as the offer lasts (duration 30 gives 30000 ms) and loops a beep at
     * maximum music volume. The vibrator and player are created once and reused; if the beep
     * cannot be created, the method returns after vibrating, with the volume already raised.
     */
    private void playAlarm() {

        if(vibrator == null)
            vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(order.duration * 1000L);

        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Flag 0 changes the volume without showing the system volume panel.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        if(mediaPlayer == null)
            mediaPlayer = MediaPlayer.create(this, R.raw.beep);
        if(mediaPlayer == null)
            return;
        mediaPlayer.setLooping(true);
        // A partial wake lock keeps the CPU running so the looped beep continues with the screen
        // off.
        mediaPlayer.setWakeMode(getBaseContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.start();
    }

    /**
     * The Handler binds to the calling thread's looper, which is the main thread since onResume
     * calls this; seconds * 1000 is int milliseconds, so 5 gives 5000.
     */
    private void enableButtonsAfterDelay(int seconds) {

        enableButtonsHandler = new Handler();
        enableButtonsHandler.postDelayed(enableButtonsRunnable = new Runnable() {
            public void run() {
                acceptButton.setVisibility(View.VISIBLE);
                // Mode 2 keeps reject hidden, matching the GONE that onCreate sets.
                if (order.mode != 2)
                    rejectButton.setVisibility(View.VISIBLE);
            }
        }, seconds * 1000);
    }

    /**
     * Fires once after the delay. With duration 45 it rejects and closes 45 s after onCreate,
     * unless a confirmed answer has made progressDialog non-null.
     */
    private void autoRejectAfterDelay(int seconds) {

        autoRejectHandler = new Handler();
        autoRejectHandler.postDelayed(autoRejectRunnable = new Runnable() {
            public void run() {
                // An answer already sent (its progress showing) decides the offer instead.
                if (progressDialog != null) return;
                PartnerManager.getInstance(getApplicationContext()).rejectOrder(order.orderId);
                finish();
            }
        }, seconds * 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registers the FontAwesome icon module before setContentView inflates the layout.
        Iconify.with(new FontAwesomeModule());

        analytics = FirebaseAnalytics.getInstance(this);

        // Without extras, fromPush and silent both stay false, so the offer is handled as
        // scheduled.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromPush = extras.getBoolean("push", false);
        }
        if (extras != null) {
            silent = extras.getBoolean("silent", false);
        }

        setContentView(R.layout.activity_aceptacion);


        // The order comes from what PendingOrder stored, not from the intent extras.
        order = new PendingOrder();
        order.load(getApplicationContext());

        acceptButton = (Button) findViewById(R.id.btn_accept);
        rejectButton = (Button) findViewById(R.id.btn_reject);

        textLabel = (TextView) findViewById(R.id.lbl_text);
        timeLabel = (TextView) findViewById(R.id.lbl_time);
        addressLabel = (TextView) findViewById(R.id.lbl_address);
        cityLabel = (TextView) findViewById(R.id.lbl_city);
        currencyLabel = (TextView) findViewById(R.id.lbl_currency);
        priceLabel = (TextView) findViewById(R.id.lbl_price);
        descriptionLabel = (TextView) findViewById(R.id.lbldescription);
        addressList = (ListView) findViewById(R.id.aceptacion_list);

        acceptButton.setOnClickListener(acceptClickListener);
        rejectButton.setOnClickListener(rejectClickListener);

        Log.i("PartnerLog", order.date);

        // Mode 2 is handled as a scheduled trip. Reject is hidden, the accept button becomes "on
        // the way", and it only works within 30 minutes of the order's send date.
        if (order.mode == 2) {

            rejectButton.setVisibility(View.GONE);

            acceptButton.setBackgroundColor(getColor(R.color.onway));
            textLabel.setBackgroundColor(getColor(R.color.onway));

            // sendDate must match this UTC pattern; a parse failure is only logged and leaves the
            // normal accept listener in place.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date today = new Date();
            try {
                if (order.sendDate != null) {
                    Date orderDate = df.parse(order.sendDate);

                    // Compares the send date against now plus 30 minutes. With now at 10:00 and
                    // sendDate at 10:45, the date is after 10:30, so accept only shows a toast;
                    // with 10:20 the button accepts normally.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MINUTE, 30);
                    if (orderDate.after(calendar.getTime())) {
                        Log.i("PartnerLog", "+30 from now");
                        acceptButton.setOnClickListener(null);
                        acceptButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(getApplicationContext(), "Todavia no puede iniciar este viaje", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        Log.i("PartnerLog", "-30 from now");
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The label changes whether or not the date parsed or the time check passed.
            acceptButton.setText("Estoy en camino!");
        }

        // The timeout starts once per creation, while the button delay restarts on every onResume.
        autoRejectAfterDelay(order.duration);

        adapter = new AceptacionTextoAdapter(this, listItems);
        addressList.setAdapter(adapter);

        // Tells the server the offer was opened; the returned Details are ignored.
        PartnerManager.getInstance(this).openAcceptance(order.orderId, new Consumer<Details>() {
            @Override
            public void accept(Details object) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops vibration and sound and cancels both pending runnables, so neither a reject nor a
        // button change runs after the screen is gone.
        if(vibrator != null) vibrator.cancel();
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if(autoRejectHandler != null && autoRejectRunnable != null) autoRejectHandler.removeCallbacks(autoRejectRunnable);
        if(enableButtonsHandler != null && enableButtonsRunnable != null) enableButtonsHandler.removeCallbacks(enableButtonsRunnable);

        // Overwrites the stored order with a fresh PendingOrder, so the saved data no longer describes
        // this offer after the screen closes. A screen recreated (say on rotation) keeps it.
        if (isFinishing()) {
            order = new PendingOrder();
            order.save(getApplicationContext());
        }

        // Dismissing here keeps the dialog's window from outliving the activity.
        if(progressDialog != null) progressDialog.dismiss();
        progressDialog = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, before the empty-order check below; each call replaces the stored
        // handler and runnable.
        enableButtonsAfterDelay(order.buttons);

        Bundle bundle = new Bundle();
        // An empty orderId sends the user to the splash screen and stops the rest of this method
        // from filling the screen.
        if(order.orderId.equalsIgnoreCase("")) {

            Log.e("PartnerApp", "OrderId vacia");
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
            return;

        } else if(order.text.length() != 0) {
            textLabel.setVisibility(View.VISIBLE);
            textLabel.setText(order.text);
        } else {
            textLabel.setVisibility(View.GONE);
        }

        // When a list of texts exists, it replaces the single text label even if that label was
        // just shown.
        if (order.texts != null) {
            listItems.clear();
            listItems.addAll(order.texts);
            textLabel.setVisibility(View.GONE);
            addressList.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }

        timeLabel.setText(order.time);

        addressLabel.setText(order.street + " " + order.number);

        // The city may arrive as the literal string "null", which shows as "--" just like a real
        // null.
        if(order.city != null && !order.city.equalsIgnoreCase("null")) {
            cityLabel.setText(order.city);
        } else {
            cityLabel.setText("--");
        }
        // The currency symbol is fixed; the price appears exactly as stored.
        currencyLabel.setText("$");
        priceLabel.setText(order.price);
        timeLabel.setText(order.time);

        // The summary row is hidden when there is no distance or there are fewer than two
        // coordinates, but its label text is still set below.
        if(order.distance == null || order.distance.equals("null") || order.lats.length < 2) {
            LinearLayoutCompat layout = (LinearLayoutCompat) findViewById(R.id.aceptacion_linear_description);
            layout.setVisibility(View.GONE);
        }

        descriptionLabel.setText("Recorrido Total: " + order.distance + "km - " + order.lats.length + " direcciones");

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // Markers are added only after the map is obtained and has finished loading, so
        // bounds-based camera updates run against a laid-out map.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                map = googleMap;

                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {

                        // Icon per stop, chosen by the stop's position in the order: index 0 gets
                        // the first icon, index 1 the second, and so on.
                        int[] pins = {
                            R.mipmap.pina, R.mipmap.pinb, R.mipmap.pinc, R.mipmap.pind, R.mipmap.pine,
                            R.mipmap.pinf, R.mipmap.ping, R.mipmap.pinh, R.mipmap.pini, R.mipmap.pinj,
                            R.mipmap.pink, R.mipmap.pinl, R.mipmap.pinm, R.mipmap.pinn, R.mipmap.pino,
                            R.mipmap.pinp, R.mipmap.pinq, R.mipmap.pinr, R.mipmap.pins, R.mipmap.pint,
                            R.mipmap.pinu, R.mipmap.pinv, R.mipmap.pinw, R.mipmap.pinx, R.mipmap.piny,
                            R.mipmap.pinz,
                            R.mipmap.pink, R.mipmap.pinl, R.mipmap.pinm, R.mipmap.pinn, R.mipmap.pino,
                            R.mipmap.pinp, R.mipmap.pinq, R.mipmap.pinr, R.mipmap.pins, R.mipmap.pint,
                            R.mipmap.pinu, R.mipmap.pinv, R.mipmap.pinw, R.mipmap.pinx, R.mipmap.piny,
                            R.mipmap.pinz
                        };

                        ArrayList<Marker> markers = new ArrayList<>();
                        for (int i = 0; i < order.lats.length; ++i) {
                            // A coordinate that fails to parse leaves that Location field at 0.0,
                            // and its marker is still added at that value.
                            Location location = new Location("");
                            try {
                                location.setLatitude(Double.parseDouble(order.lats[i]));
                                location.setLongitude(Double.parseDouble(order.lons[i]));
                            } catch (Exception ex) {}

                            Marker m = map.addMarker(new MarkerOptions()
                                .position(new LatLng(location.getLatitude(), location.getLongitude()))
                                .icon(BitmapDescriptorFactory.fromResource(pins[i])));
                            markers.add(m);

                            // Finds the first stop at the same coordinates and tilts the two
                            // markers apart when an earlier stop matches. For example, if stops 0
                            // and 2 are both at (1,5), then at i=2 dup is 0, so marker 0 turns 30
                            // degrees and marker 2 turns -30. If no stop matches, dup equals the
                            // length and the catch skips the tilt.
                            int dup = findLocationIndex(location, order.lats, order.lons);
                            if(i != dup) {
                                try {
                                    markers.get(dup).setRotation(30f);
                                    markers.get(i).setRotation(-30f);
                                } catch (Exception ex) {}
                            }
                        }

                        try {
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            for (Marker marker : markers) {
                                builder.include(marker.getPosition());
                            }
                            // Fits all markers with 200 px padding; building bounds with no points
                            // throws IllegalStateException, which the catch logs.
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 200);
                            map.animateCamera(cu);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                });

            }
        });

        // Runs on each resume. Push offers log the shown-alert event and ring unless silent; other
        // offers log the scheduled-open event.
        if (fromPush) {
            analytics.logEvent("muestra_alerta", bundle);
            if(!silent) {
                playAlarm();
            }
        } else {
            analytics.logEvent("abre_programado", bundle);
        }
    }

    // Index of the first coordinate pair equal to the location, or the array length if none matches.
    private int findLocationIndex(Location location, String[] order_lats, String[] order_lons) {

        double dlat = location.getLatitude();
        double dlon = location.getLongitude();
        // index counts the entries passed over; an entry that fails to parse is treated as a
        // non-match and still advances it.
        int index = 0;
        for (int i = 0; i < order_lats.length; ++i) {
            try {
                double lat = Double.parseDouble(order_lats[i]);
                double lon = Double.parseDouble(order_lons[i]);
                // Exact double equality works because both sides are parsed from the stored
                // strings, so equal text, or text like "1.50" and "1.5", gives equal values.
                if (lat == dlat && lon == dlon) {
                    break;
                }
            } catch (Exception ex) {}
            ++index;
        }
        return index;
    }

    private View.OnClickListener acceptClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons are disabled first so a second tap cannot open another dialog; NO,
            // cancel and the request callbacks enable them again.
            acceptButton.setEnabled(false);
            rejectButton.setEnabled(false);

            Bundle bundle = new Bundle();
            if (fromPush) {
                analytics.logEvent("acepta", bundle);
            } else {
                analytics.logEvent("toma_agendado", bundle);
            }

            new AlertDialog.Builder(AceptacionActivity.this)
                .setTitle("Aceptar")
                .setMessage("¿Seguro que querés aceptar este viaje?")
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Creating the dialog marks an answer as pending, which also keeps the
                        // auto-reject runnable from rejecting.
                        progressDialog = new ProgressDialog(AceptacionActivity.this,R.style.AppCompatAlertDialogStyle);
                        progressDialog.setMessage("Solicitando pedido, por favor espere");
                        progressDialog.show();

                        // Stops vibration only; the looping beep keeps playing until onDestroy
                        // stops and releases the player.
                        if (vibrator != null) vibrator.cancel();
                        // Orders from a push are taken and report through the route callback.
                        // Scheduled orders go through scheduleOrder and just close on success.
                        if (fromPush) {
                            PartnerManager.getInstance(getApplicationContext())
                                .takeOrder(order, orderStateListener, errorListener);
                        } else {
                            PartnerManager.getInstance(getApplicationContext())
                                .scheduleOrder(order, finishListener, errorListener);
                        }
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        acceptButton.setEnabled(true);
                        rejectButton.setEnabled(true);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        acceptButton.setEnabled(true);
                        rejectButton.setEnabled(true);
                    }
                }).show();
        }
    };

    private View.OnClickListener rejectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The buttons lock and the progress dialog is created before the request, so the
            // auto-reject runnable sees an answer in progress.
            acceptButton.setEnabled(false);
            rejectButton.setEnabled(false);

            Bundle bundle = new Bundle();

            if (fromPush) {
                analytics.logEvent("ignorado", bundle);
            } else {
                analytics.logEvent("ignora_agendado", bundle);
            }

            progressDialog = new ProgressDialog(AceptacionActivity.this,R.style.AppCompatAlertDialogStyle);
            progressDialog.setMessage("Ignorando pedido, por favor espere");
            progressDialog.show();

            // Ignoring an order uses ignoreOffer for push offers and ignoreScheduledOrder for scheduled
            // ones. Both return to the main screen.
            if (fromPush) {
                PartnerManager.getInstance(getApplicationContext()).ignoreOffer(order, mainScreenListener, errorListener);
            } else {
                PartnerManager.getInstance(getApplicationContext()).ignoreScheduledOrder(order, mainScreenListener, errorListener);
            }
        }
    };

    private PartnerManager.RouteCallback orderStateListener = new PartnerManager.RouteCallback() {

        @Override
        public void onSuccess() {

            // Taken: opens the result screen with "tomado", cancels all of this app's
            // notifications and closes.
            if(progressDialog != null) progressDialog.dismiss();
            progressDialog = null;

            acceptButton.setEnabled(true);
            rejectButton.setEnabled(true);

            Intent intent = new Intent(AceptacionActivity.this, CanceladoActivity.class);
            intent.putExtra("tomado", true);
            startActivity(intent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();

            finish();
        }

        @Override
        public void onFailure() {

            // Not taken: the result screen gets "cancelado", and notifications are left as they
            // are.
            if(progressDialog != null) progressDialog.dismiss();
            progressDialog = null;

            acceptButton.setEnabled(true);
            rejectButton.setEnabled(true);

            Intent intent = new Intent(AceptacionActivity.this, CanceladoActivity.class);
            intent.putExtra("cancelado", true);
            startActivity(intent);

            finish();
        }
    };

    private PartnerManager.ActionCallback finishListener = new PartnerManager.ActionCallback() {
        @Override
        public void onAction() {
            // A scheduled acceptance needs no further screen; closing lets onDestroy clear the
            // stored order.
            if(progressDialog != null) progressDialog.dismiss();
            progressDialog = null;
            finish();
        }
    };

    private PartnerManager.ActionCallback mainScreenListener = new PartnerManager.ActionCallback() {
        @Override
        public void onAction() {
            // Notifications are cleared first, and both branches below open MainActivity, so the
            // offer type changes nothing here.
            if(progressDialog != null) progressDialog.dismiss();
            progressDialog = null;

            acceptButton.setEnabled(true);
            rejectButton.setEnabled(true);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            if (fromPush) {
                Intent intent = new Intent(AceptacionActivity.this, MainActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(AceptacionActivity.this, MainActivity.class);
                startActivity(intent);
            }
            finish();
        }
    };

    private PartnerManager.ErrorCallback errorListener = new PartnerManager.ErrorCallback() {
        @Override
        public void onError(String error) {

            // The activity stays open with usable buttons so the partner can try again; clearing
            // progressDialog lets the auto-reject runnable act if it fires later.
            Toast.makeText(AceptacionActivity.this, error, Toast.LENGTH_SHORT).show();

            acceptButton.setEnabled(true);
            rejectButton.setEnabled(true);

            if(progressDialog != null) progressDialog.dismiss();
            progressDialog = null;
        }
    };
}
