package juno.http;

import java.io.IOException;

/**
 * Thrown for an HTTP error status when the request throws on HTTP errors.
 */
public class HttpException extends IOException
{

   /** The HTTP status code. */
   public final int code;

   /** The body of the error response. */
   public final String body;

   public HttpException(int code, String body)
   {
      super("HTTP " + code + ": " + body);
      this.code = code;
      this.body = body;
   }

}
