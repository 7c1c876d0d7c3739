/*
 * Drives the shared MainFrame through its menus, window listeners and dialogs. Each test checks
 * what reaches the app-data file, the cache folder or the browser log, or the enabled state of
 * controls. Swing work runs on the event thread through onEdt, while the test thread waits for
 * windows with showing and for opened addresses with assertOpened.
 */
package zaldetra.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zaldetra.app.ads.AdvertisingDialog;
import zaldetra.app.store.Store;
import zaldetra.app.store.StoreDialog;
import zaldetra.app.template.PdfTemplate;
import zaldetra.config.AppConfigs;
import zaldetra.lang.Lang;
import zaldetra.utils.FileManager;

/** MainFrame is a singleton: every test that needs it lives here, with debug mode set before it is made. */
class MainFrameTest {

    /**
     * Made once in createFrame and shared by every test, so each test must put back what it
     * changes.
     */
    static MainFrame frame;

    @BeforeAll
    static void createFrame() throws Exception {
        System.setProperty("zaldetra.debug", "true");
        frame = onEdt(MainFrame::getInstance);
    }

    @AfterAll
    static void clearDebug() {
        // Log.isDebug reads the property on each call, so clearing it stops debug output for later
        // tests in the same JVM.
        System.clearProperty("zaldetra.debug");
    }

