/*
 * Drives the page renderer's mouse listener with synthetic AWT events on a blank 200 x 300 page.
 * The tests check that drawing adds a cut to the template, and that dragging a cut moves or
 * resizes it. They also check that a right-click opens that cut's menu. setUp wires a fresh
 * template into a view whose menu only records cuts, then finds the listener that drag and event
 * feed. Each test gets its own template and menus list.
 */
package zaldetra.app.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zaldetra.app.commons.XMouseAdapter;
import zaldetra.app.pdf.models.PdfCut;
import zaldetra.app.template.PdfTemplate;

class PdfLayerEditorTest {

    final PdfTemplate template = new PdfTemplate();
    final List<PdfCut> menus = new ArrayList<>();
    PdfPageRenderer page;
    XMouseAdapter mouse;

    @BeforeEach
    void setUp() {
        // openMenu is overridden to record the cut instead of showing a popup, so a test can
        // assert which cut a right-click picked.
        PdfDocumentView view = new PdfDocumentView() {
            @Override
            public void openMenu(Point location, PdfCut cut) {
                menus.add(cut);
            }
        };
        view.getModel().setTemplate(template);
        PDDocument doc = new PDDocument();
        doc.addPage(new PDPage(new PDRectangle(200, 300)));
        page = new PdfPageRenderer(new PDFRenderer(doc), doc.getPage(0), 0, view);
        // The renderer's listeners are searched for the XMouseAdapter; if none is found, mouse
        // stays null and every drag throws NullPointerException.
        for (Object l : page.getMouseListeners()) {
            if (l instanceof XMouseAdapter) mouse = (XMouseAdapter) l;
        }
    }

    MouseEvent event(int id, int x, int y, int button) {
        // Only BUTTON3 gets its own down mask; every other button, NOBUTTON for moves included, is
        // sent with BUTTON1_DOWN_MASK. Screen coordinates equal component coordinates, there is
        // one click, and no popup trigger is set.
        int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
        return new MouseEvent(page, id, 0, mask, x, y, x, y, 1, false, button);
    }

    /** Moves to (x1, y1), then presses there, drags to (x2, y2) and releases, at zoom 1. */
    void drag(int x1, int y1, int x2, int y2) {
        // The move comes before the press, in the same order a real pointer produces.
        mouse.mouseMoved(event(MouseEvent.MOUSE_MOVED, x1, y1, MouseEvent.NOBUTTON));
        mouse.mousePressed(event(MouseEvent.MOUSE_PRESSED, x1, y1, MouseEvent.BUTTON1));
        mouse.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, x2, y2, MouseEvent.BUTTON1));
        mouse.mouseReleased(event(MouseEvent.MOUSE_RELEASED, x2, y2, MouseEvent.BUTTON1));
    }

    /**
     * Packs x, y, width and height into one list so a single assertEquals compares all four.
     */
    static List<Integer> bounds(PdfElementView e) {
        return List.of(e.getX(), e.getY(), e.getWidth(), e.getHeight());
    }

    @Test
    void aCutDrawnOnThePageLandsInTheTemplateUnlessTenUnitsOrLess() {
        // From 20,30 to 120,90: width 120 - 20 = 100 and height 90 - 30 = 60.
        drag(20, 30, 120, 90);
        assertEquals(1, template.cuts.size());
        assertEquals(List.of(20, 30, 100, 60), bounds(template.cuts.get(0)));

        // This drag is only 160 - 150 = 10 wide, so it adds no cut even though it is 50 high.
        drag(150, 150, 160, 200);
        assertEquals(1, template.cuts.size());
    }

    @Test
    void dragMovesResizesAndRightClickOpensTheCutMenu() {
        drag(20, 30, 120, 90);
        PdfCut cut = template.cuts.get(0);

        // 50,50 lies inside the cut (x 20..120, y 30..90) and away from its corner, so the drag
        // moves it by (10, 5): x 20 to 30 and y 30 to 35, with the size kept.
        drag(50, 50, 60, 55);
        assertEquals(List.of(30, 35, 100, 60), bounds(cut));
        // The resize corner is the bottom-right square of the cut.
        drag(127, 92, 150, 120);
        // The new size is the release point minus the top-left: 150 - 30 = 120 and 120 - 35 = 85,
        // not the old size plus the drag of (23, 28).
        assertEquals(List.of(30, 35, 120, 85), bounds(cut));

        // A BUTTON3 press inside the moved cut, with no move event before it.
        mouse.mousePressed(event(MouseEvent.MOUSE_PRESSED, 50, 50, MouseEvent.BUTTON3));
        assertEquals(1, menus.size());
        assertSame(cut, menus.get(0));
    }
}
