package juno.concurrent;

/**
 * A message sent through an {@link EventManager}.
 */
public class EventMessage
{

   /** The event name. */
   public final String event;

   private final Object value;

   public EventMessage(String event, Object value)
   {
      this.event = event;
      this.value = value;
   }

   /**
    * @return The value sent with the event, cast to the receiver's type.
    */
   @SuppressWarnings("unchecked")
   public <T> T getValue()
   {
      return (T) value;
   }

}
