/*
 * Shows one PDF page as a JLabel icon and draws the document's cut and image layers over it,
 * turning mouse input into new cuts, focus changes and context menus. Layers, focus and scale all
 * come from the shared PdfDocumentView, and every page paints every layer of the model without
 * filtering by page index. The page image appears only after renderImg is called. The inner mouse
 * adapter converts mouse positions to page units, finds the element under the pointer in reverse
 * paint order, and keeps the element being dragged, which paintComponent draws on top.
 */
package zaldetra.app.pdf;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import zaldetra.app.commons.XMouseAdapter;
import zaldetra.app.pdf.models.PdfCut;
import zaldetra.app.pdf.utils.PdfPageSource;
import zaldetra.utils.Log;

/**
 * Este componente pinta una página PDF y admite eventos para generar los
 * Cuts.
 *
 */
public class PdfPageRenderer extends JLabel {

    /**
     * Marks pages outside the selected range in paintBorde.
     */
    public static final Border BORDER_RED = BorderFactory.createLineBorder(Color.red);
    public static final Cursor CROSSHAIR_CURSOR = new Cursor(Cursor.CROSSHAIR_CURSOR);
    public static final Cursor RESIZE_CURSOR = new Cursor(Cursor.NE_RESIZE_CURSOR);
    public static final Cursor MOVE_CURSOR = new Cursor(Cursor.MOVE_CURSOR);
    /**
     * Both turn cursors use the same hand shape, so they look identical.
     */
    public static final Cursor TURN_R_CURSOR = new Cursor(Cursor.HAND_CURSOR);
    public static final Cursor TURN_L_CURSOR = new Cursor(Cursor.HAND_CURSOR);

    public final PDFRenderer pdfRenderer;
    public final PDPage pPage;
    /**
     * Zero-based page index passed to PDFRenderer.renderImage.
     */
    public final int index;

    private final PdfPageSource source;
    private final PdfDocumentView documentView;
    private final PDFMouseAdapter mouseAdapter = new PDFMouseAdapter();

    public PdfPageRenderer(PDFRenderer pdfRenderer, PDPage page, int index, PdfDocumentView documentView) {
        this.pdfRenderer = pdfRenderer;
        this.pPage = page;
        this.index = index;
        this.source = new PdfPageSource(pdfRenderer, page, index);
        this.documentView = documentView;

        initComponents();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        // Pages start with a black border, which paintBorde later replaces.
        setBackground(Color.white);
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        setCursor(CROSSHAIR_CURSOR);
        setFocusable(false);
        setHorizontalTextPosition(SwingConstants.CENTER);
        setOpaque(true);
        setVerticalTextPosition(SwingConstants.BOTTOM);
        addMouseMotionListener(mouseAdapter);
        addMouseListener(mouseAdapter);
    }// </editor-fold>//GEN-END:initComponents

    public void renderImg(float scale) {
        // Clears any earlier error text; on failure, the exception message is shown in place of
        // the image.
        setText("");
        try {
            // PDFBox renders at 72 DPI times scale, so a 612x792 page at scale 2 becomes a
            // 1224x1584 image.
            BufferedImage image = pdfRenderer.renderImage(index, scale, ImageType.ARGB);
            setIcon(new ImageIcon(image));

            Log.d("[PdfPageRenderer] renderImg: scale=%s index=%s w=%s h=%s", scale, index, image.getWidth(), image.getHeight());
        } catch (Exception e) {
            setText(e.getMessage());
        }
    }

    public void renderImg() {
        renderImg(documentView.getScaleValue());
    }

    public void paintBorde(int startPage, int endPage) {
        // startPage is compared one-based, while endPage bounds the zero-based index, with 0 or
        // less meaning no upper limit. For startPage 2 and endPage 3, indexes 0 and 3 get the red
        // border, while 1 and 2 get none, not even the original black one.
        boolean paint = index < startPage - 1 || (endPage > 0 && index >= endPage);
        if (!paint) {
            setBorder(null);
        } else {
            setBorder(BORDER_RED);
        }
    }

    public PdfPageSource source() {
        return source;
    }

    public PDRectangle getMediaBox() {
        return source.getMediaBox();
    }

