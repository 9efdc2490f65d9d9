/*
 * Checks what tapping each kind of home notice does and how rows are recycled. setUp adds notices
 * to the backend before home loads them: several with different click_action values, one with only
 * an image and one with a blocked message. They follow the default notices in the list. Each tap
 * goes through MainActivityTest.tap, which clicks a freshly built row and returns the activity it
 * started, or null.
 */
package ar.com.solbedor.partner.controllers.main;

import static ar.com.solbedor.partner.controllers.main.MainActivityTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.controllers.pedido.AceptacionActivity;
import ar.com.solbedor.partner.controllers.pedido.ArbolActivity;
import ar.com.solbedor.partner.controllers.profile.ProfileFragment;
import ar.com.solbedor.partner.model.PendingOrder;
import ar.com.solbedor.partner.model.Question;
import ar.com.solbedor.partner.services.TrackerService;

import com.freshchat.consumer.sdk.Freshchat;

import host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationAdapterTest {
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        new MainActivityTest().setUp();
        // These notices must be in the backend before home runs its check, since the list is
        // filled from that reply.
        Host.backend.state().getJSONArray("avisos")
                .put(new JSONObject("{icon:'0xf095',title:'Llamanos',click_action:'telefono',click_meta:'1144443333'}"))
                .put(new JSONObject("{icon:'0xf0ac',title:'Novedades',click_action:'url',click_meta:'https://partner.courio.example/novedades'}"))
                .put(new JSONObject("{icon:'0xf0ac',title:'Sin enlace',click_action:'url'}"))
                .put(new JSONObject("{icon:'0xf03e',title:'Promo',imageUrl:'aGVsbG8='}"))
                .put(new JSONObject("{icon:'0xf007',title:'Tu perfil',click_action:'profile'}"))
                .put(new JSONObject("{icon:'0xf279',title:'Ubicacion',click_action:'noLocation'}"))
                .put(new JSONObject("{icon:'0xf05e',title:'Bloqueado',click_action:'support',blocked:{title:'Cuenta bloqueada',message:'Llamá a soporte'}}"));
        a = home("juan@example.com", "clave123");
    }

    private Intent tap(String title) {
        return MainActivityTest.tap(a, title);
    }

    @Test
    public void tappingANoticeActsOnItsKind() {
        // An order offer opens AceptacionActivity silently and stores the pending order with
        // origin main, which the test reads back from local storage.
        Intent offer = tap("Retiro en local");
        assertEquals(AceptacionActivity.class.getName(), offer.getComponent().getClassName());
        assertTrue(offer.getBooleanExtra("push", false) && offer.getBooleanExtra("silent", false));
        PendingOrder stored = new PendingOrder();
        stored.load(a);
        assertEquals("o-5001", stored.orderId);
        assertEquals("main", stored.origin);
        // The scheduled-trip notice explicitly sets push to false.
        assertEquals(false, tap("Viaje programado").getBooleanExtra("push", true));

        // A question notice passes its Question object as a serializable extra and marks it as out
        // of order.
        Intent question = tap("¿Tenés caja de delivery?");
        assertEquals(ArbolActivity.class.getName(), question.getComponent().getClassName());
        assertEquals("¿Tenés caja de delivery?", ((Question) question.getSerializableExtra("pregunta")).questionText);
        assertTrue(question.getBooleanExtra("isOutOfOrder", false));

        // A blocked notice starts nothing and only shows its own title and message; no chat is
        // opened.
        assertEquals(null, tap("Bloqueado"));
        AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cuenta bloqueada", shadowOf(blocked).getTitle());
        assertEquals("Llamá a soporte", shadowOf(blocked).getMessage());
        assertEquals(0, Freshchat.getInstance(a).getConversationsShown());

        // The welcome notice opens the in-app chat instead of an activity, so the count of shown
        // conversations rises to one.
        assertEquals(null, tap("Bienvenido"));
        assertEquals(1, Freshchat.getInstance(a).getConversationsShown());
        assertEquals("https://api.whatsapp.com/send?phone=5491144443333", tap("Soporte por WhatsApp").getDataString());
        // telefono dials click_meta as it is, and url opens click_meta. A url notice without
        // click_meta starts nothing.
        Intent call = tap("Llamanos");
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:1144443333", call.getDataString());
        assertEquals("https://partner.courio.example/novedades", tap("Novedades").getDataString());
        assertEquals(null, tap("Sin enlace"));
        // Started services are cleared first, so the next one read is the one the noLocation tap
        // starts.
        shadowOf(Host.app()).clearStartedServices();
        tap("Ubicacion");
        assertEquals(TrackerService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        // profile swaps the home fragment for the profile one in content_frame.
        tap("Tu perfil");
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileFragment);
    }

    @Test
    public void aRowThatShowedAnImageShowsTheNextNoticesText() {
        ListView list = a.findViewById(R.id.noti_list);
        List<String> titles = MainActivityTest.notices(a);
        // The image notice's row is then passed back in as the convertView for a text notice. The
        // reused row must switch back to the text layout and hide the image layout.
        View row = list.getAdapter().getView(titles.indexOf("Promo"), null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.notif_row_img_layout).getVisibility());
        row = list.getAdapter().getView(titles.indexOf("Llamanos"), row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.notif_row_main_layout).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.notif_row_img_layout).getVisibility());
    }
}
