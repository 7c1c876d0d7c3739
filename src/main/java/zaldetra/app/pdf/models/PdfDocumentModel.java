/*
 * Keeps the current template and the PDF loaded for it, and exposes the template's cut and image
 * lists as two Swing list models. Both models read the current template on every access, so
 * setTemplate switches both lists at once and then notifies listeners. Nodes are routed to the
 * list that matches their runtime type. open and reopen replace the loaded PDF and remember the
 * last file per template in a shared static map, while PdfFile keeps a registry of loaded
 * documents so that closeAll can release them.
 */
package zaldetra.app.pdf.models;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ListDataListener;

import org.apache.pdfbox.pdmodel.PDDocument;

import zaldetra.app.commons.BaseListModel;
import zaldetra.app.pdf.PdfElementView;
import zaldetra.app.template.PdfTemplate;
import zaldetra.utils.FileManager;
import zaldetra.utils.Log;

/**
 * Needed because Collections.EMPTY_LIST is a raw List returned where List<PdfCut> and List<PdfImg>
 * are expected.
 */
@SuppressWarnings("unchecked")
public class PdfDocumentModel {
    /**
     * This map is static, so the last file for each template is shared by every model and outlives
     * any one of them; open writes to it and reopen reads from it.
     */
    public static final Map<PdfTemplate, File> SELECTED_FILES = new HashMap<>();

    private PdfTemplate template;
    private PdfFile pdf;

    public PdfDocumentModel() {
    }

    public PdfDocumentModel(PdfTemplate template) {
        this.template = template;
    }

    public BaseListModel<PdfCut> cutLayers = new BaseListModel<>() {
        @Override
        protected List<PdfCut> delegate() {
            PdfTemplate template = PdfDocumentModel.this.getTemplate();
            // With no template the delegate is an empty list rather than null.
            return (template != null) ? template.cuts : Collections.EMPTY_LIST;
        }
    };

    public BaseListModel<PdfImg> imageLayers = new BaseListModel<>() {
        @Override
        protected List<PdfImg> delegate() {
            PdfTemplate template = PdfDocumentModel.this.getTemplate();
            return (template != null) ? template.images : Collections.EMPTY_LIST;
        }
    };

    public void addListDataListener(ListDataListener layersListener) {
        cutLayers.addListDataListener(layersListener);
        imageLayers.addListDataListener(layersListener);
    }

    public void removeListDataListener(ListDataListener listDataListener) {
        cutLayers.removeListDataListener(listDataListener);
        imageLayers.removeListDataListener(listDataListener);
    }

    public void fireContentsChanged() {
        cutLayers.fireContentsChanged();
        imageLayers.fireContentsChanged();
    }


    public void fireContentsChanged(PdfElementView node) {
        if (node instanceof PdfCut) {
            cutLayers.fireContentsChanged((PdfCut) node);
        } else if (node instanceof PdfImg) {
            imageLayers.fireContentsChanged((PdfImg) node);
        }
    }

    /**
     * An element that is neither a PdfCut nor a PdfImg is ignored here, in removeNode and in
     * fireContentsChanged(node).
     */
    public void addNode(PdfElementView node) {
        if (node instanceof PdfCut) {
            cutLayers.add((PdfCut) node);
        } else if (node instanceof PdfImg) {
            imageLayers.add((PdfImg) node);
        }
    }

    public void removeNode(PdfElementView node) {
        if (node instanceof PdfCut) {
            cutLayers.removeElement((PdfCut) node);
        } else if (node instanceof PdfImg) {
            imageLayers.removeElement((PdfImg) node);
        }
    }

    public void setTemplate(PdfTemplate template) {
        // The template must not be null, because its name is read for the log before it is
        // assigned.
        Log.d("[PdfDocumentModel] setTemplate: %s", template.nombre);
        this.template = template;
        fireContentsChanged();
    }

    public PdfTemplate getTemplate() {
        return template;
    }

    public PdfFile getPdf() {
        return pdf;
    }

    public boolean isOpen() {
        return pdf != null;
    }

    public void close() {
        if (pdf != null) {
            pdf.close();
            pdf = null;
        }
    }

    public void open(File pdfFile) throws Exception {
        // Any PDF already loaded is closed first, so with no template the model ends up closed and
        // the file is not remembered; if loading throws, pdf stays null and the map is left
        // unchanged.
        close();
        if (template != null) {
            pdf = new PdfFile(pdfFile);
            SELECTED_FILES.put(template, pdfFile);
        }
    }

    public void reopen() {
        try {
            // A missing remembered file or a failed load leaves the model closed, and failures are
            // only printed, never thrown.
            close();
            if (template != null) {
                File selectedFile = SELECTED_FILES.get(template);
                if (selectedFile != null && selectedFile.exists()) {
                    open(selectedFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void closeAll() {
        // OPEN is a CopyOnWriteArrayList, so each close can remove its own entry while forEach
        // walks an unchanged snapshot.
        PdfFile.OPEN.forEach(PdfFile::close);
    }

    public static class PdfFile {
        /** Files loaded and not closed yet, for closeAll. */
        private static final List<PdfFile> OPEN = new CopyOnWriteArrayList<>();
        public final File file;
        public final PDDocument document;

        public PdfFile(File file) throws Exception {
            this.file = file;
            this.document = PDDocument.load(file);
            // The file is registered only after PDDocument.load succeeds, so a file that fails to
            // parse is never tracked.
            OPEN.add(this);
        }

        public void close() {
            FileManager.close(document);
            OPEN.remove(this);
        }
    }
}
