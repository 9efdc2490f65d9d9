/*
 * Collects proof of delivery for one destination (a drawn signature, a signer name, an ID number
 * and optionally a photo) or a cancellation reason, and sends it through the shared
 * PartnerManager. onCreate reads the intent extras and picks the destination, either the route
 * stop at selectedIndex or the active order's destination at index. It then shows or hides the
 * signature pad, name field and ID field using extras or the destination's layout flags. Confirm
 * encodes the FirmaView bitmap as a Base64 PNG and calls signDestination, while cancel opens a
 * problem tree or a list of reasons. Photos come back from CameraActivity through onActivityResult
 * and go to uploadPhoto; in history mode the gallery opens at once and the saved active order is
 * reloaded before closing.
 */
package ar.com.solbedor.partner.controllers.pedido;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.ApiService;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.model.AppInitializer;
import ar.com.solbedor.partner.model.Destination;
import ar.com.solbedor.partner.model.Order;

import java.io.ByteArrayOutputStream;

public class FirmaActivity extends AppCompatActivity {
    /**
     * Position of the destination in the active order's list (default 0); it is passed on to
     * CameraActivity and ArbolActivity, and to the manager calls outside navigation mode.
     */
    int index;
    /**
     * Read from the extras and only passed through to child screens and the cancel result.
     */
    String destinoId = "";
    /**
     * Set once from the extras in onCreate; isHistory and delivered default to false when absent.
     */
    private boolean isNavigation, isHistory, delivered;
    /**
     * Black, 12 px, round-capped stroke used by FirmaView for both the live and the committed
     * strokes; it is configured in onCreate before the first draw.
     */
    private Paint paint;
    Destination pedido;
    private PartnerManager pedidoRepository;
    TextView lblAddress, lblContacto, lblPuerta;
    EditText firmanteInput, dniInput;
    LinearLayout lblNotFirma;
    ImageView imgIcon;
    /**
     * Filled when the cancel list is shown, so the chosen item index maps back to its reason text.
     */
    private String[] motivos;
    /**
     * Toast text shown when an ID is required but empty; the MX tenant replaces it.
     */
    String mensajeDni = "";
    /**
     * Which inputs the screen demands; extras take precedence over the destination's layout flags.
     */
    private boolean isFirma, isNombre, isDni;

