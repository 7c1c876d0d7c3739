package juno.http;

import java.io.IOException;

/**
 * Thrown for an HTTP error status when the request throws on HTTP errors.
 */
public class HttpException extends IOException
{

   public HttpException(int code, String body)
   {
      super("HTTP " + code + ": " + body);
   }

}
