package skaf.warrior;

import android.app.Activity;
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
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test (surefire runs it only when named): starts the servers,
 * creates the launcher BlankActivity with MainApplication inside Robolectric, follows the screens it
 * opens, prints each one and writes its screenshot to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Servers.start();
        Host host = new Host();
        Activity screen = Robolectric.buildActivity(BlankActivity.class).setup().get();
        show(screen);
        Intent next = host.waitFor(MainActivity.class, 20000);
        if (next == null) {
            System.out.println("no connection: the app stays on " + screen.getClass().getSimpleName());
            return;
        }
        show(Robolectric.buildActivity(MainActivity.class, next).setup().get());
        host.stop();
    }

    private static void show(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + screen.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ") -> " + file);
    }
}
