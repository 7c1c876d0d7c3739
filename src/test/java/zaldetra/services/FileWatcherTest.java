/*
 * Feeds files to FileWatcher.fileEvent, or starts the watcher on a temp folder. The tests check
 * that matching PDFs and zipped PDFs are cut into tmp/cuts and then get their after-action: action
 * 0 moves the file to the trash and action 1 renames it to .done. A failing after-action or a
 * broken PDF leaves a .faild file. A stop in the middle of a run finishes only the current file.
 * exported() counts the PDFs under cuts and then deletes the folder, so each call sees only new
 * output.
 */
package zaldetra.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import juno.concurrent.EventManager;
import juno.concurrent.EventMessage;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zaldetra.app.pdf.models.PdfCut;
import zaldetra.app.pdf.utils.PdfManager;
import zaldetra.app.template.PdfTemplate;
import zaldetra.config.AppConfigs;
import zaldetra.storage.AppData;
import zaldetra.storage.AppDemo;
import zaldetra.utils.FileManager;

class FileWatcherTest {

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        AppData.get().action = AppData.Action.EXPORT;
        PdfManager.setTrialLimitHandler(null);
        AppDemo demo = AppDemo.get();
        demo.count = 0;
        AppDemo.dao.save(demo);
    }

    @AfterEach
    void tearDown() {
        // Each export opens its result in the desktop's PDF viewer: close the viewers it started.
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(tmp.toString()))
                .forEach(ProcessHandle::destroy);
    }

    PdfTemplate template(int postAction) {
        PdfTemplate t = new PdfTemplate();
        // The watched folder and the output folder are both tmp, so output lands in tmp/cuts.
        t.ruta = t.rutaSalida = tmp.toString();
        t.postProccesingFieAction = postAction;
        // One 100 x 100 cut per page gives one output file per input PDF.
        t.cuts.add(new PdfCut(0, 0, 100, 100));
        return t;
    }

    File pdf(String name) throws Exception {
        File file = tmp.resolve(name).toFile();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(file);
        }
        return file;
    }

    int exported() throws Exception {
        File cuts = tmp.resolve("cuts").toFile();
        int n = FileUtils.listFiles(cuts, new String[] {"pdf"}, true).size();
        FileUtils.deleteDirectory(cuts);
        return n;
    }

    @Test
    void matchingFilesAreExportedThenTrashedOrRenamedAndOthersAreLeft() throws Exception {
        // A unique name, because the trashed file goes to the user's shared trash folder and is
        // looked up there by name.
        String name = "w" + System.nanoTime() + ".pdf";
        File trashed = pdf(name), renamed = pdf("b.pdf"), other = tmp.resolve("c.doc").toFile();
        Files.writeString(other.toPath(), "x");
        FileWatcher watcher = new FileWatcher();
        // Action 0: the file is cut, then moved to the trash.
        watcher.fileEvent(trashed, template(0));
        assertEquals(1, exported());
        watcher.fileEvent(renamed, template(1));
        assertEquals(1, exported());
        // The .doc file is offered with action 1 but stays where it is.
        watcher.fileEvent(other, template(1));
        assertFalse(trashed.exists());
        // Looks in the freedesktop trash folder in the home directory; delete() returning true
        // shows the file got there and also removes it.
        assertTrue(new File(FileManager.USER_HOME, ".local/share/Trash/files/" + name).delete());
        // The rename keeps the base name and swaps .pdf for .done.
        assertTrue(tmp.resolve("b.done").toFile().exists());
        assertTrue(other.exists());
    }

    @Test
    void aZipOfMatchingPdfsGivesACutOfEachThenTheirAfterAction() throws Exception {
        File zip = tmp.resolve("batch.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each PDF is written, copied into the zip, then deleted, so only the zip is left in
            // tmp.
            for (String name : new String[] {"amazon_1.pdf", "amazon_2.pdf"}) {
                out.putNextEntry(new ZipEntry(name));
                Files.copy(pdf(name).toPath(), out);
                Files.delete(tmp.resolve(name));
            }
        }
        PdfTemplate t = template(1);
        // Unzipping is on, and the amazon_* pattern matches both entries.
        t.isUnzip = true;
        t.patronNombre = "amazon_*";
        new FileWatcher().fileEvent(zip, t);
        assertEquals(2, exported());
        // Each entry gets its after-action, and so does the zip itself.
        assertTrue(tmp.resolve("amazon_1.done").toFile().exists() && tmp.resolve("amazon_2.done").toFile().exists());
        assertTrue(tmp.resolve("batch.done").toFile().exists());
    }

    @Test
    void aFileWhoseAfterActionFailsIsMarkedFaild() throws Exception {
        File in = pdf("d.pdf");
        // The name it would be renamed to is taken by a folder.
        Files.createDirectory(tmp.resolve("d.done"));
        // The rename fails because d.done is a folder, so the file keeps its whole name with
        // .faild appended.
        new FileWatcher().fileEvent(in, template(1));
        assertEquals(1, exported());
        assertTrue(tmp.resolve("d.pdf.faild").toFile().exists());
    }

    /** Stop while a file is cut: that file is finished and gets its after-action, the next one is left. */
    @Test
    void aStopDuringACutFinishesTheFileAndTakesNoOther() throws Exception {
        AppDemo demo = AppDemo.get();
        // The count already stands at the limit, so the first cut calls the trial limit handler.
        demo.count = AppConfigs.getFreeVersionPrintLimit();
        AppDemo.dao.save(demo);
        FileWatcher watcher = new FileWatcher();
        PdfManager.setTrialLimitHandler(() -> {
            watcher.stop();
            return true;
        });
        pdf("e1.pdf");
        pdf("e2.pdf");
        // e1 and e2 are both in the folder before the watcher starts.
        watcher.setTemplates(List.of(template(1)));
        watcher.start();
        // Waits up to 100 x 100 ms for either file to be marked .done.
        for (int i = 0; i < 100 && !tmp.resolve("e1.done").toFile().exists() && !tmp.resolve("e2.done").toFile().exists(); i++) {
            Thread.sleep(100);
        }
        // The extra 1.5 s gives a second file time to be processed, so a stop that did not hold
        // would show in the counts.
        Thread.sleep(1500);
        assertEquals(1, exported());
        // One file was exported and marked .done, and the other .pdf is left untouched.
        assertEquals(1, tmp.toFile().list((dir, name) -> name.endsWith(".done")).length);
        assertEquals(1, tmp.toFile().list((dir, name) -> name.endsWith(".pdf")).length);
    }

    @Test
    void aBrokenPdfIsMarkedFaildAndStopsTheService() throws Exception {
        CompletableFuture<FileWatcherError> error = new CompletableFuture<>();
        // The listener completes the future with the FileWatcherError sent on Services.error.
        EventManager.get("MyHandler").on("Services.error", (EventMessage evt) -> error.complete(evt.getValue()));
        File broken = tmp.resolve("broken.pdf").toFile();
        // A PDF header followed by text that is not PDF, so loading it fails.
        Files.writeString(broken.toPath(), "%PDF-1.4\nbroken");
        new FileWatcher().fileEvent(broken, template(0));
        assertTrue(tmp.resolve("broken.pdf.faild").toFile().exists());
        // Waits up to 10 s for the error and checks that it asks for the service to stop.
        assertTrue(error.get(10, TimeUnit.SECONDS).stopService);
    }
}
