package zaldetra.api;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import juno.concurrent.AsyncTask;
import juno.concurrent.Task;
import juno.content.MemoryDataStorage;
import juno.http.FormBody;
import juno.http.HttpClient;
import juno.http.HttpRequest;
import juno.http.RequestBody;
import juno.http.auth.JwtTokenProvider;
import juno.http.auth.TokenAuthorization;
import juno.http.auth.TokenProvider;
import juno.http.cache.CacheInterceptor;
import juno.util.Dates;

import org.apache.commons.lang3.SystemUtils;
import org.json.JSONObject;

import zaldetra.storage.AppData;
import zaldetra.utils.FileManager;
import zaldetra.utils.LicenseManager;
import zaldetra.utils.SysInfo;

/**
 * Cliente HTTP para {@link PortalApi}
 */
public class PortalApi implements JwtTokenProvider.OnTokenRefresh
{

   private static final PortalApi INSTANCE = new PortalApi();

   final HttpClient client;


   private PortalApi()
   {
      MemoryDataStorage storage = new MemoryDataStorage();
      // The token is kept only in memory, so it is fetched again on every run.
      JwtTokenProvider tokenProvider = new JwtTokenProvider(storage, this);

      this.client = new HttpClient()
         .setAuthorization(new TokenAuthorization("Bearer ", tokenProvider))
         .setThrowOnHttpError(false)
         .setDebug(false);
   }

   public static PortalApi get()
   {
      return INSTANCE;
   }

   public static String baseUrl(String path)
   {
      String server = "https://portal.service.example/";
      return server + path;
   }

   @Override
   public void onTokenRefresh(TokenProvider provider) throws Exception
   {
      Credentials credentials = Credentials.PORTAL;

      FormBody body = new FormBody()
         .add("email", credentials.getEmail())
         .add("password", credentials.getPassword());

      HttpRequest request = new HttpRequest("POST", baseUrl("auth/login"), body);
      JSONObject response = request.execute(JSONObject.class).data;
      // The portal login returns its token under "token", while the payments login uses
      // "access_token".
      provider.setAccessToken(response.optString("token"));
   }

   /**
    * Acción de activar la licencia.
    *
    * @param license código de la licencia
    * @param email   correo
    * @return una tarea asíncrona
    */
   public Task<JSONObject> activate(
      String license,
      String email,
      String country,
      String countryIso,
      String region,
      String regionIso
   )
   {
      // license and email are trimmed and must not be null; the location fields are sent exactly
      // as given.
      JSONObject data = new JSONObject();
      data.put("license", license.trim());
      data.put("email", email.trim());
      // Product 3 is also sent by verify, getDemo and average (as productId), so keep all of them
      // in step.
      data.put("product", 3); // app
      data.put("os_name", SystemUtils.OS_NAME);
      data.put("device_id", AppData.get().deviceId);
      data.put("device", SysInfo.get().deviceName());
      data.put("country", country);
      data.put("countryIso", countryIso);
      data.put("region", region);
      data.put("regionIso", regionIso);

      RequestBody reqBody = RequestBody.create("application/json", data.toString());

      HttpRequest request = new HttpRequest(
         "POST",
         baseUrl("licenses/activate"),
         reqBody
      );

      return client.newDataTask(request, JSONObject.class);
   }

   public Task<JSONObject> activate(String license, String email)
   {
      // The location lookup and the activation run one after the other in a single background
      // task. getString throws if any location field is absent, which fails the activation.
      return new AsyncTask<>(() -> {
         JSONObject ipLocation = ipLocation().sync();
         String country = ipLocation.getString("country");
         String countryIso = ipLocation.getString("countryIso");
         String region = ipLocation.getString("region");
         String regionIso = ipLocation.getString("regionIso");
         return activate(license, email, country, countryIso, region, regionIso).sync();
      });
   }

   /**
    * Acción de quitar la licencia del dispositivo.
    *
    * @param license código de la licencia
    * @return una tarea asíncrona
    */
   public Task<JSONObject> deactivate(String license)
   {
      JSONObject data = new JSONObject();
      data.put("license", license.trim());

      RequestBody reqBody = RequestBody.create("application/json", data.toString());

      HttpRequest request = new HttpRequest(
         "POST",
         baseUrl("licenses/deactivate"),
         reqBody
      );

      return client.newDataTask(request, JSONObject.class);
   }

   /**
    * Verifica si el dispositivo con un producto está asociado a una licencia.
    *
    * @param license código de la licencia
    * @return JSONObject
    */
   public Task<JSONObject> verify(String license)
   {
      JSONObject data = new JSONObject();
      data.put("device_id", AppData.get().deviceId);
      data.put("product", 3);
      // Here the license is sent without trimming, unlike activate and deactivate.
      data.put("license", license);

      RequestBody reqBody = RequestBody.create("application/json", data.toString());

      HttpRequest request = new HttpRequest(
         "POST",
         baseUrl("licenses/verify"),
         reqBody
      );

      return client.newDataTask(request, JSONObject.class);
   }

