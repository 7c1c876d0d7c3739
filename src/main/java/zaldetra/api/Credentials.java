package zaldetra.api;

import zaldetra.utils.Crypto;

/**
 * Credenciales
 */
final class Credentials
{

   /**
    * Only encrypted passwords are kept here; they are decrypted on each getPassword call.
    */
   public static Credentials PORTAL = new Credentials("no-reply@service.example", "ERvLlFiaxfzI9pt0BEcdiA==");

   public static Credentials TEMPLATES = new Credentials("templates@service.example", "iRry6Uv6LufkAFKmkapt+A==");

   public static Credentials PAYMENTS = new Credentials("no-reply@service.example", "TJOreTd5W3uvANkTvODGbl==");

   private final String email;

   private final String encryptedPassword;


   public Credentials(String email, String encryptedPassword)
   {
      this.email = email;
      this.encryptedPassword = encryptedPassword;
   }

   public String getEmail()
   {
      return this.email;
   }

   /**
    * A new AES Crypto is built on every call. A decryption failure propagates to the token refresh
    * that asked for the password.
    */
   public String getPassword() throws Exception
   {
      Crypto crypto = Crypto.createAES();
      return crypto.decrypt(this.encryptedPassword);
   }

}
