package app.device.core.component;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's thread pools, one instance for the whole process. General, play and I/O work share a
 * growing pool, since screens park long loops on it (stop queue, state polling). Device commands
 * run one after another, and so do the picture downloads of each playback window (index 0 to 3)
 * and the downloads that wait for their end.
 */
public class AppComponent {
    private static final AppComponent instance = new AppComponent();

    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ExecutorService commandExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService[] windowExecutors = {Executors.newSingleThreadExecutor(),
            Executors.newSingleThreadExecutor(), Executors.newSingleThreadExecutor(),
            Executors.newSingleThreadExecutor()};

    public static AppComponent getInstance() {
        return instance;
    }

    /** This component is its own executor set; the two names below are how callers reach it. */
    public AppComponent getExecutors() {
        return this;
    }

    public AppComponent getThreadPool() {
        return this;
    }

    public ExecutorService getExecutor() {
        return pool;
    }

    public ExecutorService getPlayExecutor() {
        return pool;
    }

    public ExecutorService getIoExecutor() {
        return pool;
    }

    public ExecutorService getNetworkExecutor() {
        return pool;
    }

    public ExecutorService getCommandExecutor() {
        return commandExecutor;
    }

    public ExecutorService getDownloadExecutor() {
        return downloadExecutor;
    }

    public ExecutorService getPrimaryExecutor() {
        return windowExecutors[0];
    }

    public ExecutorService getSecondaryExecutor() {
        return windowExecutors[1];
    }

    public ExecutorService getTertiaryExecutor() {
        return windowExecutors[2];
    }

    public ExecutorService getQuaternaryExecutor() {
        return windowExecutors[3];
    }
}
