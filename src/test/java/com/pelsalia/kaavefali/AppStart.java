package com.pelsalia.kaavefali;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsalia.kaavefali.ui.SplashActivity;
import com.pelsalia.kaavefali.ui.Tutorial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.KaaveFaliServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command, not a test: it starts the replacement backend (stubs/server) on the
 * app's configured port; Robolectric creates the Application from the manifest and launches the
 * launcher activity as the host does, then the activity it hands over to; the main looper and the
 * app's clock run while the start-up calls reach the backend and the mediated ads load through the
 * mediation stand-in (started with the backend); the activity reached and the texts it shows are printed, and a PNG of that screen is
 * saved under target/. Mode (-Dstart.mode): "first" (a first run) or "returning" (the tutorial was
 * shown before).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String mode = System.getProperty("start.mode", "first");
        KaaveFaliServer server = TestBackend.get();
        System.out.println("Backend stand-in on " + server.baseUrl());
        KaaveFaliApplication app = (KaaveFaliApplication) RuntimeEnvironment.getApplication();
        HostServices.install(app);
        if ("returning".equals(mode)) {
            app.setTutorialDisplayed(Tutorial.TutorialVersion.VER_ONE);
        }

        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent handOver = shadowOf(app).getNextStartedActivity();
        System.out.println("SplashActivity hands over to " + handOver.getComponent().getClassName());
        Activity reached = Robolectric.buildActivity(
                Class.forName(handOver.getComponent().getClassName()).asSubclass(Activity.class), handOver).setup().get();
        // The app's clock runs with the real one, so delayed work (the ad setup after 2 s) runs too.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        System.out.println("Backend calls: " + server.log());
        System.out.println("Mediation calls: " + TestBackend.mediation().log());

        System.out.println("Activity reached: " + reached.getClass().getName());
        View root = reached.getWindow().getDecorView();
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-" + mode + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
