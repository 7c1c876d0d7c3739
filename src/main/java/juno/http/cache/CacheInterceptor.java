package juno.http.cache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Base64;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;

import juno.http.HttpRequest;
import juno.http.HttpResponse;
import juno.http.convert.generic.HttpResponseBodyConverter;

/**
 * Answers a request from a cache kept in an XML file while its entry has not expired; otherwise it
 * sends the request and stores a successful body with the given expiry.
 */
public class CacheInterceptor
{

   private final File storage;
   private final Calendar nextExpireAt;

   /**
    * @param storage      The XML file of the cache.
    * @param nextExpireAt The expiry of the bodies stored by this interceptor.
    */
   public CacheInterceptor(File storage, Calendar nextExpireAt)
   {
      this.storage = storage;
      this.nextExpireAt = nextExpireAt;
   }

   /**
    * @param request The request, keyed by its method, url and body.
    * @return The cached or the new response, with its body held in memory.
    */
   @SuppressWarnings("unchecked")
   public <T> HttpResponse<T> intercept(HttpRequest request) throws IOException
   {
      String key = request.method + " " + request.url + " " + (request.body == null ? "" : request.body.getContent());
      Properties cache = new Properties();
      if (storage.exists()) {
         try (InputStream in = new FileInputStream(storage)) {
            cache.loadFromXML(in);
         }
      }
      String expireAt = cache.getProperty(key + ".expireAt");
      if (expireAt != null && Long.parseLong(expireAt) > System.currentTimeMillis()) {
         byte[] body = Base64.getDecoder().decode(cache.getProperty(key));
         return new HttpResponse<>(200, new ByteArrayInputStream(body), Map.of(), new URL(request.url));
      }

      HttpResponse<T> response = HttpResponseBodyConverter.INSTANCE.convert(request.send());
      if (response.ok) {
         cache.setProperty(key, Base64.getEncoder().encodeToString(response.content.readAllBytes()));
         cache.setProperty(key + ".expireAt", String.valueOf(nextExpireAt.getTimeInMillis()));
         response.content.reset();
         try (OutputStream out = new FileOutputStream(storage)) {
            cache.storeToXML(out, null);
         }
      }
      return response;
   }

}
