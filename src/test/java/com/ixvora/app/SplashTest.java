/*
 * Runs Splash under Robolectric against three database states (nothing yet, a file with no tables,
 * and a version row with kunci 0) and checks which screen it opens and what it leaves in versi_app
 * and transaksi_tagihan. Splash's result can arrive after setup() returns, so each test waits
 * until Splash starts an activity, finishes or shows a dialog before it asserts.
 */
package com.ixvora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void installBaruMembukaLogin() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent berikut = null;
        // Polls up to 500 times, at least 10 ms apart, so for roughly five seconds or more. Each
        // pass runs whatever Splash has posted to the main looper and stops as soon as Splash has
        // started an activity.
        for (int i = 0; i < 500 && berikut == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            berikut = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertEquals(Login.class.getName(), berikut.getComponent().getClassName());
        // Reads back through the app's own DbHandler: a fresh install must leave a versi_app row
        // holding this build's version 3.3.9 with kunci 1. That is the value the third test sets
        // to 0 to make Splash show the expired dialog.
        android.database.Cursor versi = DbHandler.initialize().rawQuery("select versi, kunci from versi_app", null);
        versi.moveToNext();
        assertEquals("3.3.9", versi.getString(0));
        assertEquals(1, versi.getInt(1));
        versi.close();

        // Login is built from the very intent Splash sent, so any extras Splash put in it reach
        // Login as they would on a device.
        Login login = Robolectric.buildActivity(Login.class, berikut).setup().get();
        assertNotNull((EditText) login.findViewById(R.id.username));
        assertNotNull((EditText) login.findViewById(R.id.password));
    }

    @Test
    public void databaseTanpaTabelDisetelUlang() throws Exception {
        // A database file that exists but holds no tables: the version query throws.
        org.robolectric.RuntimeEnvironment.getApplication().openOrCreateDatabase("db_lokal_pamsis.db", 0, null).close();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Splash must recover without help: it finishes, opens Login and leaves versi_app rebuilt
        // with the same row a fresh install gets.
        assertTrue(Bantu.tunggu(() -> splash.isFinishing(), 100));
        assertEquals(Login.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, Bantu.hitung("select count(*) from versi_app where versi='3.3.9' and kunci=1"));
    }

    @Test
    public void versiTerkunciMenungguUpdate() throws Exception {
        // Starts from a logged-in state. It then gives the version row kunci 0 and a newer
        // required version, 3.4.0, and adds a bill that is not yet uploaded and must survive while
        // the update is pending.
        SQLiteDatabase db = Bantu.masuk("token-uji", false);
        db.execSQL("update versi_app set kunci=0, versi_baru='3.4.0'");
        Bantu.isiTagihan(db);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertTrue(Bantu.tunggu(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 100));
        // The dialog names the running build's version, 3.3.9, not the required 3.4.0.
        assertEquals("Versi 3.3.9 Telah Expired", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.versiLama)).getText().toString());
        // While the dialog is up, Splash opens no other screen and keeps the unuploaded bill.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(1, Bantu.hitung("select count(*) from transaksi_tagihan where is_upload=0"));

        // This build is the required version: the app starts over from Login.
        db.execSQL("update versi_app set versi_baru='3.3.9'");
        Splash baru = Robolectric.buildActivity(Splash.class).setup().get();
        assertTrue(Bantu.tunggu(() -> baru.isFinishing(), 100));
        assertEquals(Login.class.getName(), shadowOf(baru).getNextStartedActivity().getComponent().getClassName());
        // Going back to Login clears every bill, the pending unuploaded one included, and
        // versi_app's kunci returns to 1 as on a fresh install.
        assertEquals(0, Bantu.hitung("select count(*) from transaksi_tagihan"));
        assertEquals(1, Bantu.hitung("select count(*) from versi_app where kunci=1"));
    }
}
