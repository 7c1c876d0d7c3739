package juno.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream utilities.
 */
public final class IOUtils
{

   private IOUtils()
   {
   }

   /**
    * Reads the rest of a stream as UTF-8 text. The stream is left open.
    */
   public static String readString(InputStream in) throws IOException
   {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
   }

}
