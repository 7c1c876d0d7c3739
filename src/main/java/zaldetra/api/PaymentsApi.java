package zaldetra.api;

import juno.concurrent.Task;
import juno.content.MemoryDataStorage;
import juno.http.FormBody;
import juno.http.HttpClient;
import juno.http.HttpRequest;
import juno.http.auth.JwtTokenProvider;
import juno.http.auth.TokenAuthorization;
import juno.http.auth.TokenProvider;

import org.json.JSONObject;

import zaldetra.storage.AppData;

/**
 * Cliente HTTP para {@link PaymentsApi}
 */
public class PaymentsApi implements JwtTokenProvider.OnTokenRefresh
{

   private static final PaymentsApi INSTANCE = new PaymentsApi();

   final HttpClient client;

   private PaymentsApi()
   {
      MemoryDataStorage storage = new MemoryDataStorage();
      // The token lives only in memory, so each run logs in again before its first authorized
      // request.
      JwtTokenProvider tokenProvider = new JwtTokenProvider(storage, this);

      // HTTP error statuses do not throw, so callers of activate and deactivate must check the
      // returned JSON.
      this.client = new HttpClient()
         .setAuthorization(new TokenAuthorization("Bearer ", tokenProvider))
         .setThrowOnHttpError(false)
         .setDebug(false);
   }

   public static PaymentsApi get()
   {
      return INSTANCE;
   }

   public static String baseUrl(String path)
   {
      return "https://payments.service.example/" + path;
   }

   @Override
   public void onTokenRefresh(TokenProvider provider) throws Exception
   {
      // Login uses a bare HttpRequest rather than this client, so it sends no bearer header and
      // does not re-enter this refresh.
      Credentials credentials = Credentials.PAYMENTS;

      FormBody body = new FormBody()
         .add("email", credentials.getEmail())
         .add("password", credentials.getPassword());

      HttpRequest request = new HttpRequest("POST", baseUrl("api/auth/login"), body);
      JSONObject json = request.execute(JSONObject.class).data;
      // If the access_token field is missing, an empty token is stored.
      provider.setAccessToken(json.optString("access_token"));
   }

   /**
    * Acción de activar la licencia.
    *
    * @param licencia código de la licencia
    * @param correo   correo
    * @return una tarea asíncrona
    */
   public Task<JSONObject> activate(String licencia, String correo)
   {
      AppData appData = AppData.get();

      // licencia and correo must not be null because both are trimmed. deviceId is the id that App
      // stores at startup.
      FormBody body = new FormBody()
         .add("mac", appData.deviceId)
         .add("version", "3.2.3")
         .add("licencia", licencia.trim())
         .add("software_id", String.valueOf(legacySoftwareId()))
         .add("correo", correo.trim())
         .add("promociones", "0");

      HttpRequest request = new HttpRequest("POST", baseUrl("api/activar"), body);

      return client.newDataTask(request, JSONObject.class);
   }

   private static int legacySoftwareId()
   {
      return 2;
   }

   /**
    * Acción de quitar la licencia del dispositivo.
    *
    * @param licencia código de la licencia
    * @return una tarea asíncrona
    */
   public Task<JSONObject> deactivate(String licencia)
   {
      FormBody body = new FormBody().add("licencia", licencia.trim());

      HttpRequest request = new HttpRequest("POST", baseUrl("api/desactivar"), body);

      return client.newDataTask(request, JSONObject.class);
   }

}
