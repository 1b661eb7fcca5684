/*
 * The start: boots the app under Robolectric as a phone's launcher would (see Start) and writes a
 * PNG of each screen it shows under target/screens. Run with `mvn -q test-compile exec:exec`.
 */
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Launcher {
    public static void main(String[] args) {
        // Runs Start's tests; any failure gives exit code 1.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
