/*
 * Periodically reconciles the license state and the free-version settings with the portal. Each
 * run does three steps in turn, each inside its own catch so an exception in one does not skip the
 * others. The first verifies a non-lifetime license and activates or deactivates it. The second
 * refreshes the free-version limits and the trial for users without an active key. The third calls
 * the portal's average endpoint once per local calendar day, and the date of that last check is
 * stored in LocalStorage under this class only after the call succeeds.
 */
package zaldetra.schedule;

import java.time.LocalDate;
import java.util.Date;
import java.util.TimerTask;

import juno.concurrent.EventManager;
import juno.http.HttpRequest;
import juno.util.Dates;

import org.json.JSONObject;

import zaldetra.api.PortalApi;
import zaldetra.config.AppConfigs;
import zaldetra.db.LocalStorage;
import zaldetra.storage.AppData;
import zaldetra.storage.AppDemo;
import zaldetra.utils.LicenseManager;
import zaldetra.utils.Log;

public class LicenseTask extends TimerTask {

    /**
     * Same "MyHandler" channel that FileWatcher sends on; syncLicenseWithServer uses it to ask the
     * main window to refresh.
     */
    private final EventManager sender = EventManager.get("MyHandler");

    @Override
    public void run() {
        try {
            checkLicenseValidity();
        } catch (Exception ex) {
            Log.e("[LicenseTask] checkLicenseValidity failed", ex);
        }

        try {
            updateFreeVersionLimits();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            performDailyAverageCheck();
        } catch (Exception ex) {
            Log.e("[LicenseTask] performDailyAverageCheck failed", ex);
        }
    }

    void performDailyAverageCheck() throws Exception {
        if (!shouldPerformDailyCheck()) {
            return;
        }

        PortalApi api = PortalApi.get();
        JSONObject result = (JSONObject) api.average().sync();
        Log.d("[LicenseTask] performDailyAverageCheck: " + result.toString(1));

        // Reached only when sync returns, so a failed call leaves the date unchanged and the check
        // is retried on the next timer run.
        updateLastCheckDate();
    }

    public static boolean shouldPerformDailyCheck() {
        LocalStorage prefs = LocalStorage.get(LicenseTask.class);
        String lastShownDate = prefs.getString("lastCheckDate", "");
        String todayDate = LocalDate.now().toString();
        // Both values are ISO yyyy-MM-dd strings in the system zone; the empty default never
        // equals one, so the first run always checks.
        return !lastShownDate.equals(todayDate);
    }

    /**
      Updates the stored date of the last check.
     */
    public static void updateLastCheckDate() {
        LocalStorage prefs = LocalStorage.get(LicenseTask.class);
        prefs.put("lastCheckDate", LocalDate.now().toString());
        prefs.apply();
    }

    private void checkLicenseValidity() throws Exception {
        Log.d("[LicenseTask] checkLicenseValidity");

        // Lifetime licenses are never re-verified here.
        if (LicenseManager.get().isLifetimeLicense()) {
            return;
        }

        syncLicenseWithServer();
    }

    private void syncLicenseWithServer() throws Exception {
        AppData appData = AppData.get();
        LicenseManager license = LicenseManager.get();
        PortalApi portalApi = PortalApi.get();

        JSONObject verify = (JSONObject) portalApi.verify(appData.license).sync();
        JSONObject message = verify.optJSONObject("message");
        boolean activate = verify.optBoolean("activate", false);
        // Activation needs all three: the activate flag, a message object, and an expireAt inside
        // it; any other reply deactivates the license.
        if (activate && message != null && message.has("expireAt")) {
            Date expireAt = Dates.toDate(message.optString("expireAt"));
            license.activate(appData.license, appData.emailCli, expireAt);
        } else {
            license.deactivate();
            Log.d("[LicenseTask] syncLicenseWithServer: license deactivated, server response=" + verify.toString(1));
        }

        // Sent after either outcome; if verify throws, neither the license nor the UI is touched.
        sender.send("MainFrame.updateUI", null);
    }

    private void updateFreeVersionLimits() throws Exception {
        if (LicenseManager.get().isActiveKey()) {
            return;
        }

        Log.d("[LicenseTask] updateFreeVersionLimits");
        try {
            // The system property overrides the default URL of the free-limits document.
            HttpRequest request = new HttpRequest("GET", System.getProperty("zaldetra.free.url", "https://portal.example/pdf-label-cut/free.json"));
            JSONObject json = (JSONObject) request.execute(JSONObject.class).data;

            // Missing keys fall back to 5 prints, 3 templates and 10 seconds before ads can be
            // hidden.
            AppConfigs.setFreeVersionPrintLimit(json.optInt("printLimit", 5));
            AppConfigs.setFreeVersionTemplateLimit(json.optInt("templatesLimit", 3));
            AppConfigs.setWaitTimeToHideAds(json.optInt("secsWaitingHideAds", 10));
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppDemo appDemo = AppDemo.get();
        if (appDemo.isTrialValid()) {
            appDemo.requestTrial();
        }
    }

    public static void main(String[] args) throws Exception {
        new LicenseTask().run();
    }
}
