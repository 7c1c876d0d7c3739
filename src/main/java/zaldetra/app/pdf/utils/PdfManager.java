package zaldetra.app.pdf.utils;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

import juno.util.Dates;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import zaldetra.app.pdf.models.PdfCut;
import zaldetra.app.template.PdfTemplate;
import zaldetra.config.AppConfigs;
import zaldetra.storage.AppDemo;
import zaldetra.utils.FileManager;
import zaldetra.utils.LicenseManager;
import zaldetra.utils.Log;

/**
 * Works on a copy of the input in the cache directory, so the source file is not modified. Cut
 * pages are appended after the originals, and the originals are removed at the end.
 */
public class PdfManager implements Closeable {
    public final PDDocument document;
    public final PDFRenderer render;
    private final File temporaryFile;
    private float emptyPageThreshold = 0.90f;
    public final PdfTemplate model;

    /**
     * Ajustes externos: forzar el modo completo o decidir qué hacer al
     * alcanzar el límite de la versión gratuita.
     */
    private static volatile boolean forceProMode = false;

    public static void setForceProMode(boolean force) {
        forceProMode = force;
    }

    /**
     * Called once the free limit is reached. Returning true lets the cut go ahead and restarts the
     * stored count at 1. The default refuses.
     */
    private static volatile Supplier<Boolean> trialLimitHandler = () -> false;

    public static void setTrialLimitHandler(Supplier<Boolean> handler) {
        trialLimitHandler = (handler != null) ? handler : () -> false;
    }

    /**
     * Esta clase permite operar en un archivo pdf
     *
     * @param pdf el archivo a abrir
     * @param model
     * @throws java.lang.Exception cuando no puede abrir el archivo
     */
    public PdfManager(File pdf, PdfTemplate model) throws Exception {
        Log.d("[PdfManager] init: %s", pdf);
        temporaryFile = FileManager.file(AppConfigs.CACHE_DIRECTORY_PATH, System.currentTimeMillis() + ".pdf");
        temporaryFile.deleteOnExit();
        FileManager.copy(pdf, temporaryFile);
        document = PDDocument.load(temporaryFile);

        PdfUtil.desencriptar(document);
        PdfUtil.clearProperties(document);
        render = new PDFRenderer(document);
        this.model = model;
    }

    /**
     * Ejecuta el corte para imprimir
     *
     * @return true si pudo realizar el corte
     * @throws java.lang.Exception por excepcion
     */
    public boolean cutPages(List<PdfPageSource> pagesView) throws Exception {
        // Forced mode or a license that canTry skips counting. Otherwise each cut increments the
        // stored count. For example, with a limit of 5, counts 0 to 4 pass, and the sixth call
        // goes to the handler.
        if (forceProMode || LicenseManager.get().canTry()) {
            return executeCutPages(pagesView);
        }
        AppDemo demo = AppDemo.get();
        if (demo.count < AppConfigs.getFreeVersionPrintLimit()) {
            demo.count++;
            AppDemo.dao.save(demo);
            return executeCutPages(pagesView);
        } else if (trialLimitHandler.get()) {
            demo.count = 1;
            AppDemo.dao.save(demo);
            return executeCutPages(pagesView);
        } else {
            throw new Exception("Limited free version");
        }
    }

    /**
     * Ejecuta el corte de las paginas
     *
     * @return si logro multiplicar las paginas
     */
    private boolean executeCutPages(List<PdfPageSource> pagesView) throws Exception {
        // noImpBlancoPorc is a percentage: 90 becomes 0.90, meaning a page is blank when at least
        // 90% of its pixels match the blank colour.
        emptyPageThreshold = (float) (model.noImpBlancoPorc * 0.01d);
        Log.d("[PdfManager] executeCutPages: emptyPageThreshold=%s", emptyPageThreshold);
        // paginaInicio is 1-based. paginaFin is 1-based and inclusive, and below 1 means through
        // the last page. For example, 2 and 3 process indexes 1 and 2. The end is then clamped to
        // the number of page sources.
        int inicio = model.paginaInicio - 1;
        int fin = model.paginaFin;
        if (fin < 1) {
            fin = pagesView.size();
        }
        // The original page count is taken before appending, so removePages drops only the
        // original range 0 to pages-1.
        int pages = document.getNumberOfPages();

        fin = Math.min(fin, pagesView.size());
        for (int i = inicio; i < fin; i++) {
            addAllPagesFromView(pagesView.get(i));
        }

        PdfUtil.removePages(document, 0, pages - 1);

        return true;
    }

