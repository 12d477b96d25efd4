/*
 * Not a test but a way to run the app on the JVM. It adds an account given by the "login" and
 * "password" system properties, or demo and demo1234 by default. It then launches the app, lays
 * out the window at 1080×1920, draws it into a bitmap saved as target/screen.png, and prints the
 * API server URL, the account and every visible text.
 */
package ru.dorvara.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host (Robolectric) against the API server stand-in with one
 * account, prints the screen's texts and saves target/screen.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String login = System.getProperty("login", "demo");
        // Added next to Host's fixed account, with a subscription that runs 30 days.
        Host.serve().addAccount(login, System.getProperty("password", "demo1234"), Instant.now().plus(30, ChronoUnit.DAYS).toString());
        MainActivity activity = Host.launch();
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at a fixed 1080×1920 phone size before
        // drawing, so the picture matches the bitmap size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative path: the target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("API server: " + Host.server.baseUrl() + ", account: " + login);
        System.out.print(Host.texts(root));
        System.out.println("Screen saved to target/screen.png");
    }
}
