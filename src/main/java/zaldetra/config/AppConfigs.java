package zaldetra.config;

import juno.io.Paths;

import zaldetra.utils.FileManager;

/**
 * Folders of the application and the limits of the free version. The limits start at their
 * defaults and are replaced by the values the licence task reads from free.json.
 */
public final class AppConfigs {

    public static final String CACHE_DIRECTORY_PATH = Paths.join(FileManager.appDataDir, "cache");
    public static final String ADVERTISING_DIRECTORY_PATH = Paths.join(FileManager.appDataDir, "ads");

    private static volatile int freeVersionPrintLimit = 5;
    private static volatile int freeVersionTemplateLimit = 3;
    private static volatile int waitTimeToHideAds = 10; // seconds

    private AppConfigs() {
    }

    public static int getFreeVersionPrintLimit() {
        return freeVersionPrintLimit;
    }

    public static void setFreeVersionPrintLimit(int limit) {
        freeVersionPrintLimit = limit;
    }

    public static int getFreeVersionTemplateLimit() {
        return freeVersionTemplateLimit;
    }

    public static void setFreeVersionTemplateLimit(int limit) {
        freeVersionTemplateLimit = limit;
    }

    public static int getWaitTimeToHideAds() {
        return waitTimeToHideAds;
    }

    public static void setWaitTimeToHideAds(int seconds) {
        waitTimeToHideAds = seconds;
    }
}
