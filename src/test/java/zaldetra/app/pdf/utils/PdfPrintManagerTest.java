/*
 * Runs PdfHandler's print path on a new two-page 200 x 300 document cut into top and bottom
 * halves. The main test needs a printer named PDF that writes its output into the PDF folder of
 * the user's home. It waits for a new file there with one page per cut, and checks that a copy is
 * also saved under the output folder. setUp switches the shared AppData to PRINT and resets the
 * count, and tearDown switches it back to EXPORT for later tests.
 */
package zaldetra.app.pdf.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zaldetra.app.pdf.models.PdfCut;
import zaldetra.app.template.PdfTemplate;
import zaldetra.lang.Lang;
import zaldetra.storage.AppData;

class PdfPrintManagerTest {

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        AppData.get().action = AppData.Action.PRINT;
        PdfManager.setTrialLimitHandler(null);
        PdfHandlerTest.setCount(0);
    }

    @AfterEach
    void tearDown() {
        AppData.get().action = AppData.Action.EXPORT;
    }

    /** Cuts a two-page document in halves and prints it to the printer. */
    String print(String printer) throws Exception {
        PdfTemplate t = new PdfTemplate();
        t.rutaSalida = tmp.toString();
        t.abrirAlImprimir = false;
        t.impresora = printer;
        // The halves are y 0..150 and 150..300, so 2 pages x 2 cuts give 4 printed pages.
        t.cuts.add(new PdfCut(0, 0, 200, 150));
        t.cuts.add(new PdfCut(0, 150, 200, 150));
        File in = tmp.resolve("in.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < 2; i++) doc.addPage(new PDPage(new PDRectangle(200, 300)));
            doc.save(in);
        }
        try (PDDocument doc = PDDocument.load(in)) {
            return new PdfHandler().procesarCorte(in, t, PdfPageSource.forDocument(doc, t));
        }
    }

    @Test
    void cupsPdfGetsOnePagePerCutAndACopyIsSaved() throws Exception {
        File dir = new File(System.getenv("HOME"), "PDF");
        // Names already there are noted so that only a new file counts; a missing folder is taken
        // as empty.
        Set<String> before = Set.of(Objects.requireNonNullElse(dir.list(), new String[0]));
        assertEquals(Lang.get("imp_terminada"), print("PDF"));
        // The saved copy is searched for recursively under tmp/cuts.
        assertEquals(1, FileUtils.listFiles(tmp.resolve("cuts").toFile(), new String[] {"pdf"}, true).size());
        // Polls for up to 60 x 500 ms = 30 s.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(500);
            for (File f : Objects.requireNonNullElse(dir.listFiles(), new File[0])) {
                if (before.contains(f.getName())) continue;
                try (PDDocument out = PDDocument.load(f)) {
                    assertEquals(4, out.getNumberOfPages());
                    return;
                } catch (IOException stillWritten) {
                }
            }
        }
        fail("no new PDF in " + dir);
    }

    @Test
    void anUnknownPrinterIsAnError() {
        // An unknown printer name ends in an exception with this exact message.
        assertEquals("no printer has been configured", assertThrows(Exception.class, () -> print("NoSuchPrinter")).getMessage());
    }
}
