/*
 * Builds a batch of AddressStatus entries from scanned barcodes and shows them through
 * ScannedTagAdapter with a running count. After the user confirms, the whole list goes to
 * PartnerManager. A scan is added only if its text, ignoring backslashes, is not already listed; a
 * background fetchInfo then replaces the placeholder description. The tags list is rebuilt from
 * JSON in SharedPreferences in onResume and written back in onPause, so onResume must run before
 * any scan or button touches it. successCallback and errorCallback both close the progress dialog
 * and re-enable the start button; success also empties the stored batch and goes back to
 * MainActivity.
 */
package ar.com.solbedor.partner.controllers.mercadolibre;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.controllers.main.MainActivity;
import ar.com.solbedor.partner.model.AddressStatus;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Collects a batch of scanned labels, keeps the batch in preferences across pause and resume, and
 * sends the whole batch in one request. The crossdock extra picks both the preference key and the
 * endpoint: startCrossdock or startMercadoLibre.
 */
public class FastScanActivity extends Activity implements ZBarScannerView.ResultHandler {

    private ZBarScannerView scanner;
    MediaPlayer okSound;
    MediaPlayer errorSound;
    /**
     * Scanned labels in scan order. onResume replaces this with a new list object each time, so
     * any adapter built on the old list must be rebuilt, which onResume does.
     */
    ArrayList<AddressStatus> tags;
    ScannedTagAdapter adapter;
    private ListView listView;
    private TextView countLabel;
    ProgressDialog progressDialog;
    private Switch flashSwitch;
    /**
     * The entry most recently built in handleResult. A later scan can overwrite it before
     * fetchInfo answers, which is why the callback works on its own final copy.
     */
    AddressStatus currentTag = null;
    /**
     * Read from the crossdock intent extra in onCreate, before onResume needs it. It picks the
     * preference key, the send endpoint and the start button text.
     */
    private boolean crossdock = false;

    /**
     * Runs when the batch was accepted. The stored list for the current mode is reset to an empty
     * JSON array so a sent batch is not reloaded on the next resume.
     */
    PartnerManager.TextCallback successCallback = new PartnerManager.TextCallback() {
        @Override
        public void onText(String message) {
            try {

                SharedPreferences prefs = getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                if (crossdock)
                    editor.putString("SCANNED_TAGS_CROSSDOCK", "[]");
                else
                    editor.putString("SCANNED_TAGS", "[]");
                editor.apply();

            } catch (Exception ex) {}

            // Emptying the in-memory list also means the next onPause writes an empty array.
            tags.clear();
            progressDialog.dismiss();


            AlertDialog.Builder builder = new AlertDialog.Builder(FastScanActivity.this);
            builder.setMessage(message);
            builder.setTitle("Acmeship");


            // The alert cannot be dismissed by touching outside it; only Ok closes it, which
            // finishes this screen and starts MainActivity.
            builder.setCancelable(false);
            builder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {

                            FastScanActivity.this.finish();
                            Intent intent= new Intent(FastScanActivity.this,MainActivity.class);
                            startActivityForResult(intent, 0);
                        }
                    });
            builder.create();
            builder.show();

