package ar.com.solbedor.partner.controllers.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.controllers.main.DrawerJobsTest;
import ar.com.solbedor.partner.controllers.main.MainActivity;

import host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
    private JSONObject state;
    private MainActivity main;

    @Before
    public void startApp() {
        state = Host.start().state();
        main = DrawerJobsTest.main("juan@example.com", "clave123");
    }

    /** The first page's list (the tabs are hidden: the user sees it), once it has the rows. */
    private ListView list(int rows) {
        DrawerJobsTest.pick(main, R.id.nav_historial);
        assertTrue(Host.waitFor(() -> ((ListView) main.findViewById(R.id.order_list)).getChildCount() == rows, 10000));
        return main.findViewById(R.id.order_list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listsPastTripsAndTheirTotal() {
        ListView list = list(2);
        View first = list.getChildAt(0);
        assertEquals("A-4001", text(first, R.id.friendly));
        assertEquals("$ 850", text(first, R.id.importe));
        assertEquals("Espera 10 min", text(first, R.id.adicionales));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.adicionales).getVisibility());
        assertEquals("$ 700", text(list.getChildAt(1), R.id.importe));
        assertEquals("$ 1550", text(main.findViewById(R.id.content_frame), R.id.lbl_total));
    }

    @Test
    public void leavesOutTripsWithoutAmountsShowsSubtotalsAndKeepsTheListOnAFailedReload() throws Exception {
        state.getJSONArray("pedidos").getJSONObject(4).put("importeSub", 300).put("subtotal", "Semana 18");
        state.getJSONArray("pedidos").put(new JSONObject().put("id", "o-4009").put("friendly", "A-4009")
                .put("estado", "Finalizado").put("partner", "p-1001").put("fecha", "2025-05-02T10:00:00.000Z"));
        ListView list = list(2);
        View subtotal = list.getChildAt(1);
        assertEquals(View.VISIBLE, subtotal.findViewById(R.id.order_row_main2).getVisibility());
        assertEquals("Semana 18", text(subtotal, R.id.order_row_main2_subtotal));
        assertEquals("$ 300", text(subtotal, R.id.row_order_main2_importe));
        assertFalse(subtotal.hasOnClickListeners());
        assertTrue(list.getChildAt(0).hasOnClickListeners());

        Host.backend.stop();
        OrdersFragment page = (OrdersFragment) ((HistoryFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).pendingFragment;
        page.refreshListener.onRefresh();
        assertTrue(Host.waitFor(() -> "Hubo un error de conexion".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(2, list.getChildCount());
    }
}