    /**
     * Agrega la pagina la cantidad de veces especificadas
     *
     * @param page
     */
    public void addPage(PDPage page) {
        // The same page is added copias times, and nothing is added when copias is below 1. Each
        // copy is checked right after it is added, at its own index, so a blank copy is removed
        // before the next one.
        for (int i = 1; i <= model.copias; i++) {
            int indexPage = document.getNumberOfPages();
            document.addPage(page);
            if (model.noImpBlanco) {
                try {
                    removePageIsEmpty(indexPage);
                } catch (Exception e) {
                    Log.e("[PdfManager] addPage: removePageIsEmpty failed", e);
                }
            }
        }
    }

    /**
     * Agrega todas las paginas que creo el model
     *
     */
    public void addAllPagesFromView(PdfPageSource pageView) {
        // pageView.index still points at an original page, because the originals stay at the front
        // until executeCutPages removes them.
        PDPage page = document.getPage(pageView.index);
        pageView.paintPage(document, page, model.images);
        for (PdfCut cut : model.cuts) {
            addPage(pageView.cutPage(page, cut));
        }
    }

    /**
     * Numero de paginas del documento
     *
     * @return
     */
    public int getNumberOfPages() {
        return document.getNumberOfPages();
    }

    /**
     * Indica si esta pagina es vacia o no
     *
     * @param page
     * @param threshold
     * @return
     * @throws java.lang.Exception
     */
    private boolean isPageEmpty(int page, float threshold) throws Exception {
        // The threshold is also the render scale, so 0.90 renders at 90% size. The pixel count
        // must reach width*height*threshold, for example 9000 pixels for a 100x100 render. getRGB
        // returns opaque ARGB, so noImpBlancoRgb must carry the 0xFF alpha byte to match.
        BufferedImage bufferedImage = render.renderImage(page, threshold, ImageType.RGB);
        int height = bufferedImage.getHeight();
        int width = bufferedImage.getWidth();
        double areaFactor = width * height * threshold;
        long count = 0;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int rgb = bufferedImage.getRGB(x, y);
                if (rgb == model.noImpBlancoRgb) {
                    count++;
                }
            }
        }
        return (count >= areaFactor);
    }

    /**
     * Indica si esta pagina es vacia o no
     *
     * @param page
     * @return
     * @throws java.lang.Exception
     */
    public boolean isPageEmpty(int page) throws Exception {
        return isPageEmpty(page, emptyPageThreshold);
    }

    /**
     * Indica si esta pagina es vacia o no y la elimina si es vacia
     *
     * @param page
     * @return
     * @throws java.lang.Exception
     */
    public boolean removePageIsEmpty(int page) throws Exception {
        if (isPageEmpty(page)) {
            document.removePage(page);
            return true;
        }
        return false;
    }

    /**
     * Guarda en un archivo y lo abre
     *
     * @param file ubicacion del archivo
     * @param abrirAlGuardar si se abrira al guardar el archivo
     * @throws IOException
     */
    public void saveIn(File file, boolean abrirAlGuardar) throws IOException {
        Log.d("[PdfManager] saveIn: file=%s, abrirAlGuardar=%s", file, abrirAlGuardar);
        document.save(file);
        if (abrirAlGuardar) {
            Desktop.getDesktop().open(file);
        }
    }

    /**
     * Guarda en la ruta predeterminada y abre el archivo si se indica
     *
     * @throws IOException
     */
    public void saveAndOpen(boolean abrirAlGuardar) throws IOException {
        final File file = generateOutputFilePath();
        saveIn(file, abrirAlGuardar);
    }

    /**
     * Guarda en la ruta predeterminada y lo abre si así fue configurado
     *
     * @throws IOException
     */
    public void save() throws IOException {
        final File file = generateOutputFilePath();
        saveIn(file, model.abrirAlImprimir);
    }

    /**
     * Genera ruta de salida
     *
     * @return
     */
    private File generateOutputFilePath() {
        // Output goes under rutaSalida/cuts/yyyy_MM, named to the second; a later cut of the same
        // second gets a free name beside it.
        final File path = FileManager.dir(model.rutaSalida, "cuts", Dates.format("yyyy_MM"));
        final File file = FileManager.createUniqueFile(path.getPath(), Dates.format("yyyy_MM_dd_HHmmss") + ".pdf");
        if (model.eliminaAlSalir) {
            file.deleteOnExit();
        }

        return file;
    }

    /**
     * Cierra el documento
     */
    @Override
    public void close() {
        // If closing the document throws, the copy is not deleted here, but deleteOnExit still
        // removes it when the JVM exits.
        Log.d("[PdfManager] close");
        try {
            document.close();
            temporaryFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
