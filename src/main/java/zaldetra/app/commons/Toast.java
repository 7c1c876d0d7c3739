/*
 * Shows a short message in an undecorated window that disposes of itself. show queues all the work
 * on the event dispatch thread, which builds the label, sizes the window, and centres it
 * horizontally near the bottom of the owner's window or of the screen. A one-shot timer then
 * disposes it. Each call creates its own window, so toasts shown together appear at the same spot.
 */
package zaldetra.app.commons;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A short message in a small window near the bottom of the parent's window (or of the screen when
 * there is no parent) that closes itself after its duration. show() may be called from any thread.
 */
public class Toast {

    /**
     * Each style sets only the label's background; the text is always white.
     */
    public enum Style {
        NORMAL(new Color(50, 50, 50)), SUCCESS(new Color(22, 127, 57));

        final Color background;

        Style(Color background) {
            this.background = background;
        }
    }

    /** Duration of a toast made with a style, in milliseconds. */
    public static final int LENGTH_SHORT = 3000;

    private final Component parent;
    private final String text;
    private final int duration;
    private final Style style;

    private Toast(Component parent, String text, int duration, Style style) {
        this.parent = parent;
        this.text = text;
        this.duration = duration;
        this.style = style;
    }

    /**
     * The duration is given directly in milliseconds, and the style is NORMAL.
     */
    public static Toast makeToast(Component parent, String text, int durationMs) {
        return new Toast(parent, text, durationMs, Style.NORMAL);
    }

    public static Toast makeToast(Component parent, String text, Style style) {
        return new Toast(parent, text, LENGTH_SHORT, style);
    }

    public void show() {
        // Running everything through invokeLater keeps the Swing work on the event dispatch
        // thread, whatever thread called show.
        EventQueue.invokeLater(() -> {
            // With no parent, the window has no owner and is placed on the screen's usable area.
            Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
            JWindow window = new JWindow(owner);
            JLabel label = new JLabel(text);
            label.setOpaque(true);
            label.setBackground(style.background);
            label.setForeground(Color.WHITE);
            label.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
            window.add(label);
            window.pack();
            // A non-focusable window does not take focus from the window the user is working in.
            window.setFocusableWindowState(false);
            Rectangle area = owner != null ? owner.getBounds()
                    : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            // For an owner at x = 100 and 800 wide and a toast 200 wide, x = 100 + (800-200)/2 =
            // 400. The toast's bottom sits 40 pixels above the area's bottom edge.
            window.setLocation(area.x + (area.width - window.getWidth()) / 2, area.y + area.height - window.getHeight() - 40);
            window.setAlwaysOnTop(true);
            window.setVisible(true);
            Timer timer = new Timer(duration, e -> window.dispose());
            // Without setRepeats(false) the timer would keep firing after the window is disposed.
            timer.setRepeats(false);
            timer.start();
        });
    }
}
