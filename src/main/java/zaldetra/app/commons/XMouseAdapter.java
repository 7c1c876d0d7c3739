package zaldetra.app.commons;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseAdapter;

import javax.swing.SwingUtilities;

import zaldetra.app.pdf.PdfElementView;

/**
 * Mouse handling for the layers of a page, registered as mouse and mouse motion listener. A left
 * press takes the layer under the pointer as target; dragging then moves it, resizes it from its
 * bottom-right corner (typeEvt 1), or turns it once by a quarter turn (2 right, 3 left). Points are
 * in the units that getPoint gives.
 */
public abstract class XMouseAdapter extends MouseAdapter {

    /** The layer being pressed and dragged, or null. */
    protected PdfElementView target;
    /** 1: resize, 2: turn right, 3: turn left, otherwise move. */
    protected int typeEvt;
    /** The press point. */
    protected final Point p1 = new Point();
    /** The current point of a drag or move. */
    protected final Point p2 = new Point();
    private final Point last = new Point();
    private boolean turned;

    public PdfElementView target() {
        return target;
    }

    public abstract PdfElementView componentWithThePoint(MouseEvent evt, Point p);

    public abstract void mouseRightPressed(MouseEvent evt);

    /**
     * Writes the location of the event into out, in the units of the layers.
     */
    public abstract void getPoint(Point out, MouseEvent evt);

    public boolean contains(PdfElementView node, Point p) {
        return new Rectangle(node.getX(), node.getY(), node.getWidth(), node.getHeight()).contains(p);
    }

    /**
     * Which handle of the node is under p: 1 resize, 2 turn right, 3 turn left, or 0 for the body.
     */
    public int getTypeEvt(PdfElementView node, Point p) {
        for (int type = 1; type <= 3; type++) {
            Rectangle handle = node.handle(type);
            if (handle != null && handle.contains(p)) {
                return type;
            }
        }
        return 0;
    }

    @Override
    public void mousePressed(MouseEvent evt) {
        getPoint(p1, evt);
        last.setLocation(p1);
        turned = false;
        if (SwingUtilities.isRightMouseButton(evt)) {
            mouseRightPressed(evt);
        } else if (SwingUtilities.isLeftMouseButton(evt)) {
            mouseLeftPressed(evt);
        }
    }

    public void mouseLeftPressed(MouseEvent evt) {
        target = componentWithThePoint(evt, p1);
        typeEvt = target != null ? getTypeEvt(target, p1) : 0;
    }

    @Override
    public void mouseDragged(MouseEvent evt) {
        if (target == null) {
            return;
        }
        getPoint(p2, evt);
        switch (typeEvt) {
            case 1:
                // The top-left corner stays, and the pointer gives the bottom-right one.
                target.setWidth(Math.max(0, p2.x - target.getX()));
                target.setHeight(Math.max(0, p2.y - target.getY()));
                break;
            case 2:
            case 3:
                if (!turned) {
                    target.rotate(typeEvt == 2 ? 90 : -90);
                    turned = true;
                }
                break;
            default:
                target.setX(target.getX() + p2.x - last.x);
                target.setY(target.getY() + p2.y - last.y);
                break;
        }
        last.setLocation(p2);
    }

    @Override
    public void mouseReleased(MouseEvent evt) {
        target = null;
        typeEvt = 0;
    }
}
