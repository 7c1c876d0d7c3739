/*
 * Watches the folders of a set of PdfTemplate objects and turns matching files into label cuts. A
 * daemon thread created by start re-sorts the templates and lists each template folder every 500
 * ms, handing each regular file to fileEvent. A matching zip is unpacked and its files are fed
 * back through fileEvent; any other matching file is cut, after converting TXT or ZPL to PDF. The
 * template's after-action then moves the file to the trash or renames it. Progress, focus requests
 * and errors go out as events on the "MyHandler" channel, and a file whose handling throws is
 * renamed with a "faild" marker.
 */
package zaldetra.services;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import juno.concurrent.EventManager;

import org.apache.pdfbox.pdmodel.PDDocument;

import zaldetra.app.pdf.utils.PdfHandler;
import zaldetra.app.pdf.utils.PdfPageSource;
import zaldetra.app.pdf.utils.ZplToPdfConverter;
import zaldetra.app.template.PdfTemplate;
import zaldetra.utils.FileManager;
import zaldetra.utils.ZipUtil;

public class FileWatcher implements Runnable, Comparator<PdfTemplate> {

    /**
     * Current polling thread; stop clears it, and the old thread ends at its next interruption
     * check.
     */
    private Thread thread;
    final EventManager sender = EventManager.get("MyHandler");
    // The UI thread replaces the templates while the polling thread sorts and reads them.
    private final List<PdfTemplate> templates = new CopyOnWriteArrayList<>();

    public void start() {
        // Any earlier thread is stopped first so only one polling loop runs. It finishes the file
        // in hand and takes no other.
        stop();
        thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    public int compare(PdfTemplate first, PdfTemplate second) {
        return first.compareTo(second);
    }

    @Override
    public void run() {

        while (true) {

            Collections.sort(templates, this);

            // The loop reads a snapshot, so a change of the templates shows on the next pass.
            for (PdfTemplate item : templates) {
                File dir = item.path();
                // Missing or unset folders are skipped without an error, so they are picked up
                // once they exist.
                if (dir == null || !dir.exists()) {
                    continue;
                } else if (!dir.canRead() && !dir.canWrite()) {
                    sender.send("Services.error", new FileWatcherError("SecurityException", "Access denied by the system", true));
                    continue;
                }

                File[] list = dir.listFiles();
                if (list == null) {
                    sender.send("Services.error", new FileWatcherError("SecurityException", "Access denied by the system", true));
                    continue;
                }

                for (File file : list) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    if (!file.isFile()) {
                        continue;
                    }
                    fileEvent(file, item);
                }
            }

            try {
                // Files that matched nothing stay in place and are examined again on every pass.
                Thread.sleep(500);
            } catch (Exception e) {
                break; // Can't sleep! This thread is interrupted!
            }
        }
    }

    /**
      Called for each file found in a watched directory. If processing or the after-action fails,
      the file is renamed with a "faild" marker so it is not picked up again.
     */
    public void fileEvent(File f, PdfTemplate t) {
        String fileExt = FileManager.ext(f).toLowerCase();

        try {
            // A file that matches no rule makes fileAction return false and is left untouched,
            // without an after-action.
            if (fileAction(f, fileExt, t)) {
                postFileAction(f, t);
            }
        } catch (Exception e) {
            e.printStackTrace();
            File faild = FileManager.createUniqueFileWithName(f.getParent(),
                    f.getName(), "faild");
            if (!f.renameTo(faild)) {
                sender.send("Services.error", new FileWatcherError("Permission denied",
                        "Failed to rename '" + faild + "' file", true));
            }
            // Sent after the rename: the error stops this thread.
            sender.send("Services.error", FileWatcherError.of(e));
        }
    }

    public boolean fileAction(File file, String fileExt, PdfTemplate template) throws Exception {
        // A zip is never cut itself: it is unpacked when valid, and otherwise left alone even if
        // the template accepts its extension.
        if (fileExt.equals("zip")) {
            if (validZip(file, template)) {
                processZip(file, fileExt, template);
                return true;
            }
        } else if (validFile(file.getPath(), fileExt, template)) {
            printFile(file, fileExt, template);
            return true;
        }

        return false;
    }

