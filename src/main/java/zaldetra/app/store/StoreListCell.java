package zaldetra.app.store;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import juno.concurrent.AsyncTask;

import net.miginfocom.swing.MigLayout;

import zaldetra.utils.Log;
import zaldetra.utils.Sys;

/**
 * Pinta una tienda (logo, nombre y enlace). Un clic sobre el enlace lo abre en el navegador.
 */
public class StoreListCell implements ListCellRenderer<Store> {

    private static final int PICTURE_SIZE = 64;
    private static final Color LINK_COLOR = new Color(0x3B82F6);

    private final JPanel panel = new JPanel(new MigLayout("insets 8", "[" + PICTURE_SIZE + "!][grow]"));
    private final JLabel lblPicture = new JLabel();
    private final JLabel lblName = new JLabel();
    private final JLabel lblLink = new JLabel();

    public StoreListCell() {
        lblName.setFont(lblName.getFont().deriveFont(Font.BOLD, 14f));
        panel.add(lblPicture, "spany 2, h " + PICTURE_SIZE + "!");
        panel.add(lblName, "wrap");
        panel.add(lblLink);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends Store> list, Store store, int index,
            boolean isSelected, boolean cellHasFocus) {
        if (!store.pictureRequested) {
            loadPicture(list, store);
        }
        lblPicture.setIcon(store.picture);
        lblName.setText(store.name);
        lblLink.setText("<html><u>" + store.link + "</u></html>");
        panel.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        lblName.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        lblLink.setForeground(isSelected ? list.getSelectionForeground() : LINK_COLOR);
        // Painting leaves the panel at zero size; sized to the cell, StoreDialog finds the child under a click.
        panel.setSize(list.getWidth(), panel.getPreferredSize().height);
        panel.validate();
        return panel;
    }

    /**
     * Opens the store's link when the pressed child is the link label.
     */
    public void mousePressed(int index, Store store, Component clickedChild) {
        if (clickedChild == lblLink && !store.link.isEmpty()) {
            Sys.openUrl(store.link);
        }
    }

    /**
     * The logo is read once, off the event thread, and the list is repainted when it arrives.
     */
    private void loadPicture(JList<?> list, Store store) {
        store.pictureRequested = true;
        if (store.logo.isEmpty()) {
            return;
        }
        new AsyncTask<Icon>(() -> {
            BufferedImage img = ImageIO.read(new URL(store.logo));
            boolean wide = img.getWidth() >= img.getHeight();
            return new ImageIcon(img.getScaledInstance(wide ? PICTURE_SIZE : -1, wide ? -1 : PICTURE_SIZE, Image.SCALE_SMOOTH));
        }).async(icon -> {
            store.picture = icon;
            list.repaint();
        }, error -> Log.w("[StoreListCell] logo not loaded: %s", store.logo));
    }
}
