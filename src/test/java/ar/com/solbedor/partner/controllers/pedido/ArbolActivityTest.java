/*
 * Tests the question-tree screen, ArbolActivity, which shows a Question built from JSON with "si"
 * and "no" branches. Each branch has a trigger label and may carry a follow-up question or an
 * action: dial, WhatsApp, support chat, signature, camera or a server endpoint. The screen is
 * opened either from a row on the order screen (the problem tree) or directly by ask with the
 * extras "pregunta", "destino" and "isOutOfOrder". The tests use PedidoActivityTest's order and
 * stop helpers to edit the backend records before opening the order screen. The tall screen
 * qualifier sets the device configuration to 360 by 1000 dp.
 */
package ar.com.solbedor.partner.controllers.pedido;

import static ar.com.solbedor.partner.controllers.pedido.PedidoActivityTest.order;
import static ar.com.solbedor.partner.controllers.pedido.PedidoActivityTest.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.controllers.SplashActivity;
import ar.com.solbedor.partner.model.Question;
import ar.com.solbedor.partner.model.SignatureStore;

import com.freshchat.consumer.sdk.Freshchat;

import host.Host;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ArbolActivityTest {

    @Before
    public void setUp() {
        Host.start();
    }

    private static Intent started() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start
        // in order.
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    /** The question screen as the order screen opens it for stop 1 (or as a home notice does, out of order). */
    private static ArbolActivity ask(String tree, boolean outOfOrder) throws Exception {
        // The tree JSON uses single quotes, which org.json's parser accepts; destino 1 is the stop
        // index the screen acts on.
        Intent intent = new Intent(Host.app(), ArbolActivity.class).putExtra("pregunta", new Question(new JSONObject(tree)))
                .putExtra("destino", 1).putExtra("isOutOfOrder", outOfOrder);
        return Host.launch(ArbolActivity.class, intent);
    }

    private static void answer(Activity question, boolean yes) {
        question.findViewById(yes ? R.id.btn_si : R.id.btn_no).performClick();
    }

    @Test
    public void problemTreeFromTheOrderScreenSendsTheAnswerAndFollowsTheReply() throws Exception {
        // Copies o-5001's problem tree and cancel question onto o-5002, the order that openOrder
        // shows, so that its stop row and cancel button lead to them.
        stop("o-5002", 1).put("preguntaProblema", stop("o-5001", 1).get("preguntaProblema"));
        order("o-5002").put("preguntaCancel", order("o-5001").get("preguntaCancel"));
        PedidoActivity pedido = PedidoActivityTest.openOrder();
        PedidoActivityTest.tapRow(pedido, 1);
        Activity first = Host.next(10000);
        assertTrue(Host.texts(first).containsAll(Arrays.asList("¿Qué problema tuviste?", "Elegí una opción", "\u26A0",
                "No está el cliente", "Otro problema")));
        // Answering closes the current question and opens the follow-up from the chosen branch as
        // a new screen.
        answer(first, true);
        assertTrue(first.isFinishing());
        Activity second = Host.next(10000);
        assertTrue(Host.texts(second).contains("¿Llamaste al cliente?"));

        answer(second, true);
        // The yes answer here also starts the camera for a result with request code 1850, shows a
        // dialog message and posts a "cliente-ausente" event for partner, order and stop to the
        // backend.
        assertEquals(1850, shadowOf(second).getNextStartedActivityForResult().requestCode);
        assertEquals(CameraActivity.class.getName(), started().getComponent().getClassName());
        Activity followUp = Host.next(10000);
        assertTrue(Host.texts(followUp).contains("¿Esperás 10 minutos más?"));
        assertEquals("Avisamos al cliente.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        JSONObject event = Host.backend.state().getJSONArray("eventos").getJSONObject(0);
        assertEquals("p-1003 o-5002 d-4 cliente-ausente", String.join(" ", event.getString("partner"), event.getString("pedido"),
                event.getString("destino"), event.getString("tipo")));

        // the order's cancel question replaces the confirm dialog
        pedido.findViewById(R.id.btn_cancel).performClick();
        // Once the order has a cancel question, the cancel button opens that tree and no confirm
        // dialog.
        assertTrue(Host.texts(Host.next(10000)).containsAll(Arrays.asList("¿Por qué cancelás?", "Moto rota", "Otro motivo")));
    }

    @Test
    public void optionsDialWriteChatSignPhotographOrEnd() throws Exception {
        String contact = "{'pregunta': '¿Cómo seguimos?', 'si': {'trigger': 'Llamar', 'pregunta': '', 'telefono': '1144443333'},"
                + " 'no': {'trigger': 'WhatsApp', 'pregunta': '', 'whatsapp': '5491144443333'}}";
        ArbolActivity question = ask(contact, false);
        answer(question, true);
        // "telefono" starts a tel: intent and "whatsapp" opens the api.whatsapp.com send link with
        // the number as phone; both close the question.
        assertEquals("tel:1144443333", started().getDataString());
        assertTrue(question.isFinishing());
        answer(ask(contact, false), false);
        assertEquals("https://api.whatsapp.com/send?phone=5491144443333", started().getDataString());

        String help = "{'pregunta': '¿Ayuda?', 'si': {'trigger': 'Chat', 'pregunta': '', 'soporte': true},"
                + " 'no': {'trigger': 'Firmar', 'pregunta': '', 'firmar': true}}";
        question = ask(help, false);
        answer(question, true);
        // "soporte" opens the Freshchat conversations and keeps the screen open, so the same
        // question can still be answered no.
        assertEquals(1, Freshchat.getInstance(Host.app()).getConversationsShown());
        assertFalse(question.isFinishing());
        answer(question, false);
        Intent sign = started();
        assertEquals(FirmaActivity.class.getName(), sign.getComponent().getClassName());
        // "firmar" opens FirmaActivity with "index" set from the screen's destino.
        assertEquals(1, sign.getIntExtra("index", -1));

        question = ask("{'pregunta': '¿Listo?', 'si': {'trigger': 'Sí', 'pregunta': ''}}", true);
        // A tree with no "no" branch hides the no button.
        assertEquals(View.GONE, question.findViewById(R.id.btn_no).getVisibility());
        answer(question, true);
        // A plain answer on an out-of-order question restarts the app through SplashActivity.
        assertEquals(SplashActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(question.isFinishing());

        // a photo needs the order the stop belongs to
        PedidoActivityTest.openOrder();
        String photo = "{'pregunta': '¿Foto?', 'si': {'trigger': 'Foto', 'pregunta': '', 'camara': true}}";
        question = ask(photo, false);
        answer(question, true);
        CameraActivityTest.takePhoto(question);
        List<SignatureStore> queue = SignatureStore.load(Host.app());
        // A photo taken for a "camara" answer is queued as a PICTURE entry and the question
        // closes.
        assertEquals("o-5002 d-4 PICTURE", String.join(" ", queue.get(0).orderId, queue.get(0).destinationId, queue.get(0).type));
        assertTrue(question.isFinishing());

        question = ask(photo, false);
        answer(question, true);
        Intent camera = started();
        assertNotNull(camera);
        shadowOf(question).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // A cancelled camera shows an error message and queues nothing; the queue still holds only
        // the earlier photo.
        assertTrue(Host.texts(question).contains("Ha ocurrido un error capturando la imagen"));
        assertEquals(1, SignatureStore.load(Host.app()).size());

        // an answer sent to the server keeps the screen until its reply has been read
        question = ask("{'pregunta': '¿Esperás?', 'si': {'trigger': 'Sí', 'pregunta': '', 'endpoint': 'esperar'}}", false);
        // With "endpoint", the answer is sent and the screen waits for the reply's dialog; it
        // closes only after its positive button is tapped.
        answer(question, true);
        assertFalse(question.isFinishing());
        assertTrue(Host.waitFor(() -> "Registramos tu respuesta".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
        PedidoActivityTest.tap(ShadowAlertDialog.getLatestAlertDialog(), android.app.AlertDialog.BUTTON_POSITIVE);
        assertTrue(question.isFinishing());
    }
}
