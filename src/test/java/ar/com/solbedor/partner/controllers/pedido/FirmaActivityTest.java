/*
 * Tests the signature screen, FirmaActivity, opened from the order screen's row for the last stop
 * d-4 with request code 1880, or directly with "index" or "isNavigation" extras. The screen checks
 * the receiver's name and ID, takes a drawn signature on firmaView, and queues a SignatureStore
 * entry that FirmaServiceTest.upload later delivers to the backend. Other paths covered are the
 * not-delivered reasons, a photo in place of a signature, a stop index left out of range by a
 * shorter route, and the ID hint for the Mexican tenant. Results are checked through describe,
 * which flattens a queued entry into one line.
 */
package ar.com.solbedor.partner.controllers.pedido;

import static ar.com.solbedor.partner.controllers.pedido.PedidoActivityTest.order;
import static ar.com.solbedor.partner.controllers.pedido.PedidoActivityTest.pm;
import static ar.com.solbedor.partner.controllers.pedido.PedidoActivityTest.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.ApiService;
import ar.com.solbedor.partner.model.SignatureStore;
import ar.com.solbedor.partner.services.FirmaServiceTest;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class FirmaActivityTest {
    /**
     * Holds the order screen that open() went through, so the request code it started the
     * signature screen with can be checked.
     */
    private PedidoActivity pedido;

    @Before
    public void setUp() {
        Host.start();
    }

    /** The order screen's row for the last stop (d-4, needs signature and name) opens the signature screen. */
    private FirmaActivity open() {
        pedido = PedidoActivityTest.openOrder();
        PedidoActivityTest.tapRow(pedido, 1);
        Activity firma = Host.next(10000);
        // The order screen starts the signature screen for a result with request code 1880.
        assertEquals(1880, shadowOf(pedido).getNextStartedActivityForResult().requestCode);
        return (FirmaActivity) firma;
    }

    private static SignatureStore queued() {
        return SignatureStore.load(Host.app()).get(0);
    }

    private static String describe(SignatureStore s) {
        // Empty fields leave double spaces; for example, with no signer and no reason the line
        // reads "o-5002 d-4  30111222  SIGNATURE".
        return String.join(" ", s.orderId, s.destinationId, s.signer, s.dni, s.reason, s.type);
    }

    private static void sign(View pad) {
        float[][] points = {{40, 40}, {120, 90}, {200, 60}, {260, 140}};
        for (int i = 0; i < points.length; i++) {
            // The first point is DOWN, the last is UP and the two between are MOVE, with event
            // times of 0, 10, 20 and 30 ms, which draws one stroke across the pad.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, points[i][0], points[i][1], 0));
        }
    }

    @Test
    public void signatureNeedsNameAndIdThenGoesAsA300PixelPngAndIsDelivered() throws Exception {
        // Makes the ID field required for this stop.
        stop("o-5002", 1).put("layoutDni", true);
        FirmaActivity firma = open();
        assertTrue(Host.texts(firma).containsAll(java.util.Arrays.asList("Perú 500", "Pedro Díaz", "1A")));
        View confirm = firma.findViewById(R.id.btn_firmar);
        // The name is checked before the ID, and neither failed tap queues anything.
        confirm.performClick();
        assertEquals("Agregue la aclaracion", ShadowToast.getTextOfLatestToast());
        ((TextView) firma.findViewById(R.id.firmante)).setText("Pedro Díaz");
        confirm.performClick();
        assertEquals("Complete el DNI", ShadowToast.getTextOfLatestToast());
        assertTrue(SignatureStore.load(Host.app()).isEmpty());

        sign(firma.firmaView);
        ((TextView) firma.findViewById(R.id.dni)).setText("30111222");
        confirm.performClick();
        assertEquals("Los datos del destino se estan enviando, puede tomar un tiempo en actualizarse en pantalla",
                ShadowToast.getTextOfLatestToast());
        // The reason field is empty for a signed delivery.
        assertEquals("o-5002 d-4 Pedro Díaz 30111222  SIGNATURE", describe(queued()));
        byte[] png = Base64.decode(queued().image, Base64.DEFAULT);
        // Bytes 1 to 3 of a PNG file spell "PNG" in its signature.
        assertEquals("PNG", new String(png, 1, 3));
        Bitmap signature = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(300, signature.getWidth());
        assertEquals(300, signature.getHeight());
        // the last stop: the order is done on the phone, so a second tap fails, and says so
        assertEquals("", pm().activeOrder.id);
        confirm.performClick();
        assertTrue(Host.texts(firma).contains("\nCourio"));

        // Uploading the queue marks the stop "Entregado" and the order "Finalizado" on the
        // backend.
        FirmaServiceTest.upload();
        assertEquals("Entregado", stop("o-5002", 1).get("estado"));
        assertEquals("Finalizado", order("o-5002").get("estado"));
    }

    @Test
    public void aStopThatAsksNoNameIsSignedWithoutOneAndARouteStopGoneIsNotSigned() throws Exception {
        // Turns off the name field for this stop but keeps the ID required.
        stop("o-5002", 1).put("layoutNombre", false).put("layoutDni", true);
        PedidoActivityTest.openOrder().findViewById(R.id.btn_navi).performClick();
        Host.next(10000);
        // Waits for the route data the navigation screen loads, which holds two destinations.
        assertTrue(Host.waitFor(() -> pm().routeData.destinations.size() == 2, 10000));
        // a stop picked on the route before the route shrank
        pm().selectedIndex = pm().routeData.destinations.size();
        Intent onRoute = new Intent(Host.app(), FirmaActivity.class).putExtra("isNavigation", true);
        // a screen finished in onCreate goes straight to onDestroy
        assertTrue(Robolectric.buildActivity(FirmaActivity.class, onRoute).create().get().isFinishing());

        // as the question screen's "sign" answer opens it
        FirmaActivity firma = Host.launch(FirmaActivity.class, new Intent(Host.app(), FirmaActivity.class).putExtra("index", 1));
        assertEquals(View.GONE, firma.findViewById(R.id.firmante).getVisibility());
        sign(firma.firmaView);
        ((TextView) firma.findViewById(R.id.dni)).setText("30111222");
        firma.findViewById(R.id.btn_firmar).performClick();
        // The signer is empty because the stop asks for no name.
        assertEquals("o-5002 d-4  30111222  SIGNATURE", describe(queued()));
    }

    @Test
    public void mexicanTenantAsksForTheCurp() {
        pedido = PedidoActivityTest.openOrder();
        PedidoActivityTest.tapRow(pedido, 1);
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        // the tenant the country screen writes for Mexico
        ApiService.getInstance(Host.app()).config.tenantUrl = "https://mx.courier.example";
        FirmaActivity firma = Robolectric.buildActivity(FirmaActivity.class, intent).setup().get();
        // The ID field asks for a CURP and the name label reads "Quien recibe".
        assertEquals("CURP", ((TextView) firma.findViewById(R.id.dni)).getHint().toString());
        assertEquals("Quien recibe", ((TextView) firma.findViewById(R.id.editText2)).getText().toString());
    }

    @Test
    public void notDeliveredQueuesTheChosenReason() {
        FirmaActivity firma = open();
        firma.findViewById(R.id.btn_cancelar).performClick();
        androidx.appcompat.app.AlertDialog reasons = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = reasons.getListView();
        // The not-delivered dialog offers four reasons; position 1 is "Dirección incorrecta".
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Cliente ausente", list.getAdapter().getItem(0));
        list.performItemClick(null, 1, 1);
        assertTrue(firma.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(firma).getResultCode());
        assertEquals("Dirección incorrecta", shadowOf(firma).getResultIntent().getStringExtra("motivo"));
        // A not-delivered answer finishes with RESULT_OK and the reason under "motivo", and is
        // queued as a SIGNATURE entry with the reason and an empty image.
        assertEquals("o-5002 d-4   Dirección incorrecta SIGNATURE", describe(queued()));
        assertEquals("", queued().image);
    }

    @Test
    public void photoIsQueuedAsAPicture() {
        FirmaActivity firma = open();
        firma.findViewById(R.id.btn_camera).performClick();
        androidx.appcompat.app.AlertDialog choice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Elegir una imagen de la galeria", choice.getListView().getAdapter().getItem(1));
        // Item 0 picks the camera and item 1 the gallery; the camera screen is started with
        // request code 1888 and the stop's index.
        choice.getListView().performItemClick(null, 0, 0);
        // peekNextStartedActivityForResult leaves the start in the queue, so it can be read twice
        // here.
        assertEquals(1888, shadowOf(firma).peekNextStartedActivityForResult().requestCode);
        assertEquals(1, shadowOf(firma).peekNextStartedActivityForResult().intent.getIntExtra("index", -1));
        CameraActivityTest.takePhoto(firma);
        // The photo is queued as a PICTURE entry with JPEG bytes and no signer, ID or reason.
        assertEquals("o-5002 d-4    PICTURE", describe(queued()));
        byte[] jpeg = Base64.decode(queued().image, Base64.DEFAULT);
        assertEquals((byte) 0xD8, jpeg[1]);
        // Unlike a signature at the last stop, a photo leaves the active order in place.
        assertEquals("o-5002", pm().activeOrder.id);
    }
}
