package zaldetra.app.ads;

import java.util.List;

import juno.io.Paths;

import zaldetra.config.AppConfigs;
import zaldetra.db.JsonDB;
import zaldetra.db.JsonDao;
import zaldetra.db.JsonModel;

/**
 * Un anuncio guardado: un registro por banner, escrito por AdvertisingTask.
 */
public class Advertising extends JsonModel {

    public static final String FILE_DB = Paths.join(AppConfigs.ADVERTISING_DIRECTORY_PATH, JsonDB.getFileName(Advertising.class));
    public static final JsonDao<Advertising> dao = JsonDB.createDao(Advertising.class, FILE_DB);

    public String pageUrl;
    public String email;
    public String phone;
    public String whatsapp;
    public String bannerName;
    /** Ruta local del banner; null si no se descargó. */
    public String bannerPath;
    public boolean wasShown;

    /**
     * true si entre los registros anteriores hay uno del mismo banner que ya se mostró.
     */
    public static boolean wasShown(String bannerName, List<Advertising> oldRecords) {
        for (Advertising old : oldRecords) {
            if (old.wasShown && old.bannerName != null && old.bannerName.equals(bannerName)) {
                return true;
            }
        }
        return false;
    }
}
