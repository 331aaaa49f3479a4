/*
 * Launches the app through App.starte and lets 500 ms of main-looper time pass. It then prints
 * every visible TextView's text, Buttons and EditTexts included because they subclass TextView,
 * and saves the drawn window as a PNG. NATIVE graphics mode is what makes draw() produce real
 * pixels.
 */
package de.torlerel.stoppUhr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part of a start: takes the launcher intent from the manifest, starts that activity
 * under Robolectric, prints the texts on screen and writes the screen to target/start.png.
 * Not part of the test run; started with mvn test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity activity = App.starte().get();
        // 500 ms lets posted timer ticks run, so the screen shows what a user would see shortly
        // after start.
        App.idle(500);

        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The decor view has its laid-out size only because setup() has already run; a 0 width
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/start.png");
    }

    /**
     * Walks the tree depth first in child order; isShown also requires every ancestor to be
     * visible.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
