/*
 * Tracks the trial period as a single JsonModel record stored through a JsonDao in a file under
 * the "pref" folder of the app data directory. get() lazily loads the first stored record, or
 * creates and saves one with the current time as startDate when none exists. requestTrial() asks
 * PortalApi for a trial end date, sets a window of 14 days ending on that date, marks the trial
 * active and saves it. isTrialValid() then checks that window against the clock.
 */
package zaldetra.storage;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import juno.concurrent.Task;
import juno.io.Paths;
import juno.util.Dates;

import org.json.JSONObject;

import zaldetra.api.PortalApi;
import zaldetra.db.JsonDB;
import zaldetra.db.JsonDao;
import zaldetra.db.JsonModel;
import zaldetra.utils.FileManager;
import zaldetra.utils.Log;

 @JsonTypeName("app_demo")
public class AppDemo extends JsonModel {

    public static final String FILE_DB = Paths.join(FileManager.appDataDir, "pref", JsonDB.getFileName(AppDemo.class));
    public static final JsonDao<AppDemo> dao = JsonDB.createDao(AppDemo.class, FILE_DB);

    /**
     * Upper bound, in whole days, for endDate minus startDate in isTrialValid(); requestTrial()
     * builds windows of exactly 14 days.
     */
    public static final int DIAS_PRUEBA = 14; // 14 days (2 weeks)

    /**
     * load() never returns null, so only the first get() call runs it and every later call returns
     * this object.
     */
    private static AppDemo instance;

    @JsonProperty("date_a")
    public long startDate;

    @JsonProperty("date_b")
    public long endDate;

    @JsonProperty("active_demo")
    public boolean isDemoActive;

    @JsonProperty("count")
    public int count;

    @Override
    public String toString() {
        return "AppDemo{" +
                "startDate=" + Dates.dateTimeFormat(startDate) +
                ", endDate=" + Dates.dateTimeFormat(endDate) +
                ", isDemoActive=" + isDemoActive +
                ", count=" + count +
                '}';
    }

    public static synchronized AppDemo get() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    /**
     * Any DAO exception, including a failed save of the new record, yields an unsaved blank record
     * with endDate 0 and isDemoActive false, for which isTrialValid() returns false.
     */
    private static AppDemo load() {
        try {
            // search current AppDemo
            AppDemo opt = dao.first();
            if (opt == null) {
                // no exists AppDemo, create new AppDemo and save it
                Calendar today = Calendar.getInstance();
                opt = new AppDemo();
                opt.startDate = today.getTimeInMillis();
                dao.save(opt);
            }
            return opt;
        } catch (Exception e) {
            return new AppDemo();
        }
    }

    /**
     * Sends today plus 14 days as the requested date but keeps the date the server answers with.
     * When the server returns day D, startDate becomes D minus 14 days at the same time of day.
     */
    public void requestTrial() throws Exception {
        Calendar today = Calendar.getInstance();
        today.add(Calendar.DATE, 14);
        long expectedMillis = today.getTimeInMillis();
        PortalApi rest = PortalApi.get();
        Task<JSONObject> async = rest.getDemo(new Date(expectedMillis));

        // Blocks the calling thread until the portal answers.
        JSONObject result = async.sync();
        if ("error".equals(result.optString("status"))) {
            // On an "error" status no field is changed and nothing is saved.
            throw new Exception(result.optString("message"));
        } else {
            JSONObject message = result.getJSONObject("message");
            // The pattern needs milliseconds and a zone offset; any other shape makes parseDate
            // fail or return null.
            Date fecha = Dates.parseDate(message.getString("date"), "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

            // set trial validity: 2 weeks
            Calendar fecha_f = Calendar.getInstance();
            fecha_f.setTime(fecha);
            fecha_f.add(Calendar.DATE, -14);

            endDate = fecha.getTime();
            startDate = fecha_f.getTimeInMillis();
            isDemoActive = true;

            dao.save(this);
        }
    }

    /**
     * Checks, in order, that the trial is active, that it has started, that the window length is
     * valid, and that it has not expired.
     */
    public boolean isTrialValid() {
        if (!isDemoActive) return false;
        if (endDate == 0) {
            Log.d("[AppDemo] isTrialValid: trial not activated yet");
            return false;
        }

        Calendar today = Calendar.getInstance();
        long hoy_r = today.getTimeInMillis();

        long d = endDate - startDate;
        // convert truncates toward zero, so a window of 14 days and 23 hours counts as 14 and
        // passes, while a window of 15 days fails.
        long rs = TimeUnit.DAYS.convert(d, TimeUnit.MILLISECONDS);
        if (rs > DIAS_PRUEBA) {
            // error: detectada la alteración en las fechas de inicio y fin del periodo de prueba
            Log.w("[AppDemo] isTrialValid: detected altered start/end dates");
            return false;
        }
        // The trial expires exactly at endDate; AppData.vigente() still accepts a time equal to
        // its endDate.
        if (hoy_r >= endDate) {
            Log.d("[AppDemo] isTrialValid: trial period expired");
            return false;
        }

        return true;
    }
}
