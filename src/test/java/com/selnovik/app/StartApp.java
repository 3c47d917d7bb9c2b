package com.selnovik.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selnovik.stubs.AndroidKeyStoreProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: installs the keystore stand-in, creates MainActivity the way Android does and writes its first screen to the PNG file
 * named by -Dselnovik.screenshot (target/start.png by default). Run it with
 * mvn test -Dtest=StartApp; its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.idle();
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("selnovik.screenshot", "target/start.png"));
        try (FileOutputStream stream = new FileOutputStream(out)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream); }
        System.out.println("SELNOVIK first screen written to " + out.getAbsolutePath());
    }
}
