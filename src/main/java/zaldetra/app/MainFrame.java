/*
 * Builds and runs the application's one main window. The left side holds the saved template list,
 * a start and stop panel for the FileWatcher with its log, and lists of the cut and image layers.
 * The right side has two tabs: a file-action panel and the PDF design view. Selecting a template
 * loads it into the shared PdfDocumentModel; the embedded PdfDocumentView draws that model and the
 * layer lists show its layer lists. updateComponent then enables or disables controls from the
 * selection, the open document and the license. Each template or layer change goes through
 * guardarPlantillas, which writes the template list model and hands it to the watcher, while other
 * components reach the frame through events on the "MyHandler" EventManager.
 */
package zaldetra.app;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.dnd.DropTarget;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import juno.concurrent.EventManager;
import juno.concurrent.EventMessage;
import juno.util.Dates;
import juno.util.Strings;

import org.apache.commons.lang3.SystemUtils;

import zaldetra.UI;
import zaldetra.app.commons.DragAndDrop;
import zaldetra.app.commons.HintManager;
import zaldetra.app.commons.Notification;
import zaldetra.app.more.AcercaDeDialog;
import zaldetra.app.more.EffectiveDateFrame;
import zaldetra.app.more.TryProVersionDialog;
import zaldetra.app.pdf.PdfDocumentView;
import zaldetra.app.pdf.PdfElementDialog;
import zaldetra.app.pdf.PdfElementView;
import zaldetra.app.pdf.PdfImgDialog;
import zaldetra.app.pdf.models.PdfCut;
import zaldetra.app.pdf.models.PdfDocumentModel;
import zaldetra.app.pdf.models.PdfImg;
import zaldetra.app.store.StoreDialog;
import zaldetra.app.template.ExportPlantillaDialog;
import zaldetra.app.template.ImportPlantillaDialog;
import zaldetra.app.template.ImportPlantillaWebDialog;
import zaldetra.app.template.PdfTemplate;
import zaldetra.app.template.TemplateDialog;
import zaldetra.config.AppConfigs;
import zaldetra.db.LocalStorage;
import zaldetra.lang.Lang;
import zaldetra.services.FileWatcher;
import zaldetra.services.FileWatcherError;
import zaldetra.storage.AppData;
import zaldetra.update.UpdateManager;
import zaldetra.utils.FileManager;
import zaldetra.utils.LicenseManager;
import zaldetra.utils.Log;
import zaldetra.utils.SwingUtil;
import zaldetra.utils.Sys;

/**
 * Only one frame exists per process: the constructor is private and getInstance builds it lazily,
 * so every caller shares the same list models, document model and watcher.
 */
public class MainFrame extends javax.swing.JFrame {
    
    /**
     * Null until the first getInstance call, then the frame built by that call.
     */
    private static MainFrame instance;
    
    /**
     * Crea un nuevo Formulario de MainFrame
     */
    private MainFrame() {
        // initComponents must run first because it creates every Swing field that initUI and the
        // rest of the constructor use. Field initializers such as pdDocumentView, documentModel,
        // the list models and layersListener have already run at this point, because Java runs
        // them before the constructor body.
        initComponents();
        initUI();

        // The design view is built as a field and only placed here, in the centre of the second
        // tab's BorderLayout. It is then bound to the same document model that the layer lists
        // read, so the view and the lists show one document.
        pdDocumentView.setOpaque(false);
        panelDiseno.add(pdDocumentView, BorderLayout.CENTER);
        pdDocumentView.setModel(documentModel);

        // The template list shows listModelTemplates directly. The cut and image lists show the
        // document model's own layer lists, so changes to the document appear in them without
        // copying.
        listViewTemplates.setModel(listModelTemplates);
        
        // layersListener writes all templates on every list event the document model sends, so
        // layer edits are stored as they happen.
        documentModel.addListDataListener(layersListener);
        listViewCuts.setModel(documentModel.cutLayers);
        listViewImgs.setModel(documentModel.imageLayers);   
        
        // The drop target is made after the models are wired. updateComponent turns it on only
        // while a template is selected, so it has to exist before updateComponent first runs.
        dropTarget = new DropTarget(this, arrastrarArchivo);
        
        // Replaces the icon that initComponents loaded from the classpath with the one Lang
        // resolves; this runs later, so this icon is the one shown.
        lblArrastreArchivo.setIcon(Lang.getIcon("main_arrastre.png"));
        
        // The ZPL viewer menu item is visible only when Log reports debug mode.
        menuZplViewer.setVisible(Log.isDebug());
        
        // The print choice and its icon are shown only on Windows; elsewhere only the export
        // radio, selected by default, is visible.
        rbtnImprimir.setVisible(SystemUtils.IS_OS_WINDOWS);
        lblToPrint.setVisible(SystemUtils.IS_OS_WINDOWS);
        
        // Registered last, once every component exists, because the handlers write to the log area
        // and flip the watcher buttons.
        registerReceivers();
    }
    
    /**
     * Swaps the designer's icons for FlatLaf SVG icons at fixed pixel sizes: 16 for menu items and
     * tabs, 20 for the template buttons and the license and store menus, 24 for the watcher
     * buttons and 32 for the action labels.
     */
    private void initUI() {
        menuItemEditCut.setIcon(new FlatSVGIcon("zaldetra/img/edit.svg", 16, 16));
        menuItemDeleteCut.setIcon(new FlatSVGIcon("zaldetra/img/delete.svg", 16, 16));
        menuItemEditImg.setIcon(new FlatSVGIcon("zaldetra/img/edit.svg", 16, 16));
        menuItemDeleteImg.setIcon(new FlatSVGIcon("zaldetra/img/delete.svg", 16, 16));
        menuItemGraphicsImg.setIcon(new FlatSVGIcon("zaldetra/img/settings.svg", 16, 16));
        
        btnEditPlantilla.setIcon(new FlatSVGIcon("zaldetra/img/edit.svg", 20, 20));
        btnDelPlantilla.setIcon(new FlatSVGIcon("zaldetra/img/delete.svg", 20, 20));
        btnAddPlantilla.setIcon(new FlatSVGIcon("zaldetra/img/add.svg", 20, 20));
        
        btnStop.setIcon(new FlatSVGIcon("zaldetra/img/stop.svg", 24, 24));
        btnStart.setIcon(new FlatSVGIcon("zaldetra/img/play.svg", 24, 24));

        // Tab indexes follow the order the tabs were added in initComponents: cuts then images in
        // the navigator, and the action panel then the design view in tabPanel. Reordering tabs
        // there means changing these indexes too.
        tabPaneNavigator.setIconAt(0, new FlatSVGIcon("zaldetra/img/cut.svg", 16, 16));
        tabPaneNavigator.setIconAt(1, new FlatSVGIcon("zaldetra/img/image.svg", 16, 16));

        tabPanel.setIconAt(0, new FlatSVGIcon("zaldetra/img/cut.svg", 16, 16));
        tabPanel.setIconAt(1, new FlatSVGIcon("zaldetra/img/eye.svg", 16, 16));
        
        jLabel1.setIcon(new FlatSVGIcon("zaldetra/img/pdf.svg", 32, 32));
        lblToPrint.setIcon(new FlatSVGIcon("zaldetra/img/print.svg", 32, 32));
        
        menuLicense.setIcon(new FlatSVGIcon("zaldetra/img/key_light.svg", 20, 20));
        
        menuItemOpenFile.setIcon(new FlatSVGIcon("zaldetra/img/folder_open.svg", 16, 16));
        menuItemToPrint.setIcon(new FlatSVGIcon("zaldetra/img/print.svg", 16, 16));
        
        menuItemTutorial.setIcon(new FlatSVGIcon("zaldetra/img/public.svg", 16, 16));
        menuItemAbout.setIcon(new FlatSVGIcon("zaldetra/img/info.svg", 16, 16));        
        
        menuBuyConsumable.setIcon(new FlatSVGIcon("zaldetra/img/shopping_cart_green.svg", 20, 20));
    }
        
