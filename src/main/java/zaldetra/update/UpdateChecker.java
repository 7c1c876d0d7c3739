package zaldetra.update;

import java.io.File;
import java.util.Locale;

import juno.concurrent.AsyncTask;
import juno.concurrent.Task;
import juno.http.HttpRequest;

import org.apache.commons.lang3.SystemUtils;
import org.json.JSONObject;

import zaldetra.app.more.AcercaDeDialog;

/**
 * Consulta el manifest de actualizaciones y decide si hay una versión más nueva que la instalada.
 *
 * <p>Solo se descarga el JSON del manifest; los binarios no se descargan
 * durante la comprobación.
 *
 * <p>La comprobación corre en un {@link AsyncTask}: {@link #check()} /
 * {@link #check(String)} devuelven una {@link Task}; los errores de red o de
 * lectura del JSON se entregan como fallo de la tarea.
 */
public final class UpdateChecker {

    private static final String DEFAULT_MANIFEST_URL =
            "https://downloads.example/downloads/zaldetra/release/manifest.json";

    private UpdateChecker() {
    }

    /**
     * Comprueba actualizaciones con la URL del manifest de la propiedad zaldetra.update.url, o la de por defecto.
     */
    public static Task<UpdateInfo> check() {
        return check(System.getProperty("zaldetra.update.url", DEFAULT_MANIFEST_URL));
    }

    /**
     * Comprueba actualizaciones contra la URL del manifest indicada.
     *
     * @param manifestUrl URL del manifest.json con la información del release
     * @return metadatos de la nueva versión o {@code null} si no hay actualización.
     */
    public static Task<UpdateInfo> check(String manifestUrl) {
        return new AsyncTask<>(() -> {
            JSONObject manifest = fetchManifest(manifestUrl);

            JSONObject platform = getPlatformNode(manifest);
            if (platform == null) {
                return null;
            }

            String latest = platform.optString("latest", "");
            String current = AcercaDeDialog.VERSION;
            if (latest.isEmpty() || !isNewer(latest, current)) {
                return null;
            }

            return new UpdateInfo(
                    latest,
                    platform.optString("minSupported", AcercaDeDialog.VERSION),
                    platform.optBoolean("forceUpdate", false),
                    platform.optString("title", "Nueva versión disponible"),
                    platform.optString("message", ""),
                    encodeUrl(platform.optString("downloadUrl", "")),
                    encodeUrl(platform.optString("releaseNotesUrl", null)),
                    platform.optString("publishedAt", null));
        });
    }


    // --- helpers -------------------------------------------------------------

    private static JSONObject fetchManifest(String url) throws Exception {
        HttpRequest request = new HttpRequest("GET", url).setTimeoutMs(8_000);
        return request.execute(JSONObject.class).data;
    }

    private static JSONObject getPlatformNode(JSONObject manifest) {
        JSONObject platforms = manifest.optJSONObject("platforms");
        if (platforms == null) {
            return null;
        }

        final String key;
        if (SystemUtils.IS_OS_WINDOWS) {
            String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
            key = arch.contains("64") ? "windows-x64" : "windows-x86";
        } else if (SystemUtils.IS_OS_MAC) {
            String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
            key = arch.equals("aarch64") ? "mac-aarch64" : "mac-x64";
        } else if (SystemUtils.IS_OS_LINUX) {
            // Hay un nodo por gestor de paquetes: se elige el instalador que usa la distro.
            key = detectLinuxPackageKey();
        } else {
            return null; // plataforma no soportada por el auto-updater
        }

        return platforms.optJSONObject(key);
    }

    /**
     * Elige el nodo de Linux según el gestor de paquetes del sistema
     * (deb si existe dpkg, rpm si existe rpm).
     * Si no se puede detectar el gestor se recurre a deb.
     */
    private static String detectLinuxPackageKey() {
        if (new File("/usr/bin/dpkg").exists()) {
            return "linux-deb-x64";
        } else if (new File("/usr/bin/rpm").exists()) {
            return "linux-rpm-x64";
        } else {
            return "linux-deb-x64";
        }
    }

    /** {@code true} si {@code candidate} es estrictamente más nueva que {@code current}. */
    static boolean isNewer(String candidate, String current) {
        int[] c = parseParts(candidate);
        int[] v = parseParts(current);
        int len = Math.max(c.length, v.length);
        for (int i = 0; i < len; i++) {
            int cp = i < c.length ? c[i] : 0;
            int vp = i < v.length ? v[i] : 0;
            if (cp != vp) {
                return cp > vp;
            }
        }
        return false; // iguales
    }

    private static String encodeUrl(String url) {
        if (url == null) {
            return null;
        }
        return url.replace(" ", "%20");
    }

    private static int[] parseParts(String version) {
        String[] parts = version.trim().split("\\.");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                result[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                result[i] = 0;
            }
        }
        return result;
    }
}
