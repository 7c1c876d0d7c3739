/*
 * Asks for a templates file and passes it to PdfTemplate.importFile, which merges its templates
 * into the saved list. showDialog resets resultOk, shows the dialog and, for a modal dialog,
 * returns whether an import succeeded once it closes. A failed read or a file without templates
 * shows the error and keeps the dialog open; Cancel or closing the window leaves the flag false.
 */
package zaldetra.app.template;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import zaldetra.utils.SwingUtil;

/**
 * Imports the templates of a file written by ExportPlantillaDialog. They join the saved list,
 * replacing saved templates of the same id; a file without templates changes nothing.
 */
public class ImportPlantillaDialog extends JDialog {

    private final JTextField txtFile = new JTextField(30);
    private boolean resultOk;

    public ImportPlantillaDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle("Import templates");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JButton btnFile = new JButton("..."), btnOk = new JButton("Import"), btnCancel = new JButton("Cancel");
        JPanel p = new JPanel(new MigLayout("wrap 2", "[grow,fill][]"));
        p.add(new JLabel("Templates file"), "span 2");
        p.add(txtFile); p.add(btnFile);
        p.add(btnOk, "span 2, split 2, right, tag ok"); p.add(btnCancel, "tag cancel");
        getContentPane().add(p);

        btnFile.addActionListener(e -> {
            // Starts the chooser from the path typed in the field.
            JFileChooser chooser = new JFileChooser(txtFile.getText());
            chooser.setFileFilter(new FileNameExtensionFilter("JSON", "json"));
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                txtFile.setText(chooser.getSelectedFile().getPath());
            }
        });
        btnOk.addActionListener(e -> {
            try {
                // importFile throws on a file with no templates, so count is at least 1 when this
                // line completes.
                int count = PdfTemplate.importFile(new File(txtFile.getText()));
                JOptionPane.showMessageDialog(this, count + " template(s) imported.");
                // Set before dispose so showDialog reads true once setVisible returns.
                resultOk = true;
                dispose();
            } catch (Exception ex) {
                SwingUtil.showError(this, ex);
            }
        });
        btnCancel.addActionListener(e -> dispose());
        pack();
    }

    public boolean showDialog(Component parent) {
        resultOk = false;
        setLocationRelativeTo(parent);
        setVisible(true);
        return resultOk;
    }
}
