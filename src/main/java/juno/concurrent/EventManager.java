package juno.concurrent;

import java.awt.EventQueue;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named channel of events. Any thread may send; the listeners always run on the Swing event thread.
 */
public class EventManager
{

   private static final Map<String, EventManager> CHANNELS = new ConcurrentHashMap<>();

   private final Map<String, List<Listener>> listeners = new ConcurrentHashMap<>();

   /**
    * @param name The channel name.
    * @return The channel with that name, the same instance on every call.
    */
   public static EventManager get(String name)
   {
      return CHANNELS.computeIfAbsent(name, k -> new EventManager());
   }

   /**
    * Registers a listener for an event.
    *
    * @param event    The event name.
    * @param listener Called with each message of the event.
    */
   public void on(String event, Listener listener)
   {
      listeners.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>()).add(listener);
   }

   /**
    * Delivers an event to its listeners on the Swing event thread.
    *
    * @param event The event name.
    * @param value The value of the message, may be null.
    */
   public void send(String event, Object value)
   {
      EventMessage message = new EventMessage(value);
      EventQueue.invokeLater(() -> listeners.getOrDefault(event, List.of()).forEach(l -> l.onEvent(message)));
   }

   /**
    * Receives the messages of an event.
    */
   public interface Listener
   {
      public void onEvent(EventMessage message);
   }

}
