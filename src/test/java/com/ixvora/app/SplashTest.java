package com.ixvora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void installBaruMembukaLogin() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent berikut = null;
        for (int i = 0; i < 500 && berikut == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            berikut = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertEquals(Login.class.getName(), berikut.getComponent().getClassName());
        android.database.Cursor versi = DbHandler.initialize().rawQuery("select versi, kunci from versi_app", null);
        versi.moveToNext();
        assertEquals("3.3.9", versi.getString(0));
        assertEquals(1, versi.getInt(1));
        versi.close();

        Login login = Robolectric.buildActivity(Login.class, berikut).setup().get();
        assertNotNull((EditText) login.findViewById(R.id.username));
        assertNotNull((EditText) login.findViewById(R.id.password));
    }
}
