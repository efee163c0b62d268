package platform;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;

/**
 * Only openStream declares a checked exception; an unreadable path surfaces there as IOException.
 */
public interface PlatformContext {

    /**
     * Opens a stream for the given path.
     */
    InputStream openStream(String path) throws IOException;

    /**
     * Posts a task for execution.
     */
    void post(Runnable task);

    /**
     * Returns the platform's handler.
     */
    Handler getHandler();

    /**
     * Device screen dimensions.
     */
    int getScreenWidth();
    int getScreenHeight();
}
