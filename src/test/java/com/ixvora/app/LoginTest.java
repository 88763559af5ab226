/*
 * Signs in through the Login screen against the local test server, starting from an installed but
 * empty database. A good login stores the user and token and opens the home screen. A wrong
 * password or an unreachable server shows a toast and opens nothing. Registration opens a
 * messaging link only when the com.whatsapp package is installed.
 */
package com.ixvora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.EditText;

import com.ixvora.server.ServerTiruan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Reset by Bantu.server() before each test, so the seeded user and password hold.
     */
    private ServerTiruan server;
    private Login login;

    @Before
    public void siapkan() throws Exception {
        server = Bantu.server();
        // Creates the database schema with no user row, so Login starts signed out.
        new DbHandler(org.robolectric.RuntimeEnvironment.getApplication());
        DbHandler.install();
        login = Robolectric.buildActivity(Login.class).setup().get();
    }

    private void isi(String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // Calls the click handler directly; the null stands in for the pressed view.
        login.login(null);
    }

    @Test
    public void masukMenyimpanPenggunaDanMembukaBeranda() throws Exception {
        isi("petugas", "rahasia123");
        // A one-element array lets the lambda keep the started intent for the assertion.
        Intent[] berikut = new Intent[1];
        assertTrue(Bantu.tunggu(() -> (berikut[0] = shadowOf(login).getNextStartedActivity()) != null, 50));
        assertEquals(HalamanUtama.class.getName(), berikut[0].getComponent().getClassName());

        SharedPreferences pref = login.getSharedPreferences("p4ms1_tkn0N", Context.MODE_PRIVATE);
        // The signed-in user's id is stored as the string "1" under id_55rLg.
        assertEquals("1", pref.getString("id_55rLg", null));
        // The stored token is the one the server holds for this user.
        assertEquals(server.pengguna("petugas").getString("token"), pref.getString("token", null));
        // The server's seed user is not premium, and the local row copies that along with id,
        // username and village.
        assertEquals(1, Bantu.hitung("select count(*) from user where id=1 and username='petugas' and village_id=1 and is_premium=0"));
    }

    @Test
    public void passwordSalahDitolak() throws Exception {
        isi("petugas", "salah");
        assertTrue(Bantu.tunggu(() -> "username atau password salah".equals(ShadowToast.getTextOfLatestToast()), 50));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A rejected login writes no user row.
        assertEquals(0, Bantu.hitung("select count(*) from user"));
    }

    @Test
    public void serverTakTerjangkau() throws Exception {
        // The port is kept because the address is put into the ixvora.server property only once
        // per JVM.
        int port = new java.net.URL(server.alamat()).getPort();
        // Stops the server so the request fails to connect.
        server.berhenti();
        try {
            isi("petugas", "rahasia123");
            assertTrue(Bantu.tunggu(() -> "gagal menghubungi server".equals(ShadowToast.getTextOfLatestToast()), 50));
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            // Restarting on the same port keeps the stored address valid for later tests.
            Bantu.nyalakanLagi(port);
        }
    }

    @Test
    public void daftarLewatWhatsapp() {
        // Without the package installed, registration only shows a toast.
        login.daftar(null);
        assertEquals("harap install aplikasi whatsapp", ShadowToast.getTextOfLatestToast());

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Registers a package named com.whatsapp with the shadow package manager, so the app sees
        // it as installed.
        shadowOf(login.getPackageManager()).installPackage(whatsapp);
        login.daftar(null);
        Intent buka = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buka.getAction());
        // %23 is the URL encoding of '#', so the link carries #registrasi_ixvora in its text.
        assertTrue(buka.getDataString().contains("%23registrasi_ixvora"));
    }
}
