package zaldetra.app.commons;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.border.Border;

/**
 * Paints each list row as a label with the value's text and some padding, in the list's selection
 * colours.
 */
public class LabelListCell extends DefaultListCellRenderer {

    private static final Border PADDING = BorderFactory.createEmptyBorder(4, 8, 4, 8);

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setBorder(PADDING);
        return this;
    }
}
