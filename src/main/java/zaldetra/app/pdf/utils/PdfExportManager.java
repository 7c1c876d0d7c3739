/*
 * Extends the cut pipeline for export. After the base cut, it sets the output document's open
 * action to a JavaScript script loaded from the classpath, with the template's printer name filled
 * in. It then saves the result to the default output path and opens it.
 */
package zaldetra.app.pdf.utils;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import juno.io.IOUtils;
import juno.util.Convert;

import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;

import zaldetra.app.template.PdfTemplate;
import zaldetra.utils.Log;

public class PdfExportManager extends PdfManager {

    public PdfExportManager(File pdf, PdfTemplate model) throws Exception {
        super(pdf, model);
    }

    @Override
    public boolean cutPages(List<PdfPageSource> pagesView) throws Exception {
        super.cutPages(pagesView);
        Log.d("[PdfExportManager] cutPages()");
        // The base cutPages either returns true or throws, so reaching this line means the pages
        // were cut.
        document.getDocumentCatalog().setOpenAction(createJavaScriptAction());

        return true;
    }

    public boolean cutPagesAndSave(List<PdfPageSource> pagesView) throws Exception {
        if (!cutPages(pagesView)) {
            return false;
        }
        saveAndOpen(true);
        return true;
    }

    public PDActionJavaScript createJavaScriptAction() throws Exception {
        String js = loadScript("zaldetra/js/adobe.js")
            .replace("$printerName", Convert.toString(model.impresora));
        return new PDActionJavaScript(js);
    }

    public static String loadScript(String path) throws Exception {
        InputStream js = ClassLoader.getSystemResourceAsStream(path);
        String script = (js == null) ? "" : IOUtils.readString(js);
        Log.d("[%s] loadScript: %s", PdfExportManager.class.getSimpleName(), path);
        return script;
    }
}
