package juno.http.auth;

import juno.http.HttpRequest;

/**
 * Puts the Authorization header, a prefix followed by the access token, on requests.
 */
public class TokenAuthorization
{

   private final String prefix;
   private final TokenProvider provider;

   /**
    * @param prefix   The text before the token, e.g. "Bearer ".
    * @param provider Gives the token.
    */
   public TokenAuthorization(String prefix, TokenProvider provider)
   {
      this.prefix = prefix;
      this.provider = provider;
   }

   /**
    * @param request The request to authorize.
    * @throws Exception If the token cannot be fetched.
    */
   public void authorize(HttpRequest request) throws Exception
   {
      request.addHeader("Authorization", prefix + provider.getAccessToken());
   }

}
