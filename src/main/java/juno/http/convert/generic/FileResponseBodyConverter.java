package juno.http.convert.generic;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import juno.http.HttpResponse;
import juno.http.convert.ResponseBodyConverter;

/**
 * Saves the body to a file. Without a name set, the file takes the name of the Content-Disposition
 * header, or else the last segment of the URL.
 */
public class FileResponseBodyConverter implements ResponseBodyConverter<File>
{

   private String dir;
   private String name;

   /**
    * @param dir The folder of the file; it is created if missing.
    * @return This converter.
    */
   public FileResponseBodyConverter setDir(String dir)
   {
      this.dir = dir;
      return this;
   }

   /**
    * @param name The file name.
    * @return This converter.
    */
   public FileResponseBodyConverter setName(String name)
   {
      this.name = name;
      return this;
   }

   @Override
   public File convert(HttpResponse<?> response) throws IOException
   {
      String fileName = name;
      if (fileName == null) {
         fileName = response.headers.getFileNameFromContentDisposition();
         if (fileName == null) {
            fileName = URLDecoder.decode(response.url.getPath(), StandardCharsets.UTF_8);
         }
         // Only the last segment, so the name cannot leave the folder.
         fileName = new File(fileName).getName();
      }
      File file = new File(dir, fileName);
      file.getAbsoluteFile().getParentFile().mkdirs();
      Files.copy(response.content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return file;
   }

}
