/*
 * Lets the user pick saved templates and a target file, then writes the picked ones as a JSON list
 * through PdfTemplate.writeFile. The list is filled from PdfTemplate.read when the dialog is
 * built, so templates saved after that are not shown. The file field starts at templates.json in
 * the user's home folder. Export reports the count and closes; any failure shows an error and
 * leaves the dialog open for another try.
 */
package zaldetra.app.template;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import zaldetra.utils.FileManager;
import zaldetra.utils.SwingUtil;

/**
 * Writes the chosen templates (all by default) to a JSON file, in the form PdfTemplate keeps them.
 */
public class ExportPlantillaDialog extends JDialog {

    private final JList<PdfTemplate> listTemplates;
    private final JTextField txtFile = new JTextField(new File(FileManager.USER_HOME, "templates.json").getPath(), 30);

    public ExportPlantillaDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle("Export templates");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // read() gives an empty list when the templates file is missing or unreadable, so this
        // list can start empty.
        listTemplates = new JList<>(PdfTemplate.read().toArray(new PdfTemplate[0]));
        // Selects every row at first, e.g. rows 0 to 4 for five templates, so a plain Export
        // writes them all.
        listTemplates.setSelectionInterval(0, listTemplates.getModel().getSize() - 1);

        JButton btnFile = new JButton("..."), btnOk = new JButton("Export"), btnCancel = new JButton("Cancel");
        JPanel p = new JPanel(new MigLayout("wrap 2", "[grow,fill][]", "[][grow,fill][]"));
        p.add(new JLabel("Templates to export"), "span 2");
        p.add(new JScrollPane(listTemplates), "span 2, h 150:200");
        p.add(txtFile); p.add(btnFile);
        p.add(btnOk, "span 2, split 2, right, tag ok"); p.add(btnCancel, "tag cancel");
        getContentPane().add(p);

        btnFile.addActionListener(e -> chooseFile());
        btnOk.addActionListener(e -> export());
        btnCancel.addActionListener(e -> dispose());
        pack();
    }

    private void chooseFile() {
        JFileChooser chooser = new JFileChooser();
        // Prefills the chooser with the current path so a save starts from the file already named.
        chooser.setSelectedFile(new File(txtFile.getText()));
        chooser.setFileFilter(new FileNameExtensionFilter("JSON", "json"));
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            txtFile.setText(chooser.getSelectedFile().getPath());
        }
    }

    private void export() {
        // Only the selected rows are written; with none selected an empty list is written and the
        // message reports 0.
        List<PdfTemplate> selected = listTemplates.getSelectedValuesList();
        try {
            // The path is taken from the field as typed; chooseFile only fills the field, so a
            // hand edit after choosing wins.
            PdfTemplate.writeFile(new File(txtFile.getText()), selected);
            JOptionPane.showMessageDialog(this, selected.size() + " template(s) exported.");
            dispose();
        } catch (Exception e) {
            SwingUtil.showError(this, e);
        }
    }

    /**
     * For a modal dialog setVisible blocks until Export or Cancel disposes it.
     */
    public void showDialog(Component parent) {
        setLocationRelativeTo(parent);
        setVisible(true);
    }
}
