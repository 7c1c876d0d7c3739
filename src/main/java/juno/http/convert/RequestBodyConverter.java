package juno.http.convert;

/**
 * Converts a value to a request body.
 *
 * @param <V> The value type.
 */
public interface RequestBodyConverter<V>
{
}