    /**
     * Runs c on the event thread and blocks the test thread for up to 10 s. An exception or failed
     * assertion inside c comes back wrapped in an ExecutionException, and a slower task gives a
     * TimeoutException.
     */
    static <T> T onEdt(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        EventQueue.invokeLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Searches depth first, testing a parent before its children, and returns the first match or
     * null. A caller that uses the result directly fails with a NullPointerException when nothing
     * matches.
     */
    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Component c, Class<T> type, Predicate<T> p) {
        if (type.isInstance(c) && p.test((T) c)) return (T) c;
        // A JMenu keeps its items in its popup rather than among its components, so
        // getMenuComponents is needed to search menus.
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
                : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component child : children) {
            T found = find(child, type, p);
            if (found != null) return found;
        }
        return null;
    }

    static <T extends Window> T showing(Class<T> type, Predicate<T> p) throws Exception {
        // Polls every window 200 times, 50 ms apart, so it waits about ten seconds before failing.
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing() && p.test(type.cast(w))) return type.cast(w);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    static Path browserLog() throws Exception {
        // BROWSER_LOG must name the file where each opened address is expected as one line. The
        // file is deleted so that only this test's openings are read.
        Path log = Path.of(System.getenv("BROWSER_LOG"));
        Files.deleteIfExists(log);
        return log;
    }

    static void assertOpened(Path log, String url) throws Exception {
        // Waits up to about ten seconds for the file to appear. It must then hold exactly the one
        // address, so a second opening or a missing file fails the test.
        for (int i = 0; i < 100 && !Files.exists(log); i++) Thread.sleep(100);
        assertEquals(List.of(url), Files.readAllLines(log));
    }

    @Test
    void debugModeShowsTheZplViewerItem() {
        assertTrue(find(frame.getJMenuBar(), JMenuItem.class, m -> Lang.get("MainFrame.menuZplViewer.text").equals(m.getText())).isVisible());
    }

    @Test
    void tutorialOpensTheHelpPageInTheBrowser() throws Exception {
        Path log = browserLog();
        JMenuItem tutorial = find(frame.getJMenuBar(), JMenuItem.class, m -> Lang.get("MainFrame.menuItemTutorial.text").equals(m.getText()));
        onEdt(() -> { tutorial.doClick(); return null; });
        assertOpened(log, "https://help.example/category/pdf-label-cut/");
    }

    @Test
    void closingSavesActionAndTemplateAndEmptiesTheCache() throws Exception {
        List<PdfTemplate> saved = PdfTemplate.read();
        // With two templates, index 1 can be selected, so a templateIndex of 1 in the file can
        // only come from that selection.
        PdfTemplate.write(List.of(new PdfTemplate(), new PdfTemplate()));
        FileManager.file(AppConfigs.CACHE_DIRECTORY_PATH, "old.pdf").createNewFile();
        File prefs = new File(FileManager.appDataDir, "data/prefe.json");
        try {
            onEdt(() -> {
                frame.cargarPlantillas();
                find(frame, JList.class, l -> l.getModel().getSize() == 2 && l.getModel().getElementAt(0) instanceof PdfTemplate).setSelectedIndex(1);
                frame.rbtnImprimir.setSelected(true);
                // Deleted after the selections, so the file read below can only come from the
                // closing handlers.
                prefs.delete();
                // Each listener's windowClosing is called directly on the event thread, instead of
                // posting a closing event to the queue.
                for (WindowListener l : frame.getWindowListeners()) l.windowClosing(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                return null;
            });
            JsonNode json = new ObjectMapper().readTree(prefs);
            assertEquals("PRINT", json.path("action").asText());
            assertEquals(1, json.path("templateIndex").asInt());
            assertEquals(0, new File(AppConfigs.CACHE_DIRECTORY_PATH).list().length);
        } finally {
            // Puts the export choice back so the later tests start from it.
            onEdt(() -> { frame.rbtnExportar.setSelected(true); return null; });
            PdfTemplate.write(saved);
        }
    }

    /** Importing reloads the templates: the selection clears, and so do the selected template's controls. */
    @Test
    void reloadingTheTemplatesLeavesNoTemplateToOpenAFileFor() throws Exception {
        List<PdfTemplate> saved = PdfTemplate.read();
        PdfTemplate.write(List.of(new PdfTemplate()));
        JMenuItem open = find(frame.getJMenuBar(), JMenuItem.class, m -> Lang.get("MainFrame.menuItemOpenFile.text").equals(m.getText()));
        try {
            assertFalse(onEdt(() -> {
                frame.cargarPlantillas();
                find(frame, JList.class, l -> l.getModel().getSize() == 1 && l.getModel().getElementAt(0) instanceof PdfTemplate).setSelectedIndex(0);
                assertTrue(open.isEnabled());
                frame.cargarPlantillas();
                return open.isEnabled();
            }));
        } finally {
            PdfTemplate.write(saved);
        }
    }

    /** Buy consumables: the portal call stops at the login and its error is shown; a store added to the list as the success callback does opens on a click at its link. */
    @Test
    void aClickOnAStoreLinkOpensItInTheBrowser() throws Exception {
        Path log = browserLog();
        JMenu buy = find(frame.getJMenuBar(), JMenu.class, m -> Lang.get("MainFrame.menuBuyConsumable.text").equals(m.getText()));
        // The press at (2,2) lands inside the menu's bounds. Posting it with invokeLater keeps the
        // test thread free to wait for the error dialog that follows.
        EventQueue.invokeLater(() -> buy.dispatchEvent(new MouseEvent(buy, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1)));
        // The error dialog is recognised as the one owned by a StoreDialog, and that owner then
        // gives the store dialog itself.
        JDialog error = showing(JDialog.class, d -> d.getOwner() instanceof StoreDialog);
        StoreDialog dialog = (StoreDialog) error.getOwner();
        // The opened address is expected to be the base followed by the link, as assertOpened
        // checks below.
        Store store = new Store(new JSONObject().put("name", "Shop").put("link", "shop/1"), "http://127.0.0.1/");
        JList<Store> list = onEdt(() -> {
            // The shown error must mention credentials before the store list is used.
            assertTrue(find(error, JOptionPane.class, p -> true).getMessage().toString().contains("credentials"));
            error.dispose();
            JList<Store> l = find(dialog, JList.class, it -> true);
            ((DefaultListModel<Store>) l.getModel()).addElement(store);
            return l;
        });
        // A later turn of the event queue, after the list has painted the cell, as a user's click would.
        onEdt(() -> {
            // The renderer component still carries the layout from painting row 0, which is why
            // this runs in a later turn. The label's x and y are relative to the cell.
            Container cell = (Container) list.getCellRenderer().getListCellRendererComponent(list, store, 0, false, false);
            JLabel link = find(cell, JLabel.class, l -> l.getText().contains(store.link));
            Rectangle bounds = list.getCellBounds(0, 0);
            // The point is 2 px inside the label's left edge and at its vertical middle. It is
            // shifted down by the row's top so that it is in list coordinates.
            int x = link.getX() + 2, y = bounds.y + link.getY() + link.getHeight() / 2;
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            dialog.dispose();
            return null;
        });
        assertOpened(log, "http://127.0.0.1/shop/1");
    }

    /** The handler App.createUI gives PdfManager: the dialog lets go only after the wait. */
    @Test
    void advertisingWaitsBeforeItCanBeClosedAndContinueGoesOn() throws Exception {
        // The wait is shortened so the buttons unlock within the 1.5 s sleep below, and finally
        // sets it back to 10.
        AppConfigs.setWaitTimeToHideAds(1);
        try {
            CompletableFuture<Boolean> result = new CompletableFuture<>();
            // showDialog runs from invokeLater so the test thread stays free while the dialog is
            // shown, and its return value completes result.
            EventQueue.invokeLater(() -> result.complete(new AdvertisingDialog(frame, true).showDialog(frame)));
            AdvertisingDialog dialog = showing(AdvertisingDialog.class, d -> true);
            JButton cancel = find(dialog, JButton.class, b -> b.getText().equals("Cancel"));
            JButton go = find(dialog, JButton.class, b -> b.getText().startsWith("Continue"));
            assertFalse(onEdt(() -> cancel.isEnabled() || go.isEnabled()));
            Thread.sleep(1500);
            assertTrue(onEdt(() -> cancel.isEnabled() && go.isEnabled()));
            onEdt(() -> { go.doClick(); return null; });
            assertTrue(result.get(5, TimeUnit.SECONDS));
        } finally {
            AppConfigs.setWaitTimeToHideAds(10);
        }
    }
}
