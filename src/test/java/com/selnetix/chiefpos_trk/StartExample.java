/*
 * Launches the app once under Robolectric with native graphics and dumps what the user would see.
 * It prints the launched activity's class and its texts. It then lays the decor view out at
 * 1080×1920, draws it into an ARGB bitmap and writes that bitmap as a PNG.
 */
package com.selnetix.chiefpos_trk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the host's part only. Starts the POS stand-in, launches the manifest's
 * launcher with the manifest's application class, lets the app run until the screen settles,
 * prints the activity and its texts and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        AppRun run = AppRun.withServer();
        Activity screen = run.launch();
        System.out.println("Activity: " + screen.getClass().getName());
        System.out.println("Texts: " + run.screenText());

        View root = screen.getWindow().getDecorView();
        // Measures and lays out the decor view at exactly 1080×1920, so the drawing fills the
        // bitmap whatever size the window had before.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // GraphicsMode NATIVE on the class makes Canvas draw real pixels; in the legacy mode the
        // bitmap would stay blank.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is resolved against the working directory, and the target folder must already
        // exist or the FileOutputStream throws.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // For PNG the quality argument is ignored, since the format is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
