package zaldetra.app.commons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Genera notificaciones estilo pastilla (no-modales), renderizadas como ventanas
 * siempre-arriba y nunca con foco, posicionadas de forma segura sobre la barra de tareas / dock
 * (usa los límites de la ventana máxima del entorno gráfico).
 *
 * <pre>
 * Notification.make("Impresión", "La etiqueta se envió correctamente.")
 *         .setStyle(Notification.Style.SUCCESS)
 *         .setDuration(Notification.LENGTH_SHORT)
 *         .show();
 *
 * Notification.make("Conexión", "No se pudo alcanzar el servidor.")
 *         .setStyle(Notification.Style.ERROR)
 *         .setDuration(Notification.LENGTH_LONG)
 *         .setOnAction("Reintentar", () -> retry())
 *         .show();
 * </pre>
 *
 * Cuentan con botón de cierre, desactivable vía {@link #setDismissible(boolean)}.
 */
public class Notification {

    // ── Duración ──────────────────────────────────────────────

    public static final int LENGTH_SHORT = 4000;
    /**
     * Durations are in milliseconds and are used directly as the dismiss timer delay.
     */
    public static final int LENGTH_LONG = 8000;

    /**
     * Hasta que el usuario la cierre manualmente (o llame a {@link Handle#dismiss()}).
     */
    public static final int LENGTH_INDEFINITE = -1;

    // ── Estilo ────────────────────────────────────────────────

    public enum Style {NORMAL, SUCCESS, ERROR, WARNING}

    // ── Capacidad de cristal del SO ───────────────────────────

    /**
     * true si el SO soporta ventanas con forma (recorte de esquinas redondeadas).
     */
    private static final boolean SHAPE_SUPPORTED = isTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT);

    /**
     * true si el SO soporta ventanas superpuestas traslúcidas (fundido suave de aparición/desaparición).
     */
    private static final boolean OPACITY_SUPPORTED = isTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT);

    /**
     * Any failure counts as unsupported. In a headless environment getDefaultScreenDevice throws
     * HeadlessException, and the cards then fall back to square corners and no fade.
     */
    private static boolean isTranslucencySupported(GraphicsDevice.WindowTranslucency kind) {
        try {
            GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            return device.isWindowTranslucencySupported(kind);
        } catch (Exception e) {
            return false;
        }
    }

    // ── Colores ───────────────────────────────────────────────

    private static final Color NORMAL_BG = new Color(0, 0, 0, 255);
    private static final Color SUCCESS_BG = new Color(22, 127, 57, 255);
    private static final Color ERROR_BG = new Color(121, 0, 0, 255);
    private static final Color WARNING_BG = new Color(158, 106, 0, 255);

    // ── Nombre de la app (mostrado en cada notificación) ──────

    private static volatile String sAppName;

    // ── Estado por notificación ───────────────────────────────

    private String mTitle;
    private String mMessage;
    private int mDuration = LENGTH_SHORT;
    private Style mStyle = Style.NORMAL;
    private Image mIcon;                 // null -> usa el glifo del estilo
    private Runnable mOnClick;           // al hacer clic en el cuerpo
    private String mActionText;          // etiqueta de botón opcional
    private Runnable mOnAction;          // clic en el botón de acción (la descarta)
    private Runnable mOnDismiss;         // auto-descarte, tiempo agotado o cierre del usuario
    private boolean mDismissible = true; // cierto por defecto -> muestra la X en la esquina
    /**
     * Null means no progress bar. setProgress sets it to max clamped to at least 1.
     */
    private Integer mProgressMax;        // no nulo -> muestra una barra de progreso
    private int mProgressValue;

    private Notification() {
    }

    public static Notification make(String title, String message) {
        Notification n = new Notification();
        n.mTitle = title;
        n.mMessage = message;
        return n;
    }

    // ── Configurador fluido ───────────────────────────────────

    public Notification setStyle(Style style) {
        mStyle = style;
        return this;
    }

    /**
     * Not validated. Only LENGTH_INDEFINITE skips the timer, and every other value becomes the
     * timer delay.
     */
    public Notification setDuration(int duration) {
        mDuration = duration;
        return this;
    }

    public Notification setIcon(Image icon) {
        mIcon = icon;
        return this;
    }

    public Notification setOnClick(Runnable onClick) {
        mOnClick = onClick;
        return this;
    }

    public Notification setOnAction(String actionText, Runnable onAction) {
        mActionText = actionText;
        mOnAction = onAction;
        return this;
    }

    public Notification setOnDismiss(Runnable onDismiss) {
        mOnDismiss = onDismiss;
        return this;
    }

    /**
     * Si true, muestra una X en la esquina que descarta al instante. (predeterminado: true)
     */
    public Notification setDismissible(boolean dismissible) {
        mDismissible = dismissible;
        return this;
    }

    /**
     * Muestra una barra de progreso (actualízala con {@link Handle#setProgress(int, int)} y finalízala con {@link Handle#complete}).
     */
    public Notification setProgress(int value, int max) {
        mProgressValue = value;
        // max is clamped to at least 1, so the bar's range 0..max is never empty. A non-null
        // mProgressMax is what makes buildUI add the bar.
        mProgressMax = Math.max(max, 1);
        return this;
    }

    /**
     * El nombre de la app mostrado en cada notificación (opcional).
     */
    public static void setAppName(String appName) {
        sAppName = appName;
    }

    /**
     * Construye la notificación y la muestra. Retorna un manejador que te permite actualizarla
     * o descartarla más adelante (útil para progreso).
     */
    public Handle show() {
        // Blocks a non-EDT caller until the card is on screen, as described in enqueue.
        return Center.getInstance().enqueue(this);
    }

    // ── Atajos rápidos ────────────────────────────────────────

    public static Handle show(String title, String message) {
        return make(title, message).show();
    }

    public static Handle show(String title, String message, Style style) {
        return make(title, message).setStyle(style).show();
    }

    // ── Colores y glifos por estilo ───────────────────────────

    private Color backgroundColor() {
        return backgroundColorFor(mStyle);
    }

    private static Color backgroundColorFor(Style style) {
        switch (style) {
            case SUCCESS:
                return SUCCESS_BG;
            case ERROR:
                return ERROR_BG;
            case WARNING:
                return WARNING_BG;
            default:
                return NORMAL_BG;
        }
    }

    private String glyph() {
        return glyphFor(mStyle);
    }

    private static String glyphFor(Style style) {
        switch (style) {
            case SUCCESS:
                return "\u2713"; // verificación
            case ERROR:
                return "\u2715"; // equis
            case WARNING:
                return "!";
            default:
                return "i";
        }
    }

    /**
     * Manejador de una notificación en vivo, devuelto por {@link #show()}. Todos los métodos son seguros
     * para llamar desde cualquier hilo.
     */
    public static final class Handle {
        /**
         * Null when enqueue could not build the card. Each method checks this first.
         */
        private final Card mCard;

        private Handle(Card card) {
            mCard = card;
        }

        /**
         * Actualiza la barra de progreso incluida.
         */
        public void setProgress(int value, int max) {
            if (mCard == null) {
                return;
            }
            runOnEdt(() -> mCard.updateProgress(value, max));
        }

        /**
         * Convierte la notificación de progreso en su notificación final: aplica título, mensaje y estilo,
         * oculta la barra de progreso y arranca el temporizador de cierre.
         *
         * @param duration milisegundos hasta cerrarse, o {@link Notification#LENGTH_INDEFINITE} para cerrarse solo con el botón de cierre
         */
        public void complete(String title, String message, Style style, int duration) {
            complete(title, message, style, duration, null, null);
        }

        /**
         * Como arriba, además con un botón de acción opcional en la notificación final.
         */
        public void complete(String title, String message, Style style, int duration, String actionText, Runnable onAction) {
            if (mCard == null) {
                return;
            }
            runOnEdt(() -> mCard.complete(title, message, style, duration, actionText, onAction));
        }

        /**
         * Cierra la notificación con animación. No-op después de cerrarla.
         */
        public void dismiss() {
            if (mCard == null) {
                return;
            }
            runOnEdt(mCard::close);
        }

        /**
         * Runs inline on the EDT. From other threads the task is queued, so the Handle call
         * returns before the update is visible.
         */
        private static void runOnEdt(Runnable task) {
            if (SwingUtilities.isEventDispatchThread()) {
                task.run();
            } else {
                SwingUtilities.invokeLater(task);
            }
        }
    }

    /**
     * Escapa el texto proporcionado por el usuario para que sea seguro incrustarlo en las etiquetas HTML de Swing.
     */
    private static String escapeHtml(String text) {
        // & is replaced first. Otherwise the & inside "&lt;" and "&gt;" would be escaped again.
        // Example: "a<b & c" becomes "a&lt;b &amp; c". A newline becomes <br>, so line breaks
        // survive the HTML label.
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\n", "<br>");
    }

    // ── Tarjeta (una ventana emergente no-modal renderizada)

    /**
     * JDialog siempre-arriba, nunca con foco y sin decoración, apilado en la esquina inferior derecha
     * del área útil de la pantalla.
     */
    private static final class Card {

        private static final int WINDOW_RADIUS = 12;
        private static final int TEXT_WRAP_WIDTH = 240;
        private static final int ICON_SIZE = 28;
        private static final float FADE_STEP = 0.12f;
        private static final int FADE_REFRESH_RATE = 20;
        private static final int MOVE_REFRESH_RATE = 15;
        private static final int MOVE_STEPS = 10;
        private final Notification mSpec;
        private final JDialog mWindow;
        private Timer mDismissTimer;
        private Timer mMoveTimer;
        /**
         * volatile because mClosed is written on the EDT and read in close() and the hover
         * listener.
         */
        private volatile boolean mClosed = false;
        private boolean mActioned = false; // true cuando se dispara una acción/clic -> suprimir onDismiss
        private JLabel mTitleLabel;              // actualizable para transiciones terminadas
        private JLabel mMessageLabel;
        private JProgressBar mProgressBar;
        private IconBadge mIconBadge;            // glifo actualizable (null si hay ícono personalizado)
        private JPanel mContent;
        private ActionButton mActionButton;      // crea/actualiza el botón de acción a la final
        private int mNextRow;                    // siguiente fila libre de la grilla

        Card(Notification spec) {
            mSpec = spec;
            // The cast picks the Window-owner constructor. The dialog has no owner, so it is not
            // tied to any application window.
            mWindow = new JDialog((Window) null);
            buildUI();
        }

        private void buildUI() {
            mWindow.setUndecorated(true);
            mWindow.setAlwaysOnTop(true);
            // Showing the card never takes keyboard focus from the window the user is typing in.
            mWindow.setFocusableWindowState(false);

            // No la bloquean los diálogos modales de la aplicación.
            mWindow.setModalityType(Dialog.ModalityType.MODELESS);
            // Together with MODELESS, this keeps application-modal dialogs from blocking clicks on
            // the card.
            mWindow.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

            // The shape is rebuilt on every resize because the rounded rectangle uses the current
            // size. Each pack() triggers it, including the one in complete().
            mWindow.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    if (!SHAPE_SUPPORTED) {
                        return; // cuando no hay transparencia, dejarlo con esquinas cuadradas
                    }
                    mWindow.setShape(new RoundRectangle2D.Double(
                            0, 0, mWindow.getWidth(), mWindow.getHeight(), WINDOW_RADIUS, WINDOW_RADIUS));
                }
            });

            Color bg = mSpec.backgroundColor();

            // Contenido: un nombre de app opcional, cuerpo de dos columnas (ícono | texto/acción).
            JPanel content = new JPanel(new GridBagLayout());
            content.setBackground(bg);
            // Margen derecho más ajustado para que el botón X descanse casi en el borde.
            content.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 10));
            mWindow.setContentPane(content);
            mContent = content;

            // Clic -> cerrar + activar OnClick (si se configuró alguno). Se adjunta a todo para que
            // tocar casi cualquier lugar abra la app.
            MouseAdapter clickToOpen = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (mSpec.mOnClick != null) {
                        // mActioned has to be set before close(), because close() reads it to
                        // decide whether onDismiss runs. onClick then runs after the card has
                        // already left the stack.
                        mActioned = true;          // evitar que se dispare onDismiss
                        close();
                        mSpec.mOnClick.run();
                    }
                }
            };
            if (mSpec.mOnClick != null) {
                content.setCursor(new Cursor(Cursor.HAND_CURSOR));
            }
            content.addMouseListener(clickToOpen);

            // Botón X en la esquina superior derecha (columna 2, fila 0).
            if (mSpec.mDismissible) {
                CloseButton closeBtn = new CloseButton();
                closeBtn.addActionListener(e -> close());
                GridBagConstraints xc = new GridBagConstraints();
                xc.gridx = 2;
                xc.gridy = 0;
                xc.anchor = GridBagConstraints.NORTHEAST;
                // The negative top and right insets pull the 20 px X partly into the content
                // border, toward the window corner.
                xc.insets = new Insets(-6, 4, 0, -6); // márgenes negativos acercan el botón a la esquina
                content.add(closeBtn, xc);
            }

            int row = 0;

            // Nombre de la app (fila superior, encima del título).
            if (sAppName != null && !sAppName.isEmpty()) {
                JLabel appLabel = new JLabel(sAppName);
                appLabel.setForeground(new Color(180, 180, 180));
                appLabel.setFont(new Font(Font.DIALOG, Font.PLAIN, 11));
                appLabel.addMouseListener(clickToOpen);
                GridBagConstraints ac = new GridBagConstraints();
                ac.gridx = 0;
                ac.gridy = row;
                ac.gridwidth = 2;
                ac.fill = GridBagConstraints.HORIZONTAL;
                ac.anchor = GridBagConstraints.WEST;
                ac.insets = new Insets(0, 0, 7, 0);
                content.add(appLabel, ac);
                row++;
            }

            // Ícono en la columna izquierda; texto/acción en la derecha.
            final int iconRow = row;
            final int titleRow = row++;
            final int msgRow = row++;

            JLabel iconLabel = buildIcon();
            iconLabel.addMouseListener(clickToOpen);
            GridBagConstraints ic = new GridBagConstraints();
            ic.gridx = 0;
            ic.gridy = iconRow;
            // Two rows tall, so the icon sits beside both the title and the message.
            ic.gridheight = msgRow - iconRow + 1; // abarca las filas de título+mensaje
            ic.anchor = GridBagConstraints.NORTHWEST; // ícono en la parte superior, alineado con el título
            ic.insets = new Insets(0, 0, 0, 10);
            content.add(iconLabel, ic);

            mTitleLabel = new JLabel(mSpec.mTitle);
            mTitleLabel.setForeground(Color.WHITE);
            mTitleLabel.setFont(new Font(Font.DIALOG, Font.BOLD, 14));
            mTitleLabel.addMouseListener(clickToOpen);
            GridBagConstraints tc = new GridBagConstraints();
            tc.gridx = 1;
            tc.gridy = titleRow;
            tc.weightx = 1;
            tc.fill = GridBagConstraints.HORIZONTAL;
            tc.anchor = GridBagConstraints.WEST;
            tc.insets = new Insets(0, 0, 4, 0);
            content.add(mTitleLabel, tc);

            mMessageLabel = new JLabel(htmlMessage(mSpec.mMessage));
            mMessageLabel.setForeground(new Color(230, 230, 230));
            mMessageLabel.setFont(new Font(Font.DIALOG, Font.PLAIN, 13));
            mMessageLabel.addMouseListener(clickToOpen);
            GridBagConstraints mc = new GridBagConstraints();
            mc.gridx = 1;
            mc.gridy = msgRow;
            // gridwidth 2 lets the message also use column 2, which only the X uses on row 0.
            // Wrapped text can run under the X.
            mc.gridwidth = 2;
            mc.fill = GridBagConstraints.HORIZONTAL;
            mc.anchor = GridBagConstraints.WEST;
            mc.insets = new Insets(3, 0, 0, 0);
            content.add(mMessageLabel, mc);

            // Barra de progreso opcional; no responde al clic.
            if (mSpec.mProgressMax != null) {
                mProgressBar = new JProgressBar(0, mSpec.mProgressMax);
                mProgressBar.setValue(mSpec.mProgressValue);
                mProgressBar.setStringPainted(true);
                mProgressBar.setString(mSpec.mProgressValue + " / " + mSpec.mProgressMax);
                mProgressBar.setForeground(Color.WHITE);
                mProgressBar.setBackground(new Color(255, 255, 255, 40));
                mProgressBar.setBorderPainted(false);
                // The bar takes the next row after the message, which pushes the action button
                // down one row.
                final int progressRow = row++;
                GridBagConstraints pg = new GridBagConstraints();
                pg.gridx = 1;
                pg.gridy = progressRow;
                pg.gridwidth = 2;
                pg.fill = GridBagConstraints.HORIZONTAL;
                pg.insets = new Insets(8, 0, 0, 0);
                content.add(mProgressBar, pg);
            }

            // Botón de acción, opcional.
            if (mSpec.mActionText != null) {
                mActionButton = new ActionButton(mSpec.mActionText);
                mActionButton.addActionListener(e -> {
                    // Same order as the body click: flag first so onDismiss is skipped, then
                    // close, then the action.
                    mActioned = true;               // evitar que se dispare onDismiss
                    close();
                    if (mSpec.mOnAction != null) {
                        mSpec.mOnAction.run();
                    }
                });
                GridBagConstraints bc = new GridBagConstraints();
                bc.gridx = 1;
                bc.gridy = row;
                bc.gridwidth = 2;
                bc.anchor = GridBagConstraints.EAST;
                bc.insets = new Insets(10, 0, 0, 0);
                content.add(mActionButton, bc);
                row++;
            }

            // Próxima fila libre de la cuadrícula, para que después del fin podamos agregar el botón de acción.
            mNextRow = row;
            mWindow.pack();
        }

        private JLabel buildIcon() {
            // A custom icon leaves mIconBadge null, so complete() cannot change its glyph for the
            // new style.
            if (mSpec.mIcon != null) {
                Image scaled = mSpec.mIcon.getScaledInstance(ICON_SIZE, ICON_SIZE, Image.SCALE_SMOOTH);
                return new JLabel(new ImageIcon(scaled));
            }
            mIconBadge = new IconBadge(mSpec.glyph());
            return mIconBadge;
        }

        private static String htmlMessage(String text) {
            // The fixed body width makes the JLabel wrap at 240 px instead of growing into one
            // long line. The text is escaped first, so a null message shows as an empty body.
            return "<html><body style='width:" + TEXT_WRAP_WIDTH + "px'>" + escapeHtml(text) + "</body></html>";
        }

        // ── Actualización de progreso / finalización ────────────────────────────────

        /**
         * Actualiza la barra de progreso en su lugar.
         */
        void updateProgress(int value, int max) {
            // A no-op when the card was built without setProgress, because then there is no bar.
            if (mProgressBar == null) {
                return;
            }
            // The bar's maximum is kept at 1 or more, and the value is capped at it. Example:
            // value 15 with max 10 fills the bar, but the text still reads "15 / 10".
            int safeMax = Math.max(max, 1);
            mProgressBar.setMaximum(safeMax);
            mProgressBar.setValue(Math.min(value, safeMax));
            mProgressBar.setString(value + " / " + max);
        }

        /**
         * Transforma la notificación de progreso en una notificación terminada: aplica el título, mensaje y
         * estilo finales, oculta la barra de progreso y agrega o actualiza el botón de acción. La ventana se
         * re-empaqueta y la pila se reacomoda.
         *
         * @param duration milisegundos hasta cerrarse, o {@link #LENGTH_INDEFINITE} para permanecer hasta el botón de cierre
         */
        void complete(String title, String message, Style style, int duration,
                      String actionText, Runnable onAction) {
            // A card already closed stays closed: its window is disposed.
            if (mClosed) {
                return;
            }
            // Texto y estilo
            mTitleLabel.setText(title);
            mMessageLabel.setText(htmlMessage(message));
            if (mProgressBar != null) {
                mProgressBar.setVisible(false);
            }
            if (mIconBadge != null) {
                mIconBadge.setGlyph(glyphFor(style));
            }
            // Only the background follows the new style. The label colours are fixed at build
            // time.
            mWindow.getContentPane().setBackground(backgroundColorFor(style));

            // Botón de acción final (nuevo o reutilizado)
            if (actionText != null) {
                if (mActionButton == null) {
                    mActionButton = new ActionButton(actionText);
                    GridBagConstraints bc = new GridBagConstraints();
                    bc.gridx = 1;
                    bc.gridy = mNextRow;
                    bc.gridwidth = 2;
                    bc.anchor = GridBagConstraints.EAST;
                    bc.insets = new Insets(10, 0, 0, 0);
                    mContent.add(mActionButton, bc);
                } else {
                    // The text is uppercased here to match what the ActionButton constructor does
                    // for a new button. The old listeners are removed first so the previous
                    // onAction cannot fire alongside the new one.
                    mActionButton.setText(actionText.toUpperCase());
                    for (ActionListener l : mActionButton.getActionListeners()) {
                        mActionButton.removeActionListener(l);
                    }
                }
                final Runnable action = onAction;
                mActionButton.addActionListener(e -> {
                    // Same flag-before-close order as the action set up in buildUI, so the final
                    // action also suppresses onDismiss.
                    mActioned = true;
                    close();
                    if (action != null) {
                        action.run();
                    }
                });
            }

            mWindow.pack();
            // pack() can change the height, for example when the bar is hidden or a button is
            // added. relayout() moves the neighbours to fit.
            Center.getInstance().relayout(); // reacomoda la pila si cambió la altura

            // El temporizador de cierre arranca ahora.
            if (duration == LENGTH_INDEFINITE) {
                if (mDismissTimer != null) {
                    mDismissTimer.stop();
                    // sin temporizador, salir con el ratón no puede rearmar el cierre
                    mDismissTimer = null;
                }
            } else {
                startDismissTimer(duration);
            }
        }

        int getWidth() {
            return mWindow.getWidth();
        }

        int getHeight() {
            return mWindow.getHeight();
        }

        /**
         * Opacity is set to 0 before setVisible so the window never shows at full opacity first.
         * At 0.12 per 20 ms tick the fade reaches 1 after 9 ticks, about 180 ms.
         */
        void showAnimated(Point at) {
            mWindow.setLocation(at);

            if (OPACITY_SUPPORTED) {
                // Aparece con un fundido de opacidad 0 a 1.
                mWindow.setOpacity(0f);
                mWindow.setVisible(true);
                final Timer timer = new Timer(FADE_REFRESH_RATE, null);
                timer.addActionListener(new ActionListener() {
                    private float opacity = 0f;

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        opacity += FADE_STEP;
                        mWindow.setOpacity(Math.min(opacity, 1f));
                        if (opacity >= 1f) {
                            timer.stop();
                        }
                    }
                });
                timer.start();
            } else {
                mWindow.setVisible(true);
            }

            // Duración finita: programa el cierre automático (nunca en indefinida).
            if (mSpec.mDuration != LENGTH_INDEFINITE) {
                startDismissTimer(mSpec.mDuration);
            }
        }

        /**
         * Stops any earlier timer so at most one close is pending. A restart from the hover
         * listener waits the full delay again rather than the time that was left.
         */
        private void startDismissTimer(int delay) {
            if (mDismissTimer != null) {
                mDismissTimer.stop();
            }
            mDismissTimer = new Timer(delay, e -> close());
            mDismissTimer.setRepeats(false);
            mDismissTimer.start();

            // Pasar el ratón por encima detiene el cierre; al salir se rearma. The labels and
            // buttons get their own mouse events, so they get the listener too, and only a pointer
            // that leaves the whole card rearms it.
            final Container pane = mWindow.getContentPane();
            MouseAdapter hover = new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    if (mDismissTimer != null) {
                        mDismissTimer.stop();
                    }
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    // mClosed is checked so that leaving the pointer over a card during its
                    // fade-out does not restart the timer.
                    if (!mClosed && mDismissTimer != null
                            && !pane.contains(SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), pane))) {
                        mDismissTimer.restart();
                    }
                }
            };
            pane.addMouseListener(hover);
            for (Component c : pane.getComponents()) {
                c.addMouseListener(hover);
            }
        }

        /**
         * Any previous slide is stopped so two timers never fight over the position. The motion is
         * linear over 10 ticks 15 ms apart, about 150 ms. Example: y 944 to 834 passes y=889 at
         * step 5.
         */
        void animateTo(Point target) {
            // Desliza la ventana hasta target en MOVE_STEPS pasos.
            if (mMoveTimer != null) {
                mMoveTimer.stop();
            }
            final Point start = mWindow.getLocation();
            if (start.equals(target)) {
                return;
            }
            mMoveTimer = new Timer(MOVE_REFRESH_RATE, null);
            mMoveTimer.addActionListener(new ActionListener() {
                private int step = 0;

                @Override
                public void actionPerformed(ActionEvent e) {
                    step++;
                    // t is capped at 1.0, so the last tick lands exactly on target despite the int
                    // truncation in between.
                    double t = Math.min(1.0, step / (double) MOVE_STEPS);
                    int x = (int) (start.x + (target.x - start.x) * t);
                    int y = (int) (start.y + (target.y - start.y) * t);
                    mWindow.setLocation(x, y);
                    if (t >= 1.0) {
                        mMoveTimer.stop();
                    }
                }
            });
            mMoveTimer.start();
        }

        /**
         * Idempotent through mClosed, so the timer, the X, a click and Handle.dismiss() can all
         * race and only the first call acts. Order: stop the timer, run onDismiss (unless an
         * action or click set mActioned first), leave the stack, then fade.
         */
        private void close() {
            if (mClosed) {
                return; // ya cerrada
            }
            mClosed = true;
            if (mDismissTimer != null) {
                mDismissTimer.stop();
            }

            // Dispara OnDismiss solo si no hubo acción ni clic (tiempo, botón cerrar, Handle.dismiss())
            if (!mActioned && mSpec.mOnDismiss != null) {
                mSpec.mOnDismiss.run();
            }

            // Quitar de la pila antes del fundido para que las demás se reacomoden.
            Center.getInstance().dismiss(this);
            fadeOut();
        }

        /**
         * Without translucency the window is hidden and disposed at once. Otherwise the fade takes
         * about 9 ticks, and dispose happens only after the opacity reaches 0.
         */
        private void fadeOut() {
            if (!OPACITY_SUPPORTED) {
                mWindow.setVisible(false);
                mWindow.dispose();
                return;
            }
            final Timer timer = new Timer(FADE_REFRESH_RATE, null);
            timer.addActionListener(new ActionListener() {
                private float opacity = 1f;

                @Override
                public void actionPerformed(ActionEvent e) {
                    opacity -= FADE_STEP;
                    mWindow.setOpacity(Math.max(opacity, 0f));
                    if (opacity <= 0f) {
                        timer.stop();
                        mWindow.setVisible(false);
                        mWindow.dispose();
                    }
                }
            });
            timer.start();
        }
    }

    // ── Componentes personalizados ────────────────────────────

    /**
     * Círculo de glifo monoblanco que sustituye al ícono personalizado cuando no se configura ninguno.
     */
    private static final class IconBadge extends JLabel {
        private String mGlyph;

        IconBadge(String glyph) {
            mGlyph = glyph;
            setPreferredSize(new Dimension(Card.ICON_SIZE, Card.ICON_SIZE));
            setFont(new Font(Font.DIALOG, Font.BOLD, 13));
        }

        void setGlyph(String glyph) {
            mGlyph = glyph;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            // A copy of the Graphics keeps the antialiasing hint and colour from leaking into the
            // shared context. It is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(new Color(255, 255, 255, 40));
            g2.fillOval(0, 0, getWidth(), getHeight());
            g2.setColor(Color.WHITE);
            g2.setFont(getFont());
            FontMetrics fm = g2.getFontMetrics();
            int tx = (getWidth() - fm.stringWidth(mGlyph)) / 2;
            // The baseline is placed so the glyph's full line height is centred vertically: the
            // top gap plus the ascent.
            int ty = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
            g2.drawString(mGlyph, tx, ty);
            g2.dispose();
        }
    }

    /**
     * Pastilla blanca semitransparente con etiqueta en mayúsculas.
     */
    private static final class ActionButton extends JButton {
        ActionButton(String text) {
            super(text.toUpperCase());
            setFocusPainted(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setOpaque(false);
            setForeground(Color.WHITE);
            setFont(new Font(Font.DIALOG, Font.BOLD, 12));
            setBorder(BorderFactory.createEmptyBorder(6, 14, 6, 14));
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            setRolloverEnabled(true);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Pressed is brightest, then hover, then idle. The fill is painted before
            // super.paintComponent so the label is drawn on top, and the arc equal to the height
            // gives round pill ends.
            int alpha = getModel().isPressed() ? 110 : (getModel().isRollover() ? 80 : 45);
            g2.setColor(new Color(255, 255, 255, alpha));
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
            g2.dispose();
            super.paintComponent(g);
        }
    }

    /**
     * Pequeño botón "X" de esquina que cierra la notificación, con un círculo de resaltado
     * pintado a mano al pasar el ratón.
     */
    private static final class CloseButton extends JButton {
        CloseButton() {
            super("\u2715");
            setFocusPainted(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setOpaque(false);
            setForeground(new Color(230, 230, 230));
            setFont(new Font(Font.DIALOG, Font.PLAIN, 10));
            setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            setPreferredSize(new Dimension(20, 20));
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            setRolloverEnabled(true);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The circle is painted only while hovered. Pressing uses a stronger alpha within the
            // hover state.
            if (getModel().isRollover()) {
                int alpha = getModel().isPressed() ? 90 : 55;
                g2.setColor(new Color(255, 255, 255, alpha));
                g2.fillOval(0, 0, getWidth(), getHeight());
            }
            g2.dispose();
            super.paintComponent(g);
        }
    }

    // ── Centro (apila las notificaciones visibles en la esquina inferior derecha) ────────────

    private static final class Center {

        private static final int MARGIN = 16;
        private static final int GAP = 10;

        private static final Center INSTANCE = new Center();

        private final List<Card> mVisible = new ArrayList<>();

        static Center getInstance() {
            return INSTANCE;
        }

        /**
         * Builds the card on the EDT. From another thread, invokeAndWait blocks the caller until
         * the card is built and shown, so the returned Handle already holds it. If the task throws
         * or the wait is interrupted, the Handle gets a null card and every Handle method becomes
         * a no-op.
         */
        Handle enqueue(Notification spec) {
            // A one-element array lets the lambda hand the card back, because a lambda can only
            // capture effectively final locals.
            final Card[] holder = new Card[1];
            Runnable task = () -> {
                Card card = new Card(spec);
                holder[0] = card;
                Rectangle bounds = screenBounds();
                // Posición inicial: esquina inferior derecha del área útil.
                Point at = new Point(
                        bounds.x + bounds.width - MARGIN - card.getWidth(),
                        bounds.y + bounds.height - MARGIN - card.getHeight());
                // The card is added before relayout() so it counts in the stack. Its start point
                // matches the slot relayout gives the newest card, so animateTo returns early for
                // it and only the older cards slide up.
                mVisible.add(card);
                card.showAnimated(at);
                relayout();
            };
            if (SwingUtilities.isEventDispatchThread()) {
                task.run();
            } else {
                try {
                    SwingUtilities.invokeAndWait(task);
                } catch (InterruptedException ex) {
                    // el manejador queda sin tarjeta; the caller's thread keeps its interrupt
                    Thread.currentThread().interrupt();
                } catch (Exception ex) {
                    // el manejador queda sin tarjeta
                    ex.printStackTrace();
                }
            }
            return new Handle(holder[0]);
        }

        void dismiss(final Card card) {
            Runnable task = () -> {
                // Card does not override equals, so this removes by identity. A second call for
                // the same card changes nothing.
                mVisible.remove(card);
                relayout();
            };
            if (SwingUtilities.isEventDispatchThread()) {
                task.run();
            } else {
                SwingUtilities.invokeLater(task);
            }
        }

        /**
         * Reubica las ventanas visibles, apiladas hacia arriba desde la esquina inferior derecha.
         */
        private void relayout() {
            Rectangle bounds = screenBounds();
            int y = bounds.y + bounds.height - MARGIN;
            // La más reciente queda abajo; las anteriores, encima.
            for (int i = mVisible.size() - 1; i >= 0; i--) {
                Card card = mVisible.get(i);
                y -= card.getHeight();
                int x = bounds.x + bounds.width - MARGIN - card.getWidth();
                card.animateTo(new Point(x, y));
                y -= GAP;
            }
        }

        /**
         * Área útil de la pantalla: los límites de la ventana máxima dejan fuera la barra de tareas / dock.
         */
        private Rectangle screenBounds() {
            // Every card is placed inside this one usable-area rectangle, which excludes the
            // taskbar or dock.
            return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        }
    }


    // ── Demo ──────────────────────────────────────────────────

    public static void main(String... args) {
        // Each click queues three cards that stack upward. The indefinite one stays until its X or
        // a body click closes it.
        final JFrame demo = new JFrame();
        demo.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        demo.setSize(400, 250);

        JButton fire = new JButton("Mostrar notificaciones");
        fire.addActionListener(e -> {
            Notification
                    .make("Impresión", "La etiqueta se envió correctamente a la impresora.")
                    .setStyle(Style.SUCCESS)
                    .setDuration(LENGTH_SHORT)
                    .show();

            Notification
                    .make("Error de conexión", "No se pudo conectar con el servidor de plantillas.")
                    .setStyle(Style.ERROR)
                    .setDuration(LENGTH_LONG)
                    .setOnAction("Reintentar", () -> System.out.println("reintentando..."))
                    .show();

            Notification
                    .make("Actualización disponible", "Hay una nueva versión de PDF Label CUT LD lista para instalar.")
                    .setStyle(Style.NORMAL)
                    .setDuration(LENGTH_INDEFINITE)
                    .setOnClick(() -> System.out.println("abrir ventana de actualización"))
                    .show();
        });

        demo.add(fire);
        demo.setVisible(true);
    }
}
