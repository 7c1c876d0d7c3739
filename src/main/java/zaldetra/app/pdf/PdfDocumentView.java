/*
 * Shows an opened PDF, or a PDF made from ZPL text, a ZIP holding ZPL text or a picture, as a
 * scrolling column of rendered pages. It also forwards cut and image editing on those pages to a
 * PdfLayerEditor. Files go through loadFile, then PdfDocumentModel.open, then initializePageViews.
 * That method adds one PdfPageRenderer per page to the shared pages list and to contenedor, both
 * on the event thread. updateComponent switches between the empty placeholder and the page view
 * and enables the toolbar buttons. The cut action hands the template and every page's source to
 * PdfHandler.
 */
package zaldetra.app.pdf;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import zaldetra.app.commons.DashedBorder;
import zaldetra.app.commons.Toast;
import zaldetra.app.pdf.models.PdfCut;
import zaldetra.app.pdf.models.PdfDocumentModel;
import zaldetra.app.pdf.models.PdfImg;
import zaldetra.app.pdf.utils.PdfHandler;
import zaldetra.app.pdf.utils.PdfPageSource;
import zaldetra.app.pdf.utils.ZplToPdfConverter;
import zaldetra.app.template.PdfTemplate;
import zaldetra.utils.FileManager;
import zaldetra.utils.Log;
import zaldetra.utils.SwingUtil;
import zaldetra.utils.Utils;
import zaldetra.utils.ZipUtil;

public class PdfDocumentView extends JPanel {

	/**
	 * Page views in document order. The same list object goes to each PdfLayerEditor this view
	 * creates, so edits and page changes always see one set of pages.
	 */
	private final List<PdfPageRenderer> pages;
	protected PdfDocumentModel model;
	private PdfLayerEditor layerEditor;
	private final Paginacion paginacion;
	/**
	 * When true, the next initializePageViews adds a default cut to the document and then resets
	 * the flag. Only the ZPL conversion path sets it, so a plain PDF gets no automatic cut.
	 */
	public boolean crearCutDefault;

	/**
	 * initComponents must run first, because every init step below configures components that it
	 * creates.
	 */
	public PdfDocumentView() {
		this.pages = new ArrayList<>();
		this.model = new PdfDocumentModel();
		// The listener on the model is not registered here. Only setModel attaches
		// listDataListener, so a view that keeps its initial model gets no list events.
		this.layerEditor = new PdfLayerEditor(model, pages, this::onLayerFocusChanged);

		this.paginacion = new Paginacion();
		initComponents();

		initUI();
		initContainerLayout();
		initScrolling();
		initSlider();
		initBorderEmpty();

		// The hint message stays hidden until updateComponent finds at least one page.
		lblMensaje.setVisible(false);
	}

	private void initUI() {
		btnOpen.setIcon(new FlatSVGIcon("zaldetra/img/folder_open.svg", 28, 28));
		btnInsertImg.setIcon(new FlatSVGIcon("zaldetra/img/image.svg", 28, 28));
		btnPrint.setIcon(new FlatSVGIcon("zaldetra/img/print.svg", 28, 28));
	}

	private void initContainerLayout() {
		// Replaces the CardLayout that initComponents gives contenedor, so pages stack in one
		// centred column, one per row, 40px apart. This only works because the call comes after
		// initComponents.
		MigLayout layout = new MigLayout("al center center, wrap 1, gap 40px");
		contenedor.setLayout(layout);
	}
	
	private void initScrolling() {
		// The scroll step of 16 pixels is used for arrow clicks and the mouse wheel. The
		// Paginacion listener updates the "current / total" labels on every scroll change.
		scrollPag.getVerticalScrollBar().setUnitIncrement(16);
		scrollPag.getVerticalScrollBar().addAdjustmentListener(paginacion);
	}
	
	private void initSlider() {
		Hashtable<Integer, JLabel> labelTable = new Hashtable<>();
		// Labels every integer from the minimum to the maximum. With the range 1..10 set in
		// initComponents, that gives ten labels.
		for (int i = zoomSlider.getMinimum(); i <= zoomSlider.getMaximum(); i++) {
			labelTable.put(i, new JLabel(String.valueOf(i)));
		}
		zoomSlider.setLabelTable(labelTable);
	}

	private void initBorderEmpty() {
		// Keeps a 15px gap on every side outside the dashed outline of the empty-state label.
		Border outerBorder = BorderFactory.createEmptyBorder(15, 15, 15, 15);
		Border innerBorder = new DashedBorder(Color.GRAY, 3f, 10f, 5f, 20);
		this.lblEmpty.setBorder(new CompoundBorder(outerBorder, innerBorder));
	}
	
