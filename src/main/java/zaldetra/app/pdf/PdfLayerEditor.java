/*
 * Keeps the editing state for a PDF layer document. It adds cuts and pictures to the shared
 * PdfDocumentModel lists, tracks which element has focus, and moves or copies elements from
 * keyboard input. Every element added through addCut or addPicture(PdfImg) is appended to its list
 * and then focused by its new index, and each requestFocus call reports the new focus to the
 * FocusListener. The page renderer list is used only through its first page's media box, which
 * sets the bottom limit for duplicated cuts and the width limit for new pictures.
 */
package zaldetra.app.pdf;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import juno.io.Files;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

import zaldetra.app.pdf.models.PdfCut;
import zaldetra.app.pdf.models.PdfDocumentModel;
import zaldetra.app.pdf.models.PdfImg;
import zaldetra.utils.FileManager;

public class PdfLayerEditor {

    /**
     * Receives the element passed to requestFocus, which may be null.
     */
    public static interface FocusListener {
        void onFocusChanged(PdfElementView focus);
    }

    private final PdfDocumentModel model;
    private final List<PdfPageRenderer> pages;
    private final FocusListener focusListener;
    private PdfElementView focus;
    /**
     * Element stored by Ctrl+C; after each Ctrl+V it points to the newest pasted copy instead.
     */
    private PdfElementView ctrlv;

    private JFileChooser chooserPicture;

    public PdfLayerEditor(PdfDocumentModel model, List<PdfPageRenderer> pages, FocusListener focusListener) {
        this.model = model;
        this.pages = pages;
        this.focusListener = focusListener;
    }

    public PdfElementView getFocus() {
        return focus;
    }

    public void requestFocus(PdfElementView focus) {
        this.focus = focus;
        focusListener.onFocusChanged(focus);
    }

    /**
     * Unlike requestFocus, this does not notify the listener.
     */
    public void clearFocus() {
        this.focus = null;
    }

    //<editor-fold defaultstate="collapsed" desc="Métodos Cuts Model">
    public void addCut(PdfCut cut) {
        // Cuts of 10 units or less in either dimension are dropped, so a click that never drags
        // out a box adds nothing; an accepted cut becomes the focus.
        final double w = cut.getWidth();
        final double h = cut.getHeight();
        if (w > 10 && h > 10) {
            model.cutLayers.add(cut);
            requestFocusCut(model.cutLayers.size() - 1);
        }
    }

    public PdfCut getCut(int index) {
        // Returns null instead of throwing for an index outside the list.
        return index > -1 && index < model.cutLayers.size() ? model.cutLayers.get(index) : null;
    }

    public void requestFocusCut(int index) {
        // An index of -1 or one at or past the end is ignored, leaving focus unchanged.
        if (index != -1 && index < model.cutLayers.size()) {
            requestFocus(model.cutLayers.get(index));
        }
    }

    public void duplicateCutDown(PdfCut cut, PDRectangle page) {
        // Fills the space below the cut with copies stacked edge to edge. With page height 792,
        // cut y 100 and height 100, p_h is 692 and count is 6, so the loop adds 5 copies at y 200,
        // 300, 400, 500 and 600. The count includes the original, hence the loop starts at 1. Each
        // copy goes through addCut, so the last copy ends up focused.
        int p_h = (int) (page.getHeight() - cut.getY());
        int count = p_h / cut.getHeight();

        int y_aux = cut.getY();
        for (int i = 1; i < count; i++) {
            PdfCut newCut = cut.clone();
            y_aux += cut.getHeight();
            newCut.setY(y_aux);
            addCut(newCut);
        }
    }

    public void duplicateCutDown(PdfCut cut) {
        // With no pages there is no media box to measure, so nothing is duplicated.
        if (pages.isEmpty()) {
            return;
        }
        duplicateCutDown(cut, pages.get(0).getMediaBox());
    }

