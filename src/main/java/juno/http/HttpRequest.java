package juno.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import juno.http.cache.CacheInterceptor;
import juno.http.convert.ResponseBodyConverter;
import juno.http.convert.generic.GenericConverterFactory;
import juno.http.convert.generic.StringResponseBodyConverter;

import org.json.JSONObject;

/**
 * An HTTP request, sent through {@link HttpURLConnection}. It can run on its own or through an
 * {@link HttpClient}.
 */
public class HttpRequest
{

   private static final GenericConverterFactory CONVERTERS = new GenericConverterFactory();

   public final String method;
   public final String url;
   public final RequestBody body;

   private final Map<String, String> headers = new LinkedHashMap<>();
   private int timeoutMs;

   /** An HTTP error status throws an {@link HttpException}; the client may change it. */
   boolean throwOnHttpError = true;
   boolean debug;

   public HttpRequest(String method, String url)
   {
      this(method, url, null);
   }

   public HttpRequest(String method, String url, RequestBody body)
   {
      this.method = method;
      this.url = url;
      this.body = body;
   }

   /**
    * Sets a header, replacing any earlier value of the same name.
    *
    * @return This request.
    */
   public HttpRequest addHeader(String name, String value)
   {
      headers.put(name, value);
      return this;
   }

   /**
    * Sets both the connect and the read timeout.
    *
    * @return This request.
    */
   public HttpRequest setTimeoutMs(int timeoutMs)
   {
      this.timeoutMs = timeoutMs;
      return this;
   }

   /**
    * Sends the request and returns the open response, whatever its status. The caller closes it.
    *
    * @return The response, with its body not yet read.
    * @throws IOException If the request cannot be sent.
    */
   public <T> HttpResponse<T> send() throws IOException
   {
      HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
      con.setRequestMethod(method);
      con.setConnectTimeout(timeoutMs);
      con.setReadTimeout(timeoutMs);
      headers.forEach(con::setRequestProperty);
      if (body != null) {
         con.setDoOutput(true);
         con.setRequestProperty("Content-Type", body.mediaType);
         try (OutputStream out = con.getOutputStream()) {
            out.write(body.getContent().getBytes(StandardCharsets.UTF_8));
         }
      }
      int code = con.getResponseCode();
      if (debug) {
         System.out.println("[HttpRequest] " + method + " " + url + " -> " + code);
      }
      InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
      return new HttpResponse<>(code, in != null ? in : InputStream.nullInputStream(), con.getHeaderFields(), con.getURL());
   }

   /**
    * Sends the request and converts the body to the given type (JSONObject, String, byte[], File or
    * HttpResponse).
    */
   public <T> HttpResponse<T> execute(Class<T> type) throws Exception
   {
      return execute(converter(type));
   }

   /**
    * Sends the request and converts the body with the given converter.
    */
   public <T> HttpResponse<T> execute(ResponseBodyConverter<T> converter) throws Exception
   {
      return execute(converter, null);
   }

   <T> HttpResponse<T> execute(ResponseBodyConverter<T> converter, CacheInterceptor interceptor) throws Exception
   {
      HttpResponse<T> response = interceptor == null ? send() : interceptor.intercept(this);
      try (response) {
         if (throwOnHttpError && !response.ok) {
            throw new HttpException(response.code, StringResponseBodyConverter.INSTANCE.convert(response));
         }
         response.data = converter.convert(response);
         return response;
      }
   }

   @SuppressWarnings("unchecked")
   static <T> ResponseBodyConverter<T> converter(Class<T> type)
   {
      if (type == JSONObject.class) {
         return response -> (T) new JSONObject(StringResponseBodyConverter.INSTANCE.convert(response));
      }
      return Objects.requireNonNull(CONVERTERS.responseBodyConverter(type), "No converter for " + type);
   }

}
