/*
 * Keeps a local copy of location-based advertising in step with the server for users without an
 * active license key. Each run fetches the ad list and writes it to current-ads.json. It then
 * rebuilds the Advertising rows and the banner files when no cache-ads.json exists, or when
 * FileManager.compareByByte on the two files returns anything other than -1, and finishes by
 * copying current-ads.json over cache-ads.json. Banners are downloaded only when their name
 * resolves inside the banners folder. Each new row keeps the shown flag of an old row with the
 * same banner name.
 */
package zaldetra.schedule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import juno.http.HttpRequest;
import juno.http.convert.generic.FileResponseBodyConverter;
import juno.io.Files;
import juno.io.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

import zaldetra.api.PortalApi;
import zaldetra.app.ads.Advertising;
import zaldetra.config.AppConfigs;
import zaldetra.utils.FileManager;
import zaldetra.utils.LicenseManager;
import zaldetra.utils.Log;

public class AdvertisingTask extends TimerTask {

    private static final String ADS_DIR = Paths.join(AppConfigs.ADVERTISING_DIRECTORY_PATH);
    private static final String BANNER_DIR = Paths.join(ADS_DIR, "banners");
    /**
     * Rewritten on every run whose fetch succeeds, before it is compared with the cache.
     */
    private static final String CURRENT_ADS = Paths.join(ADS_DIR, "current-ads.json");
    /**
     * Holds the response that the database rows and banner files were last rebuilt from; it is
     * written only at the end of a rebuild.
     */
    private static final String CACHE_ADS = Paths.join(ADS_DIR, "cache-ads.json");

    @Override
    public void run() {
        try {
            // Licensed users get no ads, so the task does nothing for them; any failure below is
            // printed and the next timer run tries again.
            if (LicenseManager.get().isActiveKey()) {
                return;
            }
            validateAndSyncAdvertisingCache();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void validateAndSyncAdvertisingCache() throws Exception {
        Log.d("[AdvertisingTask] validateAndSyncAdvertisingCache");

        File cacheFile = FileManager.file(CACHE_ADS);
        // A fetch that throws ends the run before current-ads.json is touched.
        JSONObject currentAds = fetchAdvertisingBasedOnLocation();
        File currentAdsFile = FileManager.file(CURRENT_ADS);

        Files.write(currentAdsFile, currentAds.toString(1), false, "UTF-8");

        if (!cacheFile.exists()) {
            updateAdvertisingCache(currentAds, currentAdsFile);
            return;
        }

        if (FileManager.compareByByte(currentAdsFile, cacheFile) != -1) {
            updateAdvertisingCache(currentAds, currentAdsFile);
        }
    }

    /**
      Fetch the advertising based on the user's location from the server.
      Throws an exception if the server returns an error.
     */
    public JSONObject fetchAdvertisingBasedOnLocation() throws Exception {
        Log.d("[AdvertisingTask] fetchAdvertisingBasedOnLocation");

        PortalApi api = PortalApi.get();
        JSONObject result = api.advertisedByLocation().sync();
        // A response without a "status" field, or with any other value there, is returned as it
        // is.
        if ("error".equals(result.optString("status"))) {
            throw new Exception(result.optString("message"));
        }
        return result;
    }

    private void updateAdvertisingCache(JSONObject currentAds, File currentAdsFile) throws Exception {
        Log.d("[AdvertisingTask] updateAdvertisingCache");

        // Read before deleteAll so the shown flags can be carried over to the rebuilt rows by
        // banner name.
        List<Advertising> oldRecords = Advertising.dao.all();

        Advertising.dao.deleteAll();
        clearBanners();

        List<Advertising> newRecords = new ArrayList<>();
        // Expects an array of entries under "message" and the banner base URL under "url"; entries
        // that are not objects or that lack Markpayment.Freemium are skipped.
        JSONArray message = currentAds.optJSONArray("message");
        String baseUrl = currentAds.optString("url");

        for (int i = 0; i < message.length(); i++) {
            JSONObject ads = message.optJSONObject(i);
            if (ads == null) {
                continue;
            }
            JSONObject markpayment = ads.optJSONObject("Markpayment");
            if (markpayment == null) {
                continue;
            }

            JSONObject freemium = markpayment.optJSONObject("Freemium");
            if (freemium == null) {
                continue;
            }
            // getJSONArray and getString throw when a key or index is missing, which ends the
            // rebuild; banner j is paired with link j, so "link" needs at least as many items as
            // "banners".
            JSONArray links = freemium.getJSONArray("link");
            JSONArray banners = freemium.getJSONArray("banners");

            for (int j = 0; j < banners.length(); j++) {
                Advertising advertising = new Advertising();
                advertising.pageUrl = links.getString(j);
                advertising.email = freemium.optString("email");
                advertising.phone = freemium.optString("phone");
                advertising.whatsapp = freemium.optString("whatsapp");
                advertising.bannerName = banners.optString(j);
                advertising.wasShown = Advertising.wasShown(advertising.bannerName, oldRecords);

                File banner = dowloadBanner(baseUrl, advertising.bannerName);
                // A name rejected by isInsideBannerDir still yields a row, only without a
                // bannerPath.
                if (banner != null) {
                    advertising.bannerPath = banner.toString();
                }

                newRecords.add(advertising);
            }
        }

        Advertising.dao.save(newRecords);

        File cacheFile = FileManager.file(CACHE_ADS);
        // Done last, so a rebuild that throws leaves the cache file as it was and the next run
        // compares against it again.
        Files.copy(currentAdsFile, cacheFile);
    }

    static void clearBanners() {
        File dir = FileManager.dir(BANNER_DIR);
        FileManager.delete(dir.listFiles());
    }

    /**
     * Requests baseUrl + name with no separator added, so any separator must already be on the
     * base URL; the converter stores the body in the banner folder under the same name, and the
     * returned data is that file.
     */
    static File dowloadBanner(String baseUrl, String name) throws Exception {
        Log.d("[AdvertisingTask] dowloadBanner: url=%s name=%s", baseUrl, name);
        if (!isInsideBannerDir(name)) {
            return null;
        }
        HttpRequest request = new HttpRequest("GET", baseUrl + name);
        FileResponseBodyConverter convert = new FileResponseBodyConverter()
                .setDir(BANNER_DIR)
                .setName(name);
        return request.execute(convert).data;
    }

    private static boolean isInsideBannerDir(String name) throws IOException {
        if (name == null || name.isEmpty()) {
            return false;
        }
        File base = new File(BANNER_DIR).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        // Compares canonical paths: "a.png" gives banners/a.png and passes, "../x.png" resolves to
        // the ads folder and fails, and "." resolves to the folder itself and is rejected by the
        // equality check.
        return !target.equals(base) && target.toPath().startsWith(base.toPath());
    }

    /**
     * Runs the task once on the calling thread, outside the timer.
     */
    public static void main(String[] args) throws Exception {
        new AdvertisingTask().run();
    }
}
