/*
 * Blocks a test until NativeImageLoader's thread pool is idle, polling through Phone.until for up
 * to 30 seconds until no task is running and none is queued.
 */
package host;

import com.melraren.snapcam.widget.stickygridheaders.NativeImageLoader;

import java.util.concurrent.ThreadPoolExecutor;

/** What the camera card screens share in tests. */
public class Card {

    /** Waits, as a user looking at the grid would, until every thumbnail is loaded. */
    public static void thumbnailsShown() {
        ThreadPoolExecutor loader = (ThreadPoolExecutor) NativeImageLoader.getInstance().getmImageThreadPool();
        Phone.until("the thumbnails shown", 30000, () -> loader.getActiveCount() == 0 && loader.getQueue().isEmpty());
    }
}
