/*
 * Shows and edits the partner profile held in the shared PartnerManager instance, which this
 * fragment reads and writes directly. onResume and pull-to-refresh call loadProfile, and
 * successCallback then fills the views through populateFields and returns the screen to read-only
 * mode. A toolbar item switches to edit mode, where EditTexts replace the matching TextViews.
 * saveProfile then validates the input, copies it into the shared profile and syncs it through the
 * same callbacks. Vehicle choices go through a multi-choice dialog over two index-aligned arrays,
 * and the screen also offers a cash-advance request and a referral-code copy.
 */
package ar.com.solbedor.partner.controllers.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookSdk;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.ApiService;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.model.Partner;
import ar.com.solbedor.partner.model.ProfileItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProfileFragment extends Fragment {

    /**
     * Read-only display views filled by populateFields. In edit mode, the six of them that have an
     * EditText counterpart below are hidden and the EditText is shown instead.
     */
    TextView starsText;
    TextView ordersText;
    TextView nameText;
    TextView emailText;
    TextView birthdayText;
    TextView cbuText;
    TextView accountNumberLabel;
    TextView cuitText;
    TextView cuitLabel;
    TextView phoneText;
    TextView bankText;
    TextView mpMailText;
    TextView vehiclesText;
    ScrollView scrollView;

    /**
     * Edit fields that enableEditing swaps in for the matching TextViews. saveProfile reads their
     * text back into the shared profile, so whatever they hold is what gets synced.
     */
    EditText cbuEdit;
    EditText cuitEdit;
    EditText phoneEdit;
    EditText bankEdit;
    EditText birthdayEdit;
    EditText mpMailEdit;

    /**
     * Two pairs of choices: savings or current account maps to bankIsCc, and monotributo or MP
     * maps to payByMp. On save, only the second radio of each pair is read.
     */
    RadioButton mpRadio;
    RadioButton monotributoRadio;
    RadioButton savingsRadio;
    RadioButton currentAccountRadio;

    CheckBox deliveryCheckBox;
    CheckBox libretaCheckBox;


    /**
     * saveButton's visibility also serves as the edit-mode flag that menuListener checks.
     */
    Button saveButton;
    Button advanceButton;


    SwipeRefreshLayout refreshLayout;

    ImageView profileImage;
    ListView vehicleList;
    /**
     * Backing list for vehicleAdapter. populateFields clears it and refills it with the profile's
     * others (when present), followed by its vehicles.
     */
    ArrayList<ProfileItem> vehicles;


    //hardcodeo los vehiculos
    boolean[] vehicleSelected = {false,false,false,false,false,false};
    /**
     * Copy of vehicleSelected taken each time the vehicle dialog opens. OK compares against it to
     * find changed entries, and Cancel restores from it. It stays null until the dialog first
     * opens.
     */
    boolean[] selectedBackup = null ;

    /**
     * Labels for the multi-choice dialog and for vehiclesText, indexed in step with
     * vehicleSelected. The six defaults hold only until populateFields sees more than one server
     * vehicle and rebuilds both arrays from it. For example, three server vehicles give three
     * labels and three flags.
     */
    String[] vehicleTypes = {
            "Auto 3ptas","Auto 4ptas" ,"Auto 5ptas" ,
            "Camioneta Urbana (Ecosport, HRV, Tucson,etc.)\n" ,
            "Utilitario Chico (Partner, Berlingo, Kangoo, etc.)\n","" +
            "Utilitario Grande (Master, Sprinter, Boxer, F100)\n"};

    /**
     * Stays null until populateFields builds it, so the editing paths and the OK handler check it
     * before use.
     */
    ProfileListAdapter vehicleAdapter;
    PartnerManager dataManager;
    /**
     * Base64 text of a picked image, set in onActivityResult. While it is non-null, saveProfile
     * puts it on the profile and asks the sync to include the photo.
     */
    String photoBase64;
    TextView referralText;
    /**
     * Request code that onActivityResult matches to recognise a photo result; results with other
     * codes are ignored.
     */
    public int photoRequestCode = 55684;

    /**
     * Attaches an empty arguments bundle, so the fragment carries no arguments and reads all its
     * data from PartnerManager.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Copies the shared profile into both the display views and the edit fields, then rebuilds the
     * vehicle list and its dialog arrays from the server data.
     */
    private void populateFields() {

        Partner p = PartnerManager.getInstance(getActivity()).partnerProfile;
        ordersText.setText(String.valueOf(p.orders));
        // One decimal place, for example 4.66 shows as "4.7/5"; the decimal separator follows the
        // default locale.
        starsText.setText(String.format("%.1f/5",p.stars));
        nameText.setText(p.name);
        emailText.setText(p.email);
        birthdayText.setText(p.birthday);
        phoneText.setText(p.phone);
        cuitText.setText(p.cuit);
        cbuText.setText(p.cbu);
        bankText.setText(p.bank);
        mpMailText.setText(p.mpEmail);

        // The edit fields are loaded too, so entering edit mode starts from the current values and
        // not from earlier typing.
        birthdayEdit.setText(p.birthday);
        phoneEdit.setText(p.phone);
        cuitEdit.setText(p.cuit);
        cbuEdit.setText(p.cbu);
        bankEdit.setText(p.bank);
        mpMailEdit.setText(p.mpEmail);

        // Each pair is set from one boolean, so exactly one radio of the pair ends up checked.
        savingsRadio.setChecked(!p.bankIsCc);
        currentAccountRadio.setChecked(p.bankIsCc);
        monotributoRadio.setChecked(!p.payByMp);
        mpRadio.setChecked(p.payByMp);
        deliveryCheckBox.setChecked(p.deliveryBox);
        libretaCheckBox.setChecked(p.libreta);

        referralText.setText(p.referral);

        List<String> vehiclesAux = new ArrayList<>();

        // The vehicle section is rebuilt only when the server sends more than one vehicle. With
        // zero or one, the list, labels and flags keep whatever they held before.
        if(p.vehicles.size()>1){

            vehicleSelected = null;
            vehicleTypes = null;

              // Clearing first keeps repeated loads from appending the same items again.
              vehicles.clear();

            if(p.others != null){

                vehicles.addAll(p.others);

            }
            vehicles.addAll(p.vehicles);
            // A new adapter is built on every load, and the edit state is re-applied to it
            // afterwards by disableEditing or enableEditing.
            vehicleAdapter = new ProfileListAdapter(this.getContext(),vehicles);
           this.vehicleList.setAdapter(vehicleAdapter);
            vehicleAdapter.notifyDataSetChanged();

            // Labels and flags come from the same list in the same order. Index i therefore means
            // the same vehicle here and in partnerProfile.vehicles, which the dialog's OK handler
            // relies on.
            vehicleTypes = new String[p.vehicles.size()];

                for(int x = 0; x < p.vehicles.size(); x++){
                    vehicleTypes[x]= p.vehicles.get(x).name;
                }
            for(int x = 0; x < p.vehicles.size(); x++){
                vehiclesAux.add(p.vehicles.get(x).code);

            }

            vehicleSelected = new boolean[p.vehicles.size()];

            for(int x = 0; x < p.vehicles.size(); x++){
                vehicleSelected[x]= p.vehicles.get(x).value;
            }

            vehiclesText.setText("");

            // Lists the selected labels one per line, prefixed by "-". For example, flags
            // [true,false,true] over labels A, B, C give "-A\n-C\n".
            for (int i = 0; i < vehicleSelected.length; i++) {
                if (vehicleSelected[i]) {
                    vehiclesText.setText(vehiclesText.getText() +  "-"
                            + vehicleTypes[i] + "\n");
                }
            }

            // With nothing selected, a hint is shown and hintShown is set, so that enableEditing
            // can replace the hint text.
            if(vehiclesText.getText().equals("")){
                vehiclesText.setText("Pulse el lapiz, para editar el perfil y agregar vehiculos");
                hintShown = true;
            }
        }
    }

    /**
     * Shared by loadProfile and syncPartnerData, so a finished load and a finished save both end
     * in the same refreshed, read-only screen.
     */
    PartnerManager.ActionCallback successCallback = new PartnerManager.ActionCallback() {
        @Override
        public void onAction() {
            // A reply can come after the screen was left; there is nothing to show then.
            if (getActivity() == null) return;
            refreshLayout.setRefreshing(false);
            scrollView.fullScroll(View.FOCUS_UP);
            // Populating before disableEditing means the TextViews it reveals already hold the
            // fresh server values.
            populateFields();
            disableEditing();
        }
    };

    /**
     * The server message is not shown; any failure produces the same fixed toast and returns the
     * screen to read-only mode.
     */
    PartnerManager.ErrorCallback errorCallback = new PartnerManager.ErrorCallback() {
        @Override
        public void onError(String msg) {
            if (getActivity() == null) return;
            refreshLayout.setRefreshing(false);
            Toast.makeText(getActivity(), "error de conexi\u00f3n", Toast.LENGTH_LONG).show();
            // After a failed save, the shared profile still holds the values saveProfile copied
            // into it, while the TextViews keep their earlier text.
            disableEditing();
        }
    };

    /**
     * Validates the edit fields, copies every editable value into the shared profile and starts
     * the sync. A failed check shows a toast and sends nothing, so the user stays in edit mode.
     */
    private void saveProfile() {

        Partner p = PartnerManager.getInstance(getActivity()).partnerProfile;

        // Empty input passes; otherwise at least 8 characters are needed. For example, "1234567"
        // (7 characters) is rejected and "12345678" is accepted.
        if ((phoneEdit.getText().length() > 0) && phoneEdit.getText().length() < 8) {
            Toast.makeText(getContext(), "El numero de telefono no es un formato correcto, minimo 8 numeros", Toast.LENGTH_LONG).show();
            return;
        }

        // The CUIT length check runs only for this base URL. An empty value passes, and otherwise
        // only 11 digits pass.
        if("https://ar.courier.example".equals(PartnerManager.getInstance(getContext()).serverConfig.tenantUrl)){
            if((cuitEdit.getText().length() > 0) && cuitEdit.getText().length() != 11){
                Toast.makeText(getContext(), "El CUIT deben ser 11 numeros", Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The spinner is turned off only by successCallback or errorCallback.
        refreshLayout.setRefreshing(true);
        boolean updatePhoto = false;
        // Once set, photoBase64 is not cleared here, so later saves set the same photo and request
        // a photo update again.
        if(photoBase64 != null){
            dataManager.partnerProfile.photo = photoBase64;
            updatePhoto = true;
        }
        // Every field is overwritten from its edit field, including ones the user did not touch.
        // Vehicle flags are not set here; the dialog's OK handler already wrote them onto the
        // profile's items.
        PartnerManager.getInstance(getActivity()).partnerProfile.phone = phoneEdit.getText().toString();
        PartnerManager.getInstance(getActivity()).partnerProfile.cuit = cuitEdit.getText().toString();
        PartnerManager.getInstance(getActivity()).partnerProfile.cbu = cbuEdit.getText().toString();
        PartnerManager.getInstance(getActivity()).partnerProfile.bank = bankEdit.getText().toString();
        PartnerManager.getInstance(getActivity()).partnerProfile.birthday= birthdayEdit.getText().toString();
        PartnerManager.getInstance(getActivity()).partnerProfile.bankIsCc = currentAccountRadio.isChecked();
        PartnerManager.getInstance(getActivity()).partnerProfile.mpEmail = mpMailEdit.getText().toString();
        PartnerManager.getInstance(getActivity()).partnerProfile.payByMp = mpRadio.isChecked();
        PartnerManager.getInstance(getActivity()).partnerProfile.deliveryBox = deliveryCheckBox.isChecked();
        PartnerManager.getInstance(getActivity()).partnerProfile.libreta = libretaCheckBox.isChecked();
        PartnerManager.getInstance(getActivity()).syncPartnerData(successCallback,errorCallback,updatePhoto);
    }

    /**
     * Switches to edit mode: the EditTexts, save button and choice controls become usable and the
     * vehicle list becomes editable.
     */
    public void enableEditing(){


        cuitText.setVisibility(View.GONE);
        phoneText.setVisibility(View.GONE);
        cbuText.setVisibility(View.GONE);
        bankText.setVisibility(View.GONE);
        birthdayText.setVisibility(View.GONE);
        mpMailText.setVisibility(View.GONE);

        cbuEdit.setVisibility(View.VISIBLE);
        cuitEdit.setVisibility(View.VISIBLE);
        phoneEdit.setVisibility(View.VISIBLE);
        bankEdit.setVisibility(View.VISIBLE);
        birthdayEdit.setVisibility(View.VISIBLE);
        mpMailEdit.setVisibility(View.VISIBLE);

        saveButton.setVisibility(View.VISIBLE);


        savingsRadio.setEnabled(true);
        currentAccountRadio.setEnabled(true);
        mpRadio.setEnabled(true);
        monotributoRadio.setEnabled(true);
        deliveryCheckBox.setEnabled(true);
        libretaCheckBox.setEnabled(true);

        // A disabled view does not fire its click listener, so enabling vehiclesText is what lets
        // a tap open the vehicle dialog.
        vehiclesText.setEnabled(true);
        vehiclesText.setTextColor(Color.WHITE);
        // The "no vehicles" hint is replaced by a short placeholder so it does not read as a
        // selection.
        if(hintShown){
            vehiclesText.setText("---");
            hintShown = false;
        }


        vehicleList.setAlpha(1f);
        vehicleList.setClickable(true);
        vehicleList.setFocusable(true);
        vehicleList.setEnabled(true);
        if(vehicleAdapter !=null){
            vehicleAdapter.setEditable(true);
            vehicleAdapter.notifyDataSetChanged();

        }

        // A pull would call loadProfile, and its success repopulates the fields and leaves edit
        // mode, which would drop the values being typed. Refresh stays off until disableEditing.
        refreshLayout.setEnabled(false);
    }

    /**
     * Reverses enableEditing: the TextViews come back, the choice controls and vehiclesText stop
     * accepting input (so the dialog can't open), and the list is greyed out.
     */
    public void disableEditing(){

        cuitText.setVisibility(View.VISIBLE);
        phoneText.setVisibility(View.VISIBLE);
        cbuText.setVisibility(View.VISIBLE);
        bankText.setVisibility(View.VISIBLE);
        birthdayText.setVisibility(View.VISIBLE);
        mpMailText.setVisibility(View.VISIBLE);

        cbuEdit.setVisibility(View.GONE);
        cuitEdit.setVisibility(View.GONE);
        phoneEdit.setVisibility(View.GONE);
        bankEdit.setVisibility(View.GONE);
        birthdayEdit.setVisibility(View.GONE);
        mpMailEdit.setVisibility(View.GONE);

        saveButton.setVisibility(View.GONE);


        savingsRadio.setEnabled(false);
        currentAccountRadio.setEnabled(false);
        mpRadio.setEnabled(false);
        monotributoRadio.setEnabled(false);
        deliveryCheckBox.setEnabled(false);
        libretaCheckBox.setEnabled(false);
        vehiclesText.setEnabled(false);
        vehiclesText.setTextColor(Color.GRAY);

        vehicleList.setEnabled(false);
        vehicleList.setAlpha(.7f);
        vehicleList.setClickable(false);
        vehicleList.setFocusable(false);
        vehicleList.setEnabled(false);

        if(vehicleAdapter != null){
            vehicleAdapter.setEditable(false);
            vehicleAdapter.notifyDataSetChanged();
        }

        // Pull-to-refresh is allowed again only outside edit mode.
        refreshLayout.setEnabled(true);
    }

    /**
     * Reloads the profile; successCallback repopulates the screen and errorCallback stops the
     * spinner.
     */
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            PartnerManager.getInstance(getActivity()).loadProfile(successCallback, errorCallback);
            refreshLayout.setRefreshing(true);
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
             saveProfile();
        }
    };

    /**
     * Asks for confirmation before requesting an advance; "No" does nothing.
     */
    private View.OnClickListener advanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage("Estas seguro que deseas pedir un adelanto");
            alert.setTitle("Pedir Adelanto");
            alert.setPositiveButton("Pedir", requestAdvanceListener);
            alert.setNegativeButton("No", cancelListener);
            alert.create();
            alert.show();
        }
    };

    DialogInterface.OnClickListener requestAdvanceListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The server's reply text is shown as-is in a dialog. On failure nothing is shown at
            // all.
            PartnerManager.getInstance(getContext()).requestAdvance(new PartnerManager.ResponseCallback() {
                @Override
                public void onResponse(String message) {
                    // The reply may arrive after the fragment has left its activity; without an
                    // activity there is nothing to build the dialog on.
                    if (getActivity() == null) return;
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setMessage(message);
                    alert.setPositiveButton("OK", null);
                    alert.create();
                    alert.show();
                }
            }, new PartnerManager.ErrorCallback() {
                @Override
                public void onError(String msg) {
                   //no hago nada, si hay error listo para no mostrar nada en el dialogo cuando falla al pedir el adelanto
                }
            });
        }
    };

    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            //no hago nada al cancelar el adelanto
        }
    };

    /**
     * The QR item opens QrActivity. Any other item toggles edit mode, using the save button's
     * visibility as the current state.
     */
    public Toolbar.OnMenuItemClickListener menuListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if(item.getItemId() == R.id.btn_qr){
                Intent qrIntent = new Intent(getContext(),QrActivity.class);
                startActivity(qrIntent);
            }
            else{
                // While editing, leaving asks first. "Si" runs saveProfile, which exits edit mode
                // only when its checks pass and the sync returns. "No" calls disableEditing
                // without reloading, so the TextViews keep their old values while the unsaved text
                // stays in the hidden EditTexts.
                if (saveButton.getVisibility() == View.VISIBLE) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setMessage("Quiere guardar los datos?");
                    alert.setTitle("Courier");
                    alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            saveProfile();

                        }
                    });
                    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            disableEditing();
                        }
                    });
                    alert.create();
                    alert.show();

                } else {
                    enableEditing();
                }
            }
            // Reports the item as not handled.
            return false;
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The picked image bytes are read from dataManager.imageData and not from the result Intent.
     * Only a RESULT_OK with photoRequestCode and non-null bytes triggers an upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK) {
            // imageData is nulled after use so that a later result can't upload the same bytes
            // twice.
            if (requestCode == photoRequestCode) {
                if(dataManager.imageData != null) {
                    Log.i("Courier","img");
                    photoBase64 = Base64.encodeToString(dataManager.imageData, Base64.DEFAULT);
                    dataManager.imageData = null;
                    // If saveProfile's checks fail, photoBase64 stays set and goes out with the
                    // next save that passes.
                    saveProfile();
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.profile_fragment, container, false);

        // Kept in a field for the photo hand-off and the vehicle OK handler; elsewhere the code
        // calls getInstance again.
        dataManager = PartnerManager.getInstance(getActivity());

        profileImage = rootView.findViewById(R.id.img_profile);
        ImageView profileBorder = rootView.findViewById(R.id.img_border);

        starsText = rootView.findViewById(R.id.txt_stars);
        ordersText = rootView.findViewById(R.id.txt_orders);
        nameText = rootView.findViewById(R.id.txt_name);
        emailText = rootView.findViewById(R.id.txt_email);
        birthdayText = rootView.findViewById(R.id.txt_birthday);
        cbuText = rootView.findViewById(R.id.txt_cbu);
        accountNumberLabel = rootView.findViewById(R.id.txt_cbu2);
        cuitText = rootView.findViewById(R.id.txt_cuit);
        cuitLabel = rootView.findViewById(R.id.profile_cuit_lbl);
        phoneText = rootView.findViewById(R.id.txt_phone);
        bankText = rootView.findViewById(R.id.txt_bank);
        savingsRadio = rootView.findViewById(R.id.rbtn_bank1);
        currentAccountRadio = rootView.findViewById(R.id.rbtn_bank2);
        mpMailText = rootView.findViewById(R.id.txt_mp_mail);

        cbuEdit = rootView.findViewById(R.id.edt_cbu);
        cuitEdit = rootView.findViewById(R.id.edt_cuit);
        phoneEdit = rootView.findViewById(R.id.edt_phone);
        bankEdit = rootView.findViewById(R.id.edt_bank);
        birthdayEdit = rootView.findViewById(R.id.edt_birthday);
        mpMailEdit = rootView.findViewById(R.id.edt_mp_mail);

        monotributoRadio = rootView.findViewById(R.id.rbtn_monotributo);
        mpRadio = rootView.findViewById(R.id.rbtn_mp);

        deliveryCheckBox = rootView.findViewById(R.id.cbx_delivery_box);
        libretaCheckBox = rootView.findViewById(R.id.profile_check_libreta);

        saveButton = rootView.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(saveClickListener);

        advanceButton = rootView.findViewById(R.id.btn_advance);
        advanceButton.setOnClickListener(advanceClickListener);


        refreshLayout = rootView.findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        scrollView = rootView.findViewById(R.id.profile_fragment_scrollv);

        referralText = rootView.findViewById(R.id.txt_referral);

        // The tenant base URL decides field behaviour here. This instance reads it from
        // ApiService's config, while saveProfile reads it from PartnerManager's serverConfig.
        if(ApiService.getInstance(getContext()).config.tenantUrl.equalsIgnoreCase("https://mx.courier.example")){
            //en Mx el CUIT admite texto
            cuitEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        if(ApiService.getInstance(getContext()).config.tenantUrl.equalsIgnoreCase("https://co.courier.example")){
            //asigno que el CUIT en Co es RUT y CBU es Numero de Cuenta
            accountNumberLabel.setText("Número de Cuenta: ");
            cuitLabel.setText("RUT: ");
        }



        //lista de vehiculos --------
        vehicles = new ArrayList<>();

        // Starts in the same greyed, non-interactive state that disableEditing sets.
        vehicleList = rootView.findViewById(R.id.profile_list);
        vehicleList.setAlpha(.7f);
        vehicleList.setClickable(false);
        vehicleList.setFocusable(false);
        vehicleList.setEnabled(false);

        vehiclesText = rootView.findViewById(R.id.profile_vehicles_txt);

        // Opens the vehicle choice dialog. It is reachable only while vehiclesText is enabled,
        // which is the case in edit mode.
        vehiclesText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The snapshot has to be taken before the dialog opens, because the dialog writes
                // each check straight into vehicleSelected.
                selectedBackup = Arrays.copyOf(vehicleSelected,vehicleSelected.length);



                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getContext(),R.style.AppCompatAlertDialogStyle);
                builder.setTitle("Elija el tipo de vehiculo");
                // The checked flags start from vehicleSelected, and toggling an item updates that
                // same array at the item's index.
                builder.setMultiChoiceItems(vehicleTypes, vehicleSelected,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which, boolean isChecked) {
                                // which es el subíndice del item
                                // isChecked es el valor booleano para saber si el item fue marcado o no



                                vehiclesText.setText("");

                                // Rebuilds the summary on every toggle, so it tracks the dialog
                                // live. Here each line is prefixed with " - ", while
                                // populateFields uses "-".
                                for (int i = 0; i < vehicleSelected.length; i++) {
                                    if (vehicleSelected[i]) {
                                        vehiclesText.setText(vehiclesText.getText() + " - "
                                                + vehicleTypes[i] + "\n");
                                    }
                                }
                            }

                        });
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            // OK keeps the in-place changes that the dialog already made to
                            // vehicleSelected. Once populateFields has mapped it to the server's
                            // vehicles, they take those changes, so the list and the save show them.
                            public void onClick(DialogInterface dialog, int id) {
                                if (vehicleAdapter != null) {
                                    List<ProfileItem> items = dataManager.partnerProfile.vehicles;
                                    // Only entries that differ from the snapshot are written, and
                                    // the loop stops at the shorter of the two lengths. For
                                    // example, snapshot [t,f,t] and current [t,t,t] set only item
                                    // 1 to true.
                                    for (int i = 0; i < vehicleSelected.length && i < items.size(); i++) {
                                        if (vehicleSelected[i] != selectedBackup[i]) items.get(i).value = vehicleSelected[i];
                                    }
                                    vehicleAdapter.notifyDataSetChanged();
                                }
                            }

                        });
                builder.setNegativeButton("Cancelar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel swaps in a fresh copy of the snapshot, which discards the
                                // dialog's in-place changes, and rebuilds the summary from it.
                                vehicleSelected = null;
                                vehicleSelected = Arrays.copyOf(selectedBackup,selectedBackup.length);

                                vehiclesText.setText("");

                                for (int i = 0; i < vehicleSelected.length; i++) {

                                    if (vehicleSelected[i]) {
                                        vehiclesText.setText(vehiclesText.getText() + " - "
                                                + vehicleTypes[i] + "\n");
                                    }
                                }

                            }

                        });
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });


        // Copies the referral code currently displayed to the clipboard as plain text.
        TextView referralCopy = rootView.findViewById(R.id.txt_referral_copy);
       referralCopy.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // The clipboard service and the toast use the application context obtained from
               // FacebookSdk, not the fragment's own context.
               ClipboardManager clipboard = (ClipboardManager) FacebookSdk.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
               ClipData clip = ClipData.newPlainText("text", referralText.getText().toString());
               clipboard.setPrimaryClip(clip);
               Toast.makeText(FacebookSdk.getApplicationContext(), "Codigo copiado!", Toast.LENGTH_SHORT).show();
           }
       });

        return rootView;
    }

    /**
     * Set when populateFields shows the "no vehicles" hint, and cleared when enableEditing
     * replaces it.
     */
    boolean hintShown = false;
    /**
     * Draws the stored photo and then reloads the profile on every resume, so the screen refreshes
     * whenever it comes back into view.
     */
    @Override
    public void onResume() {
        super.onResume();

        byte[] photoBytes = Base64.decode(PartnerManager.getInstance(getActivity()).partnerProfile.photo, Base64.DEFAULT);
        // If the bytes don't decode to an image, decodeByteArray returns null and the current
        // drawable is left in place.
        Bitmap photoBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
        if (photoBitmap != null) {
            RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(getResources(), photoBitmap);
            // The radius is half of the larger side, for example 150 for a 200×300 bitmap, which
            // rounds the image fully on its longer axis.
            roundDrawable.setCornerRadius(Math.max(photoBitmap.getWidth(), photoBitmap.getHeight()) / 2.0f);
            profileImage.setImageDrawable(roundDrawable);
        }
        // The spinner is set before the request so it shows until successCallback or errorCallback
        // turns it off.
        refreshLayout.setRefreshing(true);
        PartnerManager.getInstance(getActivity()).loadProfile(successCallback, errorCallback);

    }
}
