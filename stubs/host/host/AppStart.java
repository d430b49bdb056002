/*
 * The start command (see the README). Android, here Robolectric, launches AppActivity with the
 * collector replacement running and the store stand-in registered; then the game's scripts do
 * what they do at start, and what the collector recorded is printed.
 */
package host;

import com.zaltatia.tracker.GSNTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        try {
            GSNTracker.setAppInfo("demo", "1.0");
            GSNTracker.sendTracking();
            host.settle();
            for (Collector.Request request : host.collector.requests)
                System.out.println("collector recorded: " + request);
        } finally {
            host.close();
        }
    }
}