    public boolean validFile(String file, String fileExt, PdfTemplate template) {
        if (!template.validExt(fileExt)) {
            return false;
        }

        // Receives the full path for folder files but only the bare entry name for zip entries.
        if (!template.validLookFileName(file)) {
            return false;
        }

        return true;
    }

    private boolean validZip(File zip, PdfTemplate template) throws Exception {
        // Zips are handled only for templates with isUnzip set; one top-level entry that passes
        // validFile is enough to unpack the whole archive, and entries with a path separator are
        // never tested.
        if (!template.isUnzip) {
            return false;
        }

        List<String> names = ZipUtil.unzipNames(zip);
        for (String name : names) {
            if (name.contains("\\") || name.contains("/")) {
                continue;
            }
            System.out.println(name);
            if (validFile(name, FileManager.ext(name), template)) {
                return true;
            }
        }

        return false;
    }

    public void processZip(File file, String fileExt, PdfTemplate template) throws Exception {
        sender.send("Services.log", "Unzipping file " + file);
        // Extracts beside the zip, then handles every extracted regular file like one found in
        // the folder: matching files are cut and get the after-action, the others stay.
        List<File> files = ZipUtil.unzip(file, file.getParentFile());

        for (File f : files) {
            if (f.isFile()) {
                // Each extracted file goes through fileEvent, so its failure is caught and renamed
                // there and does not stop the zip from getting its own after-action.
                fileEvent(f, template);
            }
        }
    }

    public void printFile(File file, String fileExt, PdfTemplate template) throws Exception {
        log("Processing the file '" + file + "'");

        File pdf = file;
        boolean crearCutDefault = false;

        // Only documents converted here get a default cut added when they lack one; other files
        // are loaded as PDF directly.
        if (fileExt.equals("txt") || fileExt.equals("zpl")) {
            log("Processing the file '" + file + "' in server");
            pdf = ZplToPdfConverter.convert(file, template);
            crearCutDefault = true;
        }

        log("Printing '" + pdf.getName() + "' to '" + template.nombre + "'");
        sender.send("MainFrame.focus", null);

        // try-with-resources closes the document once procesarCorte returns, and also when it
        // throws.
        try (PDDocument document = PDDocument.load(pdf)) {
            if (crearCutDefault) {
                PdfPageSource.addDefaultCutIfMissing(document, template);
            }

            PdfHandler pdfHandler = new PdfHandler();
            String msg = pdfHandler.procesarCorte(pdf, template, PdfPageSource.forDocument(document, template));
            log(msg);
        }
    }

    void postFileAction(File file, PdfTemplate template) throws Exception {
        // 0 moves the file to the trash and 1 renames it through changeExt; a failure of either
        // throws, so fileEvent renames the file with the "faild" marker. Any other value leaves
        // the file where it is.
        if (template.postProccesingFieAction == 0) {
            if (!FileManager.moveToTrash(file)) {
                throw new Exception("Could not delete '" + file + "' file");
            }
            log("'" + file.getName() + "' file deleted");
        } else if (template.postProccesingFieAction == 1) {
            File renamefile = template.changeExt(file);
            // changeExt returning the same file counts as a failed rename.
            if (file.equals(renamefile)) {
                throw new Exception("Failed to rename '" + file + "' file");
            }
            log("'" + file.getName() + "' file rename for '" + renamefile.getName() + "'");
        }
    }

    /* Configuration */
    // Templates
    public ArrayList<PdfTemplate> templates() {
        // Returns a copy, so changes to it do not affect the watched list.
        return new ArrayList<>(templates);
    }

    public void add(PdfTemplate template) {
        templates.add(template);
    }

    public void addAll(List<PdfTemplate> templates) {
        for (PdfTemplate item : templates) {
            add(item);
        }
    }

    public void remove(PdfTemplate template) {
        templates.remove(template);
    }

    public void setTemplates(List<PdfTemplate> list) {
        // Clear and add are two steps, so a pass that starts between them watches nothing and the
        // next pass sees the new list.
        templates.clear();
        templates.addAll(list);
    }

    public void faild(FileWatcherError e) {
        sender.send("Services.error", e);
    }

    public void log(String message) throws Exception {
        sender.send("Services.log", message);
    }
}
