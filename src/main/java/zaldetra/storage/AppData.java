/*
 * Keeps the user's preferences and licence fields in one lazily created object that is stored as a
 * JSON file under the app data directory through JsonMapper. get() reads the file on the first
 * call. If the file is absent or cannot be read, get() uses a fresh instance with defaults, and a
 * read failure is also shown in an error dialog. Callers change the public fields directly and
 * then call guardarOrFail() to write the whole object back, since nothing is saved automatically.
 */
package zaldetra.storage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.util.Calendar;

import zaldetra.db.JsonMapper;
import zaldetra.utils.FileManager;
import zaldetra.utils.Log;
import zaldetra.utils.SwingUtil;

public final class AppData {

    public enum Action {
        PRINT, EXPORT
    }

    private static final File FILE = FileManager.file(FileManager.appDataDir, "data", "prefe.json");

    /**
     * Set by the first get() call; every later call returns this same object, so changes made by
     * one caller are seen by all others.
     */
    private static AppData instance;

    @JsonProperty
    public String rutaArchivo;

    @JsonProperty
    public int templateIndex;

    @JsonProperty
    public Action action;

    @JsonProperty
    public boolean recordarAyuda;

    /**
     * The JSON keys "date_a" and "date_b" differ from the field names, so renaming either
     * annotation stops existing files from filling these fields.
     */
    @JsonProperty("date_a")
    public long startDate;

    @JsonProperty("date_b")
    public long endDate;

    @JsonProperty
    public String versionAct;
    @JsonProperty
    public String license;
    @JsonProperty
    public String emailCli;

    @JsonProperty("key")
    public String encryptedKey;

    @JsonProperty
    public String deviceId;

    /**
     * Defaults for a new instance. An endDate of 0 makes vigente() return false at any current
     * time, because now is always past the epoch.
     */
    private AppData() {
        this.rutaArchivo = FileManager.USER_HOME;
        this.templateIndex = -1;
        this.action = Action.EXPORT;
        this.recordarAyuda = true;
        this.startDate = 0;
        this.endDate = 0;
        this.license = "";
        this.emailCli = "";
        this.encryptedKey = "";
        this.deviceId = null;
    }

    public static AppData get() {
        if (instance == null)
            instance = load();
        return instance;
    }

    private static synchronized AppData load() {
        try {
            if (FILE.exists()) {
                AppData appData = JsonMapper.getInstance().readObject(FILE, AppData.class);
                Log.d("[AppData] load: loaded from file successfully");
                return appData;
            }
            System.out.println("AppData: No existing AppData file found, initializing new instance.");
            return new AppData();
        } catch (Exception e) {
            SwingUtil.showError(null, e);
            return new AppData();
        }
    }

    /**
     * Writes the whole object, replacing the file. Any failure is logged with its cause and
     * rethrown as a plain Exception whose message names the file path.
     */
    public synchronized void guardarOrFail() throws Exception {
        try {
            JsonMapper.getInstance().writeObject(FILE, this);
            Log.d("[AppData] guardarOrFail: saved to file successfully");
        } catch (Exception e) {
            Log.e("[AppData] guardarOrFail: failed to save", e);
            throw new Exception("The data could not be saved to the registry " + FILE + ". You do not have the necessary permissions");
        }
    }

    /**
     * Treats endDate as inclusive. For example, with endDate 1000 a current time of 1000 returns
     * true and 1001 returns false.
     */
    public boolean vigente() {
        Calendar hoy = Calendar.getInstance();
        long hoy_r = hoy.getTimeInMillis();

        if (hoy_r > this.endDate) {
            return false;
        } else {
            return true;
        }
    }

}
