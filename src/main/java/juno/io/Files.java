package juno.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.StandardCopyOption;

/**
 * File utilities.
 */
public final class Files
{

   private Files()
   {
   }

   /**
    * Writes text to a file.
    *
    * @param append  True to add to the end of the file, false to replace its content.
    * @param charset The name of the charset, e.g. "UTF-8".
    */
   public static void write(File file, String content, boolean append, String charset) throws IOException
   {
      try (OutputStream out = new FileOutputStream(file, append)) {
         out.write(content.getBytes(charset));
      }
   }

   /**
    * Copies a file, replacing the destination.
    */
   public static void copy(File src, File dst) throws IOException
   {
      java.nio.file.Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
   }

   /**
    * @return The whole content of the file as text.
    */
   public static String readString(File file, Charset charset) throws IOException
   {
      return new String(readByteArray(file), charset);
   }

   /**
    * @return The whole content of the file.
    */
   public static byte[] readByteArray(File file) throws IOException
   {
      return java.nio.file.Files.readAllBytes(file.toPath());
   }

}
