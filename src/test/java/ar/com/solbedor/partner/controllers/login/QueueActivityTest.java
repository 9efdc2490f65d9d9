/*
 * Builds QueueActivity with no backend or login and checks that its layout shows the waiting-list
 * message.
 */
package ar.com.solbedor.partner.controllers.login;

import static org.junit.Assert.assertTrue;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueueActivityTest {

    @Test
    public void showsItsLayout() {
        QueueActivity a = Robolectric.buildActivity(QueueActivity.class).setup().get();
        assertTrue(Host.texts(a).contains("Tu registro está en lista de espera. Te avisaremos cuando puedas empezar."));
    }
}
