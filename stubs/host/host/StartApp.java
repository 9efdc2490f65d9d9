// The start command's host (see README): starts the backend stand-in, then the app under Robolectric from
// SplashActivity, the class a phone starts, and follows the screens the app opens by itself.
package host;

import android.content.Intent;

import ar.com.solbedor.partner.controllers.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() {
        Host.shots = new File("target/screens");
        Host.start();
        System.out.println("BACKEND " + Host.backend.url());
        Host.launch(SplashActivity.class, new Intent(Host.app(), SplashActivity.class));
        // Ends the run once no screen opens within host.wait ms; a phone keeps the app running.
        while (Host.next(Long.getLong("host.wait", 5000)) != null) {
            // each screen the app opens is started and shown by Host.next
        }
    }
}
