/*
 * Lets the user type or open ZPL text, render it, and see the pages of the resulting PDF. Render
 * reads the text, then hands the work to an AsyncTask: renderPages writes the text to a temporary
 * file, passes it with the template to ZplToPdfConverter, and rasterizes each PDF page with
 * PDFBox. The success callback swaps the page images into panelPages. Both callbacks re-enable the
 * button and reset the cursor. The template is fixed when the dialog is built, so changing the
 * selection in the main window later does not affect a dialog that is already open.
 */
package zaldetra.app;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import juno.concurrent.AsyncTask;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import zaldetra.app.pdf.utils.ZplToPdfConverter;
import zaldetra.app.template.PdfTemplate;
import zaldetra.utils.SwingUtil;

/**
 * Debug tool: renders typed or opened ZPL text through the selected template's ZPL settings
 * (the defaults when none is selected) and shows the pages of the PDF the server answers.
 */
public class ZplViewerDialog extends JDialog {

    private final JTextArea txtZpl = new JTextArea("^XA\n^CF0,40\n^FO50,50^FDHello^FS\n^FO50,120^GB300,100,4^FS\n^XZ", 20, 40);
    private final JPanel panelPages = new JPanel();
    private final JButton btnRender = new JButton("Render");
    /**
     * A fresh PdfTemplate supplies the default ZPL settings; the constructor replaces it with the
     * parent's selected template when there is one.
     */
    private PdfTemplate template = new PdfTemplate();

    public ZplViewerDialog(MainFrame parent, boolean modal) {
        super(parent, modal);
        setTitle("ZPL viewer");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // The parent may be null, in which case the defaults are kept.
        if (parent != null && parent.getTemplateSelected() != null) {
            template = parent.getTemplateSelected();
        }

        JButton btnOpen = new JButton("Open...");
        JPanel buttons = new JPanel();
        buttons.add(btnOpen);
        buttons.add(btnRender);
        JPanel left = new JPanel(new BorderLayout());
        left.add(new JScrollPane(txtZpl), BorderLayout.CENTER);
        left.add(buttons, BorderLayout.PAGE_END);
        // PAGE_AXIS stacks the page images from top to bottom in the order they are added.
        panelPages.setLayout(new BoxLayout(panelPages, BoxLayout.PAGE_AXIS));
        getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, new JScrollPane(panelPages)));

        btnOpen.addActionListener(e -> open());
        btnRender.addActionListener(e -> render());
        setSize(new Dimension(1000, 700));
    }

    private void open() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("ZPL", "zpl", "txt"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                txtZpl.setText(Files.readString(chooser.getSelectedFile().toPath(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                SwingUtil.showError(this, e);
            }
        }
    }

    private void render() {
        // The text is read here, before the task starts, so the background work only uses this
        // string and never reads the text area.
        String zpl = txtZpl.getText();
        // Disabling the button prevents a second render from starting while one is running; both
        // callbacks below turn it back on.
        btnRender.setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The first callback receives the page images and the second receives any exception thrown
        // by renderPages.
        new AsyncTask<>(() -> renderPages(zpl)).async(pages -> {
            // Old pages are removed first, so each successful render replaces the previous one
            // instead of adding to it.
            panelPages.removeAll();
            for (BufferedImage page : pages) {
                JLabel label = new JLabel(new ImageIcon(page));
                label.setBorder(BorderFactory.createLineBorder(java.awt.Color.GRAY));
                panelPages.add(label);
                panelPages.add(Box.createVerticalStrut(10));
            }
            // Children were added and removed, so the layout must be recomputed with revalidate
            // before repaint shows the new pages.
            panelPages.revalidate();
            panelPages.repaint();
            btnRender.setEnabled(true);
            setCursor(Cursor.getDefaultCursor());
        }, error -> {
            btnRender.setEnabled(true);
            setCursor(Cursor.getDefaultCursor());
            SwingUtil.showError(this, error);
        });
    }

    private List<BufferedImage> renderPages(String zpl) throws Exception {
        // The converter takes a File, so the text goes through a temporary file. deleteOnExit only
        // removes it when the JVM exits, so each render leaves one file until then.
        File file = File.createTempFile("zpl", ".zpl");
        file.deleteOnExit();
        Files.writeString(file.toPath(), zpl, StandardCharsets.UTF_8);
        File pdf = ZplToPdfConverter.convert(file, template);
        List<BufferedImage> pages = new ArrayList<>();
        // Try-with-resources closes the document even when rendering a page throws.
        try (PDDocument document = PDDocument.load(pdf)) {
            PDFRenderer renderer = new PDFRenderer(document);
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                // At 96 DPI, a 4 by 6 inch page comes out at about 384 by 576 pixels.
                pages.add(renderer.renderImageWithDPI(i, 96));
            }
        }
        return pages;
    }

    public void showDialog(Component parent) {
        setLocationRelativeTo(parent);
        // For a modal dialog this call blocks until the dialog is closed.
        setVisible(true);
    }
}
