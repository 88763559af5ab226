/*
 * Drives the app from its launcher entry through each screen it opens, until three seconds pass
 * with no new one, then dumps the last screen's texts and renders it to a PNG. start() owns the
 * run: buka builds each activity through its full lifecycle, cetakTeks walks the view tree
 * depth-first, and simpanLayar draws the decor view at a fixed 480 by 800. The server's address
 * goes into the system property before the launcher activity is built. The server keeps running
 * for the rest of the run.
 */
package com.ixvora.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ixvora.server.ServerTiruan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would, not a test: the manifest's MAIN/LAUNCHER activity runs in
 * Robolectric, each screen it opens follows, and once nothing new opens the screen showing is
 * printed with its visible texts and saved as target/start.png. The server stand-in is started
 * on 127.0.0.1 and ServerClass points at it. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Integer.getInteger falls back to 8000 when ixvora.port is unset or not a number.
        ServerTiruan server = new ServerTiruan(Integer.getInteger("ixvora.port", 8000));
        System.setProperty("ixvora.server", server.alamat());
        System.out.println("Server stand-in: " + server.alamat());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity that answers MAIN/LAUNCHER for this package. A manifest that
        // declares none makes get(0) throw.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        Activity activity = buka(Class.forName(info.activityInfo.name), launcher);
        // diam holds the time the current screen appeared, and each new activity resets it. The
        // loop therefore ends only after 3000 ms in which nothing new opened, and an app that
        // keeps opening screens keeps it running.
        for (long diam = System.currentTimeMillis(); System.currentTimeMillis() - diam < 3000; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent berikut = shadowOf(activity).getNextStartedActivity();
            // An intent without a component, such as an implicit one, is not followed, since
            // Class.forName needs a class name.
            if (berikut != null && berikut.getComponent() != null) {
                activity = buka(Class.forName(berikut.getComponent().getClassName()), berikut);
                diam = System.currentTimeMillis();
            }
            // The pause gives background work time to post results to the main looper before the
            // next idle.
            Thread.sleep(20);
        }
        System.out.println("Showing: " + activity.getClass().getSimpleName());
        cetakTeks(activity.getWindow().getDecorView());
        System.out.println("Screenshot: " + simpanLayar(activity, "target/start.png").getAbsolutePath());
    }

    /** Lays out and draws the activity's window into a PNG file. */
    static File simpanLayar(Activity activity, String path) throws Exception {
        View layar = activity.getWindow().getDecorView();
        // Exact specs make the layout independent of the emulated display. Measure, then layout,
        // then draw: a decor view that was never laid out has zero size and would draw nothing.
        layar.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layar.layout(0, 0, 480, 800);
        Bitmap gambar = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        layar.draw(new android.graphics.Canvas(gambar));
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            gambar.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @SuppressWarnings("unchecked")
    private static Activity buka(Class<?> kelas, Intent intent) {
        // setup() takes the activity through create, start, resume and visible. A class that is
        // not an Activity fails here at run time despite the cast.
        return Robolectric.buildActivity((Class<Activity>) kelas, intent).setup().get();
    }

    private static void cetakTeks(View view) {
        // An INVISIBLE or GONE view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView teks = (TextView) view;
            // An empty field prints its hint in brackets, so an empty EditText hinted "username"
            // prints "EditText: [username]", and one with no hint prints "[null]".
            String isi = teks.getText().length() > 0 ? teks.getText().toString() : "[" + teks.getHint() + "]";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + isi);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) cetakTeks(((ViewGroup) view).getChildAt(i));
        }
    }
}
