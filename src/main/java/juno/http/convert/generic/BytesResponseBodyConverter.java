/*
 * Stateless and shared through INSTANCE, it drains the response stream without closing it;
 * HttpResponseBodyConverter uses it to hold a body in memory.
 */
package juno.http.convert.generic;

import java.io.IOException;

import juno.http.HttpResponse;
import juno.http.convert.ResponseBodyConverter;

/**
 * Reads the whole body as bytes.
 */
public class BytesResponseBodyConverter implements ResponseBodyConverter<byte[]>
{

   public static final BytesResponseBodyConverter INSTANCE = new BytesResponseBodyConverter();

   @Override
   public byte[] convert(HttpResponse<?> response) throws IOException
   {
      // Reads from the stream's current position, so a body already consumed gives an empty array.
      return response.content.readAllBytes();
   }

}
