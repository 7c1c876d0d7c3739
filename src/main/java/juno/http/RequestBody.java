package juno.http;

/**
 * The body of an {@link HttpRequest}, sent encoded in UTF-8.
 */
public class RequestBody
{

   /** The value of the Content-Type header. */
   public final String mediaType;

   private final String content;

   protected RequestBody(String mediaType, String content)
   {
      this.mediaType = mediaType;
      this.content = content;
   }

   /**
    * @param mediaType The media type, e.g. "application/json".
    * @param content   The text of the body.
    * @return The body.
    */
   public static RequestBody create(String mediaType, String content)
   {
      return new RequestBody(mediaType, content);
   }

   /**
    * @return The text of the body.
    */
   public String getContent()
   {
      return content;
   }

}
