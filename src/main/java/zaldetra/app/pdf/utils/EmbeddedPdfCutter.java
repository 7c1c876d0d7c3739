package zaldetra.app.pdf.utils;

import java.awt.EventQueue;
import java.io.File;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;

import zaldetra.app.template.PdfTemplate;

/**
 * Aplica una plantilla de corte sobre un PDF sin involucrar al EDT.
 * Todo el trabajo de PDFBox ocurre en el hilo llamador.
 */
public final class EmbeddedPdfCutter {

    private EmbeddedPdfCutter() {
    }

    /**
     * Aplica la plantilla al PDF y devuelve un archivo temporal con el resultado.
     * El archivo temporal se marca con deleteOnExit; el llamador puede borrarlo
     * en cuanto haya consumido el contenido.
     */
    public static File cut(PdfTemplate template, File pdfFile) throws Exception {
        // Refuses to run on the EDT, because loading, cutting and saving all block the calling
        // thread.
        if (EventQueue.isDispatchThread()) {
            throw new IllegalStateException(
                    "EmbeddedPdfCutter.cut() no debe llamarse desde el EDT");
        }
        // The source document is only used to build the page sources. PdfManager loads its own
        // copy of the same file, and both close in reverse order.
        try (PDDocument sourceDocument = PDDocument.load(pdfFile)) {
            List<PdfPageSource> pageSources = PdfPageSource.forDocument(sourceDocument, template);
            try (PdfManager manager = new PdfManager(pdfFile, template)) {
                manager.cutPages(pageSources);
                // If saving fails, the temporary file is deleted at once before the error is
                // rethrown.
                File tmp = File.createTempFile("cut", ".pdf");
                tmp.deleteOnExit();
                try {
                    manager.saveIn(tmp, false);
                    return tmp;
                } catch (Exception e) {
                    tmp.delete();
                    throw e;
                }
            }
        }
    }
}
