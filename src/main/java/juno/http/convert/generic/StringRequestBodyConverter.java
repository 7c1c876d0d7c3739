package juno.http.convert.generic;

import juno.http.RequestBody;
import juno.http.convert.RequestBodyConverter;

/**
 * Sends a String as a plain text body.
 */
public class StringRequestBodyConverter implements RequestBodyConverter<String>
{

   public static final StringRequestBodyConverter INSTANCE = new StringRequestBodyConverter();

   @Override
   public RequestBody convert(String value)
   {
      return RequestBody.create("text/plain; charset=UTF-8", value);
   }

}
