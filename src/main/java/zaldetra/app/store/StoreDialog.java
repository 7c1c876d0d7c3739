/*
 * Swing dialog that lists stores fetched from the portal and forwards clicks inside a row to that
 * row's renderer. The list is loaded asynchronously each time the window opens: it is cleared,
 * then filled with Store objects built from the response. A press is turned into a cell index, and
 * the renderer component for that cell is rebuilt. The point is translated into the cell's
 * coordinates to find the child component hit, which is handed to StoreListCell.mousePressed.
 */
package zaldetra.app.store;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import zaldetra.api.PortalApi;
import zaldetra.utils.SwingUtil;

public class StoreDialog extends JDialog {
	private boolean resultOk;
    private DefaultListModel listModel = new DefaultListModel<>();
	private JButton btnClose;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JScrollPane jScrollPane1;
    private JList listView;

	public StoreDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		// listViewMousePressed casts the renderer to StoreListCell, so a different renderer here
		// would make clicks throw.
		listView.setCellRenderer(new StoreListCell());
		listView.setModel(listModel);
	}

	/**
	 * setVisible blocks only when the dialog is modal. In that case resultOk is read after the
	 * dialog closes; otherwise it is returned at once as false.
	 */
	public boolean showDialog(Component component) {
		resultOk = false;
		setLocationRelativeTo(component);
        setVisible(true);
		return resultOk;
    }

	private void initComponents() {
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        listView = new JList<>();
        jPanel2 = new JPanel();
        btnClose = new JButton();
        jPanel3 = new JPanel();
        jPanel4 = new JPanel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        var bundle = ResourceBundle.getBundle("zaldetra/lang/string");
        setTitle(bundle.getString("StoreDialog.title"));
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent evt) {
                formWindowOpened(evt);
            }
        });
        // A CardLayout with the single card "card2" makes that panel fill the whole content pane.
        getContentPane().setLayout(new CardLayout());

        jPanel1.setLayout(new BorderLayout());

        listView.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                listViewMousePressed(evt);
            }
        });
        jScrollPane1.setViewportView(listView);

        jPanel1.add(jScrollPane1, BorderLayout.CENTER);

        jPanel2.setLayout(new FlowLayout(FlowLayout.RIGHT));

        btnClose.setText(bundle.getString("StoreDialog.btnClose.text")); // NOI18N
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        jPanel2.add(btnClose);

        jPanel1.add(jPanel2, BorderLayout.PAGE_END);

        jPanel1.add(jPanel3, BorderLayout.LINE_START);

        jPanel1.add(jPanel4, BorderLayout.LINE_END);

        getContentPane().add(jPanel1, "card2");

        // The 0,0 position is replaced by setLocationRelativeTo when showDialog runs.
        setBounds(0, 0, 908, 684);
    }

	private void btnCloseActionPerformed(ActionEvent evt) {
		dispose();
	}

	private void formWindowOpened(WindowEvent evt) {
		updateList();
	}

	private void listViewMousePressed(MouseEvent evt) {
		var listCell = (StoreListCell) listView.getCellRenderer();

		var p = evt.getPoint();
		int index = listView.locationToIndex(p);
		// no item under the pointer (e.g. empty list)
		if (index < 0) {
			return;
		}
		Store store = (Store) listModel.getElementAt(index);

		// get the component
		var container = (Container) listCell.getListCellRendererComponent(listView, store, index, true, true);
		var rectangle = listView.getCellBounds(index, index);
		// Only y is shifted by the cell's top. For example, a press at y 135 in a cell starting at
		// y 120 is searched at y 15.
		p.y -= rectangle.y;
		Component component = SwingUtil.findComponentByPoint(container, p, true);

		listCell.mousePressed(index, store, component);
	}

	/**
	 * Builds a debug description of a component's class and bounds, or returns null for null.
	 */
	public static String format(Component c) {
		if(c == null) {
			return null;
		}
		return c.getClass().getCanonicalName() + "(x:"+c.getX()+" y:"+c.getY()+" w:"+c.getWidth()+" h:"+c.getHeight()+")";
	}

	private void updateList() {
		showProgress(true);

		// The list is emptied before the request, so it stays empty while loading and after a
		// failure.
		listModel.clear();
		PortalApi portalApi = PortalApi.get();
		portalApi.stores().async(result -> {
			String url = result.getString("url");
			JSONArray message = result.getJSONArray("message");

			for(int i = 0; i < message.length(); i++) {
				JSONObject it = message.getJSONObject(i);
				// Every element of the response's message array becomes a Store that shares the
				// response's top-level url.
				listModel.addElement(new Store(it, url));
			}

			showProgress(false);
		}, error -> {
			showProgress(false);
			SwingUtil.showError(this, error);
		});
	}

	/**
	 * Progress is shown only as the wait cursor over this dialog.
	 */
	public void showProgress(boolean b) {
        if (b) {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
        } else {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

}