   public Task<JSONObject> getDemo(Date fechaVigencia)
   {
      JSONObject data = new JSONObject();
      data.put("device_id", AppData.get().deviceId);
      data.put("product", 3);
      // The date is sent in the local time zone in the pattern yyyy-MM-dd HH:mm:ss.
      data.put("date", Dates.format("yyyy-MM-dd HH:mm:ss", fechaVigencia));

      RequestBody reqBody = RequestBody.create("application/json", data.toString());

      HttpRequest request = new HttpRequest(
         "POST",
         baseUrl("licenses/demo"),
         reqBody
      );

      return client.newDataTask(request, JSONObject.class);
   }

   public Task<JSONObject> average()
   {
      return new AsyncTask<>(() -> {

         JSONObject ipLocation = ipLocation().sync();
         // Unlike activate, this call tolerates missing location fields and sends "not found" in
         // their place.
         String country = ipLocation.optString("country", "not found");
         String countryIso = ipLocation.optString("countryIso", "not found");
         String region = ipLocation.optString("region", "not found");
         String regionIso = ipLocation.optString("regionIso", "not found");

         AppData appData = AppData.get();

         JSONObject data = new JSONObject();
         data.put("os", getOsName());
         data.put("isPro", LicenseManager.get().isActiveKey());
         data.put("device_id", appData.deviceId);
         data.put("device", SysInfo.get().deviceName());
         data.put("productId", 3); // app
         // emailCli must not be null because it is trimmed.
         data.put("email", appData.emailCli.trim());
         data.put("country", country);
         data.put("countryIso", countryIso);
         data.put("state", region);
         data.put("stateIso", regionIso);

         RequestBody reqBody = RequestBody.create("application/json", data.toString());

         HttpRequest request = new HttpRequest("POST", baseUrl("api/average"), reqBody);

         // It runs synchronously on the task's own thread; unlike the data-task calls, it does not
         // wrap the request in a second task.
         return client.execute(request, JSONObject.class).data;
      });
   }

   /**
    * Any OS that is not Windows, Mac or Linux is reported as "other".
    */
   private static String getOsName()
   {
      if (SystemUtils.IS_OS_WINDOWS) return "windows";
      if (SystemUtils.IS_OS_MAC) return "mac os";
      if (SystemUtils.IS_OS_LINUX) return "linux";
      return "other";
   }

   /**
    * Obtiene los enlaces de anuncios publicitarios.
    *
    * @return una tarea asíncrona
    */
   private Task<JSONObject> advertisedByLocation(String countryIso, String regionIso)
   {
      JSONObject data = new JSONObject();
      data.put("countryIso", countryIso);
      data.put("regionIso", regionIso);

      RequestBody reqBody = RequestBody.create("application/json", data.toString());

      HttpRequest request = new HttpRequest("POST", baseUrl("marketings/banners"), reqBody);

      return client.newDataTask(request, JSONObject.class);
   }

   /**
    * Obtiene los enlaces de anuncios publicitarios, de acuerdo a la localización del usuario.
    *
    * @return una tarea asíncrona
    */
   public Task<JSONObject> advertisedByLocation()
   {
      return new AsyncTask<>(() -> {

         JSONObject ipLocation = ipLocation().sync();

         String countryIso = ipLocation.getString("countryIso");
         String regionIso = ipLocation.getString("regionIso");

         return advertisedByLocation(countryIso, regionIso).sync();
      });
   }

   /**
    * Obtiene los enlaces de las tiendas.
    *
    * @return una tarea asíncrona
    */
   private Task<JSONObject> stores(String countryIso)
   {
      // countryIso is appended to the path without URL encoding.
      HttpRequest request = new HttpRequest("GET", baseUrl("stores/get/" + countryIso));
      return client.newDataTask(request, JSONObject.class);
   }

   /**
    * Obtiene los enlaces de las tiendas, de acuerdo a la localización del usuario.
    *
    * @return una tarea asíncrona
    */
   public Task<JSONObject> stores()
   {
      return new AsyncTask<>(() -> {
         JSONObject ipLocation = ipLocation().sync();
         String country = ipLocation.getString("countryIso");
         return stores(country).sync();
      });
   }

   /**
    * Recupera de la API la localización de la computadora (ip, state, country, etc).
    * Location by IP Address
    *
    * @return una tarea asíncrona
    */
   public Task<JSONObject> ipLocation()
   {
      HttpRequest request = new HttpRequest("GET", baseUrl("api/location"));

      // caché de 1 día para cada petición http
      File storage = FileManager.file(FileManager.userDataDir, "cache", "HttpCli", "HttpCacheInterceptor.xml");
      // The expiry is recomputed as one day from now on every call and passed to CacheInterceptor
      // along with the XML cache file.
      Calendar nextExpireAt = Calendar.getInstance();
      nextExpireAt.add(Calendar.DAY_OF_MONTH, 1);

      // activate, average, advertisedByLocation and stores all depend on this lookup.
      return client.newTask(request, JSONObject.class)
         .setInterceptor(new CacheInterceptor(storage, nextExpireAt))
         .newDataTask();
   }

}
