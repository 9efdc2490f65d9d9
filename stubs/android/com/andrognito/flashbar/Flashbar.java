// Stand-in for com.andrognito.flashbar.Flashbar (not on Maven Central): shows the title and message in a coloured bar
// at the top of the activity's content and removes it after the given duration.
package com.andrognito.flashbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.List;

public class Flashbar {

    public enum Gravity {
        TOP
    }

    public enum Vibration {
        SHOW, DISMISS
    }

    private final Builder builder;
    private LinearLayout view;

    private Flashbar(Builder builder) {
        this.builder = builder;
    }

    public LinearLayout getView() {
        return view;
    }

    public void show() {
        final Activity activity = builder.activity;
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);

        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(ContextCompat.getColor(activity, builder.backgroundColorRes));
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding / 2, padding, padding);

        TextView titleView = new TextView(activity);
        titleView.setText(builder.title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(null, Typeface.BOLD);
        view.addView(titleView);

        TextView messageView = new TextView(activity);
        messageView.setText(builder.message);
        messageView.setTextColor(Color.WHITE);
        view.addView(messageView);

        // The builder's gravity is never read and the bar is always added at the top, whereas the
        // library places it according to the chosen gravity.
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP));
        if (builder.vibrations.contains(Vibration.SHOW)) {
            vibrate(activity);
        }

        final LinearLayout shown = view;
        // The bar appears and is removed without any enter or exit animation, unlike the library,
        // which animates both.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                content.removeView(shown);
                if (builder.vibrations.contains(Vibration.DISMISS)) {
                    vibrate(activity);
                }
            }
        }, builder.duration);
    }

    private static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(100L);
        }
    }

    public static class Builder {
        private final Activity activity;
        private Gravity gravity;
        private String title;
        private String message;
        private List<Vibration> vibrations = Arrays.asList();
        private long duration;
        private int backgroundColorRes;
        private boolean overlay = false;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder gravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder vibrateOn(Vibration... vibrations) {
            this.vibrations = Arrays.asList(vibrations);
            return this;
        }

        public Builder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder backgroundColorRes(int backgroundColorRes) {
            this.backgroundColorRes = backgroundColorRes;
            return this;
        }

        // The overlay is kept as a flag; this stand-in does not dim the screen.
        public Builder showOverlay() {
            this.overlay = true;
            return this;
        }

        public Flashbar build() {
            return new Flashbar(this);
        }
    }
}
