/*
 * Fetches the templates zip through TemplatesApi, unpacks it into a scratch folder and imports all
 * the JSON template files in it in one go through PdfTemplate.importTemplates. The download runs
 * asynchronously: the Import button is disabled and a wait cursor shown until the result or error
 * callback runs, and both are restored on failure so the user can retry. showDialog returns true
 * only after a successful import.
 */
package zaldetra.app.template;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import zaldetra.api.TemplatesApi;
import zaldetra.utils.FileManager;
import zaldetra.utils.SwingUtil;
import zaldetra.utils.ZipUtil;

/**
 * Downloads the templates' zip from the templates server, unpacks it and imports the template
 * files in it like ImportPlantillaDialog does. A failed download changes nothing.
 */
public class ImportPlantillaWebDialog extends JDialog {

    private final JButton btnOk = new JButton("Import");
    private boolean resultOk;

    public ImportPlantillaWebDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle("Import templates from the web");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JButton btnCancel = new JButton("Cancel");
        JPanel p = new JPanel(new MigLayout("wrap 1", "[grow,fill]"));
        p.add(new JLabel("Download the templates from the templates server and add them to the list."));
        p.add(btnOk, "split 2, right, tag ok"); p.add(btnCancel, "tag cancel");
        getContentPane().add(p);

        btnOk.addActionListener(e -> download());
        btnCancel.addActionListener(e -> dispose());
        pack();
    }

    private void download() {
        // Disabling stops a second download from starting while one is in flight.
        btnOk.setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        TemplatesApi.get().downloadZip().async(zip -> {
            setCursor(Cursor.getDefaultCursor());
            try {
                // The import can still fail after a good download, e.g. a zip with no .json file,
                // so the button is re-enabled in the catch too.
                int count = importZip(zip);
                JOptionPane.showMessageDialog(this, count + " template(s) imported.");
                resultOk = true;
                dispose();
            } catch (Exception ex) {
                btnOk.setEnabled(true);
                SwingUtil.showError(this, ex);
            }
        }, error -> {
            setCursor(Cursor.getDefaultCursor());
            btnOk.setEnabled(true);
            SwingUtil.showError(this, error);
        });
    }

    /** Every .json file of the zip is read as a template file; they are imported together. */
    static int importZip(File zip) throws Exception {
        // The same scratch folder is reused by each import.
        File dir = FileManager.dir(FileManager.userTmpDir, "templates_web");
        // Clears files left by an earlier import so they are not picked up again.
        FileManager.delete(dir.listFiles());
        List<PdfTemplate> templates = new ArrayList<>();
        for (File file : ZipUtil.unzip(zip, dir)) {
            // Takes only plain files ending in .json in any case: A.JSON is read, readme.txt and
            // folders are skipped.
            if (file.isFile() && file.getName().toLowerCase().endsWith(".json")) {
                // One unreadable file throws and aborts the whole import before anything is saved.
                templates.addAll(PdfTemplate.readFile(file));
            }
        }
        // Importing everything together means a single read, merge and write of the saved list; an
        // empty collection throws "No templates found".
        return PdfTemplate.importTemplates(templates);
    }

    public boolean showDialog(Component parent) {
        resultOk = false;
        setLocationRelativeTo(parent);
        setVisible(true);
        return resultOk;
    }
}
