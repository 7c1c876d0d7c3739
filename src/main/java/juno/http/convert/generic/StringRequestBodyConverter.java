package juno.http.convert.generic;

import juno.http.convert.RequestBodyConverter;

/**
 * The request body converter of String values.
 */
public class StringRequestBodyConverter implements RequestBodyConverter<String>
{

   public static final StringRequestBodyConverter INSTANCE = new StringRequestBodyConverter();

}
