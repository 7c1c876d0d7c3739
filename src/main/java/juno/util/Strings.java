package juno.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String utilities.
 */
public final class Strings
{

   private Strings()
   {
   }

   /**
    * @return True for null or "".
    */
   public static boolean isEmpty(String value)
   {
      return value == null || value.isEmpty();
   }

   public static boolean isNotEmpty(String value)
   {
      return !isEmpty(value);
   }

   /**
    * @return True for null or a text of white space only.
    */
   public static boolean isBlank(String value)
   {
      return value == null || value.isBlank();
   }

   /**
    * Splits a text at each occurrence of a literal separator.
    *
    * @param keepEmpty False drops the empty parts.
    */
   public static List<String> splitNonRegex(String text, String separator, boolean keepEmpty)
   {
      List<String> parts = new ArrayList<>();
      for (int start = 0, end; start <= text.length(); start = end + separator.length()) {
         end = text.indexOf(separator, start);
         if (end < 0) {
            end = text.length();
         }
         String part = text.substring(start, end);
         if (keepEmpty || !part.isEmpty()) {
            parts.add(part);
         }
      }
      return parts;
   }

}
