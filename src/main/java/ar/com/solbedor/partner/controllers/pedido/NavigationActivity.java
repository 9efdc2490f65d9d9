/*
 * Displays a courier's route as Google Map markers and a bottom-sheet address list, with a switch
 * that narrows both to the destinations still marked active. onResume asks PartnerManager for the
 * route, and orderStateCallback then refreshes the totals, rebuilds the list through
 * refreshOrderList, redraws markers through refreshMap and may ask which stop is next. The first
 * full-list redraw starts one Glide download per destination index into markerIcons. When
 * iconLoadCount reaches the destination count, the map is redrawn on the UI thread and the switch
 * is re-enabled from preferences. List actions arrive through itemListener, and signing continues
 * through navigationCallbacks, which may open FirmaActivity or CameraActivity for a result.
 */
package ar.com.solbedor.partner.controllers.pedido;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.controllers.SplashActivity;
import ar.com.solbedor.partner.controllers.mercadolibre.FastScanActivity;
import ar.com.solbedor.partner.model.AppInitializer;
import ar.com.solbedor.partner.model.Destination;
import ar.com.solbedor.partner.model.Navigation;
import ar.com.solbedor.partner.model.PendingOrder;
import ar.com.solbedor.partner.api.ApiService;
import ar.com.solbedor.partner.api.PartnerManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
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
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * List positions, marker tags and selected indices refer either to pendingOrders or to
 * repository.routeData.destinations, depending on routeMode. pendingOrders is filled with the same
 * Destination objects as the full list, so the callbacks below translate a pending position to a
 * full-list index with contains and indexOf.
 */
public class NavigationActivity extends AppCompatActivity
{

    List<PendingOrder> list = new ArrayList<>();

    LinearLayout bottomSheetView;

    private ListView orderListView;

    private TextView drawerToggle;

    private GoogleMap map;
    Switch activeSwitch;
    /**
     * Mirrors activeSwitch. When true, adapter positions and marker tags index pendingOrders; when
     * false, they index the full destination list.
     */
    public boolean routeMode;

    /**
     * Subset of the route's destinations with active set, in full-list order. It is rebuilt in
     * refreshOrderList.
     */
    ArrayList<Destination> pendingOrders = new ArrayList<>();

    private FirebaseAnalytics analytics;

    private PartnerManager repository;
    /**
     * Set by onNextClick just before showNextStopDialog, so that the index is read as a
     * pendingOrders position. Only that method clears it, and only after a successful mapping.
     */
    public boolean fromListTap;

    private BottomSheetBehavior bottomSheet;

    SharedPreferences prefs;
    /**
     * Position as delivered by the adapter, so it is a pendingOrders position in route mode.
     * repository.selectedIndex receives the translated full-list index where one is found.
     */
    int selectedIndex = 0;

    private TextView totalLabel;

    boolean deliveredFlag;

    /**
     * Sent as the "destinoId" extra to ArbolActivity, FirmaActivity and CameraActivity.
     */
    String selectedOrderId = "";

    /**
     * Set by a problem click and then passed to signDestination once a photo result arrives.
     */
    boolean selectionChanged = false;

    /**
     * Starts true so the first full-list refreshMap launches the icon downloads. refreshMap sets
     * it again while markerIcons has fewer entries than destinations, and clears it when it starts
     * the download thread.
     */
    boolean needsRedraw = true;
    /**
     * Lets the first camera-idle event after a full-list redraw expand the sheet, once for each
     * activity instance.
     */
    boolean sheetAutoExpand = true;

    /**
     * The first onTextsClick after a collapse centres on the destination itself; later ones add
     * the 400 px offset. The sheet callback resets it on collapse.
     */
    boolean firstCameraMove = true;

    /**
     * Keyed by full-list destination index, not by pendingOrders position. loadMarkerImage fills
     * it and both branches of refreshMap read it.
     */
    HashMap<Integer, BitmapDescriptor> markerIcons = new HashMap<>();

