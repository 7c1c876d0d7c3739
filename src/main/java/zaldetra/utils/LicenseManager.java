package zaldetra.utils;

import java.util.Date;

import zaldetra.storage.AppData;
import zaldetra.storage.AppDemo;

/**
 * Estado de la licencia, guardado en {@link AppData} (license, emailCli, startDate, endDate).
 * Solo la respuesta del servidor de licencias llega a {@link #activate}; una licencia sin fecha de
 * fin (endDate 0) es de por vida.
 */
public final class LicenseManager {

    private static final LicenseManager INSTANCE = new LicenseManager();

    private LicenseManager() {
    }

    public static LicenseManager get() {
        return INSTANCE;
    }

    /**
     * Guarda la licencia activada por el servidor.
     *
     * @param expireAt fin de la licencia; null para una licencia de por vida
     */
    public void activate(String license, String email, Date expireAt) throws Exception {
        AppData appData = AppData.get();
        appData.license = license;
        appData.emailCli = email;
        appData.startDate = System.currentTimeMillis();
        appData.endDate = expireAt == null ? 0 : expireAt.getTime();
        appData.guardarOrFail();
    }

    /**
     * Quita la licencia del dispositivo y lo guarda.
     */
    public void deactivate() throws Exception {
        AppData appData = AppData.get();
        appData.license = "";
        appData.emailCli = "";
        appData.startDate = 0;
        appData.endDate = 0;
        appData.guardarOrFail();
    }

    private boolean hasLicense() {
        String license = AppData.get().license;
        return license != null && !license.isEmpty();
    }

    /**
     * Una licencia activada sin fecha de fin.
     */
    public boolean isLifetimeLicense() {
        return hasLicense() && AppData.get().endDate == 0;
    }

    /**
     * Una licencia activada que es de por vida o no ha vencido.
     */
    public boolean isActiveKey() {
        return hasLicense() && (isLifetimeLicense() || AppData.get().vigente());
    }

    /**
     * true con una licencia activa o un periodo de prueba vigente (versión PRO).
     */
    public boolean canTry() {
        return isActiveKey() || AppDemo.get().isTrialValid();
    }
}
