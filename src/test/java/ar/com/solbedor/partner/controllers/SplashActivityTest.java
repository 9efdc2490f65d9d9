package ar.com.solbedor.partner.controllers;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import ar.com.solbedor.partner.controllers.login.CountryActivity;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void nobodyLoggedInOpensCountryScreen() {
        Host.launch(SplashActivity.class, new Intent(Host.app(), SplashActivity.class));
        assertEquals(CountryActivity.class, Host.next(5000).getClass());
    }

    @Test
    public void loggedInOpensMainScreen() {
        org.junit.Assert.assertNull(Host.login("juan@example.com", "clave123"));
        Host.launch(SplashActivity.class, new Intent(Host.app(), SplashActivity.class));
        android.app.Activity a = Host.next(5000);
        assertEquals(ar.com.solbedor.partner.controllers.main.MainActivity.class, a.getClass());
        Host.idle(3000);
        Host.show(a);
    }
}