	@SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents
        panelButton = new JPanel();
        zoomSlider = new JSlider();
        jPanel2 = new JPanel();
        lblPaginaActual = new JLabel();
        jLabel1 = new JLabel();
        lblPaginas = new JLabel();
        jLabel2 = new JLabel();
        panelCenter = new JPanel();
        lblEmpty = new JLabel();
        scrollPag = new JScrollPane();
        contenedor = new JPanel();
        panelTop = new JPanel();
        btnOpen = new JButton();
        btnPrint = new JButton();
        jLabel3 = new JLabel();
        btnInsertImg = new JButton();
        jLabel4 = new JLabel();
        lblMensaje = new JLabel();

        setLayout(new BorderLayout());

        panelButton.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.lightGray));

        // The zoom scale runs from 1 to 10 and starts at 1. applyZoom passes this value straight
        // to each page's renderImg.
        zoomSlider.setMaximum(10);
        zoomSlider.setMinimum(1);
        zoomSlider.setPaintLabels(true);
        zoomSlider.setValue(1);
        zoomSlider.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
        zoomSlider.setPreferredSize(new Dimension(170, 20));
        zoomSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                zoomSliderStateChanged(evt);
            }
        });

        jPanel2.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));
        jPanel2.setOpaque(false);

        lblPaginaActual.setText("0");
        jPanel2.add(lblPaginaActual);

        jLabel1.setText("/");
        jPanel2.add(jLabel1);

        lblPaginas.setText("0");
        jPanel2.add(lblPaginas);

        jLabel2.setText("zoom");

        GroupLayout panelButtonLayout = new GroupLayout(panelButton);
        panelButton.setLayout(panelButtonLayout);
        panelButtonLayout.setHorizontalGroup(
            panelButtonLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelButtonLayout.createSequentialGroup()
                .addContainerGap(286, Short.MAX_VALUE)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 83, Short.MAX_VALUE)
                .addComponent(jLabel2)
                .addGap(4, 4, 4)
                .addComponent(zoomSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        panelButtonLayout.setVerticalGroup(
            panelButtonLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(zoomSlider, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
            .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        this.add(panelButton, BorderLayout.PAGE_END);

        panelCenter.setOpaque(false);
        // Holds two cards, the empty-state label and the page scroll pane. updateComponent chooses
        // which of them is visible.
        panelCenter.setLayout(new CardLayout());

        lblEmpty.setFont(new Font("Segoe UI", 0, 16)); // NOI18N
        lblEmpty.setHorizontalAlignment(SwingConstants.CENTER);
        lblEmpty.setIcon(new ImageIcon(getClass().getResource("/zaldetra/img/logo_300.png")));
        ResourceBundle bundle = ResourceBundle.getBundle("zaldetra/lang/string"); // NOI18N
        lblEmpty.setText(bundle.getString("PaguinasPanel.lblInitView"));
        lblEmpty.setHorizontalTextPosition(SwingConstants.CENTER);
        lblEmpty.setVerticalTextPosition(SwingConstants.BOTTOM);
        panelCenter.add(lblEmpty, "card4");

        contenedor.setBackground(new Color(238, 238, 238));
        // Key events are read only while contenedor has keyboard focus. onLayerFocusChanged
        // requests that focus back after every focus change in the layer editor.
        contenedor.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                contenedorKeyPressed(evt);
            }

            public void keyReleased(KeyEvent evt) {
                contenedorKeyReleased(evt);
            }
        });
        contenedor.setLayout(new CardLayout());
        scrollPag.setViewportView(contenedor);

        panelCenter.add(scrollPag, "card2");

        add(panelCenter, BorderLayout.CENTER);

        panelTop.setForeground(Color.white);
        panelTop.setLayout(new FlowLayout(FlowLayout.LEFT));

        // The three toolbar buttons start disabled. updateComponent enables Open once a template
        // exists, and Print and Insert once pages are loaded.
        btnOpen.setEnabled(false);
        btnOpen.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOpenActionPerformed(evt);
            }
        });
        panelTop.add(btnOpen);

        btnPrint.setEnabled(false);
        btnPrint.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnPrintActionPerformed(evt);
            }
        });
        panelTop.add(btnPrint);

        jLabel3.setText("|");
        panelTop.add(jLabel3);

        btnInsertImg.setEnabled(false);
        btnInsertImg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnInsertImgActionPerformed(evt);
            }
        });
        panelTop.add(btnInsertImg);

        jLabel4.setText("|");
        panelTop.add(jLabel4);

        lblMensaje.setFont(new Font("Segoe UI", 0, 14)); // NOI18N
        lblMensaje.setText(bundle.getString("select_area_crea_etiqueta")); // NOI18N
        panelTop.add(lblMensaje);

        add(panelTop, BorderLayout.PAGE_START);
    }//GEN-END:initComponents

    private void zoomSliderStateChanged(ChangeEvent evt) {//GEN-FIRST:event_zoomSliderStateChanged
        JSlider source = (JSlider) evt.getSource();
        // Zoom is applied only after the user releases the knob. Re-rendering on every drag step
        // would rasterise every page again for each step.
        if (!source.getValueIsAdjusting()) {
            int value = source.getValue();
            applyZoom(value);
        }
    }//GEN-LAST:event_zoomSliderStateChanged

    private void contenedorKeyPressed(KeyEvent evt) {//GEN-FIRST:event_contenedorKeyPressed
        // Hands the key, a step of 1 and the focused element to the layer editor. When the editor
        // reports it handled the key, the event is consumed so no other listener acts on it.
        if (coordinateFocus(evt, 1, getFocus())) {
            evt.consume();
        }
    }//GEN-LAST:event_contenedorKeyPressed

    private void btnPrintActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnPrintActionPerformed
        startCutProcessingAsync();
    }//GEN-LAST:event_btnPrintActionPerformed

    private void btnInsertImgActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnInsertImgActionPerformed
        try {
            addPicture();
        } catch (Exception e) {
            Log.e("[PdfDocumentView] addPicture failed", e);
            SwingUtil.showError(getParent(), e);
        }
    }//GEN-LAST:event_btnInsertImgActionPerformed

    private void contenedorKeyReleased(KeyEvent evt) {//GEN-FIRST:event_contenedorKeyReleased
        // Reacts on release rather than press. Deleting removes the focused node from the model,
        // and nothing happens when no element has focus.
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            PdfElementView nodo = getFocus();
            if (nodo != null)
                model.removeNode(nodo);
        }
    }//GEN-LAST:event_contenedorKeyReleased

    private void btnOpenActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOpenActionPerformed
        openPdfFileChooser(false);
    }//GEN-LAST:event_btnOpenActionPerformed

    protected void onChangeTitle(String title) {}

    public void openPdfFileChooser(boolean executeCut) {
        PdfTemplate template = model.getTemplate();
        // Without a template the dialog is never shown.
        if (template == null)
            return;

        // SELECTED_FILES is keyed by template, so the dialog opens in the folder of the last file
        // chosen for the current template. It falls back to FileManager's default when there is
        // none.
        File selectedFile = PdfDocumentModel.SELECTED_FILES.get(template);
        String directory = selectedFile != null ? selectedFile.getParent() : null;
        JFileChooser chooser = FileManager.newChooser(directory);
        
        // The dialog offers only pdf, zip and txt. loadFile also accepts zpl and picture files
        // when they are passed to processFileAsync directly.
        chooser.setFileFilter(new FileNameExtensionFilter("PDF, ZIP zpl, TEXT zpl", "pdf", "zip", "txt"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            processFileAsync(chooser.getSelectedFile(), executeCut);
        }
    }
    
    public void processFileAsync(final File file, final boolean executeCut) {
        Log.d("[PdfDocumentView] processFileAsync: %s", file);
        // A null file only resets the window title to the default text and loads nothing.
        if (file == null) {
            onChangeTitle("PDF Label CUT");
            return;
        }
        
        // RunProgress shows a wait cursor while loadFile runs and turns any exception into an
        // error dialog.
        Utils.execute(new RunProgress() {
            @Override public void runProccess() throws Exception { 
                loadFile(file, executeCut);
            }
        });
    }

    private void loadFile(final File file, final boolean executeCut) throws Exception {
        Log.d("[PdfDocumentView] loadFile: %s", file);
        // The extension is lower-cased, so "Label.PDF" and "Label.pdf" both take the pdf branch.
        String ext = FileManager.ext(file).toLowerCase();
        switch (ext) {
            case "pdf":
                loadPdfFile(file, executeCut);
                break;
            case "txt":
            case "zpl":
                convertZplToPdfAndProcess(file, executeCut);
                break;
            case "zip":
                processZipFile(file, executeCut);
                break;
            case "bmp":
            case "jpg":
            case "jpeg":
            case "png":
                // Pictures are placed only when a template is set. Without one, the file is
                // ignored silently and no error is raised.
                if (model.getTemplate() != null)
                    addPicture(file);
                break;
            default:
                // Any other extension fails here. The exception reaches RunProgress, which shows
                // it to the user.
                throw new Exception("Extencion '" + ext + "' no valid.");
        }
    }

    private void processZipFile(File zip, boolean executeCut) throws Exception {
        File txt = ZipUtil.descomprimeYObtenTxt(zip);
        // When the archive yields no text file, loading stops without a message.
        if (txt != null) {
            convertZplToPdfAndProcess(txt, executeCut);
        }
    }

    private void convertZplToPdfAndProcess(File zpl, boolean executeCut) throws Exception {
        PdfTemplate template = model.getTemplate();
        if (template == null)
            return;

        // The conversion needs the template, so the method returns early without one.
        // crearCutDefault is set only after a successful conversion.
        File pdf = ZplToPdfConverter.convert(zpl, template);
        crearCutDefault = true;
        loadPdfFile(pdf, executeCut);
    }

    public void loadPdfFile(File pdf, boolean executeCut) throws Exception {
        Log.d("[PdfDocumentView] loadPdfFile: %s", pdf);
        // The model opens the file first. renderPdf then reads the opened document back from the
        // model.
        model.open(pdf);
        renderPdf(executeCut);
    }

    private void renderPdf(boolean ejecutarCorte) throws Exception {
        Log.d("[PdfDocumentView] renderPdf: ejecutarCorte=%s", ejecutarCorte);
        PdfTemplate template = model.getTemplate();
        PdfDocumentModel.PdfFile pdf = model.getPdf();
        // Pages are built only when both a template and an open document exist. With executeCut,
        // cutting runs right after the pages are built, so pageSources() covers the new pages.
        if (template != null && model.isOpen()) {
            createPageThumbnails();
            if (ejecutarCorte) {
                PdfHandler pr = new PdfHandler();
                String msg = pr.procesarCorte(pdf.file, template, pageSources());
                Toast.makeToast(getRootPane(), msg, Toast.Style.SUCCESS).show();
            }
        }
    }

    private void createPageThumbnails() throws Exception {
        PdfDocumentModel.PdfFile pdf = model.getPdf();
        // With no PDF in the model, the title falls back to the default text and the page views
        // are left unchanged.
        if (pdf == null) {
            onChangeTitle("PDF Label CUT");
            return;
        }

        onChangeTitle(pdf.file.getPath());
        initializePageViews();
    }

    public void createPageThumbnailsAsync() {
        Utils.execute(new RunProgress() {
            @Override public void runProccess() throws Exception {
                createPageThumbnails();
            }
        });
    }

    /**
     * Cuts the current PDF into labels using the template and the sources of all loaded pages,
     * then shows PdfHandler's message as a success toast.
     */
    public void startCutProcessingAsync() {
        Log.d("[PdfDocumentView] startCutProcessingAsync()");
        Utils.execute(new RunProgress() {
            @Override public void runProccess() throws Exception {
                PdfTemplate template = model.getTemplate();
                PdfDocumentModel.PdfFile pdf = model.getPdf();
                if (template != null && pdf != null) {
                    PdfHandler pr = new PdfHandler();
                    String msg = pr.procesarCorte(pdf.file, template, pageSources());

                    Toast.makeToast(getRootPane(), msg, Toast.Style.SUCCESS).show();
                    return;
                }
                // Reached when the template or the PDF is missing. RunProgress catches this and
                // shows it as an error dialog.
                throw new RuntimeException("PDF file not read");
            }
        });
    }

    /**
     * Must be called off the event thread. It waits on EventQueue.invokeAndWait, which throws an
     * Error when called from the event dispatch thread.
     */
    public void initializePageViews(PDDocument document) throws Exception {
        // Old pages are dropped first, so reloading a document never leaves pages from the
        // previous one. Like addPage, this changes the pages on the event thread.
        EventQueue.invokeAndWait(this::clearPages);

        Log.d("[PdfDocumentView] initializePageViews: %d página(s)", document.getNumberOfPages());
        // The default cut is added to the document before any page is rendered, so the new pages
        // already show it. fireContentsChanged lets model listeners refresh, and the flag is
        // cleared so a later reload adds no second cut.
        if (crearCutDefault) {
            PdfPageSource.addDefaultCutIfMissing(document, model.getTemplate());
            model.fireContentsChanged();
            crearCutDefault = false;
        }

        // One PDFRenderer is shared by every page view of this document. Each PdfPageRenderer gets
        // its page index i, from 0, and a reference back to this view.
        PDFRenderer pdfRenderer = new PDFRenderer(document);

        for (int i = 0; i < document.getNumberOfPages(); i++) {
            PDPage page = document.getPage(i);
            PdfPageRenderer view = new PdfPageRenderer(pdfRenderer, page, i, this);
            addPage(view);
        }
    }

    public void initializePageViews() throws Exception {
        // Does nothing when the model holds no PDF.
        PdfDocumentModel.PdfFile pdf = model.getPdf();
        if (pdf != null)
            initializePageViews(pdf.document);
    }

    public void updateComponent() {
        // The work is queued with invokeLater, so this method can be called from any thread, and
        // the Swing changes run on the event thread. Visibility is switched only when the state
        // changes: the empty label when no pages exist, the scroll pane once there are pages.
        EventQueue.invokeLater(() -> {
            if (pages.isEmpty()) {
                if (!lblEmpty.isVisible()) {
                    lblEmpty.setVisible(true);
                    lblMensaje.setVisible(false);
                    scrollPag.setVisible(false);
                }
            } else if (!scrollPag.isVisible()) {
                scrollPag.setVisible(true);
                lblMensaje.setVisible(true);
                lblEmpty.setVisible(false);
            }

            // Open needs a template, while Print and Insert image need at least one page.
            enabledOpenButton(model.getTemplate() != null);
            enabledMenuButtons(!pages.isEmpty());
            contenedor.revalidate();
            contenedor.repaint();
        });
    }

    private void enabledOpenButton(boolean b) {
        btnOpen.setEnabled(b);
    }

    private void enabledMenuButtons(boolean b) {
        btnPrint.setEnabled(b);
        btnInsertImg.setEnabled(b);
    }

    public List<PdfPageRenderer> pages() {
        return pages;
    }

    /**
     * Builds a new list with one source per page, in the same order as pages. The list is used as
     * PdfHandler's input for cutting.
     */
    public List<PdfPageSource> pageSources() {
        List<PdfPageSource> result = new ArrayList<>(pages.size());
        for (PdfPageRenderer p : pages)
            result.add(p.source());
        return result;
    }

    public void clearPages() {
        // The list and the panel are cleared together, so pages and contenedor always hold the
        // same views. Focus is cleared too, so no element of a removed page keeps focus.
        pages.clear();
        contenedor.removeAll();
        clearFocus();
        updateComponent();
    }

    public void addPage(PdfPageRenderer view) throws Exception {
        // Blocks the caller until the page is added, rendered and framed on the event thread. The
        // model must hold a template here, because its paginaInicio and paginaFin choose how the
        // border of this page is drawn.
        EventQueue.invokeAndWait(() -> {
            pages.add(view);
            contenedor.add(view);
            view.renderImg();
            PdfTemplate template = model.getTemplate();
            view.paintBorde(template.paginaInicio, template.paginaFin);
            updateComponent();
        });
    }

    /**
     * Redraws the border of every page for the given start and end pages, for example after the
     * template's page range changes.
     */
    public void paintBorde(int startPage, int endPage) {
        for (PdfPageRenderer page : pages)
            page.paintBorde(startPage, endPage);
    }

    /**
     * Refreshes the view on any change to the model's list. When elements are removed, focus is
     * cleared first, so the focus never points at a removed node.
     */
    final ListDataListener listDataListener = new ListDataListener() {
        @Override public void intervalAdded(ListDataEvent e) { updateComponent(); }
        @Override public void intervalRemoved(ListDataEvent e) { clearFocus(); updateComponent(); }
        @Override public void contentsChanged(ListDataEvent e) { updateComponent(); }
    };

    public PdfDocumentModel getModel() {
        return model;
    }

    public void setModel(PdfDocumentModel model) {
        // Setting the same model again does nothing. This avoids registering the listener twice.
        if (this.model == model)
            return;

        // The listener moves from the old model to the new one. A new PdfLayerEditor is built for
        // the new model but keeps the same pages list and focus callback.
        this.model.removeListDataListener(listDataListener);
        model.addListDataListener(listDataListener);
        this.model = model;
        this.layerEditor = new PdfLayerEditor(model, pages, this::onLayerFocusChanged);
    }

    /**
     * Called by the layer editor whenever its focus changes. It refreshes the view and gives
     * keyboard focus back to contenedor, so Delete and the arrow keys reach its key listener.
     */
    private void onLayerFocusChanged(PdfElementView focus) {
        updateComponent();
        contenedor.requestFocus();
    }

    public void addCut(PdfCut cut) {
        layerEditor.addCut(cut);
    }

    public PdfCut getCut(int page) {
        return layerEditor.getCut(page);
    }

    public void requestFocusCut(int page) {
        layerEditor.requestFocusCut(page);
    }

    public void duplicateCutDown(final PdfCut cut, final PDRectangle page) {
        layerEditor.duplicateCutDown(cut, page);
    }

    public void duplicateCutDown(final PdfCut cut) {
        layerEditor.duplicateCutDown(cut);
    }

    /**
     * The location is not passed on, and the editor opens its menu for the cut alone.
     */
    public void openMenu(Point location, PdfCut cut) {
        layerEditor.openMenu(cut);
    }

    public void addPicture() throws Exception {
        layerEditor.addPicture(this);
    }

    public void addPicture(File file) throws Exception {
        layerEditor.addPicture(file);
    }

    public void addPicture(PdfImg img) {
        layerEditor.addPicture(img);
    }

    public void requestFocusImg(int index) {
        layerEditor.requestFocusImg(index);
    }

    public void openMenu(Point location, PdfImg img) {
        layerEditor.openMenu(img);
    }

    public int getScaleValue() {
        return zoomSlider.getValue();
    }

    /**
     * Re-renders every page at the scale from the slider, a value from 1 to 10.
     */
    public void applyZoom(int scale) {
        for (PdfPageRenderer page : pages)
            page.renderImg(scale);
    }

    public PdfElementView getFocus() {
        return layerEditor.getFocus();
    }

    public void requestFocus(PdfElementView focus) {
        layerEditor.requestFocus(focus);
    }

    public void clearFocus() {
        layerEditor.clearFocus();
    }

    public void openMenu(Point location, PdfElementView nodo) {
        // The editor is first called with the general element. Cuts and images are then also sent
        // to their typed overload. Neither call passes the location on.
        layerEditor.openMenu(nodo);
        if (nodo instanceof PdfCut) {
            openMenu(location, (PdfCut) nodo);
        } else if (nodo instanceof PdfImg) {
            openMenu(location, (PdfImg) nodo);
        }
    }

    public boolean coordinateFocus(KeyEvent evt, int val, PdfElementView nodo) {
        return layerEditor.coordinateFocus(evt, val, nodo);
    }
	
	/**
	 * Turns the vertical scroll position into a page number. For example, with maximum 3000, value
	 * 1500 and 3 pages, 1500*3/3000 = 1, plus 1 gives page 2. Integer division rounds down, so the
	 * number changes only when the view passes a full page's share of the scroll range.
	 */
	class Paginacion implements AdjustmentListener{
        JScrollBar scrollBar;
        
        @Override
        public void adjustmentValueChanged(AdjustmentEvent e) {
            scrollBar= (JScrollBar)e.getAdjustable();
            BoundedRangeModel brm= scrollBar.getModel();
            int maximum = brm.getMaximum();
            int value = brm.getValue();
            int paginas = pages().size();
            int curr = value*paginas / maximum+1;
            lblPaginaActual.setText(String.valueOf(curr));
            lblPaginas.setText(String.valueOf(paginas));
        }        
    }
    
    /**
     * Runs a task with a wait cursor and restores the normal cursor whether the task succeeds or
     * throws. Any Exception, checked or unchecked, is shown in an error dialog on the parent, not
     * passed on.
     */
    abstract class RunProgress implements Runnable {

        @Override
        public void run() {
            try {
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                runProccess();
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            } catch (Exception e) {
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                SwingUtil.showError(getParent(), e);
            }
        }

        public abstract void runProccess() throws Exception;
    }
    //GEN-BEGIN:variables
    private JButton btnInsertImg;
    private JButton btnOpen;
    private JButton btnPrint;
    /**
     * Public, and holds the page views. It gets its MigLayout from initContainerLayout and its key
     * handling from initComponents.
     */
    public JPanel contenedor;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel2;
    private JLabel lblEmpty;
    private JLabel lblMensaje;
    private JLabel lblPaginaActual;
    public JLabel lblPaginas;
    private JPanel panelButton;
    private JPanel panelCenter;
    private JPanel panelTop;
    private JScrollPane scrollPag;
    private JSlider zoomSlider;
    //GEN-END:variables
}
