package juno.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTTP response. Its {@link #content} stays open until {@link #close()}.
 *
 * @param <T> The type of the converted body.
 */
public class HttpResponse<T> implements AutoCloseable
{

   /** True for a 2xx status. */
   public final boolean ok;

   /** The HTTP status code. */
   public final int code;

   /** The body of the response. */
   public InputStream content;

   /** The response headers. */
   public final Headers headers;

   /** The address that gave the response. */
   public final URL url;

   /** The body converted by the request's converter. */
   public T data;

   public HttpResponse(int code, InputStream content, Map<String, List<String>> headers, URL url)
   {
      this.ok = code >= 200 && code < 300;
      this.code = code;
      this.content = content;
      this.headers = new Headers(headers);
      this.url = url;
   }

   /**
    * @return The Content-Length header, or -1 when it is absent.
    */
   public long getContentLength()
   {
      String length = headers.get("Content-Length");
      return length == null ? -1 : Long.parseLong(length.trim());
   }

   @Override
   public void close() throws IOException
   {
      content.close();
   }

   /**
    * The headers of a response; names are matched ignoring case.
    */
   public static class Headers
   {

      private static final Pattern FILENAME = Pattern.compile("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

      private final Map<String, List<String>> values;

      public Headers(Map<String, List<String>> values)
      {
         this.values = values;
      }

      /**
       * @param name The header name.
       * @return The first value of the header, or null.
       */
      public String get(String name)
      {
         for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty()) {
               return entry.getValue().get(0);
            }
         }
         return null;
      }

      /**
       * @return The file name given by the Content-Disposition header, or null.
       */
      public String getFileNameFromContentDisposition()
      {
         String disposition = get("Content-Disposition");
         Matcher matcher = FILENAME.matcher(disposition == null ? "" : disposition);
         return matcher.find() ? matcher.group(1) : null;
      }

   }

}
