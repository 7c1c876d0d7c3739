package juno.http.auth;

import juno.content.MemoryDataStorage;

/**
 * Keeps a JWT access token in a storage; when there is none yet, {@link OnTokenRefresh} fetches it.
 */
public class JwtTokenProvider implements TokenProvider
{

   private static final String KEY = "access_token";

   private final MemoryDataStorage storage;
   private final OnTokenRefresh onTokenRefresh;

   /**
    * @param storage        Where the token is kept.
    * @param onTokenRefresh Logs in and calls {@link #setAccessToken(String)}.
    */
   public JwtTokenProvider(MemoryDataStorage storage, OnTokenRefresh onTokenRefresh)
   {
      this.storage = storage;
      this.onTokenRefresh = onTokenRefresh;
   }

   @Override
   public synchronized String getAccessToken() throws Exception
   {
      if (storage.get(KEY) == null) {
         onTokenRefresh.onTokenRefresh(this);
      }
      return storage.get(KEY);
   }

   @Override
   public synchronized void setAccessToken(String token)
   {
      storage.put(KEY, token);
   }

   /**
    * Fetches a new token.
    */
   public interface OnTokenRefresh
   {
      public void onTokenRefresh(TokenProvider provider) throws Exception;
   }

}