    public void openMenu(PdfCut cut) {
        requestFocus(cut);
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Métodos Image Model">
    public void addPicture(Component dialogOwner) throws Exception {
        // The chooser is created on the first call and reused afterwards; cancelling the dialog
        // adds nothing.
        if (chooserPicture == null) {
            chooserPicture = FileManager.newChooser(null);
            chooserPicture.setFileFilter(new FileNameExtensionFilter("JPG, JPEG, PNG, BMP", "jpg", "jpeg", "png", "bmp"));
        }

        if (chooserPicture.showOpenDialog(dialogOwner) == JFileChooser.APPROVE_OPTION) {
            addPicture(chooserPicture.getSelectedFile());
        }
    }

    public void addPicture(File file) throws Exception {
        byte[] data = Files.readByteArray(file);
        // Without a page the image is stored from its raw bytes with no size computed.
        if (pages.isEmpty()) {
            addPicture(new PdfImg(data));
        } else {
            PDRectangle size = pages.get(0).getMediaBox();
            try (ByteArrayInputStream is = new ByteArrayInputStream(data)) {
                BufferedImage img = ImageIO.read(is);
                // ImageIO.read returns null for bytes it cannot decode, which becomes an error
                // naming the file.
                if (img == null) {
                    throw new Exception("'" + file.getName() + "' is not an image");
                }
                // Images wider than the page are scaled down to page width, keeping their aspect
                // ratio. A 1224x800 image on a 612-wide page gives dw 0.5 and a 612x400 picture.
                // Height is not checked, and both branches place the picture at the top-left
                // corner.
                if (img.getWidth() > size.getWidth()) {
                    float dw = size.getWidth() / img.getWidth();
                    int w = (int) (img.getWidth() * dw);
                    int h = (int) (img.getHeight() * dw);
                    addPicture(new PdfImg(0, 0, w, h, data, img));
                } else {
                    int w = img.getWidth();
                    int h = img.getHeight();
                    addPicture(new PdfImg(0, 0, w, h, data, img));
                }
            }
        }
    }

    public void addPicture(PdfImg img) {
        model.imageLayers.add(img);
        requestFocusImg(model.imageLayers.size() - 1);
    }

    public void requestFocusImg(int index) {
        if (index != -1 && index < model.imageLayers.size()) {
            requestFocus(model.imageLayers.get(index));
        }
    }

    public void openMenu(PdfImg img) {
        requestFocus(img);
    }
//</editor-fold>

    public void openMenu(PdfElementView nodo) {
        // Element types other than PdfImg and PdfCut, and null, are ignored.
        if (nodo instanceof PdfImg) {
            openMenu((PdfImg) nodo);
        } else if (nodo instanceof PdfCut) {
            openMenu((PdfCut) nodo);
        }
    }

    /**
     * Returns true when the key was handled, so the caller can treat it as consumed. Arrow keys
     * move the node by val units, with up lowering y, and each move fires a change on the model.
     */
    public boolean coordinateFocus(KeyEvent evt, int val, PdfElementView node) {
        if (node == null) {
            return false;
        }
        switch (evt.getKeyCode()) {
            case KeyEvent.VK_LEFT:
                node.setX(node.getX() - val);
                model.fireContentsChanged(node);
                return true;
            case KeyEvent.VK_RIGHT:
                node.setX(node.getX() + val);
                model.fireContentsChanged(node);
                return true;
            case KeyEvent.VK_UP:
                node.setY(node.getY() - val);
                model.fireContentsChanged(node);
                return true;
            case KeyEvent.VK_DOWN:
                node.setY(node.getY() + val);
                model.fireContentsChanged(node);
                return true;
            case KeyEvent.VK_C:
                if ((evt.getModifiers() & KeyEvent.CTRL_MASK) == 0) {
                    return false;
                }
                // Only the reference is kept and the copy is made at paste time, so edits made to
                // the node after copying show up in what is pasted.
                ctrlv = node;
                return true;
            case KeyEvent.VK_V:
                if ((evt.getModifiers() & KeyEvent.CTRL_MASK) == 0) {
                    return false;
                }
                if (ctrlv != null) {
                    // Each paste clones the last pasted element and shifts it 20 units right and
                    // down. Copying at (100, 50) and pasting twice yields (120, 70) and then (140,
                    // 90).
                    ctrlv = ctrlv.clone();
                    ctrlv.setX(ctrlv.getX() + 20);
                    ctrlv.setY(ctrlv.getY() + 20);
                    model.addNode(ctrlv);
                    requestFocus(ctrlv);
                }
                // Ctrl+V with nothing copied still reports the key as handled.
                return true;
            default:
                return false;
        }
    }
}
