package net.jaldalia.stampin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import net.jaldalia.stampin.ui.MainActivity;

/**
 * The app's start here, with Robolectric as its host: the backend stand-in, a device where user 1 has
 * signed up, the launcher activity, a few seconds of the main looper, then a screenshot in target/.
 * Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        TestSupport.setUp(1);
        MainActivity activity = TestSupport.startApp();
        // A real-time wait that runs the main looper, so network results come back before the
        // screenshot.
        TestSupport.settle(5000);
        View screen = activity.getWindow().getDecorView();
        // Native graphics mode makes draw produce real pixels; the decor view already has its size
        // from setup.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory; PNG ignores the quality of 100.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
