package zaldetra.api;

import java.io.File;

import juno.concurrent.Task;
import juno.content.MemoryDataStorage;
import juno.http.FormBody;
import juno.http.HttpClient;
import juno.http.HttpRequest;
import juno.http.auth.JwtTokenProvider;
import juno.http.auth.TokenAuthorization;
import juno.http.auth.TokenProvider;
import juno.http.convert.generic.FileResponseBodyConverter;

import org.json.JSONObject;

import zaldetra.utils.FileManager;

/**
 * Cliente HTTP para {@link TemplatesApi}
 */
public class TemplatesApi implements JwtTokenProvider.OnTokenRefresh
{

   private static final TemplatesApi INSTANCE = new TemplatesApi();

   final HttpClient client;


   private TemplatesApi()
   {
      MemoryDataStorage storage = new MemoryDataStorage();
      JwtTokenProvider tokenProvider = new JwtTokenProvider(storage, this);

      // Unlike the other clients, this one does not call setThrowOnHttpError(false), so HTTP
      // errors follow the HttpClient default.
      this.client = new HttpClient()
         .setAuthorization(new TokenAuthorization("Bearer ", tokenProvider))
         .setDebug(false);
   }

   public static TemplatesApi get()
   {
      return INSTANCE;
   }

   public static String url(String path)
   {
      String server = "https://templates.service.example/";
      return server + path;
   }

   @Override
   public void onTokenRefresh(TokenProvider provider) throws Exception
   {
      Credentials credentials = Credentials.TEMPLATES;

      FormBody body = new FormBody()
         .add("email", credentials.getEmail())
         .add("password", credentials.getPassword());

      // The login path is users/login, and the token comes back under "token".
      HttpRequest request = new HttpRequest("POST", url("users/login"), body);
      JSONObject json = request.execute(JSONObject.class).data;
      provider.setAccessToken(json.optString("token"));
   }

   public Task<File> downloadZip()
   {
      // The product name in the path is percent-encoded, with %20 standing for each space.
      HttpRequest request = new HttpRequest("GET", url("templates/download/PDF%20Label%20Cut"));

      // A new converter is created per call, so this download's directory, userTmpDir, is not
      // shared with other requests.
      FileResponseBodyConverter convert = new FileResponseBodyConverter().setDir(FileManager.userTmpDir);

      return client.newDataTask(request, convert);
   }

}
