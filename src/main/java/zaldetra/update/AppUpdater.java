package zaldetra.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Locale;

import juno.concurrent.AsyncTask;
import juno.concurrent.Task;
import juno.http.HttpRequest;
import juno.http.HttpResponse;

import org.apache.commons.lang3.SystemUtils;

import zaldetra.utils.FileManager;
import zaldetra.utils.Log;
import zaldetra.utils.Sys;

/**
 * Descarga el instalador publicado y lo ejecuta.
 *
 * El instalador se guarda en {@code userTmpDir}; si el servidor no indica un
 * nombre, se usa uno por plataforma y versión
 * ({@code ZaldeTraLD-<plataforma>-<version>.<ext>}).
 *
 * <p>Tras la descarga el instalador se abre según el sistema operativo:
 * <ul>
 *   <li><b>Windows:</b> se ejecuta el {@code .exe}.</li>
 *   <li><b>macOS:</b> se abre el {@code .pkg} con el programa por defecto.</li>
 *   <li><b>Linux:</b> se abre el {@code .deb}/{@code .rpm} con el programa por
 *       defecto; solo si eso falla se instala por terminal con privilegios de
 *       administrador.</li>
 * </ul>
 *
 * La descarga se realiza de forma asíncrona con {@link AsyncTask}; el progreso
 * se notifica por {@link ProgressListener}.
 */
public final class AppUpdater {

    /** Listener del progreso de la descarga. */
    public interface ProgressListener {
        /**
         * @param bytesDone  bytes descargados hasta el momento
         * @param bytesTotal total esperado según la respuesta del servidor
         */
        void onProgress(long bytesDone, long bytesTotal);
    }

    private static final int DOWNLOAD_TIMEOUT_MS = 60_000;
    private static final int BUFFER_SIZE = 64 * 1024;

    /** Prefijo del nombre local del instalador (la versión y plataforma se añaden). */
    private static final String APP_BINARY_NAME = "ZaldeTraLD";

    private AppUpdater() {
    }

    /**
     * Descarga el instalador correspondiente a la plataforma actual y lo ejecuta.
     * La descarga corre en un hilo de fondo (no bloquea Swing).
     *
     * @param info     información de actualización obtenida por {@link UpdateChecker}
     * @param listener callback de progreso; puede ser {@code null}
     * @return tarea de descarga/instalación
     */
    public static Task<Void> downloadAndInstall(UpdateInfo info, ProgressListener listener) {
        return new AsyncTask<>(() -> {
            File installer = download(info, listener);
            launch(installer);
            return null;
        });
    }

    /** Atajo de {@link #downloadAndInstall(UpdateInfo, ProgressListener)} sin listener de progreso. */
    public static Task<Void> downloadAndInstall(UpdateInfo info) {
        return downloadAndInstall(info, null);
    }

    /**
     * Descarga el instalador indicado al directorio temporal local.
     *
     * @param info     información de actualización obtenida por {@link UpdateChecker}
     * @param listener callback de progreso; puede ser {@code null}
     * @return archivo descargado
     * @throws IOException si la descarga falla o el archivo queda vacío
     */
    private static File download(UpdateInfo info, ProgressListener listener) throws Exception {
        String url = info.downloadUrl;
        if (url == null || url.trim().isEmpty()) {
            throw new IOException("El manifest no incluye una URL de descarga para esta plataforma");
        }

        HttpRequest request = new HttpRequest("GET", url).setTimeoutMs(DOWNLOAD_TIMEOUT_MS);
        try (HttpResponse response = request.send()) {
            if (!response.ok) {
                throw new IOException("Descarga fallida (HTTP " + response.code + "): " + url);
            }

            long totalBytes = response.getContentLength();
            File dest = FileManager.file(FileManager.userTmpDir, fileNameFor(url, info, response));
            long bytesRead = 0;

            try (InputStream in = response.content;
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("Descarga de actualización cancelada");
                    }
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    if (listener != null) {
                        listener.onProgress(bytesRead, totalBytes);
                    }
                }
            }

