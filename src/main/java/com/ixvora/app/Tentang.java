/*
 * Shows the about screen with the installed version name and a fixed contact line, and closes when
 * the action bar's up arrow is pressed.
 */
package com.ixvora.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * About screen: the app's name, its version from the manifest, and the contact number that
 * Login's registration link uses.
 */
public class Tentang extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tentang);
        // Shows the up arrow, which onOptionsItemSelected handles under android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        String versi;
        try {
            // Reads versionName for this app's own package from the installed manifest.
            versi = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup for its own package should not fail, but the screen then shows "versi -".
            versi = "-";
        }
        ((TextView) findViewById(R.id.versiApp)).setText("versi " + versi);
        ((TextView) findViewById(R.id.kontak)).setText("kontak: +620000000000 (WhatsApp)");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes this screen and returns to the one that opened it.
            finish();
        }
        // The item still goes to the superclass, so other menu items keep their default handling.
        return super.onOptionsItemSelected(item);
    }
}
