/*
 * Robolectric tests for the profile fragment shown inside MainActivity. openProfile starts the
 * backend and keeps the first partner's live JSON, so tests can check what a save wrote. It then
 * logs in through DrawerJobsTest.main and opens the profile from the drawer header. view returns
 * null until a ProfileFragment in content_frame has a view, so waits can poll through it. pencil
 * fires the toolbar's second item, which enters or leaves edit mode; editing() reads that mode
 * from the save button's visibility.
 */
package ar.com.solbedor.partner.controllers.profile;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static ar.com.solbedor.partner.controllers.main.DrawerJobsTest.click;
import static ar.com.solbedor.partner.controllers.main.DrawerJobsTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.controllers.main.DrawerJobsTest;
import ar.com.solbedor.partner.controllers.main.MainActivity;

import host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    private MainActivity main;
    /**
     * Stored by reference: assertions on it see exactly what the backend kept after a save.
     */
    private JSONObject juan;

    @Before
    public void openProfile() throws Exception {
        juan = Host.start().state().getJSONArray("partners").getJSONObject(0);
        main = DrawerJobsTest.main("juan@example.com", "clave123");
        open();
    }

    /** The drawer header's profile button. */
    private void open() {
        main.findViewById(R.id.btn_profile).performClick();
        // The referral text appears only after the profile data is shown, so it serves as the
        // loaded signal.
        assertTrue(Host.waitFor(() -> view(R.id.txt_referral) != null && "JUAN42".equals(text(R.id.txt_referral)), 10000));
    }

    private View view(int id) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Null when another fragment occupies content_frame or the profile's view is not yet
        // created.
        return shown instanceof ProfileFragment && shown.getView() != null ? shown.getView().findViewById(id) : null;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private View row(int position) {
        // getChildAt counts laid-out children, so row(n) equals adapter position n only while the
        // list is scrolled to the top.
        return ((ListView) view(R.id.profile_list)).getChildAt(position);
    }

    /** The toolbar's edit item (its second), as a tap on it does. */
    private void pencil() {
        Toolbar bar = main.findViewById(R.id.toolbar);
        ((MenuBuilder) bar.getMenu()).performItemAction(bar.getMenu().getItem(1), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean editing() {
        return view(R.id.btn_save).getVisibility() == View.VISIBLE;
    }

    @Test
    public void editAndSaveTheProfile() throws Exception {
        assertEquals("Juan Pérez", text(R.id.txt_name));
        assertEquals("4,3/5", text(R.id.txt_stars));
        assertEquals("2", text(R.id.txt_orders));
        // the other items first, then the vehicles, each row drawn as its type says
        assertEquals("Documentación", ((TextView) row(0).findViewById(R.id.row_profile_title)).getText().toString());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_profile_left_space).getVisibility());
        assertEquals("Patente", ((TextView) row(1).findViewById(R.id.row_profile_edit_title)).getText().toString());
        assertFalse(row(1).findViewById(R.id.row_profile_edit_field).isEnabled());
        assertTrue(((CheckBox) row(2).findViewById(R.id.profile_check)).isChecked());
        assertEquals("Auto", ((CheckBox) row(3).findViewById(R.id.profile_check)).getText().toString());

        pencil();
        // Edit mode shows the save button and enables the plate field.
        assertTrue(Host.waitFor(() -> editing() && row(1).findViewById(R.id.row_profile_edit_field).isEnabled(), 5000));
        type(R.id.edt_phone, "1144445555");
        EditText plate = row(1).findViewById(R.id.row_profile_edit_field);
        plate.setText("XY987ZW");
        // The done action hands the typed plate to the row's item. The save later sends it as the
        // second other's sValue.
        plate.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Toggles the "Auto" checkbox.
        row(3).findViewById(R.id.profile_check).performClick();
        // the vehicle dialog too: Moto unticked there
        view(R.id.profile_vehicles_txt).performClick();
        AlertDialog vehicles = ShadowAlertDialog.getLatestAlertDialog();
        Host.idle(100);
        vehicles.getListView().performItemClick(null, 0, 0);
        click(vehicles, BUTTON_POSITIVE);
        // The backend gets a photo now, so the reload after the save brings it.
        juan.put("foto", png());
        // A second press of the edit item while editing asks before saving. Yes saves, and editing
        // ends once the new phone is shown.
        pencil();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quiere guardar los datos?", message(save));
        click(save, BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> !editing() && "1144445555".equals(text(R.id.txt_phone)), 10000));
        assertEquals("1144445555", juan.getString("phone"));
        assertFalse(juan.getJSONArray("vehiculos").getJSONObject(0).getBoolean("value"));
        assertTrue(juan.getJSONArray("vehiculos").getJSONObject(1).getBoolean("value"));
        assertEquals("XY987ZW", juan.getJSONArray("others").getJSONObject(1).getString("sValue"));
        assertTrue(Host.waitFor(() -> "XY987ZW".equals(((EditText) row(1).findViewById(R.id.row_profile_edit_field)).getText().toString()), 5000));
        // the photo the reload brought shows, rounded, the next time the profile opens
        open();
        assertTrue(((ImageView) view(R.id.img_profile)).getDrawable() instanceof RoundedBitmapDrawable);
    }

    private static String png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 8x8 ARGB_8888 bitmap, compressed to PNG at quality 100 and Base64-encoded.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    @Test
    public void checksRefuseASaveAndFailuresCloseEditing() throws Exception {
        pencil();
        // "1234" has fewer than the 8 digits the toast asks for, so the save is refused.
        type(R.id.edt_phone, "1234");
        view(R.id.btn_save).performClick();
        assertEquals("El numero de telefono no es un formato correcto, minimo 8 numeros", ShadowToast.getTextOfLatestToast());
        // on the Argentine tenant the CUIT is checked too
        PartnerManager.getInstance(main).serverConfig.tenantUrl = "https://ar.courier.example";
        type(R.id.edt_phone, "");
        type(R.id.edt_cuit, "12345");
        view(R.id.btn_save).performClick();
        assertEquals("El CUIT deben ser 11 numeros", ShadowToast.getTextOfLatestToast());
        assertTrue(editing());
        // "No" leaves editing without saving
        pencil();
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
        assertFalse(editing());
        assertEquals("1155556666", juan.getString("phone"));
        assertEquals("20123456789", juan.getString("cuit"));

        Host.pointAtBackend();
        type(R.id.edt_cuit, "20123456789");
        // The backend is stopped before saving. The request fails with a connection-error toast,
        // and edit mode is closed anyway.
        Host.backend.stop();
        pencil();
        view(R.id.btn_save).performClick();
        assertTrue(Host.waitFor(() -> "error de conexión".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(editing());
    }

    @Test
    public void aReplyAfterLeavingTheProfileIsDropped() {
        ((ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).refreshListener.onRefresh();
        // the drawer's history entry, taken before the reply comes
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_historial, 0);
        main.getSupportFragmentManager().executePendingTransactions();
        // History shows one order once its list loads.
        assertTrue(Host.waitFor(() -> ((ListView) main.findViewById(R.id.order_list)).getChildCount() == 1, 10000));
        Host.idle(1000);
    }

    @Test
    public void copiesTheReferralCode() {
        // The copy button puts the referral code on the clipboard and confirms with a toast.
        view(R.id.txt_referral_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("JUAN42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Codigo copiado!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksForOneAdvance() throws Exception {
        // After the confirmation, the answer dialog reports the amount the backend granted, and
        // one advance is recorded.
        view(R.id.btn_advance).performClick();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Estas seguro que deseas pedir un adelanto", message(sure));
        click(sure, BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != sure, 10000));
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Solicitaste un adelanto de $700. Se acreditará en 48 hs.", message(answer));
        assertEquals(1, Host.backend.state().getJSONArray("adelantos").length());
        // its OK only closes it
        click(answer, BUTTON_POSITIVE);
        assertFalse(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != answer, 3000));
    }
}
