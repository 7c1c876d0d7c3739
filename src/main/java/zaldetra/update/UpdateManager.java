/*
 * Runs the update check in the background and, when a newer version exists, shows a warning
 * notification offering a download. Dismissing a non-forced notification stores that version under
 * "skippedVersion" so it is not offered again. A forced update ignores that preference and stays
 * on screen until acted on. The Download action opens UpdateProgressDialog; if the download
 * succeeds the app exits, otherwise it falls back to browser links.
 */
package zaldetra.update;

import java.awt.Frame;

import zaldetra.app.commons.Notification;
import zaldetra.app.more.AcercaDeDialog;
import zaldetra.app.more.UpdateProgressDialog;
import zaldetra.db.LocalStorage;
import zaldetra.utils.Log;
import zaldetra.utils.Sys;

/**
 * Punto de entrada para el flujo de actualización: comprueba el manifest y
 * ofrece al usuario descargar la nueva versión.
 */
public final class UpdateManager {

    /**
     * Opened only when opening info.downloadUrl itself throws.
     */
    private static final String FALLBACK_DOWNLOAD_URL = "https://downloads.example/pdf-label-cut/";

    private UpdateManager() {
    }

    public static void checkAndPromptIfNecessary(Frame owner) {
        UpdateChecker.check().async(info -> {
            // A null result means there is no newer version or no manifest node for this platform.
            if (info == null) {
                return;
            }

            LocalStorage prefs = LocalStorage.get(UpdateChecker.class);
            String skipped = prefs.getString("skippedVersion", "");
            // Only the last skipped version string is remembered, so a later release with a
            // different version string is shown again.
            if (!info.forceUpdate && skipped.equals(info.latestVersion)) {
                return; // usuario la omitio
            }

            String title = String.format("%s → %s", AcercaDeDialog.VERSION, info.latestVersion);
            String message = String.format("%s\n%s", title, info.message);
            
            Notification.make("Nueva versión disponible", message)
                .setStyle(Notification.Style.WARNING)
                .setDuration(info.forceUpdate ? Notification.LENGTH_INDEFINITE : Notification.LENGTH_LONG)
                .setDismissible(!info.forceUpdate)
                .setOnAction("Download", () -> downloadAndInstall(owner, info))
                .setOnDismiss(() -> {
                    // Forced updates never record a skip, so they appear again at the next check.
                    if (!info.forceUpdate) {
                        prefs.put("skippedVersion", info.latestVersion);
                        prefs.apply();
                    }
                })
                .show();

        }, err -> {
            // Network or manifest errors are only logged and the user sees nothing.
            Log.e("[UpdateManager] openUpdateIfNesesary: failed to check for updates", err);
        });
    }

    private static void downloadAndInstall(Frame owner, UpdateInfo info) {
        var downloadDialog = new UpdateProgressDialog(owner);
        // A true result ends the process with status 0 as soon as the dialog returns.
        boolean downloaded = downloadDialog.start(info);
        if (downloaded) {
            System.exit(0);
        } else {
            try {
                // Fallback: open the download URL in the browser 
                // if the automatic download did not launch the installer
                Sys.openUrlException(info.downloadUrl);

            } catch (Exception ex) {
                try {
                    Sys.openUrlException(FALLBACK_DOWNLOAD_URL);
                } catch (Exception ex2) {
                    Log.e("[UpdateManager] openUpdateIfNesesary: failed to open download link", ex2);
                }
            }

            // After a failed automatic download, a forced update still closes the app whether or
            // not a link opened, while a non-forced one leaves it running.
            if (info.forceUpdate) {
                // Cerrar la app para forzar la actualización manual
                System.exit(0);
            }
        }
        
    }
}
