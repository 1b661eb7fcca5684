/*
 * The start, run by Launcher (not named like a test, so the test run leaves it out): the
 * Application from the manifest, then the launcher activity with the host's part done, its main
 * looper run past the splash into the main screen, and a PNG of each screen under target/screens.
 */
package host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Phone.up();
        File dir = new File("target/screens");
        Activity splash = Phone.launch();
        System.out.println("screen: " + Phone.screenshot(splash, new File(dir, "1-splash.png")));
        Phone.run(3000);
        Activity main = Phone.next();
        Phone.run(500);
        System.out.println("screen: " + Phone.screenshot(main, new File(dir, "2-main.png")));
    }
}
