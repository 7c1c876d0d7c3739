package juno.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

/**
 * A form body (application/x-www-form-urlencoded, UTF-8).
 */
public class FormBody extends RequestBody
{

   private final StringJoiner fields = new StringJoiner("&");

   public FormBody()
   {
      super("application/x-www-form-urlencoded", null);
   }

   /**
    * Adds a field.
    *
    * @param name  The field name.
    * @param value The field value.
    * @return This body.
    */
   public FormBody add(String name, String value)
   {
      fields.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
      return this;
   }

   @Override
   public String getContent()
   {
      return fields.toString();
   }

}
