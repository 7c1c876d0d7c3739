package juno.http.convert;

import juno.http.RequestBody;

/**
 * Converts a value to a request body.
 *
 * @param <V> The value type.
 */
public interface RequestBodyConverter<V>
{

   public RequestBody convert(V value) throws Exception;

}