            // The button was disabled and shown in the disabled colour while sending. Both
            // callbacks restore it so another attempt is possible.
            findViewById(R.id.btn_start).setEnabled(true);
            ((Button) findViewById(R.id.btn_start)).setBackgroundColor(getResources().getColor(R.color.green_btn));

        }
    };
    /**
     * On failure tags is left untouched, so the same batch can be sent again.
     */
    PartnerManager.ErrorCallback errorCallback = new PartnerManager.ErrorCallback() {
        @Override
        public void onError(String error) {
            progressDialog.dismiss();
            Toast.makeText(FastScanActivity.this, error, Toast.LENGTH_LONG).show();
            findViewById(R.id.btn_start).setEnabled(true);
            ((Button) findViewById(R.id.btn_start)).setBackgroundColor(getResources().getColor(R.color.green_btn));

        }
    };


    @Override
    public synchronized void handleResult(me.dm7.barcodescanner.zbar.Result result) {
        try{
            String id = result.getContents();
            Log.i("ACMESHIPTag", id);
            if(!id.equals("")) {

                // A scan counts as a duplicate when it equals a listed tag after all backslashes
                // are removed from both. For example, stored a\b and scanned ab match. Duplicates
                // are skipped with no sound or toast, and scanning resumes.
                boolean valid = true;
                for(AddressStatus status: tags){
                    if(status.tag.replace("\\", "").equals(id.replace("\\", "")))
                        valid = false;
                }
                if(valid) {
                    // the scanned text is embedded as a JSON value; if that fails it is retried as a quoted string
                    try {
                        // On success the tag may be a JSONObject, a JSONArray, a Boolean,
                        // JSONObject.NULL or a String. For numbers it is the original text.
                        JSONObject tagJson = new JSONObject();
                        tagJson.put("description", "Etiqueta aceptada.");
                        tagJson.put("tag", parseTagValue(id));
                        currentTag = new AddressStatus(tagJson);
                    } catch (Exception e) {
                        e.printStackTrace();
                        JSONObject tagJson = new JSONObject();
                        // If this fallback also throws, the outer catch shows the send-error toast
                        // and resumes the preview.
                        tagJson.put("description", "Etiqueta aceptada.");
                        tagJson.put("tag", id);
                        currentTag = new AddressStatus(tagJson);
                    }


                    // The label appears at once with the placeholder description. The count and
                    // the sound confirm it before any server call.
                    tags.add(currentTag);
                    countLabel.setText(tags.size() + " etiquetas escaneadas");
                    okSound.start();

                    // A new adapter is set instead of notifying the old one; each adapter wraps
                    // the same tags list.
                    adapter = new ScannedTagAdapter(this, R.id.list, tags);
                    listView.setAdapter(adapter);
                    // resume scanning for the next label
                    scanner.resumeCameraPreview(this);
                    // Captured so the description lands on the entry this scan created, even if
                    // currentTag has moved on by the time fetchInfo answers.
                    final AddressStatus scanned = currentTag;
                    // fetchInfo receives the raw scanned text, not the parsed tag value.
                    PartnerManager.getInstance(this).fetchInfo(id, new PartnerManager.TextCallback() {
                        @Override
                        public void onText(String description) {
                            Log.i("acmeship", "upload");
                            // The entry is changed in place, and the list is then re-bound so the
                            // new text is drawn.
                            scanned.description = description;
                            adapter = new ScannedTagAdapter(FastScanActivity.this, R.id.list, tags);
                            listView.setAdapter(adapter);
                        }
                    }, new PartnerManager.ErrorCallback() {
                        @Override
                        public void onError(String error) {

                        }
                    });
                }
                else
                    scanner.resumeCameraPreview(this);

            }
            else
                scanner.resumeCameraPreview(this);
        }
        catch (Exception e){
            Toast.makeText(this, "Error al enviar la etiqueta", Toast.LENGTH_LONG).show();
            scanner.resumeCameraPreview(this);
        }
    }
    /**
     * Parses the whole scanned text as one JSON value, such as an object, and fails if anything
     * follows it. For example, {"id":5}x yields the object, then nextClean returns 'x', so this
     * throws and the caller keeps the raw text instead. nextClean returns 0 only at end of input.
     * A number gives back the text itself, so 0044 keeps its zeros.
     */
    private static Object parseTagValue(String text) throws JSONException {
        JSONTokener tokener = new JSONTokener(text);
        // Unquoted text such as ABC123 comes back as a String. true, false and null come back as
        // Boolean or JSONObject.NULL and are stored as those values.
        Object value = tokener.nextValue();
        if (tokener.nextClean() != 0)
            throw new JSONException("Unexpected content after tag value");
        return value instanceof Number ? text : value;
    }

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        scanner = new ZBarScannerView(this);

        // The scanner view is added into the layout's view container rather than replacing the
        // content. This lets the list, count and buttons share the screen.
        setContentView(R.layout.activity_fastscan);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.view);
        mainLayout.addView(scanner);
        // Restricts decoding to these nine formats.
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QRCODE);
        formats.add(BarcodeFormat.CODE128);
        formats.add(BarcodeFormat.PDF417);
        formats.add(BarcodeFormat.EAN13);
        formats.add(BarcodeFormat.CODE39);
        formats.add(BarcodeFormat.CODE93);
        formats.add(BarcodeFormat.CODABAR);
        formats.add(BarcodeFormat.UPCE);
        formats.add(BarcodeFormat.UPCA);
        scanner.setFormats(formats);
        okSound = MediaPlayer.create(this, R.raw.ok);
        errorSound = MediaPlayer.create(this, R.raw.no);

        listView = (ListView) findViewById(R.id.list);
        countLabel = (TextView) findViewById(R.id.cantidad);
        flashSwitch = (Switch) findViewById(R.id.scan_flash);
        crossdock = getIntent().getBooleanExtra("crossdock", false);

        // Clearing only empties the in-memory list. Preferences are overwritten with the empty
        // list at the next onPause.
        findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(FastScanActivity.this);
                builder.setMessage("Esto borrara la lista de etiquetas escaneadas");
                builder.setTitle("¿Esta seguro?");


                builder.setPositiveButton("Si",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                tags.clear();
                                countLabel.setText(tags.size() + " etiquetas escaneadas");
                                adapter = new ScannedTagAdapter(FastScanActivity.this, R.id.list, tags);
                                listView.setAdapter(adapter);
                            }
                        });

                builder.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                            }
                        });
                builder.create();
                builder.show();
            }
        });

        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(FastScanActivity.this);
                builder.setMessage("¿Ha escaneado la totalidad de las etiquetas?");
                builder.setTitle("");


                builder.setPositiveButton("Si",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {

                                // The progress dialog cannot be cancelled by the user; only
                                // successCallback or errorCallback dismisses it. Disabling the
                                // start button prevents a second send while the first is pending.
                                progressDialog = new ProgressDialog(FastScanActivity.this, R.style.AppCompatAlertDialogStyle);
                                progressDialog.setMessage("Enviando ruta...\nEspere por favor");
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                                findViewById(R.id.btn_start).setEnabled(false);
                                ((Button) findViewById(R.id.btn_start)).setBackgroundColor(getResources().getColor(R.color.green_btn_disabled));
                                if (crossdock)
                                    PartnerManager.getInstance(FastScanActivity.this).startCrossdock(tags, successCallback, errorCallback);
                                else
                                    PartnerManager.getInstance(FastScanActivity.this).startMercadoLibre(tags, successCallback, errorCallback);


                            }
                        });

                builder.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                            }
                        });
                builder.create();
                builder.show();
            }
        });

        if(crossdock)
            ((Button) findViewById(R.id.btn_start)).setText("Comenzar Pickup");

        // Turning the flash on also enables autofocus; turning it off leaves autofocus as it was.
        flashSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    scanner.setFlash(true);
                    scanner.setAutoFocus(true);
                } else {
                    scanner.setFlash(false);
                }
            }
        });

    }

    @Override
    public void onPause(){
        super.onPause();
        // Every entry is saved, including ones still waiting for their description, as a JSON
        // array under the key for the current mode. apply() writes to disk asynchronously.
        JSONArray json = new JSONArray();
        for(AddressStatus status: tags){
            json.put(status.toJson());
        }
        SharedPreferences prefs = getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if(crossdock)
            editor.putString("SCANNED_TAGS_CROSSDOCK", json.toString());
        else
            editor.putString("SCANNED_TAGS", json.toString());
        editor.apply();

        scanner.stopCamera();
    }

    @Override
    public void onResume(){
        super.onResume();
        scanner.setResultHandler(this);
        scanner.startCamera();

        // The saved array replaces tags entirely. If the stored text is not a valid array, or any
        // entry throws a JSONException, the list starts empty and none of the saved labels are
        // kept.
        SharedPreferences prefs = getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE);
        JSONArray tagArray;
            if(crossdock) {
                try {
                    tagArray = new JSONArray(prefs.getString("SCANNED_TAGS_CROSSDOCK", "[]"));
                    tags = new ArrayList<>();
                    for (int i = 0; i < tagArray.length(); i++) {
                        tags.add(new AddressStatus(tagArray.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    tags = new ArrayList<>();
                }
            }else
                try {
                    tagArray = new JSONArray(prefs.getString("SCANNED_TAGS", "[]"));
                    tags = new ArrayList<>();
                    for (int i = 0; i < tagArray.length(); i++) {
                        tags.add(new AddressStatus(tagArray.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    tags = new ArrayList<>();
                }

        // The adapter must be rebuilt here because tags is now a different list object.
        countLabel.setText(tags.size() + " etiquetas escaneadas");
        adapter = new ScannedTagAdapter(this, R.id.list, tags);
        listView.setAdapter(adapter);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        okSound.release();
        errorSound.release();
    }
}