    /**
     * Receives row actions from AddressListAdapter; each position indexes whichever list that
     * adapter was given.
     */
    private AddressListAdapter.AddressActionListener itemListener = new AddressListAdapter.AddressActionListener()
    {

        @Override
        public void onProblemClick(int position)
        {

            selectedIndex = position;
            // selectedOrderId is read from the list the position indexes: pendingOrders in route
            // mode, the full list otherwise.
            selectedOrderId = (routeMode ? pendingOrders : repository.routeData.destinations).get(position).id;
            selectionChanged = true;
            // This is first the raw adapter position; in route mode the block below replaces it
            // with the full-list index when the destination is found there.
            repository.selectedIndex = position;

            if (routeMode)
            {
                // If the pending destination is not found, position stays a pendingOrders position
                // and is still used on the full list below.
                if (repository.routeData.destinations.contains(pendingOrders.get(selectedIndex)))
                {
                    position = repository.routeData.destinations.indexOf(pendingOrders.get(selectedIndex));
                    repository.selectedIndex = position;
                }

            }

            final Destination dest = repository.routeData.destinations.get(position);

            // Without a problem question the click does nothing beyond recording the selection.
            if (dest.problemQuestion != null)
            {
                Intent intent = new Intent(NavigationActivity.this, ArbolActivity.class);
                intent.putExtra("pregunta", dest.problemQuestion);

                // "destino" carries selectedIndex, which in route mode is the pendingOrders
                // position and not the translated index.
                intent.putExtra("destino", selectedIndex);
                intent.putExtra("destinoId", selectedOrderId);
                intent.putExtra("isNavigation", true);

                startActivity(intent);
            }

        }

        @Override
        public void onSignClick(int position)
        {
            // Unlike onProblemClick, selectedOrderId is read here after the translation, from the
            // full-list destination.
            selectedIndex = position;
            repository.selectedIndex = position;

            if (routeMode)
            {
                if (repository.routeData.destinations.contains(pendingOrders.get(selectedIndex)))
                {
                    position = repository.routeData.destinations.indexOf(pendingOrders.get(selectedIndex));
                    repository.selectedIndex = position;
                }
            }

            Destination dest = repository.routeData.destinations.get(position);
            selectedOrderId = dest.id;

            // Stored so that onFinished can pass it to FirmaActivity as the "delivered" extra.
            delivered = dest.delivered;

            if (dest.signQuestion != null)
            {
                Intent intent = new Intent(NavigationActivity.this, ArbolActivity.class);
                intent.putExtra("pregunta", dest.signQuestion);
                intent.putExtra("destino", selectedIndex);
                intent.putExtra("destinoId", selectedOrderId);
                intent.putExtra("isNavigation", true);

                startActivity(intent);

            }
            else
            {
                // With no sign question the destination is signed straight away. The repository
                // answers through navigationCallbacks (onNext, onFinished, onAllDone or onRetry),
                // or through errorCallback, which shows a toast.
                repository.signItemWithFlag(9999, true, navigationCallbacks, errorCallback);
            }
        }

        @Override
        public void onPinClick(int position)
        {

            // Any exception is swallowed, including an out-of-range position or startActivity
            // finding no app for the geo intent.
            try
            {
                Destination dest;
                if (routeMode)
                {
                    dest = pendingOrders.get(position);
                }
                else
                {
                    dest = repository.routeData.destinations.get(position);
                }

                navigateTo(dest);
            }
            catch (Exception ex)
            {

            }

        }

        // Centres the camera on the tapped row's destination at zoom 15. It does nothing before
        // the map is ready.
        @Override
        public void onTextsClick(int position)
        {

            CameraUpdate update;
            Point currentPosition;

            if (map == null)
            {
                return;
            }

            if (routeMode)
            {
                currentPosition = map.getProjection().toScreenLocation(new LatLng(pendingOrders.get(position).latitude, pendingOrders.get(position).longitude));

            }
            else
            {

                currentPosition = map.getProjection().toScreenLocation(new LatLng(repository.routeData.destinations.get(position).latitude,
                        repository.routeData.destinations.get(position).longitude));
            }

            // Moving the screen point 400 px down puts the camera centre below the destination, so
            // the destination ends up above the centre and clear of the sheet. Example: a
            // destination drawn at (500, 300) gives a centre taken from (500, 700). The offset is
            // turned into a map position at the current zoom, before zoom 15 applies.
            if (!firstCameraMove) currentPosition.set(currentPosition.x, currentPosition.y + 400);
            update = CameraUpdateFactory.newLatLngZoom(map.getProjection().fromScreenLocation(currentPosition), 15);

            map.animateCamera(update);
            firstCameraMove = false;


        }

        @Override
        public void onNextClick(int position)
        {
            // Must be set before the call, because showNextStopDialog reads it to decide whether
            // position is a pendingOrders index.
            fromListTap = true;
            showNextStopDialog(position);
            Log.i("navtrace", "En camino");
        }
    };

