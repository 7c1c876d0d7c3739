/*
 * Dispatches a cut job according to the application-wide action setting. Export builds the cut PDF
 * with its open-action script and opens it, while print hands the job to the print manager. Each
 * path returns a localized completion message or throws with a localized failure. Both paths
 * reject a template that has no cut layers and close their manager through try-with-resources.
 */
package zaldetra.app.pdf.utils;

import java.io.File;
import java.util.List;

import zaldetra.app.template.PdfTemplate;
import zaldetra.lang.Lang;
import zaldetra.storage.AppData;
import zaldetra.utils.Log;

public class PdfHandler {

    /**
     * Procesar el archivo pdf
     *
     * @param pdf
     * @return Info final
     * @throws java.lang.Exception
     */
    public String procesarCorte(File pdf, PdfTemplate model, List<PdfPageSource> pageSources) throws Exception {
        Log.d("[PdfHandler] procesarCorte: %s", pdf);
        AppData appData = AppData.get();
        // Any other action, including none, reaches the final throw; a false result from either
        // path is also turned into an exception.
        if (appData.action == AppData.Action.EXPORT) {
            if (exportar(pdf, model, pageSources)) {
                return Lang.get("corte_terminado");
            }
            throw new Exception(Lang.get("no_fue_impreso"));
        }
        if (appData.action == AppData.Action.PRINT) {
            if (imprimir(pdf, model, pageSources)) {
                return Lang.get("imp_terminada");
            }
            throw new Exception(Lang.get("no_fue_impreso"));
        }
        throw new Exception("No action selected for this file");
    }

    /**
     * Exportar a pdf
     *
     * @throws java.lang.Exception
     */
    boolean exportar(File pdf, PdfTemplate model, List<PdfPageSource> pageSources) throws Exception {
        Log.d("[PdfHandler] exportar()");

        if (model == null || model.cuts.isEmpty()) {
            throw new Exception(Lang.get("no_hay_capas"));
        }

        // Closing the manager releases its document and deletes its temporary copy, even when
        // cutting throws.
        try (final PdfExportManager doc = new PdfExportManager(pdf, model)) {
            return doc.cutPagesAndSave(pageSources);
        }
    }

    /**
     * Imprimir
     *
     * @throws java.lang.Exception por excepcion
     */
    boolean imprimir(File pdf, PdfTemplate model, List<PdfPageSource> pageSources) throws Exception {
        Log.d("[PdfHandler] imprimir()");

        if (model == null || model.cuts.isEmpty()) {
            throw new Exception(Lang.get("no_hay_capas"));
        }

        try (final PdfPrintManager doc = new PdfPrintManager(pdf, model)) {
            return doc.cutPagesAndSave(pageSources);
        }
    }

}
