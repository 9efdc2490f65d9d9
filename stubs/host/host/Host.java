// The host's part of a run or a test (a stand-in for the phone, which can't be had here): it starts the backend
// stand-in, points the app's TENANT_URL setting at it, starts the SDKs as their init providers would, runs the main
// looper, and starts each activity the app asks for, printing (and, for runs, drawing) each screen it opens.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ar.com.solbedor.partner.api.ApiService;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.api.RequestManager;

import backend.StubBackend;

import com.facebook.FacebookSdk;
import com.freshchat.consumer.sdk.Freshchat;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class Host {
    public static StubBackend backend;
    /** Where runs save a PNG of each screen; null in tests. */
    public static File shots;
    private static int screens;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh backend stand-in, the app pointed at it with fresh singletons, and the SDKs started. */
    public static StubBackend start() {
        // a new app process has no requests in flight: drop those the last run left
        RequestManager.getInstance(app()).getQueue().cancelAll(request -> true);
        if (backend != null) {
            backend.stop();
        }
        try {
            backend = StubBackend.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app());
        FacebookSdk.sdkInitialize(app());
        Freshchat.resetInstance();
        // the system's sticky battery broadcast, which the app reads
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        PartnerManager.reset();
        pointAtBackend();
        return backend;
    }

    /** Writes the backend's address to the app's setting and to the copies the singletons keep. */
    public static void pointAtBackend() {
        app().getSharedPreferences("SolbedorPreferences", Context.MODE_PRIVATE).edit()
                .putString("TENANT_URL", backend.url()).commit();
        ApiService.getInstance(app()).config.tenantUrl = backend.url();
        PartnerManager.getInstance(app()).serverConfig.tenantUrl = backend.url();
    }

    /** Logs a partner in through the app's own PartnerManager.login; the error message, or null when it worked. */
    public static String login(String email, String password) {
        final String[] result = new String[1];
        final boolean[] done = new boolean[1];
        PartnerManager.getInstance(app()).login(email, password, () -> done[0] = true, message -> {
            result[0] = message;
            done[0] = true;
        });
        waitFor(() -> done[0], 10000);
        return done[0] ? result[0] : "no answer";
    }

    /** Runs the main looper (and its clock) while the app's background work and the backend answer. */
    public static void idle(long millis) {
        waitFor(() -> false, millis);
    }

    /** Runs the main looper until the condition holds; false when it doesn't within the time. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // Each pass moves the looper's clock 50 ms but sleeps only 10 ms, so the app's delayed
            // posts fire sooner than on a phone, while the backend answers in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Starts an activity as the system would, and shows its screen. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        pointAtBackend();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(activity);
        return activity;
    }

    /** Waits for the next activity the app starts, and starts it; null when none comes within the time. */
    @SuppressWarnings("unchecked")
    public static Activity next(long millis) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = appIntent(shadowOf(app()).getNextStartedActivity())) != null, millis);
        if (started[0] == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
            return launch(type, started[0]);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An intent for one of the app's screens; the system's (settings, browser, store, dialer) are printed and dropped. */
    private static Intent appIntent(Intent intent) {
        if (intent == null || intent.getComponent() != null) {
            return intent;
        }
        System.out.println("INTENT " + intent.getAction() + " " + intent.getData());
        return null;
    }

    /** The texts an activity shows, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Prints a screen (activity and visible texts) and, in runs, saves a PNG of it. */
    public static void show(Activity activity) {
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts(activity)));
        if (shots == null) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        shots.mkdirs();
        File png = new File(shots, String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("SCREEN saved " + png.getPath());
        } catch (Exception e) {
            System.out.println("SCREEN not saved: " + e);
        }
    }
}
