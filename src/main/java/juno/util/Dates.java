package juno.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date utilities; every pattern is a {@link SimpleDateFormat} pattern in the local time zone.
 */
public final class Dates
{

   private static final String[] ISO_PATTERNS = {
      "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"
   };

   private Dates()
   {
   }

   /**
    * Parses an ISO-8601 date, with or without time, milliseconds and zone.
    *
    * @throws ParseException If the whole text matches none of the forms.
    */
   public static Date toDate(String value) throws ParseException
   {
      for (String pattern : ISO_PATTERNS) {
         ParsePosition position = new ParsePosition(0);
         Date date = new SimpleDateFormat(pattern).parse(value, position);
         if (date != null && position.getIndex() == value.length()) {
            return date;
         }
      }
      throw new ParseException("Unparseable date: " + value, 0);
   }

   public static Date parseDate(String value, String pattern) throws ParseException
   {
      return new SimpleDateFormat(pattern).parse(value);
   }

   public static String format(String pattern, Date date)
   {
      return new SimpleDateFormat(pattern).format(date);
   }

   /**
    * @return The current time in the pattern.
    */
   public static String format(String pattern)
   {
      return format(pattern, new Date());
   }

   /**
    * @return The time as "yyyy-MM-dd HH:mm:ss".
    */
   public static String dateTimeFormat(long millis)
   {
      return format("yyyy-MM-dd HH:mm:ss", new Date(millis));
   }

}
