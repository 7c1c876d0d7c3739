/*
 * Runs real exports through PdfHandler.procesarCorte on PDFs built in a temp folder, then reads
 * back the media box of each output page. The tests cover copies, dropping blank pages, page
 * ranges, the free-version print count, and where a cut or an image lands on a turned page. setUp
 * forces the export action, clears the trial limit handler and resets the stored count, and
 * tearDown resets the count again. export expects exactly one file in cuts/yyyy_MM under the
 * output path and deletes it after reading, so a second export in the same test again finds just
 * one.
 */
package zaldetra.app.pdf.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zaldetra.app.pdf.models.PdfCut;
import zaldetra.app.pdf.models.PdfImg;
import zaldetra.app.template.PdfTemplate;
import zaldetra.config.AppConfigs;
import zaldetra.lang.Lang;
import zaldetra.storage.AppData;
import zaldetra.storage.AppDemo;

class PdfHandlerTest {

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        // Export rather than print, so each run writes a file that can be read back.
        AppData.get().action = AppData.Action.EXPORT;
        PdfManager.setTrialLimitHandler(null);
        setCount(0);
    }

    @AfterEach
    void tearDown() throws Exception {
        setCount(0);
        // Each export opens its result in the desktop's PDF viewer: close the viewers it started.
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(tmp.toString()))
                .forEach(ProcessHandle::destroy);
    }

    /**
     * The count is saved through AppDemo.dao, not just set on the shared object.
     */
    static void setCount(int count) throws Exception {
        AppDemo demo = AppDemo.get();
        demo.count = count;
        AppDemo.dao.save(demo);
    }

    PdfTemplate template(PdfCut... cuts) {
        PdfTemplate t = new PdfTemplate();
        t.rutaSalida = tmp.toString();
        t.cuts.addAll(List.of(cuts));
        return t;
    }

    /** One 200-unit wide page per height; the first page is painted black when ink is set. */
    File pdf(boolean ink, int... heights) throws Exception {
        File file = tmp.resolve("in.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            for (int h : heights) {
                PDPage page = new PDPage(new PDRectangle(200, h));
                doc.addPage(page);
                // The page count is 1 only right after the first page is added, so only that page
                // is painted.
                if (ink && doc.getNumberOfPages() == 1) {
                    try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                        // The rectangle covers the whole page and is filled in the PDF default
                        // fill colour, black.
                        cs.addRect(0, 0, 200, h);
                        cs.fill();
                    }
                }
            }
            doc.save(file);
        }
        return file;
    }

    /** Exports through the handler and returns each output page as "x,y wxh" of its media box. */
    List<String> export(File in, PdfTemplate t) throws Exception {
        try (PDDocument doc = PDDocument.load(in)) {
            // On success procesarCorte returns the localized finished message.
            assertEquals(Lang.get("corte_terminado"), new PdfHandler().procesarCorte(in, t, PdfPageSource.forDocument(doc, t)));
        }
        File dir = tmp.resolve("cuts").resolve(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy_MM"))).toFile();
        File[] out = dir.listFiles();
        assertEquals(1, out.length);
        List<String> pages = new ArrayList<>();
        try (PDDocument doc = PDDocument.load(out[0])) {
            for (PDPage p : doc.getPages()) {
                PDRectangle r = p.getMediaBox();
                // Each coordinate of the media box is cut to an int before it is formatted.
                pages.add((int) r.getLowerLeftX() + "," + (int) r.getLowerLeftY() + " " + (int) r.getWidth() + "x" + (int) r.getHeight());
            }
        }
        out[0].delete();
        return pages;
    }

    @Test
    void twoPagesTwoCutsTwoCopiesGiveEightPagesOfTheCutSizes() throws Exception {
        // With the origin at the top left of a 300-high page, lower-left y is 300 - y - height:
        // 300 - 0 - 50 = 250 and 300 - 50 - 60 = 190.
        PdfTemplate t = template(new PdfCut(0, 0, 100, 50), new PdfCut(20, 50, 80, 60));
        t.copias = 2;
        // Per page, each cut is repeated for its copies before the next cut, and the second page
        // repeats the first page's list.
        List<String> a = List.of("0,250 100x50", "0,250 100x50", "20,190 80x60", "20,190 80x60");
        List<String> expected = new ArrayList<>(a);
        expected.addAll(a);
        assertEquals(expected, export(pdf(false, 300, 300), t));
    }

    @Test
    void blankPagesAreDroppedWhenAsked() throws Exception {
        // One cut the size of the whole page; page 1 is black and page 2 blank, so only page 1
        // remains.
        PdfTemplate t = template(new PdfCut(0, 0, 200, 300));
        t.noImpBlanco = true;
        assertEquals(List.of("0,0 200x300"), export(pdf(true, 300, 300), t));
    }

    @Test
    void onlyThePagesInTheRangeAreCut() throws Exception {
        PdfTemplate t = template(new PdfCut(0, 0, 100, 100));
        // Pages are counted from 1, so 2..2 picks the 400-high page: y = 400 - 0 - 100 = 300.
        t.paginaInicio = 2;
        t.paginaFin = 2;
        // The lower-left y of a cut depends on the height of the page it came from.
        assertEquals(List.of("0,300 100x100"), export(pdf(false, 300, 400, 500), t));
    }

    @Test
    void theFreeCountStopsAtTheLimit() throws Exception {
        // One below the limit: the first export succeeds, the second throws, and the count ends at
        // the limit rather than above it.
        setCount(AppConfigs.getFreeVersionPrintLimit() - 1);
        PdfTemplate t = template(new PdfCut(0, 0, 100, 100));
        File in = pdf(false, 300);
        assertEquals(1, export(in, t).size());
        Exception e = assertThrows(Exception.class, () -> export(in, t));
        assertEquals("Limited free version", e.getMessage());
        assertEquals(AppConfigs.getFreeVersionPrintLimit(), AppDemo.get().count);
    }

    /**
     * A place on a page shown turned, as the view gives it (x 20, y 50, 40 x 30 from the top left),
     * is the same area of the 200 x 300 page for a cut and for an image layer.
     */
    @Test
    void aCutAndAnImageOnAPageTurnedBy180Or270TakeThePlaceShown() {
        // The image data is empty because only its placement is checked.
        PdfImg img = new PdfImg(20, 50, 40, 30, new byte[0]);
        // At 180: x = 200 - 20 - 40 = 140 and y stays 50. At 270 the sides swap to 30 x 40, with x
        // = 200 - 50 - 30 = 120 and y = 300 - 20 - 40 = 240.
        Map<Integer, Rectangle2D> expected = Map.of(180, new Rectangle2D.Float(140, 50, 40, 30), 270, new Rectangle2D.Float(120, 240, 30, 40));
        expected.forEach((rotation, area) -> {
            PDPage page = new PDPage(new PDRectangle(200, 300));
            page.setRotation(rotation);
            PdfPageSource source = new PdfPageSource(null, page, 0);
            PDRectangle cut = source.cutPage(page, img).getCropBox();
            assertEquals(area, new Rectangle2D.Float(cut.getLowerLeftX(), cut.getLowerLeftY(), cut.getWidth(), cut.getHeight()), "cut " + rotation);
            // The image matrix maps the unit square onto the placed area, so the bounds of a
            // transformed 1 x 1 square are the image's rectangle on the page.
            assertEquals(area, source.computeTransformMatrix(page, img).createAffineTransform()
                    .createTransformedShape(new Rectangle2D.Float(0, 0, 1, 1)).getBounds2D(), "image " + rotation);
        });
    }
}
