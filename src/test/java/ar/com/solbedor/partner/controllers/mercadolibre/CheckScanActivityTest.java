/*
 * Tests the label-check screen, where each camera read is sent to the backend and the answer
 * appears, with a sound, as a coloured bar added on top of the content. check scans through the
 * ZBarScannerView kept as the content's first child, waits for a new child, and reads the colour
 * of the last one. setUp gives every media file a length of 60 seconds, so a started sound is
 * still playing when the test checks it.
 */
package ar.com.solbedor.partner.controllers.mercadolibre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import ar.com.solbedor.partner.R;

import host.Host;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class CheckScanActivityTest {
    private CheckScanActivity a;
    private ViewGroup content;

    @Before
    public void setUp() {
        Host.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // carlos has order o-5002 under way, whose package is label 4412
        assertNull(Host.login("carlos@example.com", "clave789"));
        a = Host.launch(CheckScanActivity.class, new Intent(Host.app(), CheckScanActivity.class));
        content = a.findViewById(android.R.id.content);
    }

    /** The camera reads a label; the colour of the top alert it brings. */
    private int check(String label) {
        // The child count before the scan lets the wait tell the new bar apart from earlier ones.
        int before = content.getChildCount();
        assertTrue(((ZBarScannerView) content.getChildAt(0)).scan(label, BarcodeFormat.CODE128));
        assertTrue(Host.waitFor(() -> content.getChildCount() > before, 10000));
        // The bar is always the newest child, so the last index is read.
        View bar = content.getChildAt(content.getChildCount() - 1);
        return ((ColorDrawable) bar.getBackground()).getColor();
    }

    private static boolean playing(MediaPlayer player) {
        return shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void labelOfMyRouteGivesGreenAlert() {
        // A label of this account's current order gives green and the ok sound.
        assertEquals(a.getColor(R.color.green), check("4412"));
        assertTrue(Host.texts(a).contains("Paquete 4412 pertenece a tu ruta"));
        assertTrue(playing(a.okSound));
    }

    @Test
    public void otherLabelOrNoServerGivesErrorAlert() {
        // Any other label gives the primary dark colour and the error sound.
        assertEquals(a.getColor(R.color.colorPrimaryDark), check("4413"));
        assertTrue(Host.texts(a).contains("El paquete no pertenece a tu ruta"));
        assertTrue(playing(a.errorSound));

        // no answer at all (no body): still the error alert, and the scanner goes on
        Host.backend.stop();
        assertEquals(a.getColor(R.color.colorPrimaryDark), check("4412"));
        assertTrue(playing(a.errorSound));
        assertTrue(((ZBarScannerView) content.getChildAt(0)).scan("4413", BarcodeFormat.CODE128));
    }

    @Test
    public void closingReleasesTheSoundsAndALateReplyPlaysNone() {
        // A separate activity from the one setUp launched, so it can be driven through pause, stop
        // and destroy.
        ActivityController<CheckScanActivity> c = Robolectric.buildActivity(CheckScanActivity.class,
                new Intent(Host.app(), CheckScanActivity.class)).setup();
        ViewGroup view = c.get().findViewById(android.R.id.content);
        // The scan is sent before closing, so its reply arrives after destroy.
        assertTrue(((ZBarScannerView) view.getChildAt(0)).scan("4412", BarcodeFormat.CODE128));
        // as a phone does, a released player refuses to start
        shadowOf(c.get().okSound).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Destroying must release both players into END. With ASSERT set, a late start on the
        // released ok player would fail the test.
        c.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(c.get().okSound).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(c.get().errorSound).getState());
        // The late reply still adds its bar, but no sound plays.
        assertTrue(Host.waitFor(() -> view.getChildCount() > 1, 10000));
    }
}
