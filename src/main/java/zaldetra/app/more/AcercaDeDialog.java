/*
 * Shows the version, the device id and the license state, and activates or removes the license
 * through PortalApi. refresh works out the label text from LicenseManager, AppDemo and AppData,
 * and also ends the busy state by restoring the cursor and buttons. activate and remove call
 * setBusy, send the request asynchronously, and change the stored license through LicenseManager
 * only when the answer is accepted. Every path, whether success, a rejected answer or a failed
 * request, ends in refresh, and each failure also shows an error.
 */
package zaldetra.app.more;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;

import juno.util.Dates;
import juno.util.Strings;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

import zaldetra.api.PortalApi;
import zaldetra.app.MainFrame;
import zaldetra.storage.AppData;
import zaldetra.storage.AppDemo;
import zaldetra.utils.LicenseManager;
import zaldetra.utils.SwingUtil;

/**
 * Acerca de: versión, dispositivo y estado de la licencia; activa o quita la licencia a través del
 * portal, y solo con su respuesta cambia el estado guardado.
 */
public class AcercaDeDialog extends JDialog {

    /** La versión instalada, la misma que comparan UpdateChecker y UpdateManager. */
    public static final String VERSION = "3.2.3";

    private final JLabel lblState = new JLabel();
    private final JLabel lblEndDate = new JLabel();
    private final JTextField txtLicense = new JTextField();
    private final JTextField txtEmail = new JTextField();
    private final JButton btnActivate = new JButton("Activate");
    private final JButton btnRemove = new JButton("Remove");

    public AcercaDeDialog(MainFrame parent, boolean modal) {
        super(parent, modal);
        setTitle("About");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // The device id is shown in a read-only text field so it can be selected and copied.
        JTextField txtDevice = new JTextField(AppData.get().deviceId);
        txtDevice.setEditable(false);
        JButton btnClose = new JButton("Close");

        JPanel content = new JPanel(new MigLayout("wrap 2, insets 16", "[right][grow, fill, 280]"));
        content.add(new JLabel("Version:"));
        content.add(new JLabel(VERSION));
        content.add(new JLabel("Device:"));
        content.add(txtDevice);
        content.add(new JLabel("License:"));
        content.add(lblState);
        content.add(new JLabel("Valid until:"));
        content.add(lblEndDate);
        content.add(new JLabel("License key:"));
        content.add(txtLicense);
        content.add(new JLabel("E-mail:"));
        content.add(txtEmail);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnRemove);
        buttons.add(btnActivate);
        buttons.add(btnClose);
        content.add(buttons, "span 2, growx");
        setContentPane(content);

        // The fields start with the stored license and e-mail.
        txtLicense.setText(AppData.get().license);
        txtEmail.setText(AppData.get().emailCli);
        btnActivate.addActionListener(e -> activate());
        btnRemove.addActionListener(e -> remove());
        btnClose.addActionListener(e -> dispose());
        // refresh fills the labels before pack, so the dialog is sized for their text.
        refresh();
        pack();
    }

    public void showDialog(JRootPane parent) {
        setLocationRelativeTo(parent);
        setVisible(true);
    }

    private void refresh() {
        // The cursor is reset here because refresh is also how the busy state ends after a
        // request.
        setCursor(Cursor.getDefaultCursor());
        AppData appData = AppData.get();
        LicenseManager manager = LicenseManager.get();
        AppDemo demo = AppDemo.get();
        boolean hasLicense = !Strings.isEmpty(appData.license);
        // The stored end date is used unless a valid trial replaces it with the trial's end date.
        long endDate = appData.endDate;
        if (manager.isActiveKey()) {
            lblState.setText("Active (PRO)");
        } else if (demo.isTrialValid()) {
            lblState.setText("Trial (PRO)");
            endDate = demo.endDate;
        } else {
            lblState.setText(hasLicense ? "Expired (FREE)" : "No license (FREE)");
        }
        // A lifetime license shows "Lifetime" whatever the date is. An end date of 0 shows "-",
        // and any other millisecond value shows as day/month/year.
        lblEndDate.setText(manager.isLifetimeLicense() ? "Lifetime" : endDate == 0 ? "-" : Dates.format("dd/MM/yyyy", new Date(endDate)));
        btnActivate.setEnabled(true);
        // Remove needs a non-empty stored license, because remove sends that stored value, not the
        // text field.
        btnRemove.setEnabled(hasLicense);
    }

    private void setBusy() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        btnActivate.setEnabled(false);
        btnRemove.setEnabled(false);
    }

    private void activate() {
        // The trimmed values are captured here, and the same ones are later stored on success,
        // even if the fields are edited while the request runs.
        String license = txtLicense.getText().trim();
        String email = txtEmail.getText().trim();
        setBusy();
        PortalApi.get().activate(license, email).async(result -> {
            try {
                // expireAt throws on any answer that does not grant a license. The catch then
                // refreshes and shows the error without storing anything.
                LicenseManager.get().activate(license, email, expireAt(result));
                refresh();
            } catch (Exception e) {
                refresh();
                SwingUtil.showError(this, e);
            }
        }, error -> {
            refresh();
            SwingUtil.showError(this, error);
        });
    }

    private void remove() {
        setBusy();
        PortalApi.get().deactivate(AppData.get().license).async(result -> {
            try {
                // An answer with status "error" is turned into an exception carrying its message,
                // so LicenseManager.deactivate is skipped and the local license stays.
                if ("error".equals(result.optString("status"))) {
                    throw new Exception(result.optString("message"));
                }
                LicenseManager.get().deactivate();
                refresh();
            } catch (Exception e) {
                refresh();
                SwingUtil.showError(this, e);
            }
        }, error -> {
            refresh();
            SwingUtil.showError(this, error);
        });
    }

    /**
     * Fin de la licencia según la respuesta de activación (null: de por vida). Como en
     * LicenseTask, solo un mensaje con expireAt activa; cualquier otra respuesta es un error.
     */
    private static Date expireAt(JSONObject result) throws Exception {
        // optJSONObject gives null when "message" is missing or is not an object, for example when
        // it is an error string, and that counts as a refusal.
        JSONObject message = result.optJSONObject("message");
        if ("error".equals(result.optString("status")) || message == null || !message.has("expireAt")) {
            throw new Exception(result.optString("message", "The license could not be activated"));
        }
        String expireAt = message.optString("expireAt");
        // An empty expireAt means a lifetime license and returns null; any other value is parsed
        // by Dates.toDate.
        return expireAt.isEmpty() ? null : Dates.toDate(expireAt);
    }
}