    private OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback()
    {


        @Override
        public void onMapReady(GoogleMap googleMap)
        {
            // Stores the map and registers marker clicks. The first refreshMap waits for
            // onMapLoaded, which comes once the map has finished loading.
            map = googleMap;
            map.setOnMarkerClickListener(markerClickListener);

            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
            {
                @Override
                public void onMapLoaded()
                {
                    refreshMap();
                }
            });

        }
    };


    /**
     * A marker's tag is its index in the list that was drawn: a pendingOrders position in route
     * mode, a full-list index otherwise. The partner marker has no tag and is ignored.
     */
    GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener()

    {
        @Override
        public boolean onMarkerClick(Marker marker)
        {

            if (marker.getTag() == null)
            {
                return false;
            }

            try
            {
                // Unboxes the Integer tag. A bad index or a failing navigation intent is swallowed
                // by the catch.
                int index = (int) marker.getTag();

                final Destination dest = (routeMode ? pendingOrders : repository.routeData.destinations).get(index);

                navigateTo(dest);
            }
            catch (Exception ex)
            {
            }

            // Returning false keeps the map's default marker behaviour of showing the info window
            // and moving the camera.
            return false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result is ignored, so neither the sign call nor the reload runs.
        if (resultCode == RESULT_CANCELED) {

        }
        else
        {
            // REQUEST_PHOTO comes from CameraActivity, started from onRetry, and
            // REQUEST_SIGNATURE from FirmaActivity, started from onFinished.
            switch (requestCode) {

                case REQUEST_PHOTO:
                    // The "dni" extra is used unless repository.imageData holds bytes, in which
                    // case their Base64 text replaces it. imageData is cleared so the same image
                    // is not sent twice.
                    receiverDni = data.getExtras().getString("dni");
                    String id = data.getExtras().getString("destinoId");

                    if (repository.imageData != null) {
                        receiverDni = Base64.encodeToString(repository.imageData, Base64.DEFAULT);
                        repository.imageData = null;
                    }
                    // The outcome again goes to navigationCallbacks, so a further retry or
                    // signature step can follow.
                    repository.signDestination(courierId, routeId, receiverDni,"", 9999, selectionChanged, navigationCallbacks, errorCallback);

                    break;
                case REQUEST_SIGNATURE:
                    // After the signature screen the route is reloaded; the answer goes through
                    // orderStateCallback and redraws the list and map.
                    repository.loadRoute(orderStateCallback);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back leaves the screen only when getState() equals STATE_COLLAPSED. In that case it clears
        // navigationScreen and opens PedidoActivity; otherwise STATE_COLLAPSED is passed to setState and
        // the screen stays.
        if (bottomSheet.getState() ==  BottomSheetBehavior.STATE_COLLAPSED)
        {
            // Clearing "navigationScreen" records that this screen is no longer open, as
            // onRejected does.
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("navigationScreen", false);
            ed.apply();
            startActivity(new Intent(this, PedidoActivity.class));
            this.finish();

        }
        else
        {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

    }

    /**
     * Full-list index of the destination named in the next-stop dialog. The positive button reads
     * it when clicked, so a later showNextStopDialog call made before the click changes which
     * destination is sent.
     */
    int dialogIndex = 0;
    /**
     * Binds the views and the repository, restores the saved Navigation, and draws the list at
     * once when a route response is already held. It then marks the screen as open in preferences
     * and wires the drawer, switch, sheet and menu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        // Resets the download counter so this instance's first round of icon loads starts from
        // zero.
        iconLoadCount = 0;

        bottomSheetView = (LinearLayout)findViewById(R.id.bottom_sheet);
        bottomSheet = BottomSheetBehavior.from(bottomSheetView);

        orderListView = (ListView)findViewById(R.id.lst_address);

        orderListView.setNestedScrollingEnabled(true);

        drawerToggle = (TextView)findViewById(R.id.navi_tab_drawer);
        activeSwitch = (Switch)findViewById(R.id.navi_switch_active);
        orderListView.setDividerHeight(2);
        AppInitializer.load(this.getApplication());

        totalLabel = (TextView)findViewById(R.id.lbl_money);


        analytics = FirebaseAnalytics.getInstance(this);


        repository = PartnerManager.getInstance(this);

        try
        {
            // A failed restore is ignored; the list is drawn here only if routeData already has a
            // response.
            Navigation.restore(this);
        }
        catch (Exception ex)
        {

        }



        if (repository.routeData.response != null) {

            refreshOrderList();

        }

        drawerToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                {

                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

                }
                else
                {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }

            }
        });

        // prefs is assigned here, after the early refreshOrderList. onBackPressed, the switch
        // listener and onRejected all use it, and loadMarkerImage checks it for null.
        prefs = getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("navigationScreen", true);
        ed.apply();

        activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Updated before any drawing, because the adapter, the count label and refreshMap
                // all read routeMode.
                routeMode = isChecked;

                // If map is still null, switching on takes the else branch: the pending list is
                // shown, and refreshMap returns at once.
                if (isChecked && map != null)
                {

                    // The pending-only adapter, so item positions become pendingOrders positions.
                    AddressListAdapter adapter = new AddressListAdapter(NavigationActivity.this, R.id.lst_address, pendingOrders, routeMode, repository);
                    adapter.setListener(itemListener);
                    orderListView.setAdapter(adapter);

                    TextView countText = (TextView)findViewById(R.id.lbl_count);
                    countText.setText("Pendientes: " + pendingOrders.size());

                    // Clears every marker, the partner marker included; it is added again below.
                    map.clear();


                    // markerIndex is the pendingOrders position and becomes the tag, which
                    // markerClickListener reads from pendingOrders in route mode.
                    int markerIndex = 0;
                    for (Destination dest : pendingOrders)
                    {
                        if (dest.active)
                        {
                            // foreignIndex is the full-list index that keys markerIcons. Example:
                            // with destinations d0 to d3 and pendingOrders [d1, d3], d3 gets tag 1
                            // and icon markerIcons[3]. A destination whose icon has not arrived
                            // yet gets no marker.
                            int foreignIndex = markerIndex;

                            if (repository.routeData.destinations.contains(dest))
                            {
                                foreignIndex = repository.routeData.destinations.indexOf(dest);
                            }

                            Log.i("foreignIndex: ", " " + foreignIndex);
                            Log.i("markers2 size", " " + markerIcons.size());
                            if (markerIcons.containsKey(foreignIndex))
                            {
                                map.addMarker(
                                        new MarkerOptions()
                                                .position(new LatLng(dest.latitude, dest.longitude))
                                                .title("Destino")
                                                .icon(markerIcons.get(foreignIndex))
                                ).setTag(markerIndex);

                            }
                        }
                        markerIndex++;
                    }

                    Marker marker = map.addMarker(
                            new MarkerOptions()
                                    .position(new LatLng(repository.partnerProfile.latitude, repository.partnerProfile.longitude))
                                    .title("Moto")
                                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.mipos))
                    );

                    markers.add(marker);
                    boundsBuilder.include(marker.getPosition());
                    boundsBuilder.build();

                    // Centres 40 px left of and 420 px below the partner position at zoom 12, so
                    // the partner appears above the expanded sheet.
                    Point currentPosition = map.getProjection().toScreenLocation(new LatLng(repository.partnerProfile.latitude, repository.partnerProfile.longitude));
                    currentPosition.set(currentPosition.x - 40, currentPosition.y + 420);

                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(map.getProjection().fromScreenLocation(currentPosition), 12);
                    map.animateCamera(update);




                    // Persisted so that the switch can be restored once all icon downloads
                    // complete.
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putBoolean("navigationIsActive", routeMode);
                    ed.apply();


                }
                else
                {
                    // Reached when the switch turns off, and also when it turns on before the map
                    // exists.
                    AddressListAdapter adapter = new AddressListAdapter(NavigationActivity.this, R.id.lst_address, routeMode ? pendingOrders : repository.routeData.destinations, routeMode, repository);
                    adapter.setListener(itemListener);

                    orderListView.setAdapter(adapter);

                    TextView countText = (TextView)findViewById(R.id.lbl_count);

                    // The total is always written first and then replaced by the pending count in
                    // route mode.
                    countText.setText("Total: " + repository.routeData.destinations.size());

                    if (routeMode)
                    {
                        countText = (TextView)findViewById(R.id.lbl_count);

                        countText.setText("Pendientes: " + pendingOrders.size());
                    }
                    // When the switch turns off, refreshMap draws the full list and may start icon
                    // loading.
                    refreshMap();

                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putBoolean("navigationIsActive", routeMode);
                    ed.apply();
                }
            }
        });


        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
        {
            @Override
            public void onStateChanged(View view, int newState)
            {

                switch (newState)
                {
                    case BottomSheetBehavior.STATE_COLLAPSED:


                        // The next row tap after a collapse centres without the offset.
                        firstCameraMove = true;
                        drawerToggle.setText(getResources().getString(R.string.icon_chevron_up));

                        // Before the map is ready there is no camera to move.
                        if (map != null)
                        {
                            Point currentPosition = map.getProjection().toScreenLocation(new LatLng(repository.partnerProfile.latitude, repository.partnerProfile.longitude));
                            currentPosition.set(currentPosition.x, currentPosition.y);
                            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(map.getProjection().fromScreenLocation(currentPosition), 12);
                            map.animateCamera(update);
                        }
                        // Collapsing the sheet turns route mode off. setChecked only calls the
                        // listener when the state actually changes, so an already unchecked switch
                        // stays quiet.
                        activeSwitch.setChecked(false);



                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:

                        drawerToggle.setText(getResources().getString(R.string.icon_chevron_down));
                        if (map != null)
                        {
                            Point currentPosition = map.getProjection().toScreenLocation(new LatLng(repository.partnerProfile.latitude, repository.partnerProfile.longitude));
                            // The same offset as when the switch turns on, but the camera only
                            // moves when the route has more than four destinations.
                            currentPosition.set(currentPosition.x - 40, currentPosition.y + 400);

                            if (repository.routeData.destinations.size() > 4)
                            {
                                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(map.getProjection().fromScreenLocation(currentPosition), 12);
                                map.animateCamera(update);
                            }
                        }

                        TextView countText = (TextView)findViewById(R.id.lbl_count);

                        countText.setText("Total: " + repository.routeData.destinations.size());

                        if (routeMode)
                        {
                            countText = (TextView)findViewById(R.id.lbl_count);

                            countText.setText("Pendientes: " + pendingOrders.size());
                        }

                        break;
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset)
            {

            }
        });


        // The order of these two calls fixes menu positions 0 and 1, which menuItemClickListener
        // switches on.
        if (menuItems.size() < 1)
        {
            addMenuItem("f029", "Escanear etiquetas");
            addMenuItem("f590", "Soporte");
        }

        View menuButton = findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPopupMenu(v);
            }
        });

        repository.updateChatProperties();



    }

    @Override
    protected void onDestroy()
    {
        // Resets the shared selection so that whoever reads repository.selectedIndex next does not
        // get this screen's choice.
        repository.selectedIndex = 0;

        super.onDestroy();
    }

    boolean delivered = false;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume reloads the route, and the reply arrives in orderStateCallback.
        repository.loadRoute(orderStateCallback);


        // getMapAsync runs mapReadyCallback again on each resume, which registers the listeners
        // and the map-loaded callback anew.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(mapReadyCallback);

        // Shows the held route at once, before the reload answers.
        if (repository.routeData.response != null) {

            refreshOrderList();

        }
    }


    private void refreshOrderList()
    {

        // Navigation.save runs on every list refresh, before pendingOrders is rebuilt.
        Navigation.save(this);

        ArrayList<Destination> orders = repository.routeData.destinations;

        // pendingOrders is rebuilt in full-list order and keeps only destinations with active
        // set.
        pendingOrders.clear();

        for (Destination dest : orders)
        {
            if (dest.active)
            {
                pendingOrders.add(dest);
            }
        }
        AddressListAdapter adapter;
        // In route mode the adapter gets pendingOrders and the count shows pending entries;
        // otherwise it gets the full list, and the count label is left as it was.
        if(routeMode)
        {
            TextView countText = (TextView)findViewById(R.id.lbl_count);

            countText.setText("Pendientes: " + pendingOrders.size());
            adapter = new AddressListAdapter(this, R.id.lst_address, pendingOrders, routeMode, repository);
            adapter.setListener(itemListener);
            orderListView.setAdapter(adapter);
        }
        else
        {
            adapter = new AddressListAdapter(this, R.id.lst_address, orders, routeMode, repository);
            adapter.setListener(itemListener);

            orderListView.setAdapter(adapter);
        }

        if (repository.activeOrder.index >= orders.size())
        {

        }

    }

    /**
     * Redraws all markers from the current route. In route mode it draws only pending destinations
     * whose icon exists and leaves the camera alone. Otherwise it draws every destination, fits
     * the camera to them and the partner, and starts icon downloads when needsRedraw is set.
     */
    private void refreshMap()
    {
        if (map == null)
        {
            return;
        }

        // Markers are cleared before the route null check, so a null route leaves the map empty.
        map.clear();


        final Navigation navigation = repository.routeData;

        if (navigation == null)
        {
            return;
        }

        final ArrayList<Destination> orders = navigation.destinations;

        // markers is emptied so that its positions line up with markerIndex in the loop below, one
        // entry per destination in list order. markers.get(repeatedIndex) relies on this.
        markers.clear();
        boundsBuilder = new LatLngBounds.Builder();
        //refreshing existing markers
        int actualIndex = 0;
        if (routeMode)
        {
            for (Destination dest : pendingOrders)
            {
                if (dest.active)
                {
                    int foreignIndex = actualIndex;

                    if (repository.routeData.destinations.contains(dest))
                    {
                        foreignIndex = repository.routeData.destinations.indexOf(dest);
                    }

                    if (markerIcons.containsKey(foreignIndex))
                    {

                        Marker marker = map.addMarker(
                                new MarkerOptions()
                                        .position(new LatLng(dest.latitude, dest.longitude))
                                        .title("Destino")
                                        .icon(markerIcons.get(foreignIndex))
                        );

                        marker.setTag(actualIndex);
                    }


                }
                actualIndex++;
            }
            // This return skips the needsRedraw block, so icon downloads start only from the
            // full-list branch.
            return;
        }
        else
        {
            int markerIndex = 0;
            for (Destination dest : orders)
            {
                // Until markerIcons has an entry for each destination, every marker uses the
                // default pin and needsRedraw is raised. Example: with five destinations and three
                // icons in hand, all five get the default pin; once there are five entries, each
                // marker uses markerIcons.get(markerIndex).
                if (markerIcons.size() < orders.size())
                {
                    needsRedraw = true;

                    Marker marker = map.addMarker(
                            new MarkerOptions()
                                    .position(new LatLng(dest.latitude, dest.longitude))
                                    .title("Destino")
                                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pinb))
                    );

                    marker.setTag(markerIndex);
                    markers.add(marker);
                    boundsBuilder.include(marker.getPosition());

                }
                else
                {

                    Marker marker = map.addMarker(
                            new MarkerOptions()
                                    .position(new LatLng(dest.latitude, dest.longitude))
                                    .title("Destino")
                                    .icon(markerIcons.get(markerIndex))
                    );

                    marker.setTag(markerIndex);
                    markers.add(marker);
                    boundsBuilder.include(marker.getPosition());
                }

                // Since dest is itself in orders, the first exact coordinate match is normally
                // dest's own position or an earlier one, so markers.get(repeatedIndex) already
                // exists. Example: if destinations 0 and 2 share a point, then at markerIndex 2
                // both marker 0 and marker 2 are changed.
                int repeatedIndex = indexOfOrder(dest, orders);

                // Markers sharing the same coordinates are rotated apart so both stay visible
                if (markerIndex != repeatedIndex)
                {
                    markers.get(repeatedIndex).setRotation(30f);
                    markers.get(markerIndex).setRotation(-30f);
                }

                markerIndex++;
            }

            try
            {
                // The partner marker is added last, so markers holds the destinations in list
                // order followed by the partner.
                Marker marker = map.addMarker(
                        new MarkerOptions()
                                .position(new LatLng(repository.partnerProfile.latitude, repository.partnerProfile.longitude))
                                .title("Moto")
                                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.mipos))
                );

                markers.add(marker);
                boundsBuilder.include(marker.getPosition());
                // boundsBuilder is renewed at the top of refreshMap, so the bounds cover this
                // call's destinations and partner position. The catch also covers newLatLngBounds
                // failing before the map has been laid out.
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100);

                map.animateCamera(update);

                // This replaces any earlier idle listener. Only the first idle while
                // sheetAutoExpand is true expands the sheet.
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener()
                {
                    @Override
                    public void onCameraIdle()
                    {
                        if (sheetAutoExpand)
                        {
                            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                            sheetAutoExpand = false;
                        }

                    }
                });
                // With the sheet already open, a second animation shifts the view so that the
                // partner sits above the sheet.
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED)
                {

                    Point currentPosition = map.getProjection().toScreenLocation(new LatLng(repository.partnerProfile.latitude, repository.partnerProfile.longitude));

                    currentPosition.set(currentPosition.x - 30, currentPosition.y + 400);
                    map.animateCamera(CameraUpdateFactory.newLatLng(map.getProjection().fromScreenLocation(currentPosition)));

                }

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }

        if (needsRedraw)
        {
            // The counter and the flag are reset before the thread starts, so this round counts
            // from zero and a later refreshMap does not start another round unless markerIcons
            // comes up short again.
            iconLoadCount = 0;
            needsRedraw = false;

            Thread t = new Thread() {

                public void run() {

                    int markerIndex = 0;
                    for (Destination dest : orders)
                    {

                        // The thread only starts one request per destination index. Each load
                        // puts its icon in markerIcons under that index as it completes.
                        loadMarkerImage(markerIndex);
                        markerIndex++;
                    }
                    //Al terminar de leer iconos debo refrescar el marker y hay que hacer el run
                    //solo para poder operar sobre el hilo de la aplicacion.
                }

            };

            t.start();
        }


    }

    /**
     * Returns the first index whose latitude and longitude equal dest's exactly, using double ==.
     * Example: for points A, B, A and dest taken at index 2, the result is 0. If nothing matches,
     * it returns destinations.size().
     */
    private int indexOfOrder(Destination dest, List<Destination> destinations)
    {
        int index = 0;
        for (Destination destination : destinations)
        {
            if (destination.latitude == dest.latitude && destination.longitude == dest.longitude)
            {
                return index;
            }

            index++;
        }

        return index;
    }

    /**
     * Requests the icon for one full-list index through Glide. Success and failure both end in
     * onResourceReady, which stores the icon, counts the completion and redraws once every
     * destination has one.
     */
    private void loadMarkerImage(final int position)
    {
        try
        {

            // Glide is tied to this activity, and submit() runs the request without a view target.
            RequestBuilder reqBuilder = Glide.with(this).asBitmap();

            reqBuilder.load("https://cdn.example/access/" + position + ".png");

            reqBuilder.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    Log.i("navtrace", "load failed");
                    // A failed download counts like the others, with the default pin as its icon.
                    return onResourceReady(BitmapFactory.decodeResource(getResources(), R.mipmap.pinb), model, target, DataSource.LOCAL, isFirstResource);
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    // Recreates the map if it is null, so put never runs on a null field.
                    if (markerIcons == null)
                    {
                        markerIcons = new HashMap<>();
                    }

                    // Destinations no longer pending get the local grey pin, scaled to 65x90,
                    // instead of the downloaded image. Pending ones use the download scaled to
                    // 75x100.
                    if (!repository.routeData.destinations.get(position).active)
                    {
                        Bitmap greyPin = BitmapFactory.decodeResource(getResources(), R.mipmap.pin_gris);

                        Bitmap markerImage = Bitmap.createScaledBitmap(greyPin, 65, 90, false);

                        markerIcons.put(position, BitmapDescriptorFactory.fromBitmap(markerImage));
                    }
                    else
                    {
                        Bitmap markerImage = Bitmap.createScaledBitmap(resource, 75, 100, false);

                        markerIcons.put(position, BitmapDescriptorFactory.fromBitmap(markerImage));
                    }

                    // Completions are counted without regard to which index finished, so the total
                    // must reach the current destination count before the redraw happens.
                    iconLoadCount++;
                    // Every load of the round reaches this check, failed ones through onLoadFailed.
                    // With five destinations the condition holds once the fifth has completed.
                    if (iconLoadCount >= repository.routeData.destinations.size())
                    {

                        //Aqui termine el dowload de imagenes.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                Log.i("navtrace", "runthread");
                                // By now markerIcons holds an entry for every index, so refreshMap
                                // draws the custom icons and does not raise needsRedraw or start
                                // another round.
                                map.clear();
                                refreshMap();
                                iconLoadCount = 0;
                            }
                        });

                        if (prefs != null)
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // The switch is enabled and set from the saved
                                    // "navigationIsActive" value. setChecked fires the listener
                                    // when the value changes, which redraws the pending markers in
                                    // route mode.
                                    activeSwitch.setEnabled(true);
                                    activeSwitch.setChecked(prefs.getBoolean("navigationIsActive", false));
                                }
                            });
                        }
                    }

                    // Returning false lets Glide go on to deliver the result normally.
                    return false;
                }



            });

            reqBuilder.submit();

        }
        catch (Exception ex)
        {
            // A request that throws before being submitted is still counted, so the total can
            // still reach the destination count.
            iconLoadCount++;
            ex.printStackTrace();
        }

    }

    /**
     * Filled only by the full-list branch of refreshMap, in destination order with the partner
     * marker last; the rotation code in that branch indexes it by destination position.
     */
    ArrayList<Marker> markers;
    int iconLoadCount;

    LatLngBounds.Builder boundsBuilder;

    {
        // The instance initializer gives the marker list and the bounds builder their first values
        // before onCreate runs.
        markers = new ArrayList<>();
        boundsBuilder = new LatLngBounds.Builder();
    }


    /**
     * Asks whether the courier is heading to a destination. No dialog appears while any
     * destination's status is "En proceso de entrega". In route mode with fromListTap set,
     * index is a pendingOrders position that is mapped to the full list, and the flag is cleared.
     * In route mode without the flag, dialogIndex keeps its previous value.
     */
    public void showNextStopDialog(final int index)
    {

        Log.i("navtrace", "Askin");
        // Compares each state with equalsIgnoreCase. A single destination in delivery is enough to
        // suppress the dialog.
        for (final Destination dest : repository.routeData.destinations)
        {


            if (dest.state.equalsIgnoreCase("En proceso de entrega"))
            {
                Log.i("navtrace", "Hay uno en proceso de entrega, no se muestra dialog");

                return;
            }
        }

        // dialogIndex keeps its previous value only in route mode with the flag set, when the
        // pendingOrders entry is not found in the full list; fromListTap then also stays set.
        if (routeMode && fromListTap)
        {
            if (repository.routeData.destinations.contains(pendingOrders.get(index)))
            {
                dialogIndex = repository.routeData.destinations.indexOf(pendingOrders.get(index));

                fromListTap = false;

            }
        }
        else
        {
            // Reached whenever routeMode or fromListTap is false, including in route mode without
            // the flag, so index is taken directly as a full-list index.
            dialogIndex = index;
        }

        if (ApiService.getInstance(getApplicationContext()).config.tenantUrl.equalsIgnoreCase("https://partner.mx.example"))
        {

        }
        else
        {

        }

        Log.i("navtrace", "Askin2");

        // The dialog cannot be dismissed by tapping outside, so the courier must pick one of its
        // two buttons.
        AlertDialog dial = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("¿Te diriges al próximo destino?")
                .setMessage("El destino seleccionado en el recorrido es la calle  " + repository.routeData.destinations.get(dialogIndex).name + ".\n\n¿Estás en camino a esta dirección?")
                .setPositiveButton("En camino", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {

                        // dialogIndex is read at the moment of the click. On success the route is
                        // reloaded, which through onAccepted can bring up the dialog again.
                        repository.setNextDestination(repository.routeData.destinations.get(dialogIndex).id, new PartnerManager.ResultCallback<JSONObject>() {
                            @Override
                            public void onResult(JSONObject response) {
                                dialog.dismiss();
                                repository.loadRoute(orderStateCallback);
                            }
                        }, new PartnerManager.ErrorCallback() {
                            @Override
                            public void onError(String message) {
                                // On error the dialog just closes, with no message shown.
                                dialog.dismiss();
                            }
                        });


                    }
                })
                .setNegativeButton("Despues", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                })

                .show();


    }

    PartnerManager.SignatureCallback navigationCallbacks = new PartnerManager.SignatureCallback() {

        @Override
        public void onNext()
        {
            // The list is rebuilt before the map, so pendingOrders is current when refreshMap
            // draws in route mode.
            refreshOrderList();

            refreshMap();

        }

        @Override
        public void onFinished()
        {
            // In route mode the "index" extra is present only when the pending destination is
            // found in the full list.
            Intent intent = new Intent(NavigationActivity.this, FirmaActivity.class);

            if (routeMode)
            {
                if (repository.routeData.destinations.contains(pendingOrders.get(selectedIndex)))
                {
                    int index = repository.routeData.destinations.indexOf(pendingOrders.get(selectedIndex));
                    repository.selectedIndex = index;
                    intent.putExtra("index", index);
                }
            }
            else
            {
                intent.putExtra("index", selectedIndex);
            }

            intent.putExtra("delivered", delivered);

            intent.putExtra("isNavigation", true);
            intent.putExtra("destinoId", selectedOrderId);

            // The REQUEST_SIGNATURE result makes onActivityResult reload the route.
            startActivityForResult(intent, REQUEST_SIGNATURE);

            if (routeMode)
            {
                deliveredFlag = true;
            }

        }

        @Override
        public void onAllDone()
        {

            // If the server has another pending order, it is saved and AceptacionActivity opens in
            // a fresh task that replaces this one. With no order, or on error, an analytics event
            // is logged and the app's launch activity starts in a fresh task.
            PartnerManager.getInstance(NavigationActivity.this).fetchPendingOrder(new PartnerManager.OrderCallback()
            {
                @Override
                public void onOrder(PendingOrder order)
                {
                    if (order != null)
                    {
                        order.save(getApplicationContext());
                        Intent intent = new Intent(NavigationActivity.this, AceptacionActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("push", true);
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        // Aquí sigue tu lógica después de confirmar que no tiene pedido pendiente
                        Bundle params = new Bundle();

                        analytics.logEvent("finalizacion_ok", params);

                        Intent myIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(myIntent);
                    }
                }
            }, new PartnerManager.ErrorCallback()
            {
                @Override
                public void onError(String message)
                {
                    // En caso de error, igual continuás con tu lógica
                    Bundle params = new Bundle();

                    analytics.logEvent("finalizacion_ok", params);

                    Intent myIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myIntent);
                }
            });
        }

        @Override
        public void onRetry() {
            // "index" is selectedIndex, which in route mode is the pendingOrders position. The
            // REQUEST_PHOTO result is handled in onActivityResult.
            Intent intent = new Intent(NavigationActivity.this, CameraActivity.class);
            intent.putExtra("index", selectedIndex);
            intent.putExtra("destinoId", selectedOrderId);
            intent.putExtra("isNavigation", true);
            startActivityForResult(intent, REQUEST_PHOTO);
        }
    };

    PartnerManager.ErrorCallback errorCallback = new PartnerManager.ErrorCallback() {
        @Override
        public void onError(String message) {
            // Every repository error on this screen is shown as a short toast of the message text.
            Toast.makeText(NavigationActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Passed to signDestination when a photo result arrives.
     */
    String courierId = "";
    String routeId = "";

    /**
     * Holds the "dni" extra or the Base64 image text built in onActivityResult, for the
     * signDestination call.
     */
    String receiverDni = "";

    /**
     * Request codes for FirmaActivity and CameraActivity, read back in onActivityResult.
     */
    static final int REQUEST_SIGNATURE = 1880;
    static final int REQUEST_PHOTO = 1888;

    PartnerManager.TripCallback orderStateCallback = new PartnerManager.TripCallback()
    {

        @Override
        public void onAccepted()
        {
            // The amount label appears only when partnerImport is present, and the distance label
            // only when both values are.
            if (repository.routeData.partnerImport != null)
            {
                totalLabel.setVisibility(View.VISIBLE);
                totalLabel.setText("$" + repository.routeData.partnerImport);
                if (repository.routeData.totalDistance != null)
                {
                    TextView timeLabel = (TextView)findViewById(R.id.lbl_time_navi);

                    timeLabel.setVisibility(View.VISIBLE);
                    timeLabel.setText(repository.routeData.totalDistance);
                }
            }

            // The list is rebuilt before the map, as in onNext.
            refreshOrderList();
            refreshMap();

            int eventIndex = 0;

            // Finds the first destination in full-list order whose state is "Pendiente" or "En
            // camino" and offers it as the next stop. The break means at most one dialog opens for
            // each reload.
            for (Destination dest : repository.routeData.destinations)
            {
                if (dest.state.equalsIgnoreCase("Pendiente") || dest.state.equalsIgnoreCase("En camino"))
                {
                    showNextStopDialog(eventIndex);

                    break;
                }
                eventIndex++;
            }

        }

        @Override
        public void onRejected()
        {
            // A rejected route clears the open-screen flag and returns to SplashActivity.
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("navigationScreen", false);
            ed.apply();
            Intent myIntent = new Intent(NavigationActivity.this, SplashActivity.class);
            startActivity(myIntent);
            finish();
        }

        @Override
        public void onPending()
        {
            // This callback opens CanceladoActivity with "cancelado" set and closes this screen.
            Intent myIntent = new Intent(NavigationActivity.this, CanceladoActivity.class);
            myIntent.putExtra("cancelado", true);
            startActivity(myIntent);
            finish();
        }
    };

    /**
     * A new popup is built on every menu press; the click listener dismisses whichever one was
     * built last.
     */
    private ListPopupWindow popupMenu = null;
    private List<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();
    AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {


            // Positions follow the order of the addMenuItem calls in onCreate: 0 opens the label
            // scanner, 1 opens Freshchat conversations.
            switch (position)
            {
                case 0:
                    Intent myIntent = new Intent(NavigationActivity.this, FastScanActivity.class);
                    startActivity(myIntent);
                    popupMenu.dismiss();
                    break;
                case 1:

                    Freshchat.showConversations(NavigationActivity.this, repository.chatOptions);
                    popupMenu.dismiss();
                    break;
            }
        }
    };

    private void showPopupMenu(View v)
    {
        popupMenu = new ListPopupWindow(this);
        // The "icon" key fills text0 and the "description" key fills text1 in each row.
        SimpleAdapter adapter = new SimpleAdapter(this, menuItems, R.layout.popup_menu_row, new String[] {"icon", "description"}, new int[] {R.id.text0, R.id.text1});
        popupMenu.setAnchorView(v);
        popupMenu.setAdapter(adapter);
        popupMenu.setWidth(500);
        popupMenu.setOnItemClickListener(menuItemClickListener);
        popupMenu.show();
    }

    private void addMenuItem(String iconCodePoint, String description)
    {
        HashMap<String, Object> item = new HashMap<String, Object>();
        // Parses a hex code point and stores it as a string. For example, "f029" gives 0xF029
        // (61481), a single char. The keys "icon" and "description" must match the from-array in
        // showPopupMenu.
        int i = Integer.parseInt(iconCodePoint, 16);
        item.put("icon", new String(Character.toChars(i)));
        item.put("description", description);
        menuItems.add(item);
    }

    /**
     * Hands the coordinates to any app that handles geo URIs. Example: latitude -34.6 and
     * longitude -58.4 give "geo:00?q=-34.6,-58.4". Both callers wrap this in try/catch, so a
     * device with no such app does nothing.
     */
    private void navigateTo(Destination destination)
    {
        String uri = "geo:00?q=" + destination.latitude + "," + destination.longitude;
        Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(navigationIntent);
    }

}
