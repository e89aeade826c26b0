package ir.garvalix.reader;

import static ir.garvalix.reader.Screens.root;
import static ir.garvalix.reader.Screens.shows;
import static ir.garvalix.reader.Screens.waitFor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import audio.RecitationServer;

/**
 * The start: does the host's part of launching the app. It starts the recitation stand-in, points
 * the app at it, launches MainActivity from the launcher intent on a phone-sized screen, lets the
 * data load and saves the screen it shows to target/screenshots/start.png. Run by README's start
 * command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Launch {
    @Test public void start() throws Exception {
        RecitationServer audio = new RecitationServer(0);
        System.setProperty("quran.audio.base", audio.base());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        waitFor(() -> shows(root(activity), "فهرست کتاب"));
        View screen = root(activity);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/screenshots/start.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        audio.stop();
    }
}