    /**
     * Builds the frame on the first call and returns that same frame on every later call; it does
     * not make the frame visible.
     */
    public static MainFrame getInstance() {
        if (instance == null) {
            instance = new MainFrame();
        }
        return instance;
    }
    
    private void registerReceivers() {
        // Subscribes to the channel named "MyHandler". onChangeTitle in pdDocumentView sends on
        // that same name, so the two names must match for MainFrame.updateUI to arrive.
        EventManager receiver = EventManager.get("MyHandler");
        receiver.on("Services.error", (EventMessage evt) -> {
            // A services error carries a FileWatcherError. When its stopService flag is set, the
            // watcher is stopped and the buttons flipped before the error dialog appears. The
            // message is logged with a trailing newline and logFormat adds another, so each error
            // is followed by a blank line in the log.
            FileWatcherError e = evt.getValue();
            this.log("Error " + e.getMessage() + "\n");
            if(e.stopService) stop();
            JOptionPane.showMessageDialog(rootPane, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        });
        
        receiver.on("Services.log", (EventMessage evt) -> {
            // Plain service messages go through log, which adds the time stamp.
            this.log(evt.getValue());
        });
        
        receiver.on("MainFrame.updateUI", (EventMessage evt) -> {
            // Lets other components ask for a refresh of the enabled states and license menu
            // without holding a reference to the frame.
            this.updateComponent();
        });
        
        receiver.on("MainFrame.focus", (EventMessage evt) -> {
            // Brings this frame to the front when another component asks for it.
            SwingUtil.frameFocus(this);
        });
    }

    /**
     * Este método se llama desde el constructor para inicializar el formulario.
     * ADVERTENCIA: No modifique este código. El contenido de este método es
     * siempre regenerado por el Editor de formularios.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        popupMenuCuts = new javax.swing.JPopupMenu();
        menuItemEditCut = new javax.swing.JMenuItem();
        menuItemDeleteCut = new javax.swing.JMenuItem();
        menuItemDuplicateCutDown = new javax.swing.JMenuItem();
        popupMenuImgs = new javax.swing.JPopupMenu();
        menuItemEditImg = new javax.swing.JMenuItem();
        menuItemDeleteImg = new javax.swing.JMenuItem();
        menuItemGraphicsImg = new javax.swing.JMenuItem();
        rootPanel = new javax.swing.JPanel();
        container = new javax.swing.JSplitPane();
        panelIzquierdo = new javax.swing.JPanel();
        tabPaneTemplates = new javax.swing.JTabbedPane();
        templatesPanel = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        listViewTemplates = new javax.swing.JList();
        btnEditPlantilla = new javax.swing.JButton();
        btnDelPlantilla = new javax.swing.JButton();
        btnAddPlantilla = new javax.swing.JButton();
        panelServices = new javax.swing.JPanel();
        btnStop = new javax.swing.JButton();
        btnStart = new javax.swing.JButton();
        scrollPaneLog = new javax.swing.JScrollPane();
        txtLog = new javax.swing.JTextArea();
        tabPaneNavigator = new javax.swing.JTabbedPane();
        panelCuts = new javax.swing.JScrollPane();
        listViewCuts = new javax.swing.JList();
        panelImgs = new javax.swing.JScrollPane();
        listViewImgs = new javax.swing.JList();
        tabPanel = new javax.swing.JTabbedPane();
        panelCut = new javax.swing.JPanel();
        lblAdmArchivos = new javax.swing.JLabel();
        lblArrastreArchivo = new javax.swing.JLabel();
        rbtnExportar = new javax.swing.JRadioButton();
        rbtnImprimir = new javax.swing.JRadioButton();
        lblAccion = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        lblToPrint = new javax.swing.JLabel();
        panelDiseno = new javax.swing.JPanel();
        jMenuBar1 = new javax.swing.JMenuBar();
        menuFile = new javax.swing.JMenu();
        menuItemOpenFile = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        menuItemSettingsExport = new javax.swing.JMenuItem();
        menuSettingsImport = new javax.swing.JMenu();
        menuItemSettingsImport = new javax.swing.JMenuItem();
        menuItemSettingsImportWeb = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        menuZplViewer = new javax.swing.JMenuItem();
        menuItemExit = new javax.swing.JMenuItem();
        menuImprimir = new javax.swing.JMenu();
        menuItemToPrint = new javax.swing.JMenuItem();
        menuHelp = new javax.swing.JMenu();
        menuItemTutorial = new javax.swing.JMenuItem();
        menuItemAbout = new javax.swing.JMenuItem();
        menuLicense = new javax.swing.JMenu();
        menuBuyConsumable = new javax.swing.JMenu();

        // Every visible text is read from this resource bundle by key; a key missing from the
        // bundle makes getString throw MissingResourceException while the frame is being built.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("zaldetra/lang/string"); // NOI18N
        menuItemEditCut.setText(bundle.getString("MainFrame.menuItemEditCut.text")); // NOI18N
        menuItemEditCut.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuItemEditCutActionPerformed(evt);
            }
        });
        popupMenuCuts.add(menuItemEditCut);

        menuItemDeleteCut.setText(bundle.getString("MainFrame.menuItemDeleteCut.text")); // NOI18N
        menuItemDeleteCut.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuItemDeleteCutActionPerformed(evt);
            }
        });
        popupMenuCuts.add(menuItemDeleteCut);

        menuItemDuplicateCutDown.setText(bundle.getString("MainFrame.menuItemDuplicateCutDown.text")); // NOI18N
        menuItemDuplicateCutDown.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuItemDuplicateCutDownActionPerformed(evt);
            }
        });
        popupMenuCuts.add(menuItemDuplicateCutDown);

        menuItemEditImg.setText(bundle.getString("MainFrame.menuItemEditImg.text")); // NOI18N
        menuItemEditImg.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuItemEditImgActionPerformed(evt);
            }
        });
        popupMenuImgs.add(menuItemEditImg);

        menuItemDeleteImg.setText(bundle.getString("MainFrame.menuItemDeleteImg.text")); // NOI18N
        menuItemDeleteImg.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuItemDeleteImgActionPerformed(evt);
            }
        });
        popupMenuImgs.add(menuItemDeleteImg);

        menuItemGraphicsImg.setText(bundle.getString("MainFrame.menuItemGraphicsImg.text")); // NOI18N
        menuItemGraphicsImg.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuItemGraphicsImgActionPerformed(evt);
            }
        });
        popupMenuImgs.add(menuItemGraphicsImg);

        // With EXIT_ON_CLOSE the process ends after the windowClosing listeners have run, so
        // formWindowClosing is the last point where state can be saved.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle(bundle.getString("MainFrame.title")); // NOI18N
        // Uses the overridden getIconImage below, which loads the logo image from the classpath.
        setIconImage(getIconImage());
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });
        // The content pane is a CardLayout holding only rootPanel, so that panel fills the whole
        // frame.
        getContentPane().setLayout(new java.awt.CardLayout());

        rootPanel.setLayout(new java.awt.BorderLayout());

        // The split starts with 310 pixels for the left side; the one-touch arrows let the user
        // collapse either side.
        container.setDividerLocation(310);
        container.setOneTouchExpandable(true);

        panelIzquierdo.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(251, 251, 251)));

        tabPaneTemplates.setBorder(javax.swing.BorderFactory.createMatteBorder(1, 1, 1, 1, java.awt.Color.lightGray));

        jScrollPane1.setBorder(null);

        listViewTemplates.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                listViewTemplatesValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(listViewTemplates);

        btnEditPlantilla.setToolTipText(bundle.getString("MainFrame.btnEditPlantilla.toolTipText")); // NOI18N
        // Edit and delete start disabled; updateComponent enables them once a template is
        // selected.
        btnEditPlantilla.setEnabled(false);
        btnEditPlantilla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditPlantillaActionPerformed(evt);
            }
        });

        btnDelPlantilla.setToolTipText(bundle.getString("MainFrame.btnDelPlantilla.toolTipText")); // NOI18N
        btnDelPlantilla.setEnabled(false);
        btnDelPlantilla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDelPlantillaActionPerformed(evt);
            }
        });

        btnAddPlantilla.setToolTipText(bundle.getString("MainFrame.btnAddPlantilla.toolTipText")); // NOI18N
        btnAddPlantilla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddPlantillaActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout templatesPanelLayout = new javax.swing.GroupLayout(templatesPanel);
        templatesPanel.setLayout(templatesPanelLayout);
        templatesPanelLayout.setHorizontalGroup(
            templatesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 302, Short.MAX_VALUE)
            .addGroup(templatesPanelLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnEditPlantilla, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(btnDelPlantilla, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(btnAddPlantilla, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(4, 4, 4))
        );
        templatesPanelLayout.setVerticalGroup(
            templatesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, templatesPanelLayout.createSequentialGroup()
                .addGap(2, 2, 2)
                .addGroup(templatesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(btnEditPlantilla, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnDelPlantilla, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnAddPlantilla, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 295, Short.MAX_VALUE))
        );

        tabPaneTemplates.addTab(bundle.getString("MainFrame.templatesPanel.TabConstraints.tabTitle"), templatesPanel); // NOI18N

        btnStop.setToolTipText(bundle.getString("MainFrame.btnStop.toolTipText")); // NOI18N
        // Stop starts disabled because the watcher is not running at startup; start and stop keep
        // exactly one of the two buttons enabled.
        btnStop.setEnabled(false);
        btnStop.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnStopActionPerformed(evt);
            }
        });

        btnStart.setToolTipText(bundle.getString("MainFrame.btnStart.toolTipText")); // NOI18N
        btnStart.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnStartActionPerformed(evt);
            }
        });

        scrollPaneLog.setBorder(null);

        txtLog.setColumns(20);
        txtLog.setRows(5);
        txtLog.setText(bundle.getString("MainFrame.txtLog.text")); // NOI18N
        scrollPaneLog.setViewportView(txtLog);

        javax.swing.GroupLayout panelServicesLayout = new javax.swing.GroupLayout(panelServices);
        panelServices.setLayout(panelServicesLayout);
        panelServicesLayout.setHorizontalGroup(
            panelServicesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelServicesLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(panelServicesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(scrollPaneLog, javax.swing.GroupLayout.DEFAULT_SIZE, 302, Short.MAX_VALUE)
                    .addGroup(panelServicesLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnStop)
                        .addGap(4, 4, 4)
                        .addComponent(btnStart)
                        .addGap(4, 4, 4)))
                .addGap(0, 0, 0))
        );
        panelServicesLayout.setVerticalGroup(
            panelServicesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelServicesLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(scrollPaneLog, javax.swing.GroupLayout.DEFAULT_SIZE, 289, Short.MAX_VALUE)
                .addGap(4, 4, 4)
                .addGroup(panelServicesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(btnStart)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelServicesLayout.createSequentialGroup()
                        .addComponent(btnStop)
                        .addGap(4, 4, 4))))
        );

        tabPaneTemplates.addTab(bundle.getString("MainFrame.panelServices.TabConstraints.tabTitle"), panelServices); // NOI18N

        tabPaneNavigator.setBorder(javax.swing.BorderFactory.createMatteBorder(1, 1, 1, 1, java.awt.Color.lightGray));

        panelCuts.setBorder(null);

        listViewCuts.setBackground(new java.awt.Color(238, 238, 238));
        // The popup is the list's component popup, so Swing opens it on the platform's popup
        // trigger. The mousePressed handler selects the row under the pointer, and the popup items
        // act on that selection.
        listViewCuts.setComponentPopupMenu(popupMenuCuts);
        listViewCuts.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                listViewCutsMouseClicked(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt) {
                listViewCutsMousePressed(evt);
            }
        });
        panelCuts.setViewportView(listViewCuts);

        tabPaneNavigator.addTab(bundle.getString("MainFrame.panelCuts.TabConstraints.tabTitle"), panelCuts); // NOI18N

        panelImgs.setBorder(null);

        listViewImgs.setBackground(new java.awt.Color(238, 238, 238));
        listViewImgs.setComponentPopupMenu(popupMenuImgs);
        listViewImgs.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                listViewImgsMouseClicked(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt) {
                listViewImgsMousePressed(evt);
            }
        });
        panelImgs.setViewportView(listViewImgs);

        tabPaneNavigator.addTab(bundle.getString("MainFrame.panelImgs.TabConstraints.tabTitle"), panelImgs); // NOI18N

        javax.swing.GroupLayout panelIzquierdoLayout = new javax.swing.GroupLayout(panelIzquierdo);
        panelIzquierdo.setLayout(panelIzquierdoLayout);
        panelIzquierdoLayout.setHorizontalGroup(
            panelIzquierdoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelIzquierdoLayout.createSequentialGroup()
                .addGap(4, 4, 4)
                .addGroup(panelIzquierdoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(tabPaneTemplates, javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(tabPaneNavigator, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addGap(0, 0, 0))
        );
        panelIzquierdoLayout.setVerticalGroup(
            panelIzquierdoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelIzquierdoLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(tabPaneTemplates)
                .addGap(0, 0, 0)
                .addComponent(tabPaneNavigator, javax.swing.GroupLayout.DEFAULT_SIZE, 304, Short.MAX_VALUE)
                .addContainerGap())
        );

        tabPaneTemplates.getAccessibleContext().setAccessibleName(bundle.getString("MainFrame.tabPaneTemplates.AccessibleContext.accessibleName")); // NOI18N

        container.setLeftComponent(panelIzquierdo);

        tabPanel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(251, 251, 251)));
        // The tab change listener does no work; the tab index is only read on demand through
        // esCorte.
        tabPanel.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                tabPanelStateChanged(evt);
            }
        });

        panelCut.setBackground(java.awt.Color.white);

        lblAdmArchivos.setFont(new java.awt.Font("Arial", 1, 18)); // NOI18N
        lblAdmArchivos.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblAdmArchivos.setText(bundle.getString("MainFrame.lblAdmArchivos.text")); // NOI18N

        lblArrastreArchivo.setFont(new java.awt.Font("Segoe UI", 0, 12)); // NOI18N
        lblArrastreArchivo.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblArrastreArchivo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/zaldetra/img/main_arrastre.png"))); // NOI18N
        lblArrastreArchivo.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        lblArrastreArchivo.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        lblArrastreArchivo.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        lblArrastreArchivo.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblArrastreArchivoMouseClicked(evt);
            }
        });

        buttonGroup1.add(rbtnExportar);
        // Export is the default action. Both radios share buttonGroup1, so selecting one deselects
        // the other, and each change fires the item listeners that save the choice.
        rbtnExportar.setSelected(true);
        rbtnExportar.setText(bundle.getString("MainFrame.rbtnExportar.text")); // NOI18N
        rbtnExportar.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                rbtnExportarItemStateChanged(evt);
            }
        });

        buttonGroup1.add(rbtnImprimir);
        rbtnImprimir.setText(bundle.getString("MainFrame.rbtnImprimir.text")); // NOI18N
        rbtnImprimir.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                rbtnImprimirItemStateChanged(evt);
            }
        });

        lblAccion.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        lblAccion.setText(bundle.getString("MainFrame.lblAccion.text")); // NOI18N

        jLabel1.setText(bundle.getString("MainFrame.jLabel1.text")); // NOI18N

        javax.swing.GroupLayout panelCutLayout = new javax.swing.GroupLayout(panelCut);
        panelCut.setLayout(panelCutLayout);
        panelCutLayout.setHorizontalGroup(
            panelCutLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelCutLayout.createSequentialGroup()
                .addGroup(panelCutLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(panelCutLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(panelCutLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lblAdmArchivos, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(panelCutLayout.createSequentialGroup()
                                .addGap(10, 10, 10)
                                .addGroup(panelCutLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(panelCutLayout.createSequentialGroup()
                                        .addComponent(lblToPrint)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(rbtnImprimir))
                                    .addGroup(panelCutLayout.createSequentialGroup()
                                        .addComponent(jLabel1)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(rbtnExportar))
                                    .addComponent(lblAccion))
                                .addGap(0, 0, Short.MAX_VALUE))))
                    .addGroup(panelCutLayout.createSequentialGroup()
                        .addGap(76, 76, 76)
                        .addComponent(lblArrastreArchivo, javax.swing.GroupLayout.DEFAULT_SIZE, 580, Short.MAX_VALUE)))
                .addContainerGap())
        );
        panelCutLayout.setVerticalGroup(
            panelCutLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelCutLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblAdmArchivos)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lblAccion)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelCutLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(rbtnExportar)
                    .addComponent(jLabel1))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelCutLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(rbtnImprimir)
                    .addComponent(lblToPrint))
                .addGap(24, 24, 24)
                .addComponent(lblArrastreArchivo)
                .addContainerGap(232, Short.MAX_VALUE))
        );

        // panelCut becomes tab 0 and panelDiseno tab 1; esCorte and abrirDiseno depend on these
        // two indexes.
        tabPanel.addTab(bundle.getString("MainFrame.panelCut.TabConstraints.tabTitle"), panelCut); // NOI18N

        panelDiseno.setLayout(new java.awt.BorderLayout());
        tabPanel.addTab(bundle.getString("MainFrame.panelDiseno.TabConstraints.tabTitle"), panelDiseno); // NOI18N

        container.setRightComponent(tabPanel);

        rootPanel.add(container, java.awt.BorderLayout.CENTER);

        getContentPane().add(rootPanel, "card2");

        jMenuBar1.setBackground(java.awt.Color.black);
        jMenuBar1.setForeground(new java.awt.Color(255, 255, 255));
        jMenuBar1.setMargin(new java.awt.Insets(4, 4, 4, 4));

        menuFile.setText(bundle.getString("MainFrame.menuFile.text")); // NOI18N

        menuItemOpenFile.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O, java.awt.event.InputEvent.CTRL_DOWN_MASK));
        menuItemOpenFile.setText(bundle.getString("MainFrame.menuItemOpenFile.text")); // NOI18N
        menuItemOpenFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuItemOpenFileActionPerformed(evt);
            }
        });
        menuFile.add(menuItemOpenFile);
        menuFile.add(jSeparator1);

        menuItemSettingsExport.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_E, java.awt.event.InputEvent.CTRL_DOWN_MASK));
        menuItemSettingsExport.setText(bundle.getString("MainFrame.menuItemSettingsExport.text")); // NOI18N
        menuItemSettingsExport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuItemSettingsExportActionPerformed(evt);
            }
        });
        menuFile.add(menuItemSettingsExport);

        menuSettingsImport.setText(bundle.getString("MainFrame.menuSettingsImport.text")); // NOI18N

        menuItemSettingsImport.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_I, java.awt.event.InputEvent.CTRL_DOWN_MASK));
        menuItemSettingsImport.setText(bundle.getString("MainFrame.menuItemSettingsImport.text")); // NOI18N
        menuItemSettingsImport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuItemSettingsImportActionPerformed(evt);
            }
        });
        menuSettingsImport.add(menuItemSettingsImport);

        menuItemSettingsImportWeb.setText(bundle.getString("MainFrame.menuItemSettingsImportWeb.text")); // NOI18N
        menuItemSettingsImportWeb.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuItemSettingsImportWebActionPerformed(evt);
            }
        });
        menuSettingsImport.add(menuItemSettingsImportWeb);

        menuFile.add(menuSettingsImport);
        menuFile.add(jSeparator2);

        menuZplViewer.setText(bundle.getString("MainFrame.menuZplViewer.text")); // NOI18N
        menuZplViewer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuZplViewerActionPerformed(evt);
            }
        });
        menuFile.add(menuZplViewer);

        menuItemExit.setText(bundle.getString("MainFrame.menuItemExit.text")); // NOI18N
        menuItemExit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuItemExitActionPerformed(evt);
            }
        });
        menuFile.add(menuItemExit);

        jMenuBar1.add(menuFile);

        menuImprimir.setText(bundle.getString("MainFrame.menuImprimir.text")); // NOI18N

        menuItemToPrint.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_P, java.awt.event.InputEvent.CTRL_DOWN_MASK));
        menuItemToPrint.setText(bundle.getString("MainFrame.menuItemToPrint.text")); // NOI18N
        menuItemToPrint.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuItemToPrintActionPerformed(evt);
            }
        });
        menuImprimir.add(menuItemToPrint);

        jMenuBar1.add(menuImprimir);

        menuHelp.setText(bundle.getString("MainFrame.menuHelp.text")); // NOI18N

        menuItemTutorial.setText(bundle.getString("MainFrame.menuItemTutorial.text")); // NOI18N
        menuItemTutorial.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuItemTutorialActionPerformed(evt);
            }
        });
        menuHelp.add(menuItemTutorial);

        // F1 with no modifier opens the About dialog.
        menuItemAbout.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F1, 0));
        menuItemAbout.setText(bundle.getString("MainFrame.menuItemAbout.text")); // NOI18N
        menuItemAbout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuItemAboutActionPerformed(evt);
            }
        });
        menuHelp.add(menuItemAbout);

        jMenuBar1.add(menuHelp);

        menuLicense.setOpaque(true);
        menuLicense.setText(bundle.getString("MainFrame.lblLicense.text")); // NOI18N
        menuLicense.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        // menuLicense works as a button rather than a menu with items: it reacts to a mouse press
        // and opens the About dialog.
        menuLicense.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                menuLicenseMousePressed(evt);
            }
        });
        jMenuBar1.add(menuLicense);

        menuBuyConsumable.setText(bundle.getString("MainFrame.menuBuyConsumable.text")); // NOI18N
        // The store menu also works as a button, opening the store dialog on mouse press.
        menuBuyConsumable.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                menuBuyConsumableMousePressed(evt);
            }
        });
        jMenuBar1.add(menuBuyConsumable);

        setJMenuBar(jMenuBar1);

        // Initial size is 998 by 762 pixels, centred on the screen because the relative component
        // is null.
        setSize(new java.awt.Dimension(998, 762));
        setLocationRelativeTo(null);
    }

    @Override
    public Image getIconImage() {
        // Loaded through the system class loader from the classpath path shown; initComponents
        // passes the result to setIconImage.
        return Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("zaldetra/img/logo_48.png"));
    }
    
    private void formWindowOpened(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowOpened
        // Deferred with invokeLater so the startup steps run after the window-opened event has
        // been handled and the frame is on screen. The order matters: windowOpened loads the
        // templates before the empty-list hint is checked, and each later dialog or prompt appears
        // only after the earlier step returns.
        SwingUtilities.invokeLater(() -> {
            importLegacyTemplatesIfNesesary();
            windowOpened();
            openTryProVersionIfNesesary();
            openEffectiveDateIfNesesary();
            UpdateManager.checkAndPromptIfNecessary(this);

            // If there are no templates, show a hint pointing at the add button.
            if (listModelTemplates.isEmpty()) {
                HintManager.Hint h = new HintManager.Hint("Create your templates here.",btnAddPlantilla, 4, "hint.btnAddPlantilla", null);
                HintManager.showHint(h);
            }
        });
    }//GEN-LAST:event_formWindowOpened
    
    private void openTryProVersionIfNesesary() {
        // The dialog opens only when LicenseManager reports canTry false and the user preference,
        // true by default, is still set. The flag is cleared and committed after the first
        // showing, whatever the user chose, so the dialog appears at most once per user storage. A
        // true result from the dialog refreshes the license menu.
        LocalStorage pref = LocalStorage.user();
        if(!LicenseManager.get().canTry() && pref.getBool("openTryProVersionDialog", true)) {
            TryProVersionDialog dialog = new TryProVersionDialog(this, true);
            if(dialog.showDialog(rootPane)) {
                updateComponent();
            }
            pref.put("openTryProVersionDialog", false);
            pref.commit();
        }
    }

    private void importLegacyTemplatesIfNesesary() {
        try {
            // Nothing is shown when the legacy count is zero or less. Otherwise a notification
            // stays open until the user acts; its action imports the templates, reloads the list
            // through cargarPlantillas and reports the imported count in a second notification.
            // Failures are only logged, so startup carries on.
            int count = PdfTemplate.countLegacyTemplates();
            if (count <= 0) return;

            Notification.make("Plantillas de una versi\u00f3n anterior",
                    String.format("Se detectaron %d plantilla(s) de una versi\u00f3n anterior de PDF Label CUT. \u00bfDeseas importarlas?", count))
                    .setStyle(Notification.Style.NORMAL)
                    .setDuration(Notification.LENGTH_INDEFINITE)
                    .setOnAction("Importar", () -> {
                        int imported = PdfTemplate.importLegacyTemplates();
                        cargarPlantillas();
                        Notification.make("Plantillas importadas",
                                        String.format("Se importaron %d plantilla(s) correctamente.", imported))
                                .setStyle(Notification.Style.SUCCESS)
                                .setDuration(Notification.LENGTH_LONG)
                                .show();
                    })
                    .show();
        } catch (Exception e) {
            Log.e("[MainFrame] importLegacyTemplatesIfNesesary failed", e);
        }
    }

    private void openEffectiveDateIfNesesary() {
        // The frame itself decides whether to appear; this only supplies the parent window.
        EffectiveDateFrame f = new EffectiveDateFrame();
        f.showFrameIfNesesary(this);
    }
    
    public void windowOpened() {
        // Restores the last session from AppData. rbtnExportar is already selected, so restoring
        // EXPORT fires no event. Restoring PRINT selects rbtnImprimir, whose item listener saves
        // the same action back.
        AppData appData = AppData.get();

        if(appData.action == AppData.Action.PRINT) {
            rbtnImprimir.setSelected(true);
        } else {
            rbtnExportar.setSelected(true);
        }
        
        // cargarPlantillas leaves no template selected. The stored index is then applied, and
        // selecting it loads that template through listViewTemplatesValueChanged before the
        // controls are refreshed.
        cargarPlantillas();

        setTemplateSelectionFocus(appData.templateIndex);
        
        updateComponent();
        
        // The design tab is brought to the front last, after updateComponent may already have
        // chosen it.
        tabPanel.setSelectedComponent(panelDiseno);
    }
        
    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing	
        // Runs just before the process exits. Open PDFs are closed, the radio choice is saved, and
        // the selected template index is saved as -1 when nothing is selected. Then the files in
        // the cache directory are deleted. A failure is shown in a dialog, but EXIT_ON_CLOSE still
        // ends the process afterwards.
        try{
            cerrarPdfs();

            AppData appData = AppData.get();
            appData.action = rbtnImprimir.isSelected()? 
                    AppData.Action.PRINT : AppData.Action.EXPORT;
            appData.templateIndex = listViewTemplates.getSelectedIndex();
            appData.guardarOrFail();
            
            FileManager.delete(new File(AppConfigs.CACHE_DIRECTORY_PATH).listFiles());
        } catch (Exception e) {
            SwingUtil.showError(this, e);
        }    
    }//GEN-LAST:event_formWindowClosing

    private void btnDelPlantillaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDelPlantillaActionPerformed
        // getTemplateSelected returns null with no selection, and deleteTemplate then does
        // nothing.
        deleteTemplate(getTemplateSelected());
    }//GEN-LAST:event_btnDelPlantillaActionPerformed

    private void btnAddPlantillaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddPlantillaActionPerformed
        createNewTemplate();
    }//GEN-LAST:event_btnAddPlantillaActionPerformed

    private void btnEditPlantillaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditPlantillaActionPerformed
        // editTemplate also returns at once when nothing is selected.
        editTemplate(getTemplateSelected());
    }//GEN-LAST:event_btnEditPlantillaActionPerformed

    private void tabPanelStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_tabPanelStateChanged

    }//GEN-LAST:event_tabPanelStateChanged

    private void lblArrastreArchivoMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblArrastreArchivoMouseClicked
        // Clicking the drop area acts like the Open File item. doClick on a disabled item fires no
        // action, so with no template selected nothing happens.
        menuItemOpenFile.doClick();
    }//GEN-LAST:event_lblArrastreArchivoMouseClicked

    private void menuItemSettingsExportActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuItemSettingsExportActionPerformed
        // The template list is not reloaded after export.
        ExportPlantillaDialog dialog = new ExportPlantillaDialog(this, true);
        dialog.showDialog(this);
    }//GEN-LAST:event_menuItemSettingsExportActionPerformed

    private void menuItemSettingsImportActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuItemSettingsImportActionPerformed
        ImportPlantillaDialog dialog = new ImportPlantillaDialog(this, true);
        // The list is reloaded only when the dialog reports success; the reload clears the
        // selection and resets the document.
        if(dialog.showDialog(this)) {
            cargarPlantillas();
        }
    }//GEN-LAST:event_menuItemSettingsImportActionPerformed

    private void menuZplViewerActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuZplViewerActionPerformed
        // Available only in debug mode, because the constructor hides this item otherwise.
        ZplViewerDialog dialog = new ZplViewerDialog(this, true);
        dialog.showDialog(this);
    }//GEN-LAST:event_menuZplViewerActionPerformed

private void listViewTemplatesValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_listViewTemplatesValueChanged
    // Ignores the intermediate events sent while a selection is being dragged. It also ignores
    // events that leave nothing selected, such as the one after cargarPlantillas or
    // deleteTemplate; those callers reset the document themselves.
    if(evt.getValueIsAdjusting()) return;
    
    //Set focus on first event after remove list
    int index = listViewTemplates.getSelectedIndex();
    if(index == -1) return;
    
    setTemplateSelected(getTemplateSelected());
}//GEN-LAST:event_listViewTemplatesValueChanged

private void menuItemDeleteCutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuItemDeleteCutActionPerformed
    // The list shows documentModel.cutLayers directly, so the list's selected index is also the
    // layer's index in that model. The selection is cleared after removal so the next popup action
    // does not reuse a shifted index.
    int index = listViewCuts.getSelectedIndex();
    if(index == -1) return;
    documentModel.cutLayers.remove(index);
    listViewCuts.clearSelection();
}//GEN-LAST:event_menuItemDeleteCutActionPerformed

private void btnStopActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnStopActionPerformed
    stop();
}//GEN-LAST:event_btnStopActionPerformed

private void btnStartActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnStartActionPerformed
    start();
}//GEN-LAST:event_btnStartActionPerformed

private void menuItemEditCutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuItemEditCutActionPerformed
    // openMenu selects the cut in this list before showing the popup, so this item edits the right
    // cut whether it was opened from the list or from the design view.
    int index = listViewCuts.getSelectedIndex();
    if(index != -1) editNode(documentModel.cutLayers.get(index));
}//GEN-LAST:event_menuItemEditCutActionPerformed

private void menuItemAboutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuItemAboutActionPerformed
    // updateComponent runs after the dialog closes so the license menu shows the current license
    // state.
    AcercaDeDialog dialog = new AcercaDeDialog(this, true);
    dialog.showDialog(getRootPane());
    updateComponent();
}//GEN-LAST:event_menuItemAboutActionPerformed

private void menuItemTutorialActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuItemTutorialActionPerformed
    // Hands the help address to Sys.openUrl.
    Sys.openUrl("https://help.example/category/pdf-label-cut/");
}//GEN-LAST:event_menuItemTutorialActionPerformed

private void menuItemExitActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuItemExitActionPerformed
    // Exits at once. Window-closing handlers do not run on this path, so AppData is not saved and
    // the cache is not cleared here.
    System.exit(0);
}//GEN-LAST:event_menuItemExitActionPerformed

private void menuItemToPrintActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuItemToPrintActionPerformed
    // Starts cut processing of the open document in the background; updateComponent enables this
    // item only while a selected template has an open document.
    pdDocumentView.startCutProcessingAsync();    
}//GEN-LAST:event_menuItemToPrintActionPerformed

private void menuItemOpenFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuItemOpenFileActionPerformed
    // The file chooser gets the current mode: true when the action tab is in front and tabPanel is
    // enabled, false in the design view.
    pdDocumentView.openPdfFileChooser(esCorte());
}//GEN-LAST:event_menuItemOpenFileActionPerformed

private void listViewCutsMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_listViewCutsMousePressed
    // locationToIndex returns the nearest row, so a press below the last entry picks the last one;
    // it returns -1 only when the list is empty. Selecting on every press, right clicks included,
    // makes the popup act on the row under the pointer, and the design view focuses the matching
    // cut.
    int currentRow = listViewCuts.locationToIndex(evt.getPoint());
    listViewCuts.setSelectedIndex(currentRow);
    pdDocumentView.requestFocusCut(currentRow);
}//GEN-LAST:event_listViewCutsMousePressed

private void listViewCutsMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_listViewCutsMouseClicked
    // Only double clicks edit; the press that came before them has already selected the row.
    if(evt.getClickCount() != 2) return;
    
    int index = listViewCuts.getSelectedIndex();
    if(index != -1) editNode(documentModel.cutLayers.get(index));
}//GEN-LAST:event_listViewCutsMouseClicked

private void listViewImgsMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_listViewImgsMouseClicked
    // Same double-click rule as for cuts, applied to the image layers.
    if(evt.getClickCount() != 2) return;
    
    int index = listViewImgs.getSelectedIndex();
    if(index != -1) editNode(documentModel.imageLayers.get(index));
}//GEN-LAST:event_listViewImgsMouseClicked

private void listViewImgsMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_listViewImgsMousePressed
    // Same press handling as the cut list, so the image popup acts on the row under the pointer
    // and the view focuses that image.
    int currentRow = listViewImgs.locationToIndex(evt.getPoint());
    listViewImgs.setSelectedIndex(currentRow);
    pdDocumentView.requestFocusImg(currentRow);
}//GEN-LAST:event_listViewImgsMousePressed

private void menuItemEditImgActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuItemEditImgActionPerformed
    // openMenu keeps this selection in step with right clicks in the design view.
    int index = listViewImgs.getSelectedIndex();
    if(index != -1) editNode(documentModel.imageLayers.get(index));
}//GEN-LAST:event_menuItemEditImgActionPerformed

private void menuItemDeleteImgActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuItemDeleteImgActionPerformed
    // The list shows documentModel.imageLayers directly, so the index matches; the selection is
    // cleared so a shifted index is not reused.
    int index = listViewImgs.getSelectedIndex();
    if(index == -1) return;
    documentModel.imageLayers.remove(index);
    listViewImgs.clearSelection();
}//GEN-LAST:event_menuItemDeleteImgActionPerformed

private void menuItemDuplicateCutDownActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuItemDuplicateCutDownActionPerformed
    // Passes the selected cut model to the design view's duplicateCutDown.
    int index = listViewCuts.getSelectedIndex();
    if(index != -1) pdDocumentView.duplicateCutDown(documentModel.cutLayers.get(index));
}//GEN-LAST:event_menuItemDuplicateCutDownActionPerformed

private void menuItemGraphicsImgActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuItemGraphicsImgActionPerformed
    // Opens the image-specific dialog through editImg, rather than the general element dialog that
    // Edit uses.
    int index = listViewImgs.getSelectedIndex();
    if(index != -1) editImg(documentModel.imageLayers.get(index));
}//GEN-LAST:event_menuItemGraphicsImgActionPerformed

private void menuItemSettingsImportWebActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuItemSettingsImportWebActionPerformed
    ImportPlantillaWebDialog dialog = new ImportPlantillaWebDialog(this, true);
    if(dialog.showDialog(this)) {
        cargarPlantillas();
    }
}//GEN-LAST:event_menuItemSettingsImportWebActionPerformed

private void menuBuyConsumableMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_menuBuyConsumableMousePressed
    // The store dialog's result does not change any state in this frame.
    StoreDialog dialog = new StoreDialog(this, true);
    if(dialog.showDialog(rootPane)) {
    
    }
}//GEN-LAST:event_menuBuyConsumableMousePressed

private void menuLicenseMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_menuLicenseMousePressed
    // Same as the About item: shows AcercaDeDialog, then refreshes the license menu.
    AcercaDeDialog dialog = new AcercaDeDialog(this, true);
    dialog.showDialog(getRootPane());
    updateComponent();
}//GEN-LAST:event_menuLicenseMousePressed

private void rbtnImprimirItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_rbtnImprimirItemStateChanged
    // Only the SELECTED event is handled. The DESELECTED event from the other radio is ignored, so
    // each switch saves AppData once. A failed save is shown, but the radio stays selected.
    if(evt.getStateChange() == ItemEvent.SELECTED) {
        try {
            AppData appData = AppData.get();
            appData.action = AppData.Action.PRINT;
            appData.guardarOrFail();
        } catch (Exception e) {
            SwingUtil.showError(MainFrame.this, e);
        }
    }   
}//GEN-LAST:event_rbtnImprimirItemStateChanged

private void rbtnExportarItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_rbtnExportarItemStateChanged
    // Mirror of the print listener: saves EXPORT once per switch, and shows any save failure
    // without undoing the selection.
    if(evt.getStateChange() == ItemEvent.SELECTED) {
        try {
            AppData appData = AppData.get();
            appData.action = AppData.Action.EXPORT;
            appData.guardarOrFail();
        } catch (Exception e) {
            SwingUtil.showError(MainFrame.this, e);
        }
    }
}//GEN-LAST:event_rbtnExportarItemStateChanged


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnAddPlantilla;
    private javax.swing.JButton btnDelPlantilla;
    private javax.swing.JButton btnEditPlantilla;
    private javax.swing.JButton btnStart;
    private javax.swing.JButton btnStop;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JSplitPane container;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JLabel lblAccion;
    private javax.swing.JLabel lblAdmArchivos;
    private javax.swing.JLabel lblArrastreArchivo;
    private javax.swing.JLabel lblToPrint;
    public javax.swing.JList listViewCuts;
    public javax.swing.JList listViewImgs;
    private javax.swing.JList listViewTemplates;
    private javax.swing.JMenu menuBuyConsumable;
    private javax.swing.JMenu menuFile;
    private javax.swing.JMenu menuHelp;
    private javax.swing.JMenu menuImprimir;
    private javax.swing.JMenuItem menuItemAbout;
    private javax.swing.JMenuItem menuItemDeleteCut;
    private javax.swing.JMenuItem menuItemDeleteImg;
    private javax.swing.JMenuItem menuItemDuplicateCutDown;
    private javax.swing.JMenuItem menuItemEditCut;
    private javax.swing.JMenuItem menuItemEditImg;
    private javax.swing.JMenuItem menuItemExit;
    private javax.swing.JMenuItem menuItemGraphicsImg;
    private javax.swing.JMenuItem menuItemOpenFile;
    private javax.swing.JMenuItem menuItemSettingsExport;
    private javax.swing.JMenuItem menuItemSettingsImport;
    private javax.swing.JMenuItem menuItemSettingsImportWeb;
    private javax.swing.JMenuItem menuItemToPrint;
    private javax.swing.JMenuItem menuItemTutorial;
    private javax.swing.JMenu menuLicense;
    private javax.swing.JMenu menuSettingsImport;
    private javax.swing.JMenuItem menuZplViewer;
    public javax.swing.JPanel panelCut;
    private javax.swing.JScrollPane panelCuts;
    private javax.swing.JPanel panelDiseno;
    private javax.swing.JScrollPane panelImgs;
    private javax.swing.JPanel panelIzquierdo;
    private javax.swing.JPanel panelServices;
    private javax.swing.JPopupMenu popupMenuCuts;
    private javax.swing.JPopupMenu popupMenuImgs;
    public javax.swing.JRadioButton rbtnExportar;
    public javax.swing.JRadioButton rbtnImprimir;
    private javax.swing.JPanel rootPanel;
    private javax.swing.JScrollPane scrollPaneLog;
    private javax.swing.JTabbedPane tabPaneNavigator;
    private javax.swing.JTabbedPane tabPaneTemplates;
    public javax.swing.JTabbedPane tabPanel;
    private javax.swing.JPanel templatesPanel;
    private javax.swing.JTextArea txtLog;
    // End of variables declaration//GEN-END:variables
   
    DefaultListModel listModelTemplates = new DefaultListModel();    
    /**
     * The single document being shown. Its template is the selected one, or an empty PdfTemplate
     * after a reload or delete, and its cut and image layer lists back the two navigator lists.
     */
    PdfDocumentModel documentModel = new PdfDocumentModel();
    
    /**
     * Assigned in the constructor; updateComponent turns it on only while a template is selected.
     */
    DropTarget dropTarget;
    /**
     * Receives the template list on every load and save, and is controlled only through start and
     * stop.
     */
    FileWatcher watchFiles = new FileWatcher();
    
    private void start() {
        // The log is cleared and Start disabled before the watcher starts, so it cannot be started
        // twice. Stop is enabled only after start returns.
        txtLog.setText("");
        btnStart.setEnabled(false);
        this.log("Start watch service " + Dates.format("yyyy-MM-dd"));
        watchFiles.start();
        btnStop.setEnabled(true);
    }
    
    private void stop() {
        // Stop is disabled before the watcher stops and Start re-enabled after. The Services.error
        // handler also calls this when an error asks for the service to stop.
        btnStop.setEnabled(false);
        this.log("Stop watch service " + Dates.format("yyyy-MM-dd"));
        watchFiles.stop();
        btnStart.setEnabled(true);
    }
    
    public void log(String str) {
        String log = logFormat(str);
        txtLog.append(log);
        // Moves the caret to the end of the text so the scroll pane follows the newest line.
        txtLog.setCaretPosition(txtLog.getText().length());
    }
    
    String logFormat(String value) {
        // Prefixes the time and an arrow and adds a newline; for example "watch" logged at
        // 14:03:07 becomes "14:03:07 -> watch\n". A value Strings.isBlank accepts is returned as
        // it is, with no time stamp.
        if(Strings.isBlank(value)) return value;
        return Dates.format("HH:mm:ss") + " -> " + value + "\n";
    }
    
    public boolean esCorte() { 
        // True only when tab 0, the action panel, is in front and tabPanel is enabled. Opening and
        // dropping files pass this value to the view to choose the processing mode.
        return tabPanel.getSelectedIndex() == 0 && tabPanel.isEnabled(); 
    }
    
/* --------------------------------------------------------------------------
 * Arrastrar y soltar
 * --------------------------------------------------------------------------
 */
    private DragAndDrop arrastrarArchivo = new DragAndDrop() {
        @Override
        public void dropFile(File file) {
            // Dropped files are processed in the background by the design view, with the mode read
            // from esCorte at the moment of the drop.
            pdDocumentView.processFileAsync(file, esCorte());
        }
    }; 
    
/* --------------------------------------------------------------------------
 * Visualizador de PDF
 * --------------------------------------------------------------------------
 */
    private PdfDocumentView pdDocumentView = new PdfDocumentView() {

        @Override
        protected void onChangeTitle(String title) {
            // A title change from the view sets the frame title and posts MainFrame.updateUI. The
            // receiver set up in registerReceivers turns that event into updateComponent.
            MainFrame.this.setTitle(title);
            // The title follows the loaded document, and so does the print menu item.
            EventManager.get("MyHandler").send("MainFrame.updateUI", null);
        }

        @Override
        public void openMenu(Point location, PdfCut cut) {
            // The cut is selected in the list first because the popup items read listViewCuts'
            // selected index. The popup is then shown at the given point, with the design view as
            // its invoker.
            listViewCuts.setSelectedValue(cut, true);
            popupMenuCuts.setInvoker(pdDocumentView);
            popupMenuCuts.setLocation(location);
            popupMenuCuts.setVisible(true);
        }

        @Override
        public void openMenu(Point location, PdfImg img) {
            // As for cuts, the image is selected in its list first so the image popup items act on
            // it.
            listViewImgs.setSelectedValue(img, true);
            popupMenuImgs.setInvoker(pdDocumentView);
            popupMenuImgs.setLocation(location);
            popupMenuImgs.setVisible(true);
        }
    };
    
    private void cerrarPdfs() {
        // Calls the static PdfDocumentModel.closeAll rather than closing only documentModel.
        PdfDocumentModel.closeAll();
    }

    public void abrirDiseno() {  
        // Index 1 is panelDiseno, the design tab.
        tabPanel.setSelectedIndex(1);
    }
    
 /*
 * --------------------------------------------------------------------------
 * Components controllers
 * --------------------------------------------------------------------------
 */
    public void cargarPlantillas() {
        // Clearing the list model also clears the list selection, so after a reload no template is
        // selected, and the document and the controls are reset as after a delete. The watcher
        // gets the new templates before the list is refilled.
        List<PdfTemplate> templates = PdfTemplate.read();
        Log.d("[MainFrame] cargarPlantillas: %d plantilla(s) le\u00edda(s)", templates.size());
        // The watcher receives the freshly read list even before the view shows it, so it works
        // from the stored templates.
        watchFiles.setTemplates(templates);
        listModelTemplates.clear();
        SwingUtil.fill(templates, listModelTemplates);
        // The document is closed, its pages cleared and an empty template installed, so the view
        // shows nothing until a template is selected again.
        documentModel.close();
        pdDocumentView.clearPages();
        documentModel.setTemplate(new PdfTemplate());
        updateComponent();
    }

    public void guardarPlantillas() {
        // Takes the list model's entries in display order, gives them to the watcher and writes
        // them. Every template edit and layer event ends here, so the stored templates follow the
        // list.
        List<PdfTemplate> templates = SwingUtil.<PdfTemplate>asList(listModelTemplates);
        Log.d("[MainFrame] guardarPlantillas: %d plantilla(s)", templates.size());
        watchFiles.setTemplates(templates);
        PdfTemplate.write(templates);
    }
    
    public PdfTemplate getTemplateSelected() {
        // Null with no selection. The cast relies on the list model holding only PdfTemplate
        // objects, which the read, import and dialog paths here supply.
        return (PdfTemplate) listViewTemplates.getSelectedValue();
    }
    
    /**
     * This method set the selected template.
     * @param template 
     */
    public void setTemplateSelected(PdfTemplate template) {
        Log.d("[MainFrame] setTemplateSelected: %s", template);
        // A template is loaded by setting it, reopening the document, clearing the old page
        // thumbnails and then rebuilding them in the background. A null template clears the view
        // and leaves the model with no template, unlike cargarPlantillas and deleteTemplate, which
        // install an empty PdfTemplate.
        if(template != null) {
            documentModel.setTemplate(template);
            documentModel.reopen();
            pdDocumentView.clearPages();
            pdDocumentView.createPageThumbnailsAsync();
        } else {
            pdDocumentView.clearPages();
            documentModel.setTemplate(null);
        }
        updateComponent();
    }
        
    /**
     * Metodo que se usa para seleccionar alguna plantilla.
     * @param index numero de la plantilla en la lista.
     */
    private void setTemplateSelectionFocus(int index) {
        Log.d("[MainFrame] setTemplateSelectionFocus: %s", index);
        // A stored index is applied only when it is in range. An index of -1, or one at or past
        // the size, such as 2 with two templates, clears the selection instead, and the document
        // is left as it was.
        if(index < listModelTemplates.getSize() && index != -1) {
            listViewTemplates.setSelectedIndex(index);
        } else {
            listViewTemplates.setSelectedIndex(-1);
        }
    }

    public void deleteTemplate(PdfTemplate template) {
        if(template == null) return;
        
        // The confirmation names the template's nombre, and nothing changes unless the answer is
        // YES.
        int opcion = JOptionPane.showConfirmDialog(this, Lang.get("desea_eliminar_a", template.nombre), Lang.get("confirmar"), JOptionPane.YES_NO_OPTION);//confirmar
        if(opcion == JOptionPane.YES_OPTION) {
            // Removing the selected element leaves no selection, so the document is closed and
            // reset to an empty template here. The remaining list is then saved, and
            // updateComponent disables edit, delete and Open File.
            listModelTemplates.removeElement(template);
            documentModel.close();
            pdDocumentView.clearPages();
            documentModel.setTemplate(new PdfTemplate());
            guardarPlantillas();
            updateComponent();
        }
    }
    
    public void editTemplate(PdfTemplate template) {
        if(template == null) return;
        
        // The dialog edits the given template. On confirmation the list repaints through updateUI
        // to show the changed text, the list is saved, and the design view redraws its border over
        // the paginaInicio to paginaFin range.
        TemplateDialog form = new TemplateDialog(this, true);
        form.setTemplateModel(template);
        if(form.showDialog(getRootPane())) {
            template = form.getTemplateModel();
            listViewTemplates.updateUI();
            guardarPlantillas();
            pdDocumentView.paintBorde(template.paginaInicio, template.paginaFin);
        }
    }
    
    public void createNewTemplate() {
        TemplateDialog form = new TemplateDialog(this, true);
        // A confirmed new template is appended and selected; the selection loads it through
        // listViewTemplatesValueChanged. The list is then saved, the controls refreshed, and the
        // design tab opened.
        if(form.showDialog(getRootPane())) {
            PdfTemplate template = form.getTemplateModel();
            listModelTemplates.addElement(template);
            listViewTemplates.setSelectedValue(template, true);
            guardarPlantillas();
            updateComponent();
            abrirDiseno();
        }
    }
    
    private void updateComponent() {
        try {
            // License state picks the menu colour and text: UI.PRO_COLOR with the pro label when
            // canTry is true, otherwise UI.FREE_COLOR with the free label, white text in both
            // cases.
            boolean canTry = LicenseManager.get().canTry();
            menuLicense.setBackground(canTry ? UI.PRO_COLOR : UI.FREE_COLOR);
            menuLicense.setForeground(Color.WHITE);
            menuLicense.setText(canTry ? Lang.get("pro_subscription") : Lang.get("free_subscription"));
            
            PdfTemplate template = getTemplateSelected();
            // isSelected gates edit, delete, the action panel, the design view, Open File and
            // dropping. isWasRead also needs an open document and gates Print. For example, a
            // selected template with no PDF loaded yet enables Open File and disables Print.
            boolean isSelected = template != null;
            boolean isWasRead = template != null && documentModel.isOpen();
            
            btnDelPlantilla.setEnabled(isSelected);
            btnEditPlantilla.setEnabled(isSelected);
            
            SwingUtil.setEnabled(panelCut, isSelected);
            SwingUtil.setEnabled(pdDocumentView, isSelected);
            pdDocumentView.updateComponent();
            
            menuItemOpenFile.setEnabled(isSelected);
            dropTarget.setActive(isSelected);
            
            menuItemToPrint.setEnabled(isWasRead);
            
            // With no cut layers in the document, the design tab is brought to the front.
            if(documentModel.cutLayers.isEmpty()) {
                abrirDiseno();
            }
        } catch(Exception e) {
            // Errors are shown in a dialog instead of reaching the event handler or receiver that
            // called this.
            SwingUtil.showError(this, e);
        }
    }
    
    public void editNode(PdfElementView node) {
        // On confirmation the model is told that this node changed, all templates are saved and
        // the view repaints. Cancelling changes nothing here.
        if(node == null) return;
        PdfElementDialog dialog = new PdfElementDialog(this, true);
        dialog.setModel(node);
        if(dialog.showDialog(getRootPane())) {
            documentModel.fireContentsChanged(node);
            guardarPlantillas();
            pdDocumentView.updateUI();
        }
    }
        
    public void editImg(PdfImg img) {
        // Unlike editNode, no explicit save or repaint follows; only the image layer list is
        // notified of the change.
        if(img == null) return;
        PdfImgDialog dialog = new PdfImgDialog(this, true);
        dialog.setModel(img);
        if(dialog.showDialog(getRootPane())) {
            documentModel.imageLayers.fireContentsChanged(img);
        }
    }
    
    /**
     * Every add, remove or change event from the document model saves the whole template list,
     * whichever interval it covers, so each layer edit is stored at once.
     */
    ListDataListener layersListener = new ListDataListener() {
        @Override
        public void intervalAdded(ListDataEvent e) {
            guardarPlantillas();
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            guardarPlantillas();
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            guardarPlantillas();
        }
    };
}
