/*
 * Round-trips templates through storage: PdfTemplate.write and read for the app's own file,
 * writeFile and importFile for an export file, and the legacy import. clean deletes FILE,
 * LEGACY_FILE and its ".imported" marker before each test, because these paths are fixed and
 * shared by all tests. template() sets values away from the defaults, including in the nested ZPL
 * config, one cut and one image. assertWhole checks that each of them survives the trip.
 */
package zaldetra.app.template;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zaldetra.app.pdf.models.PdfCut;
import zaldetra.app.pdf.models.PdfImg;
import zaldetra.utils.FileManager;

class PdfTemplateTest {

    @TempDir
    Path tmp;

    @BeforeEach
    void clean() {
        // These files sit at fixed paths, not under tmp, so state would otherwise leak from one
        // test to the next.
        FileManager.delete(new File(PdfTemplate.FILE), new File(PdfTemplate.LEGACY_FILE),
                new File(PdfTemplate.LEGACY_FILE + ".imported"));
    }

    static PdfTemplate template(String name) {
        PdfTemplate t = new PdfTemplate();
        t.nombre = name;
        t.copias = 3;
        t.zplViewerConfig.dpmm = 12;
        t.cuts.add(new PdfCut(10, 20, 300, 400));
        PdfImg img = new PdfImg(5, 6, 70, 80, new byte[]{1, 2, 3});
        img.setOpacity(0.5f);
        t.images.add(img);
        return t;
    }

    static void assertWhole(PdfTemplate expected, PdfTemplate actual) {
        assertEquals(expected, actual);
        // The field checks that follow do not rely on what equals compares.
        assertEquals(expected.hashCode(), actual.hashCode());
        assertEquals(expected.nombre, actual.nombre);
        // Literals are used because template() always sets 3 copies and 12 dpmm.
        assertEquals(3, actual.copias);
        assertEquals(12, actual.zplViewerConfig.dpmm);
        PdfCut cut = actual.cuts.get(0);
        assertEquals(List.of(10, 20, 300, 400), List.of(cut.getX(), cut.getY(), cut.getWidth(), cut.getHeight()));
        PdfImg img = actual.images.get(0);
        assertEquals(List.of(5, 6, 70, 80), List.of(img.getX(), img.getY(), img.getWidth(), img.getHeight()));
        assertArrayEquals(new byte[]{1, 2, 3}, img.getData());
        assertEquals(0.5f, img.getOpacity());
    }

    @Test
    void templatesAreWrittenAndReadBackWhole() {
        PdfTemplate a = template("A");
        PdfTemplate.write(List.of(a));
        List<PdfTemplate> read = PdfTemplate.read();
        assertEquals(1, read.size());
        assertWhole(a, read.get(0));
    }

    @Test
    void exportedTemplatesAreImportedBackWhole() throws Exception {
        PdfTemplate a = template("A"), b = template("B");
        File file = tmp.resolve("export.json").toFile();
        PdfTemplate.writeFile(file, List.of(a, b));
        // The store is emptied so the import is the only source of what is read back.
        PdfTemplate.write(List.of());

        // importFile returns how many templates it added, here both.
        assertEquals(2, PdfTemplate.importFile(file));
        List<PdfTemplate> read = PdfTemplate.read();
        assertWhole(a, read.get(0));
        assertWhole(b, read.get(1));
    }

    @Test
    void legacyTemplatesAreImportedOnce() throws Exception {
        PdfTemplate a = template("A"), old = template("Old");
        // The legacy file holds A and Old while the store already holds A.
        PdfTemplate.writeFile(new File(PdfTemplate.LEGACY_FILE), List.of(a, old));
        PdfTemplate.write(List.of(a));

        // A is already stored, so only Old is counted and imported, and it is added after A.
        assertEquals(1, PdfTemplate.countLegacyTemplates());
        assertEquals(1, PdfTemplate.importLegacyTemplates());
        assertEquals(List.of(a, old), PdfTemplate.read());
        // After the import nothing is left to count, so the import does not repeat.
        assertEquals(0, PdfTemplate.countLegacyTemplates());
    }

    @Test
    void importFileWithoutTemplatesChangesNothing() throws Exception {
        PdfTemplate a = template("A");
        PdfTemplate.write(List.of(a));
        File file = Files.writeString(tmp.resolve("empty.json"), "[]").toFile();

        // A file holding an empty array is refused with an exception, and the stored list stays as
        // it was.
        assertThrows(Exception.class, () -> PdfTemplate.importFile(file));
        assertEquals(List.of(a), PdfTemplate.read());
    }
}