    /**
     * The keyboard is toggled rather than shown, so a second call right after the first would hide
     * it again.
     */
    public void mostrarTeclado(EditText et) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Handles the CameraActivity result (request 1888). The image comes either from the result's
     * dni extra or from raw bytes the manager holds, and it is uploaded for this destination.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result in history mode reloads the order and finishes, but execution still
        // continues to the upload attempt below.
        if (resultCode != RESULT_OK && isHistory) {
            pedidoRepository.activeOrder = Order.load(FirmaActivity.this);
            finish();
        }
        try {
            // With a null result intent this throws and the catch below skips the upload.
            String imagen = data.getExtras().getString("dni");

            // Bytes left in the shared manager take precedence over the extra; they are cleared
            // after encoding so a later result does not send them again.
            if (pedidoRepository.imageData != null) {
                imagen = Base64.encodeToString(pedidoRepository.imageData, Base64.DEFAULT);
                pedidoRepository.imageData = null;
            }

            // Only a non-empty image string is uploaded.
            if (!imagen.equals("") && imagen != null)
                if (isNavigation) {
                    // Navigation mode uploads with the same 9999 index it uses for signDestination
                    // instead of index; success callbacks do nothing and an error only shows an
                    // alert.
                    pedidoRepository.uploadPhoto(imagen, 9999, new PartnerManager.SignatureCallback() {
                        @Override
                        public void onNext() {
                        }

                        @Override
                        public void onAllDone() {
                        }

                        @Override
                        public void onRetry() {
                        }

                        @Override
                        public void onFinished() {
                        }
                    }, new PartnerManager.ErrorCallback() {
                        @Override
                        public void onError(String message) {
                            pedidoRepository.showTopAlert(FirmaActivity.this, "Ha ocurrido un error capturando la imagen");
                        }
                    });
                } else {
                    // In history mode every outcome, including an error, restores the saved active order
                    // and closes the screen.
                    pedidoRepository.uploadPhoto(imagen, index, new PartnerManager.SignatureCallback() {
                        @Override
                        public void onNext() {
                            if (isHistory) {
                                pedidoRepository.activeOrder = Order.load(FirmaActivity.this);
                                finish();
                            }
                        }

                        @Override
                        public void onAllDone() {
                            if (isHistory) {
                                pedidoRepository.activeOrder = Order.load(FirmaActivity.this);
                                finish();
                            }
                        }

                        @Override
                        public void onRetry() {
                            if (isHistory) {
                                pedidoRepository.activeOrder = Order.load(FirmaActivity.this);
                                finish();
                            }
                        }

                        @Override
                        public void onFinished() {
                            if (isHistory) {
                                pedidoRepository.activeOrder = Order.load(FirmaActivity.this);
                                finish();
                            }
                        }
                    }, new PartnerManager.ErrorCallback() {
                        @Override
                        public void onError(String message) {
                            pedidoRepository.showTopAlert(FirmaActivity.this, "Ha ocurrido un error capturando la imagen");
                            if (isHistory) {
                                pedidoRepository.activeOrder = Order.load(FirmaActivity.this);
                                finish();
                            }
                        }
                    });
                }

        } catch (Exception e) {
            // Any failure, such as missing extras, is only printed; the screen stays open unless
            // it was closed above.
            e.printStackTrace();
        }

    }

    /**
     * super.onBackPressed runs first, so the order is reloaded while the activity is already
     * finishing.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Restores the saved active order so a history lookup does not leave it selected.
        if (isHistory) {
            pedidoRepository.activeOrder = Order.load(FirmaActivity.this);
            finish();
        }
    }

    /**
     * Builds the screen. The destination must be resolved before the layout flags are read,
     * because the fallback flags come from pedido.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firma);
        findViewById(R.id.btn_firmar).setOnClickListener(confirmListener);
        findViewById(R.id.btn_erase).setOnClickListener(clearListener);
        findViewById(R.id.btn_cancelar).setOnClickListener(cancelListener);
        lblAddress = (TextView) findViewById(R.id.lbl_address);
        imgIcon = (ImageView) findViewById(R.id.img_icon);
        lblContacto = (TextView) findViewById(R.id.lbl_contacto);
        lblPuerta = (TextView) findViewById(R.id.lbl_puerta);
        // getExtras() must be non-null because every extra is read from it directly.
        index = getIntent().getExtras().getInt("index", 0);
        destinoId = getIntent().getExtras().getString("destinoId");
        isNavigation = getIntent().getExtras().getBoolean("isNavigation");
        isHistory = getIntent().getExtras().getBoolean("isHistory", false);
        delivered = getIntent().getExtras().getBoolean("delivered", false);
        mensajeDni = "Complete el DNI";
        firmanteInput = findViewById(R.id.firmante);
        dniInput = findViewById(R.id.dni);
        lblNotFirma = findViewById(R.id.lbl_notFirma);

        // The tenant URL only switches the ID hint to CURP for MX or CI for UY; further MX changes
        // follow below.
        if (ApiService.getInstance(getApplicationContext()).config.tenantUrl.equalsIgnoreCase("https://mx.courier.example")) {
            dniInput.setHint("CURP");
        }

        if (ApiService.getInstance(getApplicationContext()).config.tenantUrl.equalsIgnoreCase("https://uy.courier.example")) {
            dniInput.setHint("CI");
        }

        // An already delivered destination cannot be cancelled from this screen.
        if (delivered) {
            findViewById(R.id.btn_cancelar).setVisibility(View.GONE);
        }

        // The singleton manager holds the state shared across screens: routeData, activeOrder,
        // selectedIndex, imageData and pushEnabled.
        pedidoRepository = PartnerManager.getInstance(this);

        if (isNavigation) {
            // In navigation mode the order comes from the route stop at selectedIndex, and only
            // when that index is within the stops list; past its end there is no stop to sign and
            // the screen closes. Otherwise it is the indexed destination of the active order.
            if (pedidoRepository.selectedIndex < pedidoRepository.routeData.destinations.size())
                pedido = PartnerManager.getInstance(getApplicationContext()).routeData.destinations.get(pedidoRepository.selectedIndex);
            else {
                finish();
                return;
            }
        } else
            pedido = PartnerManager.getInstance(getApplicationContext()).activeOrder.destinations.get(index);

        // The pad's bitmap and canvas do not exist until the view is laid out and onSizeChanged
        // runs.
        firmaView = new FirmaView(this);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        layout.addView(firmaView);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(12);

        // The MX tenant's ID is typed as plain text so letters are accepted, and the label above
        // the name field is renamed.
        if (ApiService.getInstance(getApplicationContext()).config.tenantUrl.equalsIgnoreCase("https://mx.courier.example")) {
            ((TextView) findViewById(R.id.dni)).setInputType(InputType.TYPE_CLASS_TEXT);
            mensajeDni = "Completar el CURP";
            ((TextView) findViewById(R.id.editText2)).setText("Quien recibe");
        }

        // Both choices open CameraActivity with request 1888 and the same extras; the gallery
        // choice only adds isGallery.
        findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(FirmaActivity.this);
                dialog.setTitle("Subir imagen");
                dialog.setItems(new String[]{"Tomar una foto", "Elegir una imagen de la galeria"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case 0:
                                Intent intent = new Intent(FirmaActivity.this, CameraActivity.class);
                                intent.putExtra("index", index);
                                intent.putExtra("destinoId", destinoId);
                                intent.putExtra("isNavigation", isNavigation);
                                startActivityForResult(intent, 1888);
                                break;

                            case 1:
                                Intent i = new Intent(FirmaActivity.this, CameraActivity.class);
                                i.putExtra("index", index);
                                i.putExtra("destinoId", destinoId);
                                i.putExtra("isNavigation", isNavigation);
                                i.putExtra("isGallery", true);
                                startActivityForResult(i, 1888);
                                break;
                        }
                    }
                });
                dialog.create().show();
            }

        });


        // History mode skips signing and goes straight to the gallery; the result lands in
        // onActivityResult, which closes the screen.
        if (isHistory) {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("index", index);
            intent.putExtra("destinoId", destinoId);
            intent.putExtra("isNavigation", isNavigation);
            intent.putExtra("isGallery", true);
            intent.putExtra("isHistory", true);
            startActivityForResult(intent, 1888);
        }

        // Each flag is resolved on its own, so an intent can override one flag, for example isDni,
        // and leave the other two to the destination.
        if (getIntent().hasExtra("isNombre")) {
            isNombre = getIntent().getExtras().getBoolean("isNombre", false);
        } else {
            isNombre = pedido.layoutName;
        }
        if (getIntent().hasExtra("isDni")) {
            isDni = getIntent().getExtras().getBoolean("isDni", false);
        } else {
            isDni = pedido.layoutDni;
        }
        if (getIntent().hasExtra("isFirma")) {
            isFirma = getIntent().getExtras().getBoolean("isFirma", false);
        } else {
            isFirma = pedido.layoutSignature;
        }

        // Without a signature the pad is hidden, a notice is shown and the window resizes for the
        // keyboard, so the name field gets focus.
        if (isFirma) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
            lblNotFirma.setVisibility(View.VISIBLE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            firmanteInput.requestFocus();
            mostrarTeclado(firmanteInput);
        }

        if (isNombre) {
            firmanteInput.setVisibility(View.VISIBLE);
        } else {
            firmanteInput.setVisibility(View.GONE);
        }

        // Without the ID field the name field is the last input, so its keyboard action becomes
        // Done.
        if (isDni) {
            dniInput.setVisibility(View.VISIBLE);
        } else {
            dniInput.setVisibility(View.GONE);
            firmanteInput.requestFocus();
            firmanteInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Without a signature the keyboard was already toggled on above.
            if (isFirma)
                mostrarTeclado(firmanteInput);
        }

    }

    /**
     * The header is refilled on every resume from the already chosen destination, including after
     * returning from the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        lblAddress.setText(pedido.name);
        lblContacto.setText(pedido.contact);
        lblPuerta.setText(pedido.door);
        imgIcon.setImageResource(pedido.pinResId);


    }

    /**
     * Clearing multiplies every pixel by transparent, which sets alpha and color to 0 and erases
     * the bitmap. startStroke(0,0) then empties the live path so a half-drawn stroke is not
     * redrawn.
     */
    OnClickListener clearListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            firmaView.clear();
            firmaView.startStroke(0, 0);
        }
    };

    /**
     * With a problemQuestion the problem tree screen takes over with the question and destination
     * index, and this screen closes. Otherwise the user picks a reason from the AppInitializer
     * cancellation list.
     */
    OnClickListener cancelListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (pedido.problemQuestion != null) {
                Intent intent = new Intent(FirmaActivity.this, ArbolActivity.class);
                intent.putExtra("pregunta", pedido.problemQuestion);
                intent.putExtra("destino", index);
                intent.putExtra("destinoId", destinoId);
                intent.putExtra("isNavigation", isNavigation);
                startActivity(intent);
                finish();
            } else {
                motivos = AppInitializer.load(FirmaActivity.this).cancelations;
                AlertDialog.Builder builder = new AlertDialog.Builder(FirmaActivity.this);
                builder.setTitle("Motivo de cancelación:");
                builder.setItems(motivos, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The result carries empty signature and signer fields plus the chosen
                        // reason.
                        Intent result = new Intent();
                        result.putExtra("firma", "");
                        result.putExtra("firmante", "");
                        result.putExtra("motivo", motivos[which]);
                        result.putExtra("destinoId", destinoId);
                        FirmaActivity.this.setResult(RESULT_OK, result);

                        // selectedIndex is reset before sending. The cancellation is always sent
                        // with index, even in navigation mode.
                        pedidoRepository.selectedIndex = 0;
                        // Every callback, including an error, closes the screen, so the user does
                        // not wait for the outcome.
                        pedidoRepository.signDestination("", "", "", motivos[which], index,
                                true, new PartnerManager.SignatureCallback() {
                                    @Override
                                    public void onNext() {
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

                                    @Override
                                    public void onFinished() {
                                        finish();
                                    }
                                }, new PartnerManager.ErrorCallback() {
                                    @Override
                                    public void onError(String message) {
                                        finish();
                                    }
                                });
                    }
                });
                builder.show();
            }

        }
    };

    /**
     * The name is checked first, then the signature is encoded, and the ID is checked last; a
     * missing value shows a toast and nothing is sent.
     */
    OnClickListener confirmListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {

            final String firmante = ((TextView) findViewById(R.id.firmante)).getText().toString();
            // When the name field is shown, a signer name is demanded before the signature or ID
            // is looked at.
            if (isNombre && firmante.equalsIgnoreCase("")) {
                Toast.makeText(FirmaActivity.this, "Agregue la aclaracion", Toast.LENGTH_LONG).show();
                return;
            }

            // The encoded signature is always 300x300, whatever the size of the pad.
            int w = 300;
            int h = 300;
            ByteArrayOutputStream out = new ByteArrayOutputStream();


            // When the pad was never sized, a blank 300x300 bitmap is used so an empty signature
            // can still be sent.
            if (firmaView.bitmap == null) {
                Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                firmaView.bitmap = Bitmap.createBitmap(w, h, conf); // this creates a MUTABLE bitmap
                Log.i("signature", "no firma");
            }

            // Scaling ignores the aspect ratio, so a 1080x600 pad is squeezed into 300x300 without
            // filtering; PNG is lossless and ignores the quality value of 2.
            Bitmap bm = Bitmap.createScaledBitmap(firmaView.bitmap, w, h, false);
            bm.compress(Bitmap.CompressFormat.PNG, 2, out);

            // Base64.DEFAULT wraps the output into lines.
            final String firma = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
            final String dni = ((TextView) findViewById(R.id.dni)).getText().toString();
            Intent result = new Intent();

            result.putExtra("firma", firma);
            result.putExtra("firmante", firmante);
            result.putExtra("motivo", "");
            result.putExtra("dni", dni);

            // When the ID field is required and empty, only the toast appears and nothing is sent.
            if ((dni.isEmpty() || dni == null) && isDni)
                Toast.makeText(FirmaActivity.this, mensajeDni, Toast.LENGTH_LONG).show();
            else {
                if (isNavigation) {
                    // Only onNext re-enables push and resets the route selection before closing,
                    // and onRetry just closes. After onAllDone, onFinished or an error the screen
                    // stays open; an error is shown at the top.
                    pedidoRepository.signDestination(firma, firmante, dni, "", 9999,
                            true, new PartnerManager.SignatureCallback() {
                                @Override
                                public void onNext() {
                                    pedidoRepository.pushEnabled = true;
                                    pedidoRepository.selectedIndex = 0;
                                    finish();
                                }

                                @Override
                                public void onAllDone() {

                                }

                                @Override
                                public void onRetry() {
                                    finish();
                                }

                                @Override
                                public void onFinished() {

                                }
                            }, new PartnerManager.ErrorCallback() {
                                @Override
                                public void onError(String message) {
                                    pedidoRepository.showTopAlert(FirmaActivity.this, message);
                                }
                            });
                } else {
                    // Outside navigation mode the destination is addressed by index; the callbacks
                    // behave exactly as in the navigation branch.
                    pedidoRepository.signDestination(firma, firmante, dni, "", index,
                            true, new PartnerManager.SignatureCallback() {
                                @Override
                                public void onNext() {
                                    pedidoRepository.pushEnabled = true;
                                    pedidoRepository.selectedIndex = 0;
                                    finish();
                                }

                                @Override
                                public void onAllDone() {

                                }

                                @Override
                                public void onRetry() {
                                    finish();
                                }

                                @Override
                                public void onFinished() {

                                }
                            }, new PartnerManager.ErrorCallback() {
                                @Override
                                public void onError(String message) {
                                    pedidoRepository.showTopAlert(FirmaActivity.this, message);
                                }
                            });
                }
                // The toast appears as soon as the send starts, before any callback, because the
                // callbacks arrive later.
                Toast.makeText(FirmaActivity.this, "Los datos del destino se estan enviando, puede tomar un tiempo en actualizarse en pantalla", Toast.LENGTH_LONG).show();
            }
        }
    };

    // -----------------------------------
    // VISTA
    // -----------------------------------

    FirmaView firmaView;

    /**
     * Signature pad: finished strokes are baked into bitmap through canvas, the stroke in progress
     * lives in path, and a blue ring marks the finger while it moves.
     */
    public class FirmaView extends View {
        /**
         * The stroke still being drawn; it is reset on touch down and after being committed.
         */
        private Path path = new Path();
        /**
         * Read directly by confirmListener, which replaces it if the view was never sized.
         */
        private Bitmap bitmap;
        private Canvas canvas;
        private Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
        /**
         * Last accepted touch point, used as the next curve's control point and as the end of the
         * stroke.
         */
        private float lastX, lastY;
        private Paint strokePaint = new Paint();
        /**
         * A radius-30 circle around the last accepted point, drawn only while a stroke is in
         * progress.
         */
        private Path cursorPath = new Path();

        /**
         * strokePaint only draws the blue 4 px cursor ring; the strokes themselves use the
         * activity's paint.
         */
        public FirmaView(Context context) {
            super(context);

            strokePaint.setAntiAlias(true);
            strokePaint.setColor(0xFF0000FF);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeJoin(Paint.Join.MITER);
            strokePaint.setStrokeWidth(4f);
        }

        /**
         * Moves under 4 px on both axes are dropped to reduce jitter. From last (100,100), a move
         * to (110,102) adds a curve controlled by (100,100) ending at the midpoint (105,101) and
         * makes (110,102) the new last point; a move to (102,103) is ignored.
         */
        private void smoothTo(float x, float y) {
            float disX = Math.abs(x - lastX), disY = Math.abs(y - lastY);
            if (disX >= 4 || disY >= 4) {
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;

                cursorPath.reset();
                cursorPath.addCircle(lastX, lastY, 30, Path.Direction.CW);
            }
        }

        /**
         * The previous path is dropped, so each touch down starts a new stroke at the touch point.
         */
        private void startStroke(float x, float y) {
            path.reset();
            path.moveTo(x, y);
            lastX = x;
            lastY = y;
        }

        /**
         * The stroke is finished at the last accepted point, drawn onto the bitmap, and cleared
         * along with the cursor ring. This needs the canvas that onSizeChanged created.
         */
        private void endStroke() {
            path.lineTo(lastX, lastY);
            cursorPath.reset();
            canvas.drawPath(path, paint);
            path.reset();
        }

        public void clear() {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
            invalidate();
        }

        /**
         * Drawing order is the baked bitmap, then the live stroke, then the cursor ring on top.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            canvas.drawPath(path, paint);

            canvas.drawPath(cursorPath, strokePaint);
        }

        /**
         * Each size change creates a new blank bitmap of at least 200x200, so 150x400 becomes
         * 200x400, and earlier strokes are lost.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            if (w < 200) w = 200;
            if (h < 200) h = 200;

            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        /**
         * Returning true for every event keeps the whole gesture coming to this view; actions
         * other than down, move and up are ignored.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startStroke(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    smoothTo(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    endStroke();
                    invalidate();
                    break;
            }
            return true;
        }
    }
}
