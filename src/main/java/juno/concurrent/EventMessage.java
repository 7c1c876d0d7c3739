package juno.concurrent;

/**
 * A message sent through an {@link EventManager}.
 */
public class EventMessage
{

   private final Object value;

   public EventMessage(Object value)
   {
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
