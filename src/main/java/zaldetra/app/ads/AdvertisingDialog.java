/*
 * Shows the stored ad when the free-version limit is reached, and holds Cancel and Continue
 * disabled for a countdown. The constructor loads every stored Advertising record, picks one with
 * nextAd, and adds its banner, link and contacts. showDialog marks that ad as shown, saves all
 * records, and starts a one-second timer. Each tick lowers secondsLeft; at zero, updateButtons
 * stops the timer and enables both buttons. close records which button was used, and showDialog
 * returns it.
 */
package zaldetra.app.ads;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import juno.util.Strings;

import net.miginfocom.swing.MigLayout;

import zaldetra.app.MainFrame;
import zaldetra.config.AppConfigs;
import zaldetra.utils.Log;
import zaldetra.utils.Sys;

/**
 * Se muestra al llegar al límite de la versión gratuita: un anuncio guardado (banner, enlace y
 * contactos) si lo hay. Solo se puede cerrar o continuar tras AppConfigs.getWaitTimeToHideAds()
 * segundos.
 */
public class AdvertisingDialog extends JDialog {

    private static final int MAX_BANNER_WIDTH = 640;

    private final JButton btnContinue = new JButton();
    private final JButton btnCancel = new JButton("Cancel");
    /**
     * A Swing Timer whose tick runs every 1000 ms.
     */
    private final Timer timer = new Timer(1000, e -> tick());
    /**
     * Holds every stored record, not just the chosen one, so markShown can save the whole list
     * back with the updated flag.
     */
    private final List<Advertising> records = new ArrayList<>();
    private final Advertising ad;
    private int secondsLeft;
    private boolean resultOk;

    public AdvertisingDialog(MainFrame parent, boolean modal) {
        super(parent, modal);
        setTitle("Limited free version");
        // The window's close button does nothing until the countdown ends; the listener below then
        // closes with a false result.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (secondsLeft <= 0) close(false);
            }
        });

        JPanel content = new JPanel(new MigLayout("wrap 1, insets 16", "[center, grow]"));
        content.add(new JLabel("You have reached the limit of the free version. Get PRO to cut without limits."));
        // The ad is null when there are no records or they could not be read, and the dialog then
        // shows only the message.
        ad = nextAd();
        if (ad != null) {
            addAd(content, ad);
        }
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnCancel);
        buttons.add(btnContinue);
        content.add(buttons, "growx");
        setContentPane(content);

        btnCancel.addActionListener(e -> close(false));
        btnContinue.addActionListener(e -> close(true));
        // With a wait time of 0 or less, updateButtons enables both buttons at once, and
        // showDialog never starts the timer.
        secondsLeft = AppConfigs.getWaitTimeToHideAds();
        updateButtons();
        pack();
    }

    /**
     * @return true si el usuario continúa; false si cierra o cancela
     */
    public boolean showDialog(MainFrame parent) {
        // The result starts false, so closing the window or pressing Cancel returns false; only
        // Continue sets it true.
        resultOk = false;
        if (ad != null) {
            // The ad is marked when the dialog is shown, not when it is built.
            markShown();
        }
        setLocationRelativeTo(parent);
        if (secondsLeft > 0) timer.start();
        // For a modal dialog this blocks until close disposes it. A non-modal dialog returns
        // resultOk right away.
        setVisible(true);
        return resultOk;
    }

    /**
     * El primer anuncio aún no mostrado; si ya se mostraron todos, empieza otra vuelta.
     */
    private Advertising nextAd() {
        try {
            // A read failure is only logged; records stays empty and no ad is shown.
            records.addAll(Advertising.dao.all());
        } catch (Exception e) {
            Log.e("[AdvertisingDialog] nextAd: could not read the ads", e);
        }
        if (records.isEmpty()) return null;
        for (Advertising it : records) {
            if (!it.wasShown) return it;
        }
        // Once every ad has been shown, all flags are cleared in memory and the first ad is taken.
        // With three shown ads, the first is returned; markShown then sets it shown and saves, so
        // the next call picks the second. The cleared flags are saved only by markShown.
        records.forEach(it -> it.wasShown = false);
        return records.get(0);
    }

    private void markShown() {
        ad.wasShown = true;
        try {
            Advertising.dao.save(records);
        } catch (Exception e) {
            Log.e("[AdvertisingDialog] markShown: could not save the ads", e);
        }
    }

    private void addAd(JPanel content, Advertising ad) {
        // The banner is shown only when its path is set and the file exists.
        if (ad.bannerPath != null && new File(ad.bannerPath).isFile()) {
            ImageIcon icon = new ImageIcon(ad.bannerPath);
            if (icon.getIconWidth() > MAX_BANNER_WIDTH) {
                // A width of 640 with height -1 keeps the aspect ratio: a 1280 by 400 banner
                // becomes 640 by 200.
                icon = new ImageIcon(icon.getImage().getScaledInstance(MAX_BANNER_WIDTH, -1, Image.SCALE_SMOOTH));
            }
            content.add(link(new JLabel(icon), ad.pageUrl));
        }
        if (!Strings.isEmpty(ad.pageUrl)) {
            content.add(link(new JLabel("<html><u>" + ad.pageUrl + "</u></html>"), ad.pageUrl));
        }
        if (!Strings.isEmpty(ad.email)) content.add(new JLabel("E-mail: " + ad.email));
        if (!Strings.isEmpty(ad.phone)) content.add(new JLabel("Phone: " + ad.phone));
        if (!Strings.isEmpty(ad.whatsapp)) content.add(new JLabel("WhatsApp: " + ad.whatsapp));
    }

    /**
     * With an empty URL the label is returned unchanged. Otherwise it gets a hand cursor, and a
     * click opens the URL.
     */
    private static JLabel link(JLabel label, String url) {
        if (!Strings.isEmpty(url)) {
            label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    Sys.openUrl(url);
                }
            });
        }
        return label;
    }

    private void tick() {
        secondsLeft--;
        updateButtons();
    }

    private void updateButtons() {
        // With a 5-second wait, the button reads "Continue (5)" down to "Continue (1)", then
        // "Continue", enabled, after the fifth tick.
        boolean done = secondsLeft <= 0;
        if (done) timer.stop();
        btnContinue.setText(done ? "Continue" : "Continue (" + secondsLeft + ")");
        btnContinue.setEnabled(done);
        btnCancel.setEnabled(done);
    }

    private void close(boolean ok) {
        resultOk = ok;
        // The timer is stopped so that no tick runs after the dialog is disposed.
        timer.stop();
        dispose();
    }
}
