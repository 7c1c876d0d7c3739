/*
 * Dialog bound to one PdfTemplate: load copies each field into its control, clamping some values,
 * and save copies them back, trimming the text fields. Construction loads a fresh template;
 * setTemplateModel swaps the model and reloads, so it has to run before the dialog is shown to
 * edit an existing one. OK calls save, which changes the model object in place, then sets
 * resultOk, which showDialog returns once the modal dialog closes. The printer list comes from the
 * print services found when the dialog is built, and the box is editable so another name can be
 * typed and kept.
 */
package zaldetra.app.template;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Edits every field of a {@link PdfTemplate}. Without setTemplateModel it edits a new template.
 * OK writes the fields back into the model; Cancel leaves it untouched.
 */
public class TemplateDialog extends JDialog {

    /**
     * ZPL densities in dots per millimetre offered by cmbDpmm.
     */
    private static final Integer[] DPMM = {6, 8, 12, 24};

    /**
     * Starts as a new template so the dialog works without setTemplateModel; save writes into this
     * same object, which getTemplateModel returns.
     */
    private PdfTemplate model = new PdfTemplate();
    private boolean resultOk;

    private final JTextField txtNombre = new JTextField(24);
    private final JTextField txtRuta = new JTextField();
    private final JTextField txtExtensiones = new JTextField();
    private final JTextField txtPatron = new JTextField();
    private final JCheckBox chkUnzip = new JCheckBox("Unzip .zip files");
    private final JComboBox<String> cmbPostAction = new JComboBox<>(new String[]{"Move to trash", "Change extension"});
    private final JTextField txtNuevaExt = new JTextField(6);
    private final JTextField txtRutaSalida = new JTextField();
    /**
     * First page starts at 1; the last-page spinner below allows 0, which PdfTemplate reads as
     * through the last page.
     */
    private final JSpinner spnInicio = new JSpinner(new SpinnerNumberModel(1, 1, 99999, 1));
    private final JSpinner spnFin = new JSpinner(new SpinnerNumberModel(0, 0, 99999, 1));
    private final JSpinner spnCopias = new JSpinner(new SpinnerNumberModel(1, 1, 999, 1));
    private final JCheckBox chkBlanco = new JCheckBox("Skip blank pages");
    private final JSpinner spnBlancoPorc = new JSpinner(new SpinnerNumberModel(99, 0, 100, 1));
    private final JButton btnBlancoColor = new JButton("Blank colour");
    private final JCheckBox chkAbrir = new JCheckBox("Open after saving");
    private final JCheckBox chkEliminar = new JCheckBox("Delete output on exit");
    private final JComboBox<String> cmbImpresora = new JComboBox<>();
    /**
     * Margins in millimetres, edited as doubles and stored as floats by save.
     */
    private final JSpinner spnMargenX = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 500.0, 0.5));
    private final JSpinner spnMargenY = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 500.0, 0.5));
    private final JCheckBox chkCtrlMeasure = new JCheckBox("Use the printer driver's dialog and measures");
    private final JComboBox<String> cmbOrientacion = new JComboBox<>(new String[]{"Paper shape", "Landscape", "Portrait"});
    private final JComboBox<Integer> cmbDpmm = new JComboBox<>(DPMM);
    /**
     * Label size in inches, from 0.1 to 100.
     */
    private final JSpinner spnZplW = new JSpinner(new SpinnerNumberModel(4.0, 0.1, 100.0, 0.1));
    private final JSpinner spnZplH = new JSpinner(new SpinnerNumberModel(6.0, 0.1, 100.0, 0.1));

    public TemplateDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        load();
    }

    private void initComponents() {
        setTitle("Template");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Four columns of label, field, label, field; wrap 4 starts a new row after every fourth
        // cell.
        JPanel p = new JPanel(new MigLayout("wrap 4", "[right][grow,fill][right][grow,fill]"));
        p.add(new JLabel("Name")); p.add(txtNombre, "span 3");
        // split 2 shares the three spanned cells between the text field and its browse button.
        p.add(new JLabel("Watched folder")); p.add(txtRuta, "span 3, split 2, growx"); p.add(folderButton(txtRuta));
        p.add(new JLabel("Extensions")); p.add(txtExtensiones);
        p.add(new JLabel("File name pattern")); p.add(txtPatron);
        // skip leaves the label column empty so the checkbox lines up with the fields.
        p.add(chkUnzip, "skip");
        p.add(new JLabel("After processing")); p.add(cmbPostAction, "split 2"); p.add(txtNuevaExt);
        p.add(new JLabel("Output folder")); p.add(txtRutaSalida, "span 3, split 2, growx"); p.add(folderButton(txtRutaSalida));
        p.add(new JLabel("First page")); p.add(spnInicio);
        p.add(new JLabel("Last page (0 = end)")); p.add(spnFin);
        // wrap ends the row early so the blank-page controls start on their own row.
        p.add(new JLabel("Copies")); p.add(spnCopias, "wrap");
        p.add(chkBlanco, "skip"); p.add(spnBlancoPorc, "span 2, split 3, left"); p.add(new JLabel("%"));
        p.add(btnBlancoColor);
        p.add(chkAbrir, "skip"); p.add(chkEliminar, "span 2, left");
        p.add(new JLabel("Printer")); p.add(cmbImpresora, "span 3");
        p.add(new JLabel("Margin X (mm)")); p.add(spnMargenX);
        p.add(new JLabel("Margin Y (mm)")); p.add(spnMargenY);
        p.add(new JLabel("Orientation")); p.add(cmbOrientacion);
        p.add(chkCtrlMeasure, "span 2, left");
        p.add(new JLabel("ZPL density (dpmm)")); p.add(cmbDpmm, "wrap");
        p.add(new JLabel("Label width (in)")); p.add(spnZplW);
        p.add(new JLabel("Label height (in)")); p.add(spnZplH);
        JButton btnOk = new JButton("OK"), btnCancel = new JButton("Cancel");
        p.add(btnOk, "span 4, split 2, right, gaptop 10, tag ok"); p.add(btnCancel, "tag cancel");
        getContentPane().add(p);

        // Editable so a printer name missing from the lookup can still be entered and kept.
        cmbImpresora.setEditable(true);
        // With null flavour and attributes the lookup returns every print service the platform
        // reports.
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            cmbImpresora.addItem(service.getName());
        }
        btnBlancoColor.addActionListener(e -> {
            // Opens at the current button colour; Cancel returns null, which keeps it.
            Color c = JColorChooser.showDialog(this, "Blank colour", btnBlancoColor.getBackground());
            if (c != null) btnBlancoColor.setBackground(c);
        });
        // save runs before resultOk and dispose, so the model already holds the edits when
        // showDialog returns true.
        btnOk.addActionListener(e -> {
            save();
            resultOk = true;
            dispose();
        });
        btnCancel.addActionListener(e -> dispose());
        // Enter in a field triggers OK.
        getRootPane().setDefaultButton(btnOk);
        pack();
    }

    /**
     * Builds a browse button that picks a folder into the given field, starting at the field's
     * current text.
     */
    private JButton folderButton(JTextField field) {
        JButton b = new JButton("...");
        b.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(field.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                field.setText(chooser.getSelectedFile().getPath());
            }
        });
        return b;
    }

    private void load() {
        PdfTemplate t = model;
        txtNombre.setText(t.nombre);
        txtRuta.setText(t.ruta);
        txtExtensiones.setText(t.extensiones);
        txtPatron.setText(t.patronNombre);
        chkUnzip.setSelected(t.isUnzip);
        // Clamps the post-processing action to the two combo entries: 5 shows as 1 (change
        // extension), -1 as 0 (trash).
        cmbPostAction.setSelectedIndex(Math.min(Math.max(t.postProccesingFieAction, 0), 1));
        txtNuevaExt.setText(t.nuevaExtension);
        txtRutaSalida.setText(t.rutaSalida);
        // Raised to the spinner minimums: paginaInicio 0 shows as 1, paginaFin -3 as 0 (through
        // the last page), copias 0 as 1.
        spnInicio.setValue(Math.max(t.paginaInicio, 1));
        spnFin.setValue(Math.max(t.paginaFin, 0));
        spnCopias.setValue(Math.max(t.copias, 1));
        chkBlanco.setSelected(t.noImpBlanco);
        spnBlancoPorc.setValue(t.noImpBlancoPorc);
        // Keeps the alpha of the stored value, so 0xFFFFFFFF shows as opaque white.
        btnBlancoColor.setBackground(new Color(t.noImpBlancoRgb, true));
        chkAbrir.setSelected(t.abrirAlImprimir);
        chkEliminar.setSelected(t.eliminaAlSalir);
        // On an editable combo box a name not in the list still becomes the selection and shows in
        // the editor.
        cmbImpresora.setSelectedItem(t.impresora);
        // Widened to double to match the spinner's double bounds.
        spnMargenX.setValue((double) t.imageableX);
        spnMargenY.setValue((double) t.imageableY);
        chkCtrlMeasure.setSelected(t.isUseCtrlMeasure);
        // Only 1 and 2 map to their own entries; any other value, e.g. 0 or 7, shows as Paper
        // shape at index 0.
        cmbOrientacion.setSelectedIndex(t.orientacion == 1 || t.orientacion == 2 ? t.orientacion : 0);
        // A density not in DPMM leaves the current selection, which save then writes back in its
        // place.
        cmbDpmm.setSelectedItem(t.zplViewerConfig.dpmm);
        spnZplW.setValue(t.zplViewerConfig.width);
        spnZplH.setValue(t.zplViewerConfig.height);
    }

    private void save() {
        PdfTemplate t = model;
        // Text fields are trimmed before storing; an empty extension list or pattern stays empty.
        t.nombre = txtNombre.getText().trim();
        t.ruta = txtRuta.getText().trim();
        t.extensiones = txtExtensiones.getText().trim();
        t.patronNombre = txtPatron.getText().trim();
        t.isUnzip = chkUnzip.isSelected();
        // The combo index is the stored code: 0 trash, 1 change extension.
        t.postProccesingFieAction = cmbPostAction.getSelectedIndex();
        t.nuevaExtension = txtNuevaExt.getText().trim();
        t.rutaSalida = txtRutaSalida.getText().trim();
        t.paginaInicio = (Integer) spnInicio.getValue();
        t.paginaFin = (Integer) spnFin.getValue();
        t.copias = (Integer) spnCopias.getValue();
        t.noImpBlanco = chkBlanco.isSelected();
        t.noImpBlancoPorc = (Integer) spnBlancoPorc.getValue();
        // Forces full alpha so the stored colour is opaque, e.g. 0x00FF0000 is saved as
        // 0xFFFF0000.
        t.noImpBlancoRgb = btnBlancoColor.getBackground().getRGB() | 0xFF000000;
        t.abrirAlImprimir = chkAbrir.isSelected();
        t.eliminaAlSalir = chkEliminar.isSelected();
        // Reads the editor rather than the selection so a typed printer name is saved too.
        t.impresora = (String) cmbImpresora.getEditor().getItem();
        t.imageableX = ((Number) spnMargenX.getValue()).floatValue();
        t.imageableY = ((Number) spnMargenY.getValue()).floatValue();
        t.isUseCtrlMeasure = chkCtrlMeasure.isSelected();
        // The index is the stored code: 0 paper shape, 1 landscape, 2 portrait.
        t.orientacion = cmbOrientacion.getSelectedIndex();
        t.zplViewerConfig.dpmm = (Integer) cmbDpmm.getSelectedItem();
        t.zplViewerConfig.width = ((Number) spnZplW.getValue()).doubleValue();
        t.zplViewerConfig.height = ((Number) spnZplH.getValue()).doubleValue();
    }

    /**
     * Replaces the edited object and refills the controls; OK edits this object in place rather
     * than a copy.
     */
    public void setTemplateModel(PdfTemplate template) {
        this.model = template;
        load();
    }

    public PdfTemplate getTemplateModel() {
        return model;
    }

    /**
     * Resetting the flag keeps a reused dialog from reporting an earlier OK; for a modal dialog it
     * returns true only when OK closed it.
     */
    public boolean showDialog(Component parent) {
        resultOk = false;
        setLocationRelativeTo(parent);
        setVisible(true);
        return resultOk;
    }
}
