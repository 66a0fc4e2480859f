package com.elsario;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.elsario.amaliadart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): the dispatch server stand-in running, MainActivity launched by its host
 * as Android does on a device with Play services, the launch screen's 1.5 s passed; the screen,
 * window and dialog over it, is saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = PlayServicesOnDevice.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRunner.startServer();
        MainActivity activity = AppRunner.launch().get();
        final Dialog dialog = AppRunner.latestDialog();
        AppRunner.waitUntil(() -> ((TextView) dialog.findViewById(R.id.tvAgreement)).length() > 0);
        System.out.println("Screen shown: " + activity.getDisplayedFragment());
        save(activity.getWindow().getDecorView(), dialog.getWindow().getDecorView(), new File("target/screen.png"));
    }

    static void save(View window, View dialog, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        canvas.drawARGB(0x80, 0, 0, 0);
        canvas.translate((window.getWidth() - dialog.getWidth()) / 2f, (window.getHeight() - dialog.getHeight()) / 2f);
        dialog.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Saved " + png);
    }
}
