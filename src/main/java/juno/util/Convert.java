package juno.util;

/**
 * Conversion utilities.
 */
public final class Convert
{

   private Convert()
   {
   }

   /**
    * @return The text of the value, or "" for null.
    */
   public static String toString(Object value)
   {
      return value == null ? "" : value.toString();
   }

}
