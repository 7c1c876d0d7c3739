package juno.http.convert;

/**
 * Gives the converters of the request and response bodies of a type.
 */
public interface ConverterFactory
{

   /**
    * @return The converter of a value to a request body, or null when the type is not handled.
    */
   public <V> RequestBodyConverter<V> requestBodyConverter(Class<V> type);

   /**
    * @return The converter of a response body to a value, or null when the type is not handled.
    */
   public <V> ResponseBodyConverter<V> responseBodyConverter(Class<V> type);

}
