/*
 * Shows the static activity_queue layout and holds no state or behaviour beyond inflating it.
 */
package ar.com.solbedor.partner.controllers.login;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ar.com.solbedor.partner.R;

public class QueueActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue);

    }

}
