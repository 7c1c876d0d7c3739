/*
 * Decodes the body into one string; HttpRequest uses it for HttpException messages and JSONObject
 * results, and the response stream stays open.
 */
package juno.http.convert.generic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import juno.http.HttpResponse;
import juno.http.convert.ResponseBodyConverter;

/**
 * Reads the whole body as UTF-8 text.
 */
public class StringResponseBodyConverter implements ResponseBodyConverter<String>
{

   public static final StringResponseBodyConverter INSTANCE = new StringResponseBodyConverter();

   @Override
   public String convert(HttpResponse<?> response) throws IOException
   {
      // Always UTF-8, whatever the Content-Type says; malformed bytes become replacement
      // characters instead of an error.
      return new String(response.content.readAllBytes(), StandardCharsets.UTF_8);
   }

}
