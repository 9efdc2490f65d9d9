/*
 * Checks the ratings screen reached from the main drawer: the rows with stars and the average, the
 * empty state, and the error label after a reload that cannot reach the server. Before each test
 * the host is started, the first partner's JSON is kept from its state and DrawerJobsTest.main
 * logs in. Each test then picks the rates item itself.
 */
package ar.com.solbedor.partner.controllers.rates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.controllers.main.DrawerJobsTest;
import ar.com.solbedor.partner.controllers.main.MainActivity;

import host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatesFragmentTest {
    private JSONObject juan;
    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        // The empty-list test edits this object after startup and expects the screen to show no
        // ratings, so it relies on the server reading this same object on later requests.
        juan = Host.start().state().getJSONArray("partners").getJSONObject(0);
        main = DrawerJobsTest.main("juan@example.com", "clave123");
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsRatingsWithStarsAndTheAverage() {
        DrawerJobsTest.pick(main, R.id.nav_rates);
        // The list fills asynchronously, so the test waits up to ten seconds for three rows before
        // it reads any label.
        assertTrue(Host.waitFor(() -> ((ListView) main.findViewById(R.id.rate_list)).getChildCount() == 3, 10000));
        assertEquals("4,3/5", text(main.findViewById(R.id.content_frame), R.id.lbl_total));
        View second = ((ListView) main.findViewById(R.id.rate_list)).getChildAt(1);
        assertEquals("Llegó tarde", text(second, R.id.message));
        assertEquals("28/04/2025", text(second, R.id.date));
        // three full stars and two empty ones, as icons
        assertEquals("\uf005 \uf005 \uf005 \uf006 \uf006 ", text(second, R.id.stars));
    }

    @Test
    public void noRatingsYetAndAFailedReload() throws Exception {
        juan.put("feedbacks", new JSONArray());
        DrawerJobsTest.pick(main, R.id.nav_rates);
        View screen = main.findViewById(R.id.content_frame);
        // The test waits for an adapter rather than rows, because an empty list has no children to
        // count.
        assertTrue(Host.waitFor(() -> ((ListView) main.findViewById(R.id.rate_list)).getAdapter() != null, 10000));
        assertEquals("-", text(screen, R.id.lbl_total));
        assertEquals(View.GONE, screen.findViewById(R.id.lbl_error).getVisibility());
        // Once the backend is stopped the next load fails. Calling the fragment's refresh listener
        // directly then acts as a pull-to-refresh that errors out, and the error label must become
        // visible.
        Host.backend.stop();
        Fragment rates = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((RatesFragment) rates).refreshListener.onRefresh();
        assertTrue(Host.waitFor(() -> screen.findViewById(R.id.lbl_error).getVisibility() == View.VISIBLE, 10000));
    }
}
