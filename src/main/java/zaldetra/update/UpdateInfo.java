package zaldetra.update;

/**
 * Representa los metadatos de una actualización disponible leídos del manifest
 * de actualizaciones.
 *
 * Inmutable. Construido por {@link UpdateChecker#check(String)}.
 */
public class UpdateInfo {

    /**
     * Versión más reciente disponible (p. ej. "3.1.0").
     */
    public final String latestVersion;

    /**
     * Versión mínima soportada.
     */
    public final String minSupported;

    /**
     * {@code true} si la actualización es obligatoria.
     */
    public final boolean forceUpdate;

    /**
     * Título corto a mostrar.
     */
    public final String title;

    /**
     * Mensaje principal.
     */
    public final String message;

    /**
     * URL del binario para la plataforma actual.
     */
    public final String downloadUrl;

    /**
     * URL opcional con las notas completas del release; puede ser {@code null}.
     */
    public final String releaseNotesUrl;

    /**
     * Fecha de publicación; puede ser {@code null}.
     */
    public final String publishedAt;

    UpdateInfo(String latestVersion,
               String minSupported,
               boolean forceUpdate,
               String title,
               String message,
               String downloadUrl,
               String releaseNotesUrl,
               String publishedAt) {
        this.latestVersion = latestVersion;
        this.minSupported = minSupported;
        this.forceUpdate = forceUpdate;
        this.title = title;
        this.message = message;
        this.downloadUrl = downloadUrl;
        this.releaseNotesUrl = releaseNotesUrl;
        this.publishedAt = publishedAt;
    }

    @Override
    public String toString() {
        return "UpdateInfo{"
                + "latestVersion='" + latestVersion + '\''
                + ", minSupported='" + minSupported + '\''
                + ", forceUpdate=" + forceUpdate
                + ", downloadUrl='" + downloadUrl + '\''
                + '}';
    }
}
