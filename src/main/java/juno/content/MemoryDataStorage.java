package juno.content;

import java.util.HashMap;
import java.util.Map;

/**
 * A key-value storage that lives only in memory.
 */
public class MemoryDataStorage
{

   private final Map<String, String> values = new HashMap<>();

   /**
    * @param key The key.
    * @return The stored value, or null when there is none.
    */
   public String get(String key)
   {
      return values.get(key);
   }

   /**
    * @param key   The key.
    * @param value The value to store.
    */
   public void put(String key, String value)
   {
      values.put(key, value);
   }

}
