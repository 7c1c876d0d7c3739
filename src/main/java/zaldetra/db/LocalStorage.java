/*
 * Keeps string preferences in memory, one store per name, loaded from that store's properties file
 * the first time the name is asked for. get uses the class name and user uses "user." plus the OS
 * user name, so every caller of one name shares the same values. put changes only memory until
 * commit writes the whole file, either directly or through apply.
 */
package zaldetra.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import zaldetra.utils.FileManager;
import zaldetra.utils.Log;

/**
 * Preferences kept in a properties file under appDataDir/prefs: one store per owner class and
 * one per user. The same name always gives the same store.
 */
public final class LocalStorage {

    /**
     * Keyed by store name. computeIfAbsent builds each store at most once, so its file is read
     * only once per run.
     */
    private static final Map<String, LocalStorage> STORES = new ConcurrentHashMap<>();

    private final File file;
    private final Properties values = new Properties();

    private LocalStorage(String name) {
        this.file = FileManager.file(FileManager.appDataDir, "prefs", name + ".properties");
        // A missing file leaves the store empty. A read failure is logged, and the store keeps
        // whatever load had read before it failed.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                Log.e("[LocalStorage] could not read " + file, e);
            }
        }
    }

    public static LocalStorage get(Class<?> owner) {
        return STORES.computeIfAbsent(owner.getName(), LocalStorage::new);
    }

    public static LocalStorage user() {
        return STORES.computeIfAbsent("user." + System.getProperty("user.name"), LocalStorage::new);
    }

    public String getString(String key, String def) {
        return values.getProperty(key, def);
    }

    public boolean getBool(String key, boolean def) {
        // An absent key gives def. Any text other than "true", in any letter case, reads as false.
        String value = values.getProperty(key);
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public void put(String key, String value) {
        values.setProperty(key, value);
    }

    public void put(String key, boolean value) {
        values.setProperty(key, String.valueOf(value));
    }

    /** Writes the store on a background thread. */
    public void apply() {
        // Returns before the file is written, because the write runs on the common pool. A failed
        // write is only logged, by commit.
        CompletableFuture.runAsync(this::commit);
    }

    /** Writes the store now; a failure is logged. */
    public void commit() {
        // Locking on values keeps two commits, such as two quick apply calls, from writing the
        // file at the same time.
        synchronized (values) {
            try (OutputStream out = new FileOutputStream(file)) {
                values.store(out, null);
            } catch (IOException e) {
                Log.e("[LocalStorage] could not write " + file, e);
            }
        }
    }
}
