package juno.io;

import java.io.File;

/**
 * Path utilities.
 */
public final class Paths
{

   private Paths()
   {
   }

   /**
    * @return The parts joined with {@link File#separator}.
    */
   public static String join(String... parts)
   {
      return String.join(File.separator, parts);
   }

}
