package zaldetra.services;

/**
 * An error of the watch service sent to the main window. The message is "type: message\n";
 * stopService tells the window to stop the service before showing it.
 */
public class FileWatcherError extends Exception {

    public final boolean stopService;

    public FileWatcherError(String type, String message, boolean stopService) {
        super(type + ": " + message + "\n");
        this.stopService = stopService;
    }

    public FileWatcherError(Exception cause, boolean stopService) {
        this(cause.getClass().getSimpleName(), cause.getMessage(), stopService);
        initCause(cause);
    }

    /** An error about one file: the service stops, so the user sees it before the next file. */
    public static FileWatcherError of(Exception cause) {
        return new FileWatcherError(cause, true);
    }
}
