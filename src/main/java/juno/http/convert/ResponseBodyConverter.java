package juno.http.convert;

import juno.http.HttpResponse;

/**
 * Converts the body of a response to a value. The caller closes the response.
 *
 * @param <V> The value type.
 */
public interface ResponseBodyConverter<V>
{

   public V convert(HttpResponse<?> response) throws Exception;

}
