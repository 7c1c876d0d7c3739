/*
 * Draws hint balloons in the popup layer of a window's layered pane, beside their target
 * component. The static SHOWING map keeps one hint per key across all windows. showHint stores the
 * new hint before hiding the old one, positions a Balloon on the requested side, and attaches the
 * same press listener to both balloon and target. A press on either calls hide, which detaches the
 * listener, removes and erases the balloon, and drops the map entry only if it still points at
 * this hint.
 */
package zaldetra.app.commons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Shows hints: small balloons in the window's popup layer that point at a component. A hint goes
 * away when it or its target is clicked. One hint is shown per key; showing another with the same
 * key replaces it.
 */
public class HintManager {

    /**
     * Depth of the arrow in pixels; the balloon's padding gains this much on the side that faces
     * the target.
     */
    private static final int ARROW = 8;
    private static final Color BACKGROUND = new Color(255, 250, 205);
    /**
     * Maps each key to the hint currently shown for it, shared by every window.
     */
    private static final Map<String, Hint> SHOWING = new HashMap<>();

    public static class Hint {
        final String text;
        final Component target;
        /** Side of the target where the balloon goes: SwingConstants TOP, LEFT, BOTTOM or RIGHT. */
        final int side;
        final String key;
        final Icon icon;
        private Balloon balloon;
        /**
         * One listener instance is used so that hide can remove exactly the listener that showHint
         * added to the target.
         */
        private final MouseAdapter closer = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                hide();
            }
        };

        public Hint(String text, Component target, int side, String key, Icon icon) {
            this.text = text;
            this.target = target;
            this.side = side;
            this.key = key;
            this.icon = icon;
        }

        public void hide() {
            // Hiding a hint that is not showing does nothing, so hide can be called more than
            // once.
            if (balloon == null) {
                return;
            }
            target.removeMouseListener(closer);
            JLayeredPane layer = (JLayeredPane) balloon.getParent();
            layer.remove(balloon);
            // The old bounds are repainted so the removed balloon is erased from the screen.
            layer.repaint(balloon.getBounds());
            balloon = null;
            // The two-argument remove leaves the entry alone when the key already maps to a newer
            // hint. That is the case when showHint has just replaced this one.
            SHOWING.remove(key, this);
        }
    }

    /**
     * Shows the hint next to its target, which must be showing in a Swing window.
     */
    public static void showHint(Hint hint) {
        // The new hint is stored before the old one hides, so the old hide sees a different
        // mapping and does not remove the new entry.
        Hint old = SHOWING.put(hint.key, hint);
        if (old != null) {
            old.hide();
        }
        JLayeredPane layer = SwingUtilities.getRootPane(hint.target).getLayeredPane();
        Balloon balloon = new Balloon(hint);
        Dimension size = balloon.getPreferredSize();
        // The target's top-left corner, converted into layered-pane coordinates.
        Point p = SwingUtilities.convertPoint(hint.target, 0, 0, layer);
        int tw = hint.target.getWidth();
        int th = hint.target.getHeight();
        // For TOP with a target 100 wide and a balloon 140 by 40, the point moves by (100-140)/2 =
        // -20 and -40. The balloon is then centred above the target, and its bottom touches the
        // target's top. The default case handles RIGHT and any other value.
        switch (hint.side) {
            case SwingConstants.TOP:
                p.translate((tw - size.width) / 2, -size.height);
                break;
            case SwingConstants.LEFT:
                p.translate(-size.width, (th - size.height) / 2);
                break;
            case SwingConstants.BOTTOM:
                p.translate((tw - size.width) / 2, th);
                break;
            default:
                p.translate(tw, (th - size.height) / 2);
                break;
        }
        balloon.setBounds(p.x, p.y, size.width, size.height);
        balloon.addMouseListener(hint.closer);
        hint.target.addMouseListener(hint.closer);
        hint.balloon = balloon;
        // POPUP_LAYER places the balloon above the window's normal content.
        layer.add(balloon, JLayeredPane.POPUP_LAYER);
        layer.repaint(balloon.getBounds());
    }

    /**
     * A label on a rounded box with an arrow on the side that faces the target.
     */
    private static class Balloon extends JLabel {
        private final int side;

        Balloon(Hint hint) {
            super(hint.text, hint.icon, LEADING);
            side = hint.side;
            // The arrow sits on the edge facing the target. A balloon placed at BOTTOM has its
            // arrow on top, so the top padding grows by ARROW.
            int top = side == BOTTOM ? ARROW : 0, left = side == RIGHT ? ARROW : 0;
            int bottom = side == TOP ? ARROW : 0, right = side == LEFT ? ARROW : 0;
            setBorder(BorderFactory.createEmptyBorder(6 + top, 10 + left, 6 + bottom, 10 + right));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth(), h = getHeight();
            int x = side == RIGHT ? ARROW : 0, y = side == BOTTOM ? ARROW : 0;
            // The box gives up ARROW on the arrow's axis. The extra 1 keeps the outline stroke
            // inside the component's bounds.
            int bw = w - (side == LEFT || side == RIGHT ? ARROW : 0) - 1;
            int bh = h - (side == TOP || side == BOTTOM ? ARROW : 0) - 1;
            Polygon arrow = new Polygon();
            // Each arrow is a triangle with a base 2*ARROW wide on the box edge and its tip on the
            // component edge, centred along that edge.
            switch (side) {
                case TOP:
                    arrow.addPoint(w / 2 - ARROW, bh); arrow.addPoint(w / 2, h - 1); arrow.addPoint(w / 2 + ARROW, bh);
                    break;
                case LEFT:
                    arrow.addPoint(bw, h / 2 - ARROW); arrow.addPoint(w - 1, h / 2); arrow.addPoint(bw, h / 2 + ARROW);
                    break;
                case BOTTOM:
                    arrow.addPoint(w / 2 - ARROW, ARROW); arrow.addPoint(w / 2, 0); arrow.addPoint(w / 2 + ARROW, ARROW);
                    break;
                default:
                    arrow.addPoint(ARROW, h / 2 - ARROW); arrow.addPoint(0, h / 2); arrow.addPoint(ARROW, h / 2 + ARROW);
                    break;
            }
            // Joining the box and the arrow into one Area makes the fill and the gray outline a
            // single shape, with no line between them.
            Area shape = new Area(new RoundRectangle2D.Float(x, y, bw, bh, 10, 10));
            shape.add(new Area(arrow));
            g2.setColor(BACKGROUND);
            g2.fill(shape);
            g2.setColor(Color.GRAY);
            g2.draw(shape);
            g2.dispose();
            // The label's text and icon are painted after the shape, so they sit on top of the
            // fill.
            super.paintComponent(g);
        }
    }
}
