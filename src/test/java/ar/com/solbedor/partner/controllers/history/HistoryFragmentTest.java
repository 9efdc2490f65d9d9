/*
 * Runs the history screen against the Host backend. Each test starts the backend with its seeded
 * state, logs a partner in through DrawerJobsTest.main and opens the history entry from the
 * drawer. list waits until the first page shows the expected number of rows. The tests then read
 * the pending and paid pages through HistoryFragment's pendingFragment and paidFragment fields.
 * Edits to the state JSON made before list is called decide which rows the screen fetches, and
 * stopping the backend makes a later reload fail.
 */
package ar.com.solbedor.partner.controllers.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.controllers.main.DrawerJobsTest;
import ar.com.solbedor.partner.controllers.main.MainActivity;

import host.Host;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
    /**
     * The backend's live state; edits made here before list runs change what the screen fetches.
     */
    private JSONObject state;
    private MainActivity main;

    @Before
    public void startApp() {
        // Host.start runs before every test, so state edits in one test do not carry into the
        // next.
        state = Host.start().state();
        main = DrawerJobsTest.main("juan@example.com", "clave123");
    }

    /** The first page's list (the tabs are hidden: the user sees it), once it has the rows. */
    private ListView list(int rows) {
        DrawerJobsTest.pick(main, R.id.nav_historial);
        // Polls for up to 10000 ms because rows arrive after an asynchronous fetch; any row count
        // other than rows fails the assertion instead of returning a partial list.
        assertTrue(Host.waitFor(() -> ((ListView) main.findViewById(R.id.order_list)).getChildCount() == rows, 10000));
        // Looked up again after the wait, so the returned view is the one on screen once the rows
        // are in.
        return main.findViewById(R.id.order_list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static HistoryFragment history(MainActivity main) {
        // The drawer screen hosts the history fragment in content_frame; the cast fails if another
        // fragment sits there.
        return (HistoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void listsUnpaidTripsThenPaidTripsAndTheirTotals() {
        // The seeded state holds one unpaid order, so the pending page has exactly one row.
        ListView list = list(1);
        assertEquals("A-4002", text(list.getChildAt(0), R.id.friendly));
        // This order has no extras, so the extras line is hidden rather than shown empty.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.adicionales).getVisibility());
        assertEquals("$ 700", text(list.getChildAt(0), R.id.importe));
        // The page total sums its rows: one row of 700 gives a total of 700.
        assertEquals("$ 700", text(history(main).pendingFragment.getView(), R.id.lbl_total));
        View paid = history(main).paidFragment.getView();
        View first = ((ListView) paid.findViewById(R.id.order_list)).getChildAt(0);
        assertEquals("A-4001", text(first, R.id.friendly));
        assertEquals("$ 850", text(first, R.id.importe));
        assertEquals("Espera 10 min", text(first, R.id.adicionales));
        assertEquals("$ 850", text(paid, R.id.lbl_total));

        // a row that showed an unpaid (gray) order, reused for a paid one, loses the gray
        PartnerManager manager = PartnerManager.getInstance(main);
        // Builds an adapter by hand so row reuse can be driven directly: position 0 holds a
        // regular order and position 1 a priority order.
        OrderAdapter adapter = new OrderAdapter(main, R.id.order_list,
                new ArrayList<>(Arrays.asList(manager.regularOrders.get(0), manager.priorityOrders.get(0))));
        // The view made for position 0 is passed as convertView for position 1, the way ListView
        // recycles rows.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        assertEquals(main.getColor(R.color.black), ((TextView) row.findViewById(R.id.friendly)).getCurrentTextColor());
    }

    @Test
    public void aRecreatedScreenFillsItsRestoredPages() {
        // (the drawer screen opens home when it is recreated; a plain host keeps the restored screen)
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // commitNow attaches the fragment synchronously, so its view exists before the wait
        // begins.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, HistoryFragment.newInstance()).commitNow();
        assertTrue(Host.waitFor(() -> ((ListView) host.get().findViewById(R.id.order_list)).getChildCount() == 1, 10000));
        // recreate destroys and rebuilds the activity; the fragment manager restores
        // HistoryFragment and its pages.
        host.recreate();
        // Read from the restored fragment, not from the one added before recreate.
        OrdersFragment page = ((HistoryFragment) host.get().getSupportFragmentManager().findFragmentById(android.R.id.content)).pendingFragment;
        assertTrue(Host.waitFor(() -> page.getView() != null
                && ((ListView) page.getView().findViewById(R.id.order_list)).getChildCount() == 1, 10000));
        // A spinner still running would mean the restored page's load never completed.
        assertFalse(((SwipeRefreshLayout) page.getView().findViewById(R.id.swipe_refresh)).isRefreshing());
    }

    @Test
    public void leavesOutTripsWithoutAmountsShowsSubtotalsAndKeepsTheListOnAFailedReload() throws Exception {
        // Gives the fifth seeded order a subtotal amount and label, so the pending page shows a
        // subtotal row for it.
        state.getJSONArray("pedidos").getJSONObject(4).put("importeSub", 300).put("subtotal", "Semana 18");
        // Adds an order with no amount fields; the single expected row shows that it is left out
        // of the list.
        state.getJSONArray("pedidos").put(new JSONObject().put("id", "o-4009").put("friendly", "A-4009")
                .put("estado", "Finalizado").put("partner", "p-1001").put("fecha", "2025-05-02T10:00:00.000Z"));
        ListView list = list(1);
        View subtotal = list.getChildAt(0);
        assertEquals(View.VISIBLE, subtotal.findViewById(R.id.order_row_main2).getVisibility());
        assertEquals("Semana 18", text(subtotal, R.id.order_row_main2_subtotal));
        assertEquals("$ 300", text(subtotal, R.id.row_order_main2_importe));
        // The subtotal row takes no tap, while a paid order row does.
        assertFalse(subtotal.hasOnClickListeners());
        assertTrue(((ListView) history(main).paidFragment.getView().findViewById(R.id.order_list)).getChildAt(0).hasOnClickListeners());

        // With the backend stopped, the next fetch fails.
        Host.backend.stop();
        OrdersFragment page = history(main).pendingFragment;
        // Calls the swipe listener directly, as a pull-down gesture would.
        page.refreshListener.onRefresh();
        assertTrue(Host.waitFor(() -> "Hubo un error de conexion".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // After the failed reload, the row shown before it is still there.
        assertEquals(1, list.getChildCount());
    }
}
