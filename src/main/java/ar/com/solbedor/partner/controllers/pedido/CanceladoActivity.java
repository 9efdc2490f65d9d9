/*
 * Shows one line saying why the current order can no longer be worked on, and offers one way out.
 * Both the button and Back call volver, which clears the whole task and starts SplashActivity in a
 * fresh one, so the order screens underneath cannot be reached again. The message comes from
 * boolean intent extras checked in a fixed priority.
 */
package ar.com.solbedor.partner.controllers.pedido;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.controllers.SplashActivity;

/**
 * Tells the partner that the order is gone: taken by another partner ("tomado"), or cancelled
 * ("cancelado"), paid anyway when "pagado" is set. The button and Back go to SplashActivity, which
 * routes to the right screen.
 */
public class CanceladoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancelado);

        String message;
        // tomado wins over pagado: with both set the taken message shows, and with neither the
        // plain cancellation text shows.
        if (getIntent().getBooleanExtra("tomado", false)) {
            message = "El pedido fue tomado por otro partner";
        } else if (getIntent().getBooleanExtra("pagado", false)) {
            message = "El pedido fue cancelado. Se te abonará igualmente";
        } else {
            message = "El pedido fue cancelado";
        }
        ((TextView) findViewById(R.id.lbl_cancelado)).setText(message);

        findViewById(R.id.btn_volver).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volver();
            }
        });
    }

    @Override
    public void onBackPressed() {
        volver();
    }

    private void volver() {
        Intent intent = new Intent(this, SplashActivity.class);
        // CLEAR_TASK takes effect only together with NEW_TASK; together they remove every activity
        // in the task before SplashActivity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
