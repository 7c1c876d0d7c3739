package juno.http.convert.generic;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import juno.http.HttpResponse;
import juno.http.convert.ResponseBodyConverter;

/**
 * Gives the response itself, with its body read into memory so that it outlives the connection.
 */
@SuppressWarnings("rawtypes")
public class HttpResponseBodyConverter implements ResponseBodyConverter<HttpResponse>
{

   public static final HttpResponseBodyConverter INSTANCE = new HttpResponseBodyConverter();

   @Override
   public HttpResponse convert(HttpResponse<?> response) throws IOException
   {
      byte[] body = BytesResponseBodyConverter.INSTANCE.convert(response);
      response.close();
      response.content = new ByteArrayInputStream(body);
      return response;
   }

}
