package zaldetra.app.commons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

/**
 * A dashed line with rounded corners around the component.
 */
public class DashedBorder implements Border {

    private final Color color;
    private final BasicStroke stroke;
    private final int arc;

    /**
     * @param thickness width of the line
     * @param dash length of each dash
     * @param space gap between dashes
     * @param arc diameter of the rounded corners
     */
    public DashedBorder(Color color, float thickness, float dash, float space, int arc) {
        this.color = color;
        this.stroke = new BasicStroke(thickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, new float[]{dash, space}, 0f);
        this.arc = arc;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        g2.setStroke(stroke);
        // The line is centred on the rectangle, so it is inset by half its width to stay inside.
        float half = stroke.getLineWidth() / 2;
        g2.draw(new java.awt.geom.RoundRectangle2D.Float(x + half, y + half, width - 2 * half, height - 2 * half, arc, arc));
        g2.dispose();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        int inset = (int) Math.ceil(stroke.getLineWidth()) + arc / 4;
        return new Insets(inset, inset, inset, inset);
    }

    @Override
    public boolean isBorderOpaque() {
        return false;
    }
}
