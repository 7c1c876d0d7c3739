package juno.http.auth;

/**
 * Gives the access token of authorized requests.
 */
public interface TokenProvider
{

   /**
    * @return The access token, fetched first if there is none.
    * @throws Exception If the token cannot be fetched.
    */
   public String getAccessToken() throws Exception;

   /**
    * @param token The access token to keep.
    */
   public void setAccessToken(String token);

}
