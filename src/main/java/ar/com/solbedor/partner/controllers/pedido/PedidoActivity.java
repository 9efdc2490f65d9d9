/*
 * Shows the active delivery order on one screen: its destinations as a list and as markers on a
 * Google map, the partner's amount and distance, and buttons to cancel, mark the door stop,
 * confirm, call the client and open the support and scan screens. All order state lives in the
 * shared PartnerManager instance held in tripManager. Each onResume asks it to check the active
 * order, and tripStateListener acts on the answer: a pending order opens the cancelled screen, an
 * accepted one reloads active orders, tabs, list and map and may ask about the next destination,
 * and a rejected one looks for a new pending order. Signing a delivery goes through
 * deliveryListener, which opens the camera (request 1888) or signature (request 1880) screen, and
 * onActivityResult passes their results back to the manager. The map arrives asynchronously and is
 * set to null on pause, so drawing waits until onMapReady runs again.
 */
package ar.com.solbedor.partner.controllers.pedido;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.ApiService;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.model.AppInitializer;
import ar.com.solbedor.partner.model.Destination;
import ar.com.solbedor.partner.model.Order;
import ar.com.solbedor.partner.model.PendingOrder;
import ar.com.solbedor.partner.controllers.SplashActivity;
import ar.com.solbedor.partner.controllers.mercadolibre.CheckScanActivity;
import ar.com.solbedor.partner.controllers.mercadolibre.FastScanActivity;
import ar.com.solbedor.partner.services.TrackerService;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class PedidoActivity extends AppCompatActivity
{
    private ListView addressList;
    private TextView timeLabel, moneyLabel;

    private View cancelButton, doorButton, nextButton, pickupButton, callButton;
    /**
     * Shared manager instance, assigned in onCreate. Every listener below reads activeOrder from
     * it, so none of them may run before onCreate.
     */
    private PartnerManager tripManager;
    private String[] cancelReasons;
    /**
     * Null until onMapReady stores it, and reset to null in onPause, so drawMarkers does nothing
     * between a pause and the next map callback.
     */
    private GoogleMap map;
    private FirebaseAnalytics analytics;
    /**
     * Recreated on each onResume and dropped in onPause. onPause, onStop and onDestroy each remove
     * pendingTask from it when both are set.
     */
    private Handler handler;
    private Runnable pendingTask;
    private SharedPreferences preferences;
    private TabLayout tabs;

    /**
     * Builds a new adapter from the active order's destinations on every call and sets the labels.
     * When index has moved past the last destination, the buttons keep their current visibility.
     * For example, with 3 destinations and index 3 the method returns after the labels. Otherwise
     * the door flag decides: true shows only the next button, false shows cancel and door.
     */
    private void updateView() {
        ArrayList<Destination> destinations = tripManager.activeOrder.destinations;
        AddressListAdapter adapter = new AddressListAdapter(this, R.id.lst_address, destinations);
        adapter.setListener(adapterListener);
        addressList.setAdapter(adapter);
        // The amount and distance are concatenated unformatted, e.g. 350.5 and 4.2 give "$350.5"
        // and "4.2Km".
        moneyLabel.setText("$" + tripManager.activeOrder.partnerAmount);
        timeLabel.setText(tripManager.activeOrder.distance + "Km");
        if (tripManager.activeOrder.index >= destinations.size()) {
            return;
        }

        if (tripManager.activeOrder.door) {
            cancelButton.setVisibility(View.GONE);
            doorButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            doorButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one marker per destination plus one for the partner, then moves the camera to fit them
     * all. Each destination marker is tagged with its list position so markerClickListener can
     * find the destination again. The partner marker gets no tag.
     */
    private void drawMarkers() {
        if (map == null) {
            return;
        }

        map.clear();
        ArrayList<Marker> markers = new ArrayList<>();
        ArrayList<Destination> destinations = tripManager.activeOrder.destinations;
        int index = 0;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Destination destination : destinations) {
            MarkerOptions marker = new MarkerOptions();
            marker.position(new LatLng(destination.latitude, destination.longitude));
            marker.title("Destino");
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(destination.pinResId);
            marker.icon(icon);
            Marker destinationMarker = map.addMarker(marker);
            // The tag is boxed as an Integer. markerClickListener unboxes it and uses it as an
            // index into the same destinations list.
            destinationMarker.setTag(index);
            markers.add(destinationMarker);
            builder.include(destinationMarker.getPosition());

            // The destination is itself in the list, so this returns its own index or an earlier
            // one with exactly equal coordinates. When it is earlier, the two markers are tilted
            // to opposite sides so both stay visible. Example: destinations A, B, A2 with A2 at
            // A's coordinates; at index 2, repeatedPosition is 0, so marker 0 turns 30 degrees and
            // marker 2 turns -30. With three stops at one point, marker 0 gets 30 twice and the
            // other two get -30.
            int repeatedPosition = indexOfDestination(destination, destinations);
            if (index != repeatedPosition) {
                markers.get(repeatedPosition).setRotation(30);
                markers.get(index).setRotation(-30);
            }

            index++;
        }

        // Any exception from here is printed and ignored. The destination markers already added
        // stay on the map even if the partner marker or the camera move fails.
        try {
            MarkerOptions marker = new MarkerOptions();
            marker.position(new LatLng(tripManager.partnerProfile.latitude, tripManager.partnerProfile.longitude));
            marker.title("Moto");
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.mipmap.mipos);
            marker.icon(icon);
            Marker partnerMarker = map.addMarker(marker);
            markers.add(partnerMarker);
            builder.include(partnerMarker.getPosition());


            // pan to see all markers on map
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
            map.animateCamera(cu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares coordinates with exact double equality, so points that differ by any amount count
     * as different. Returns list.size() when nothing matches; for example, a two-item list without
     * a match gives 2. drawMarkers only passes items taken from the list, so it always gets a real
     * index.
     */
    private int indexOfDestination(Destination destination, List<Destination> list)
    {
        int index = 0;
        for (Destination item : list) {
            if (item.latitude == destination.latitude && item.longitude == destination.longitude) {
                return index;
            }
            index++;
        }
        return index;
    }

    /**
     * Markers are drawn only after the map has loaded, because the bounds camera update in
     * drawMarkers needs a map that has been laid out.
     */
    private OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            map = googleMap;
            map.setOnMarkerClickListener(markerClickListener);
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    drawMarkers();
                }
            });
        }
    };

    private void requestLocationPermissions(String[] permissions, int callbackId) {
        // Only the first permission decides whether a request is made, after an earlier denial
        // too. When the request is sent, the tracker service starts later from
        // onRequestPermissionsResult instead of here.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, callbackId);
            return;
        }
        // Permission is already held, so location tracking starts at once. startService on a
        // service that is already running does not create a second instance.
        startService(new Intent(this, TrackerService.class));
    }

    /**
     * Returns false on every path, so the map's default marker behaviour still runs after
     * navigation opens. The untagged partner marker is ignored. A stale index, for example after
     * the order changed, throws and is swallowed.
     */
    private GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            if (marker.getTag() == null) {
                return false;
            }

            try {
                int index = (int) marker.getTag();
                Destination destination = tripManager.activeOrder.destinations.get(index);
                openNavigation(destination);
            } catch (Exception ex) {
            }


            return false;
        }
    };

    // TabListener
    private TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Picking the tab of the order already active does nothing. Any other tab makes the
            // order at the same position active, saves it and checks its state again. Adding the
            // first tab to an empty TabLayout selects it, so a tab rebuild in onAccepted can also
            // reach this code. Exceptions are ignored.
            if (!tripManager.activeOrder.id.equals(tab.getTag().toString())){
                try{
                    tripManager.activeOrder = tripManager.activeOrders.get(tab.getPosition());
                    tripManager.activeOrder.save(PedidoActivity.this);
                    tripManager.checkActiveOrder(tripStateListener);
                }catch (Exception e){

                }
            }
        }
    };

    /**
     * Builds a view intent whose query is "latitude,longitude"; for example, -34.6 and -58.4 give
     * "-34.6,-58.4" after the fixed prefix. startActivity throws when no installed app handles the
     * URI, which is why both callers wrap this in try.
     */
    private void openNavigation(Destination item) {
        String uriBegin = "geo:00";
        String uriQuery = item.latitude + "," + item.longitude;
        String uri = uriBegin + "?q=" + uriQuery;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);
    }

    /**
     * Records which destination the user chose, so later camera and signature results sign the
     * right one. selectionChanged is passed on to signDestination. A destination with a problem
     * question opens the question screen with that question and index. Otherwise it is signed
     * right away with the flag set.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            selectedIndex = position;
            selectionChanged = true;
            Destination destination = tripManager.activeOrder.destinations.get(selectedIndex);
            if (destination.problemQuestion != null) {
                Intent intent = new Intent(PedidoActivity.this, ArbolActivity.class);
                intent.putExtra("pregunta", destination.problemQuestion);
                intent.putExtra("destino", selectedIndex);

                startActivity(intent);
            } else {
                tripManager.signItemWithFlag(position, true, deliveryListener, errorListener);
            }
        }
    };

    private View.OnClickListener pickupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed. getInstance returns the manager whose activeOrder this screen shows.
     */
    private View.OnClickListener callClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bundle eventBundle = new Bundle();
            analytics.logEvent("call", eventBundle);
            PartnerManager manager = PartnerManager.getInstance(PedidoActivity.this);
            String phone = manager.activeOrder.client.phone;
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:"+phone));
            startActivity(callIntent);
        }
    };

    /**
     * The door action always targets the order's first destination, whatever was selected before.
     * The signing result arrives in deliveryListener.
     */
    private View.OnClickListener doorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            selectedIndex = 0;
            selectionChanged = true;
            tripManager.signItem(selectedIndex, deliveryListener, errorListener);
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An order that has a cancel question goes through the question screen instead of the
            // confirmation dialog.
            if (tripManager.activeOrder.cancelQuestion != null) {
                Intent intent = new Intent(PedidoActivity.this, ArbolActivity.class);
                intent.putExtra("pregunta", tripManager.activeOrder.cancelQuestion);
                startActivity(intent);
            } else {
                AppInitializer initializer = AppInitializer.load(PedidoActivity.this);
                cancelReasons = initializer.cancelations;
                // The reasons come from the saved app initializer. An empty list is replaced by a
                // single fallback reason.
                if (cancelReasons.length == 0) {
                    cancelReasons = new String[1];
                    cancelReasons[0] = "Otros";
                }

                // Ask for confirmation before cancelling
                new AlertDialog.Builder(PedidoActivity.this)
                        .setCancelable(false)
                        .setTitle("¿Seguro que desea cancelar?")
                        .setMessage("Recordá que Cancelando un Envío ya tomado Perdes " +
                                "Prioridad para recibir Nuevas Alertas de Envíos.")
                        .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Bundle eventBundle = new Bundle();
                                analytics.logEvent("cancela", eventBundle);
                                PartnerManager.getInstance(getApplicationContext()).cancelTrip("Pantalla principal", finishListener, errorListener);
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                cancelButton.setEnabled(true);
                            }
                        }).show();

                // show() returns at once, so the button is disabled while the dialog is open. NO
                // enables it again, and so does errorListener when cancelTrip fails. A successful
                // cancel finishes the activity through finishListener.
                cancelButton.setEnabled(false);
            }


        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The server's text appears in a dialog, and OK checks the order state again. An error
            // only shows its message.
            tripManager.confirmOrder(tripManager.activeOrder.id, new PartnerManager.TextCallback() {
                @Override
                public void onText(String text) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PedidoActivity.this);
                    builder.setMessage(text);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            tripManager.checkActiveOrder(tripStateListener);
                        }
                    });
                    builder.create();
                    builder.show();
                }
            }, new PartnerManager.ErrorCallback() {
                @Override
                public void onError(String message) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PedidoActivity.this);
                    builder.setMessage(message);
                    builder.setPositiveButton("OK", null);
                    builder.create();
                    builder.show();
                }
            });
        }
    };

    /**
     * Receives the result of each checkActiveOrder call and sends the screen where the order's
     * state needs it.
     */
    private PartnerManager.TripCallback tripStateListener = new PartnerManager.TripCallback() {
        @Override
        public void onPending() {
            Intent intent = new Intent(PedidoActivity.this, CanceladoActivity.class);
            intent.putExtra("cancelado", true);
            startActivity(intent);
            finish();
        }

        @Override
        public void onAccepted() {
            // Reloads every active order in the background. updateView and drawMarkers below run
            // right away with the current activeOrder, before this reload ends.
            PartnerManager.getInstance(PedidoActivity.this).loadActiveOrders(new PartnerManager.ActionCallback() {
                @Override
                public void onAction() {

                    // Tabs appear only when there is more than one active order. They are rebuilt
                    // only when the count changes: 2 orders and 0 tabs rebuilds to 2 tabs, but a
                    // later, different pair of orders keeps the old tabs.
                    if (PartnerManager.getInstance(PedidoActivity.this).activeOrders.size() > 1){

                        tabs.setVisibility(View.VISIBLE);

                        if ( PartnerManager.getInstance(PedidoActivity.this).activeOrders.size() !=  tabs.getTabCount()){

                            tabs.removeAllTabs();

                            for (Order order : PartnerManager.getInstance(PedidoActivity.this).activeOrders) {
                                TabLayout.Tab tab =  tabs.newTab();
                                tab.setText(order.friendlyId);
                                tab.setTag(order.id);
                                tabs.addTab(tab);
                            }

                        }
                    }else{
                        tabs.setVisibility(View.GONE);
                    }

                    if (tripManager.activeOrder.destinations.size() > 0) {
                        // This walks the list from the end to find the last destination no longer
                        // active (delivered or cancelled), then picks the one after it. It skips the
                        // last destination itself. With active flags [F, F, T, T], index 1 gives
                        // nextIndex 2. With [F, T, F, F], index 3 is skipped and index 2 gives
                        // nextIndex 3. If no destination matches, nextDestination keeps its earlier value.
                        for (int i = tripManager.activeOrder.destinations.size()-1; i >= 0 ; i--){
                            if (!tripManager.activeOrder.destinations.get(i).active) {
                                if (i != tripManager.activeOrder.destinations.size()-1) {
                                    nextDestination = tripManager.activeOrder.destinations.get(i + 1);
                                    nextIndex = i + 1;
                                    break;
                                }
                            }
                        }
                    }

                    // pushEnabled is set in onCreate and onPause and cleared here, so this
                    // automatic question appears at most once until the activity pauses again.
                    // nextDestination is a field and keeps its value from earlier calls.
                    if (tripManager.pushEnabled && nextDestination != null) {
                        tripManager.pushEnabled=false;
                        confirmNextDestination(nextIndex);
                    }
                }
            }, new PartnerManager.ErrorCallback() {
               @Override
               public void onError(String message) {}
            });

            updateView();
            drawMarkers();
        }

        @Override
        public void onRejected() {
            // Looks for a new pending order. If there is one, it is saved and the acceptance
            // screen opens in a fresh task. If there is none or the fetch fails, the splash screen
            // opens. This activity finishes on every path.
            PartnerManager manager = PartnerManager.getInstance(PedidoActivity.this);
            manager.fetchPendingOrder(new PartnerManager.OrderCallback() {
                @Override
                public void onOrder(PendingOrder order) {
                    if (order != null) {
                        order.save(getApplicationContext());
                        Intent intent = new Intent(PedidoActivity.this, AceptacionActivity.class);
                        // CLEAR_TASK only takes effect together with NEW_TASK. The two together
                        // empty the back stack, so Back cannot return to this order.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("push", true);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(PedidoActivity.this, SplashActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }, new PartnerManager.ErrorCallback() {
               @Override
               public void onError(String message) {
                    Intent intent = new Intent(PedidoActivity.this, SplashActivity.class);
                    startActivity(intent);
                    finish();
               }
            });
        }

    };

    /**
     * Used only as the success callback of cancelTrip.
     */
    private PartnerManager.ActionCallback finishListener = new PartnerManager.ActionCallback() {
        @Override
        public void onAction() {
            finish();
        }
    };

    private AddressListAdapter.AddressActionListener adapterListener = new AddressListAdapter.AddressActionListener() {
        @Override
        public void onSignClick(int position) {
        }

        @Override
        public void onTextsClick(int position) {}

        @Override
        public void onProblemClick(int position) {}

        // Stale positions throw inside the try and are ignored, just as in markerClickListener.
        @Override
        public void onPinClick(int position) {
            try {
                Destination destination = tripManager.activeOrder.destinations.get(position);
                openNavigation(destination);
            } catch (Exception ex) {}
        }

        // Asks about a destination directly, without the pushEnabled check that onAccepted makes.
        @Override
        public void onNextClick(int position) {
            confirmNextDestination(position);
        }
    };

    /**
     * Set by the reverse scan in onAccepted and read right after it. Neither is cleared between
     * calls.
     */
    Destination nextDestination = null;
    int nextIndex;

    String orderCode = "";
    String reference = "";
    /**
     * Holds the value sent as proof of delivery: the "dni" extra from the camera screen, or the
     * Base64 image when one was captured.
     */
    String dniOrSignature = "";
    /**
     * Set by a list item click or the door button, and read when the camera or signature screen
     * returns, so it must still point to the destination being signed.
     */
    int selectedIndex = 0;
    boolean selectionChanged = false;

    /**
     * Receives each step of the signing flow from the manager.
     */
    private PartnerManager.SignatureCallback deliveryListener = new PartnerManager.SignatureCallback() {
        @Override
        public void onRetry() {
            Intent intent = new Intent(PedidoActivity.this, CameraActivity.class);
            intent.putExtra("index", selectedIndex);
            startActivityForResult(intent, 1888);
        }

        @Override
        public void onFinished() {
            Intent intent = new Intent(PedidoActivity.this, FirmaActivity.class);
            intent.putExtra("delivered", tripManager.activeOrder.destinations.get(selectedIndex).delivered);
            intent.putExtra("index", selectedIndex);
            startActivityForResult(intent, 1880);
        }

        @Override
        public void onNext() {
            updateView();
            drawMarkers();
        }

        @Override
        public void onAllDone() {
            PartnerManager manager = PartnerManager.getInstance(PedidoActivity.this);
            manager.fetchPendingOrder(new PartnerManager.OrderCallback() {
                @Override
                public void onOrder(PendingOrder order) {
                    if (order != null) {
                        order.save(getApplicationContext());
                        Intent intent = new Intent(PedidoActivity.this, AceptacionActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("push", true);
                        startActivity(intent);
                        finish();
                    } else {
                        Bundle eventBundle = new Bundle();
                        analytics.logEvent("finalizacion_ok", eventBundle);
                        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }, new PartnerManager.ErrorCallback() {
                @Override
                public void onError(String message) {
                    Bundle eventBundle = new Bundle();
                    analytics.logEvent("finalizacion_ok", eventBundle);
                    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }
    };

    /**
     * Cancel disables its button, so every failure enables it again besides showing the message.
     */
    private PartnerManager.ErrorCallback errorListener = new PartnerManager.ErrorCallback() {
        @Override
        public void onError(String message) {
            Toast.makeText(PedidoActivity.this, message, Toast.LENGTH_SHORT).show();
            cancelButton.setEnabled(true);
        }
    };

    /**
     * The tag "BR" gives Portuguese; any other tag gives Spanish for that country, e.g. "MX" gives
     * es_MX. The change sets the JVM default and the base context's resources. Views inflated
     * before the call keep their text, and onCreate calls this after setContentView.
     */
    public void setLocale(String tag) {
        Locale locale;
        if(tag.equalsIgnoreCase("BR")) {
            locale = new Locale("pt", tag);
        }else {
            locale = new Locale("es", tag);
        }
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or signature screen leaves the delivery untouched.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        // Results marked as cancelled have already returned above, so data is expected here.
        switch (requestCode) {
            case 1880:
                // Se dispara luego de salir de FirmaActivity
                tripManager.checkActiveOrder(tripStateListener);
                break;
            case 1888:
                // Se dispara luego de salir de CameraActivity
                dniOrSignature = data.getExtras().getString("dni");
                if (tripManager.imageData != null) {
                    // Image bytes held by the manager take the place of the "dni" extra. They are
                    // then cleared so the next signature does not send them again. Base64.DEFAULT
                    // adds line breaks to long output.
                    dniOrSignature = Base64.encodeToString(tripManager.imageData, Base64.DEFAULT);
                    tripManager.imageData = null;
                }
                // Uses the selectedIndex and selectionChanged saved before the camera opened. The
                // result comes back to deliveryListener.
                tripManager.signDestination(orderCode, reference, dniOrSignature, "", selectedIndex, selectionChanged, deliveryListener, errorListener);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedido);

        addressList = findViewById(R.id.lst_address);
        AppInitializer.load(getApplication());
        addressList.setOnItemClickListener(itemClickListener);
        timeLabel = (TextView)findViewById(R.id.lbl_time);
        moneyLabel = (TextView)findViewById(R.id.lbl_money);
        cancelButton = findViewById(R.id.btn_cancel);
        doorButton = findViewById(R.id.btn_puerta);
        nextButton = findViewById(R.id.btn_next);
        pickupButton = findViewById(R.id.btn_pickup);

        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setVisibility(View.GONE);

        nextButton.setOnClickListener(nextClickListener);
        pickupButton.setOnClickListener(pickupClickListener);
        doorButton.setOnClickListener(doorClickListener);
        cancelButton.setOnClickListener(cancelClickListener);
        callButton = findViewById(R.id.btn_call);
        callButton.setOnClickListener(callClickListener);

        preferences = getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);
        // Sets the first_trip preference to true each time this screen is created.
        preferences.edit().putBoolean("first_trip", true).apply();

        findViewById(R.id.support).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Freshchat.showConversations(PedidoActivity.this, tripManager.chatOptions);
            }
        });

        findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(PedidoActivity.this, FastScanActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.checkpackage).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(PedidoActivity.this, CheckScanActivity.class);
                startActivity(intent);
            }
        });

        analytics = FirebaseAnalytics.getInstance(this);

        tripManager = PartnerManager.getInstance(this);
        tripManager.updateChatProperties();

        // Allows the one automatic next-destination question in onAccepted during this visit.
        tripManager.pushEnabled = true;

        // Request code 1 must match the case in onRequestPermissionsResult. Only the fine location
        // result is checked there.
        requestLocationPermissions(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
        }, 1);

        tabs.addOnTabSelectedListener(tabListener);

        Resources resources = this.getResources();
        // The tenant URL from the API config chooses the country locale. Any tenant not listed
        // falls back to the Argentina tag.
        switch (ApiService.getInstance(getApplicationContext()).config.tenantUrl) {
            case "https://ar.courier.example":
                if (!(resources.getConfiguration().locale.getLanguage().equalsIgnoreCase("es-AR"))) {
                    setLocale("AR");
                }
                break;
            case "https://mx.courier.example":
                if (!(resources.getConfiguration().locale.getLanguage().equalsIgnoreCase("es-MX"))) {
                    setLocale("MX");
                }
                break;
            case "https://br.courier.example":
                if (!(resources.getConfiguration().locale.getLanguage().equalsIgnoreCase("pt-BR"))) {
                    setLocale("BR");
                }
                break;
            case "https://uy.courier.example":
                if (!(resources.getConfiguration().locale.getLanguage().equalsIgnoreCase("es-UY"))) {
                    setLocale("UY");
                }
                break;
            case "https://co.courier.example":
                if (!(resources.getConfiguration().locale.getLanguage().equalsIgnoreCase("es-CO"))) {
                    setLocale("CO");
                }
                break;
            default:
                if (!(resources.getConfiguration().locale.getLanguage().equalsIgnoreCase("es-AR"))) {
                    setLocale("AR");
                }
                break;
        }
        findViewById(R.id.btn_navi).setVisibility(View.VISIBLE);
        // Opens the navigation screen and finishes this one, so Back does not return here.
        findViewById(R.id.btn_navi).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(PedidoActivity.this, NavigationActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // With an active order and the navigationScreen preference set, the navigation screen
        // opens directly. Calling finish inside onCreate skips onStart and onResume, so no order
        // check or map request runs for this instance.
        if (tripManager.activeOrder != null && preferences.getBoolean("navigationScreen", false)) {
            startActivity(new Intent(this, NavigationActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null && pendingTask != null) {
            handler.removeCallbacks(pendingTask);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dropping the map stops late load callbacks from drawing on a paused screen. onResume
        // asks for the map again.
        map = null;
        if (handler != null && pendingTask != null) {
            handler.removeCallbacks(pendingTask);
        }
        handler = null;
        pendingTask = null;
        // Set again so the next-destination question can appear after the next resume.
        tripManager.pushEnabled = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Only the first result, fine location, decides. An empty array means the request
                // was interrupted, and then the tracker is not started.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startService(new Intent(this, TrackerService.class));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check runs asynchronously. The updateView below uses whatever activeOrder the
        // manager holds now, and the listener refreshes again when the answer arrives.
        tripManager.checkActiveOrder(tripStateListener);

        handler = new Handler();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map is requested on every resume because onPause cleared it. Markers are drawn once
        // it has loaded.
        mapFragment.getMapAsync(mapReadyCallback);

        updateView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (handler != null && pendingTask != null) {
            handler.removeCallbacks(pendingTask);
        }
    }

    /**
     * Asks the partner to confirm heading to the destination at position. If any destination is
     * already being delivered, nothing is shown. Only a destination whose state is "Pendiente"
     * (any letter case) gets the question. Either button checks the order state again, and that
     * check can reach onAccepted. The automatic question does not repeat there, because
     * pushEnabled is already false.
     */
    public void confirmNextDestination(int position) {

        //Tomar un solo destino si ya hay uno en proceso.
        for (final Destination entrega :tripManager.activeOrder.destinations ) {
            if (entrega.state.equalsIgnoreCase("En proceso de entrega")){
                Log.i("pedido", "Hay uno en proceso de entrega, no se muestra dialog");
                return;
            }
        }

        if (tripManager.activeOrder.destinations.size() > 0) {
            // position comes from the adapter or from nextIndex, which the reverse scan only sets
            // to an index below the list size.
            if (tripManager.activeOrder.destinations.get(position).state.equalsIgnoreCase("Pendiente")) {
                String urlMx = "https://mx.delivery.example";
                ApiService.getInstance(getApplicationContext()).config.tenantUrl.equalsIgnoreCase(urlMx);
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("¿Te diriges al próximo destino?")
                        .setMessage("El siguiente destino en tu recorrido es la calle  " + tripManager.activeOrder.destinations.get(position).name + ".\n" + "\n" + "¿Estás en camino a esta dirección?")
                        .setPositiveButton("En camino", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The chosen destination's id is sent as the next stop. Success
                                // dismisses the dialog and checks the order again. Failure only
                                // dismisses it, with no message.
                                tripManager.setNextDestination(tripManager.activeOrder.destinations.get(position).id, new PartnerManager.ResultCallback<JSONObject>() {
                                    @Override
                                    public void onResult(JSONObject response) {
                                        dialogInterface.dismiss();
                                        tripManager.checkActiveOrder(tripStateListener);
                                    }
                                }, new PartnerManager.ErrorCallback() {
                                    @Override
                                    public void onError(String errMessage) {
                                        dialogInterface.dismiss();
                                    }
                                });
                            }
                        })
                        .setNegativeButton("Despues", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                tripManager.checkActiveOrder(tripStateListener);
                            }
                        })
                        .show();
            }
        }
    }
}