            if (bytesRead == 0) {
                throw new IOException("El instalador descargado está vacío: " + url);
            }
            Log.d("[AppUpdater] Instalador descargado: '%s' (%d bytes)", dest, bytesRead);
            return dest;
        }
    }

    /**
     * Nombre del archivo local del instalador descargado. Si el servidor no
     * lo indica, es predecible por plataforma y versión
     * (p. ej. {@code ZaldeTraLD-linux-x64-3.1.0.deb}).
     *
     * La extensión se toma de la URL de descarga (o por defecto según la plataforma).
     * La descarga siempre sobrescribe el archivo existente.
     */
    private static String fileNameFor(String url, UpdateInfo info, HttpResponse response) {
        // Prioridad: nombre explícito en Content-Disposition.
        String fromHeader = response.headers != null ? response.headers.getFileNameFromContentDisposition() : null;
        if (fromHeader != null && !fromHeader.trim().isEmpty()) {
            // Solo el nombre, para que la cabecera no pueda salir del directorio temporal.
            String name = new File(urlDecode(fromHeader.trim())).getName();
            if (!name.isEmpty()) {
                return name;
            }
        }

        // Nombre predecible por plataforma y versión: <app>-<plataforma>-<version>.<ext> 
        return String.format("%s-%s-%s.%s", 
            APP_BINARY_NAME, platformArchTag(), info.latestVersion, extensionOf(url));
    }

    private static String extensionOf(String url) {
        String path = urlDecode(url.replaceAll("[?#].*$", ""));
        String ext = FileManager.ext(path);
        if (ext != null && !ext.isEmpty()) {
            return ext;
        }

        if (SystemUtils.IS_OS_WINDOWS) {
            return "exe";
        }
        if (SystemUtils.IS_OS_MAC) {
            return "pkg";
        }
        
        return "deb";
    }

    private static String platformArchTag() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean is64 = arch.contains("64");
        if (SystemUtils.IS_OS_WINDOWS) {
            return is64 ? "win-x64" : "win-x86";
        } else if (SystemUtils.IS_OS_MAC) {
            return "aarch64".equals(arch) ? "mac-aarch64" : "mac-x64";
        } else if (SystemUtils.IS_OS_LINUX) {
            return is64 ? "linux-x64" : "linux-x86";
        }

        return "unknown";
    }

    private static String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Abre el instalador descargado según el sistema operativo.
     *
     * @param installer archivo descargado por {@link #download(UpdateInfo, ProgressListener)}
     * @throws Exception si no se pudo abrir o el sistema no está soportado
     */
    private static void launch(File installer) throws Exception {
        Log.d("[AppUpdater] Lanzando instalador: '%s'", installer);

        if (SystemUtils.IS_OS_WINDOWS) {
            new ProcessBuilder(installer.getAbsolutePath()).start();
        } else if (SystemUtils.IS_OS_MAC) {
            Sys.openFileException(installer);
        } else if (SystemUtils.IS_OS_LINUX) {
            launchLinux(installer);
        } else {
            throw new UnsupportedOperationException(
                    "Actualización automática no soportada en este sistema operativo");
        }
    }

    private static void launchLinux(File installer) throws Exception {
        // 1. Preferido: abrir el paquete con el programa por defecto del
        //    escritorio, como un doble clic sobre el archivo.
        try {
            Sys.openFileException(installer);
            return;
        } catch (Exception e) {
            Log.w("[AppUpdater] Sin manejador gráfico para el instalador, se usará el gestor de paquetes por terminal", e);
        }

        // 2. Fallback solo si no hay manejador gráfico del paquete: instalarlo
        //    por terminal con privilegios de administrador.
        String ext = FileManager.ext(installer).toLowerCase(Locale.ROOT);
        Sys.CommandResult result = "rpm".equals(ext) ?
            Sys.runAsAdmin("rpm", "-U", installer.getAbsolutePath()) :
            Sys.runAsAdmin("dpkg", "-i", installer.getAbsolutePath());

        if (!result.isSuccess) {
            throw new IOException("No se pudo instalar el paquete: " + result.output);
        }
    }
}
