/*
 * Shows one node of a yes/no question tree for an order destination and moves through the tree by
 * relaunching itself with the chosen branch. The node and its destination context (destino index,
 * destinoId, isNavigation, isOutOfOrder) arrive as intent extras and are copied into each intent
 * this screen starts, so the next node keeps them. Choosing a branch can also post an event
 * through PartnerManager, open the signature or camera screens, dial a number, open a WhatsApp
 * link or show Freshchat conversations. Camera results return to onActivityResult, which uploads
 * the photo and closes the screen whatever the upload outcome.
 */
package ar.com.solbedor.partner.controllers.pedido;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.controllers.SplashActivity;
import ar.com.solbedor.partner.model.Consumer;
import ar.com.solbedor.partner.model.Question;

import com.freshchat.consumer.sdk.Freshchat;

import org.json.JSONObject;

public class ArbolActivity extends AppCompatActivity {

    /**
     * Shared PartnerManager instance, used for the chat options, the captured image bytes and
     * photo uploads.
     */
    private PartnerManager pedidoManager;
    Question pregunta;
    /**
     * Index of this destination in the active order's destination list; it defaults to 0 when the
     * extra is absent.
     */
    Integer destino = 0;
    String destinoId = "";
    /**
     * When true, the destination id is taken from the route's selected index rather than from the
     * active order.
     */
    boolean isNavigation = false;
    /**
     * When true, the destinoId from the intent is kept as is, and reaching a leaf returns to
     * SplashActivity.
     */
    boolean isOutOfOrder = false;
    /**
     * Created only when an option has an endpoint; the response callbacks and the later steps of
     * selectOption both dismiss it.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arbol);
        pedidoManager = PartnerManager.getInstance(this);

        // The "pregunta" extra must hold a Question; without it pregunta is null and the
        // signatureScreen check below throws.
        pregunta = (Question) getIntent().getSerializableExtra("pregunta");
        destino = getIntent().getIntExtra("destino", 0);

        destinoId = getIntent().getStringExtra("destinoId");
        isNavigation = getIntent().getBooleanExtra("isNavigation", false);
        isOutOfOrder = getIntent().getBooleanExtra("isOutOfOrder", false);

        // A signature node hands over to FirmaActivity; finish() does not stop this method, so the
        // texts and listeners below are still set.
        if(pregunta.signatureScreen != null) {
            Intent intent = new Intent(this, FirmaActivity.class);
            intent.putExtra("index", destino);
            intent.putExtra("destinoId", destinoId);
            intent.putExtra("isNavigation", isNavigation);
            Log.i("TREGGGO", "FIRMA");
            startActivity(intent);
            finish();
        }

        ((TextView) findViewById(R.id.pregunta)).setText(pregunta.questionText);
        ((TextView) findViewById(R.id.explicacion)).setText(pregunta.explanation);

        // Without a yes branch the button keeps its layout text, and tapping it passes null to
        // selectOption, which closes the screen.
        if (pregunta.yesBranch != null) {
            ((Button) findViewById(R.id.btn_si)).setText(pregunta.yesBranch.trigger);
        }

        // A node with no "no" branch shows only the yes button.
        if (pregunta.noBranch != null) {
            ((Button) findViewById(R.id.btn_no)).setText(pregunta.noBranch.trigger);
        } else {
            ((Button) findViewById(R.id.btn_no)).setVisibility(View.GONE);
        }

        ((Button) findViewById(R.id.btn_si)).setOnClickListener(v -> {
            selectOption(pregunta.yesBranch);
        });

        ((Button) findViewById(R.id.btn_no)).setOnClickListener(v -> {
            selectOption(pregunta.noBranch);
        });

        // The icon is given as a hexadecimal Unicode code point
        if (pregunta.icon != null && !pregunta.icon.equals("")) {
            // The hex text is read as a code point and turned into one or two chars, so "263A"
            // gives 0x263A, a single char.
            String emoji = new String(Character.toChars(Integer.parseInt(pregunta.icon, 16)));
            ((TextView) findViewById(R.id.arbol_icon)).setText(emoji);
            findViewById(R.id.arbol_icon).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The steps below are independent checks run in order, not alternatives, so one option can
     * relaunch the tree, send an event and open a dialer together; only the camera step and the
     * pending endpoint check return early.
     */
    private void selectOption(Question option) {

        if (option != null) {

            // An option is shown as a new node unless it is a finishing option with empty text;
            // finish() only marks this screen, so the checks below still run for the same option.
            if (!option.finish || !option.questionText.equals("")) {

                Intent intent = new Intent(this, ArbolActivity.class);
                intent.putExtra("pregunta", option);
                intent.putExtra("destino", destino);
                intent.putExtra("destinoId", destinoId);
                intent.putExtra("isNavigation", isNavigation);
                intent.putExtra("isOutOfOrder", isOutOfOrder);
                startActivity(intent);
                finish();
            }

            if (option.endpoint != null && !option.endpoint.equals("")) {

                progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);

                progressDialog.setMessage("Enviando respuesta");
                progressDialog.show();

                PartnerManager manager = PartnerManager.getInstance(ArbolActivity.this);

                // Out-of-order flows keep the id they were given; otherwise it is looked up fresh,
                // from the route's selected destination in navigation or from the active order at
                // index destino.
                if (!isOutOfOrder) {
                    if (isNavigation) {
                        destinoId = manager.routeData.destinations.get(manager.selectedIndex).id;
                    } else {
                        destinoId = manager.activeOrder.destinations.get(destino).id;
                    }
                }

                // The first callback is an action signal, the second an error and the third the
                // parsed reply; only the first two touch the progress dialog.
                manager.sendEvent(destinoId, option.endpoint,
                        new PartnerManager.ActionCallback() {
                            @Override
                            public void onAction() {
                                if (null != progressDialog && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }, new PartnerManager.ErrorCallback() {
                            @Override
                            public void onError(String error) {
                                progressDialog.dismiss();
                            }
                        }, new Consumer<JSONObject>() {
                            @Override
                            public void accept(JSONObject response) {

                                // The message dialog ends this screen once it is closed. A
                                // response without "message" makes getString throw, which
                                // finishes this screen.
                                try {
                                    String message = response.getString("message");

                                    AlertDialog.Builder builder = new AlertDialog.Builder(ArbolActivity.this);
                                    builder.setMessage(message);
                                    builder.setTitle("");
                                    builder.setPositiveButton("ok", null);
                                    builder.setOnDismissListener(dialog -> finish());
                                    builder.create();
                                    builder.show();
                                } catch (Exception e) {
                                    finish();
                                    e.printStackTrace();
                                }

                                // The reply is also read as a Question, and only one with a yes
                                // branch is opened as the next node; a reply that cannot be parsed
                                // is logged and ignored.
                                try {
                                    Question next = new Question(response);

                                    if (next.yesBranch != null) {
                                        Intent intent = new Intent(ArbolActivity.this, ArbolActivity.class);
                                        intent.putExtra("pregunta", next);
                                        intent.putExtra("destino", destino);
                                        intent.putExtra("destinoId", destinoId);
                                        intent.putExtra("isNavigation", isNavigation);
                                        startActivity(intent);
                                        finish();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }

            // A signature requirement opens FirmaActivity with the same destination context and
            // closes this node.
            if(option.signRequired) {
                Intent intent = new Intent(this, FirmaActivity.class);
                intent.putExtra("index", destino);
                intent.putExtra("destinoId", destinoId);
                intent.putExtra("isNavigation", isNavigation);
                startActivity(intent);
                finish();
            }

            // The camera runs for a result under request code 1850, and the return keeps this
            // screen alive to receive it in onActivityResult.
            if (option.camera) {
                Intent intent = new Intent(this, CameraActivity.class);
                intent.putExtra("index", destino);
                intent.putExtra("isNavigation", isNavigation);
                intent.putExtra("destinoId", destinoId);
                startActivityForResult(intent, 1850);
                return;
            }

            // phone and whatsapp are compared with equals, so both are expected to be non-null,
            // with an empty string meaning "none".
            if (!option.phone.equals("")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts(
                        "tel", option.phone, null));
                startActivity(intent);
            }

            if (!option.whatsapp.equals("")) {
                // The number is appended to the query string exactly as it arrives in the option.
                String url = "https://api.whatsapp.com/send?phone=" + option.whatsapp;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }

            // The support option opens Freshchat conversations and leaves this screen open.
            if (option.support) {
                Freshchat.showConversations(ArbolActivity.this, pedidoManager.chatOptions);
            } else {

                // A finishing option with no text in an out-of-order flow sends the user back to
                // SplashActivity before this screen closes.
                if (isOutOfOrder && option.questionText.equals("")) {
                    Log.i("solbedorOut", "outoforder");
                    this.startActivity(new Intent(ArbolActivity.this, SplashActivity.class));
                }

                // An endpoint sent from this screen keeps it, and its progress, until the reply.
                if (!isFinishing() && !isOutOfOrder && option.endpoint != null && !option.endpoint.equals("")) {
                    return;
                }

                // Reached for options with no endpoint, or once this screen is already finishing,
                // so a progress dialog left open is closed first.
                if (null != progressDialog && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                finish();
            }
        } else {
            // A missing branch ends the tree: out-of-order flows return to SplashActivity, then
            // the screen closes.
            if (isOutOfOrder) {
                Log.i("solbedorOut", "outoforder2");
                this.startActivity(new Intent(ArbolActivity.this, SplashActivity.class));
            }

            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            finish();
        }
    }

    /**
     * The result is handled whatever its request or result code; a null data intent makes
     * getExtras throw, which the catch reports as a capture error.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // The "dni" extra is the default payload, but image bytes held by the manager take its
            // place as Base64 text and are cleared so a later capture does not resend them.
            String dni = data.getExtras().getString("dni");

            if (pedidoManager.imageData != null) {
                dni = Base64.encodeToString(pedidoManager.imageData, Base64.DEFAULT);
                pedidoManager.imageData = null;
            }

            // In navigation the upload passes the fixed value 9999 in place of the destination
            // index.
            if (isNavigation) {
                pedidoManager.uploadPhoto(dni, 9999,
                        new PartnerManager.SignatureCallback() {
                            @Override
                            public void onNext() {
                                finish();
                            }

                            @Override
                            public void onFinished() {
                                finish();
                            }

                            @Override
                            public void onAllDone() {
                                finish();
                            }

                            @Override
                            public void onRetry() {
                                finish();
                            }
                        },
                        new PartnerManager.ErrorCallback() {
                            @Override
                            public void onError(String errorData) {
                                finish();
                            }
                        });
            } else {
                // Each outcome of the upload, success, retry or error, closes this screen.
                pedidoManager.uploadPhoto(dni, destino,
                        new PartnerManager.SignatureCallback() {
                            @Override
                            public void onNext() {
                                finish();
                            }

                            @Override
                            public void onFinished() {
                                finish();
                            }

                            @Override
                            public void onAllDone() {
                                finish();
                            }

                            @Override
                            public void onRetry() {
                                finish();
                            }
                        },
                        new PartnerManager.ErrorCallback() {
                            @Override
                            public void onError(String errorData) {
                                finish();
                            }
                        });
            }


        } catch (Exception e) {
            // Any failure while reading the result or starting the upload shows an alert on this
            // screen and then closes it.
            pedidoManager.showTopAlert(this, "Ha ocurrido un error capturando la imagen");
            finish();
        }
    }
}
