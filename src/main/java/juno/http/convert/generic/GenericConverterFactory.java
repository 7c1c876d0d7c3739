package juno.http.convert.generic;

import java.io.File;

import juno.http.HttpResponse;
import juno.http.convert.ConverterFactory;
import juno.http.convert.RequestBodyConverter;
import juno.http.convert.ResponseBodyConverter;

/**
 * Generic converter factory
 */
public class GenericConverterFactory implements ConverterFactory
{

   @Override
   public <V> RequestBodyConverter<V> requestBodyConverter(Class<V> type)
   {
      // Only String request bodies are handled; null tells the caller this factory has no
      // converter for the type.
      if (type == String.class) {
         return (RequestBodyConverter<V>) StringRequestBodyConverter.INSTANCE;
      }
      return null;
   }

   @Override
   public <V> ResponseBodyConverter<V> responseBodyConverter(Class<V> type)
   {
      if (type == byte[].class) {
         return (ResponseBodyConverter<V>) BytesResponseBodyConverter.INSTANCE;
      }
      else if (type == File.class) {
         // File gets a new converter on each call, while the other types share one INSTANCE;
         // callers such as TemplatesApi set a directory on it with setDir.
         return (ResponseBodyConverter<V>) new FileResponseBodyConverter();
      }
      else if (type == HttpResponse.class) {
         return (ResponseBodyConverter<V>) HttpResponseBodyConverter.INSTANCE;
      }
      else if (type == String.class) {
         return (ResponseBodyConverter<V>) StringResponseBodyConverter.INSTANCE;
      }
      return null;
   }

}