    @Override
    protected void paintComponent(Graphics g) {
        final Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The superclass draws the page icon first, so the layers land on top of it.
        super.paintComponent(g);

        PdfElementView node;
        for (int i = 0; i < documentView.model.cutLayers.size(); i++) {
            node = documentView.model.cutLayers.get(i);
            node.paintComponent(g2, documentView.getScaleValue(), node.equals(documentView.getFocus()));
        }

        // Images are painted after cuts, so they cover cuts where they overlap; the focused
        // element gets the highlighted style.
        for (int i = 0; i < documentView.model.imageLayers.size(); i++) {
            node = documentView.model.imageLayers.get(i);
            node.paintComponent(g2, documentView.getScaleValue(), node.equals(documentView.getFocus()));
        }

        // The adapter's current target is drawn again, highlighted, so a cut being dragged out,
        // which is not yet in the model, stays visible.
        final PdfElementView current = mouseAdapter.target();
        if (current != null) {
            current.paintComponent(g2, documentView.getScaleValue(), true);
        }
    }

    public final class PDFMouseAdapter extends XMouseAdapter {

        boolean newCut;

        @Override
        public PdfElementView componentWithThePoint(MouseEvent evt, Point p) {
            // The focused element wins even when it lies under another element. After it, images
            // and then cuts are searched from last to first, the reverse of paint order, so the
            // topmost drawn element is picked.
            PdfElementView focus = documentView.getFocus();
            if (focus != null && contains(focus, p)) {
                return focus;
            }

            for (int i = documentView.model.imageLayers.size() - 1; i >= 0; i--) {
                PdfElementView it = documentView.model.imageLayers.get(i);
                if (contains(it, p)) {
                    return it;
                }
            }

            for (int i = documentView.model.cutLayers.size() - 1; i >= 0; i--) {
                PdfElementView it = documentView.model.cutLayers.get(i);
                if (contains(it, p)) {
                    return it;
                }
            }

            return null;
        }

        @Override
        public void mouseLeftPressed(MouseEvent evt) {
            super.mouseLeftPressed(evt);

            // Pressing on empty space with the crosshair starts a zero-size cut at p1 with typeEvt
            // 1, the resize code, so dragging grows it from that corner.
            if (target == null && getCursor() == CROSSHAIR_CURSOR) {
                target = new PdfCut(p1.x, p1.y, 0, 0);
                typeEvt = 1;
                newCut = true;
            }

            // Focus moves to target even when it is null.
            documentView.requestFocus(target);
        }

        @Override
        public void mouseRightPressed(MouseEvent evt) {
            // A right click opens a menu only over an existing element, at the screen position of
            // the click.
            final PdfElementView node = componentWithThePoint(evt, p1);
            if (node != null) {
                documentView.openMenu(evt.getLocationOnScreen(), node);
            }
        }

        @Override
        public void mouseDragged(MouseEvent evt) {
            super.mouseDragged(evt);
            // Repainting on each drag step lets paintComponent show the target at its new bounds.
            repaint();
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // Hovering only updates the cursor, and the crosshair over empty space is what lets
            // the next left press start a cut.
            getPoint(p2, e);
            final PdfElementView current = componentWithThePoint(e, p2);
            if (current != null) {
                // 1: resize, 2: turn right, 3: turn left, otherwise move
                final int evt = getTypeEvt(current, p2);
                switch (evt) {
                    case 1:
                        setCursor(RESIZE_CURSOR);
                        break;
                    case 2:
                        setCursor(TURN_R_CURSOR);
                        break;
                    case 3:
                        setCursor(TURN_L_CURSOR);
                        break;
                    default:
                        setCursor(MOVE_CURSOR);
                        break;
                }
            } else {
                setCursor(CROSSHAIR_CURSOR);
            }
        }

        @Override
        public void mouseReleased(MouseEvent evt) {
            // A finished new cut is handed to the document view to be added, while any other drag
            // only fires a change for the edited element. The base handling runs last, after
            // target has been used.
            if (newCut) {
                documentView.addCut((PdfCut) target);
                newCut = false;
            } else {
                documentView.model.fireContentsChanged(target);
            }

            super.mouseReleased(evt);
        }

        @Override
        public void getPoint(Point p, MouseEvent evt) {
            // Converts component pixels to page units by dividing by the scale; at scale 2, a
            // press at (300, 401) maps to (150, 200).
            p.x = evt.getX() / documentView.getScaleValue();
            p.y = evt.getY() / documentView.getScaleValue();
        }
    }
}
