package juno.concurrent;

import java.util.function.Consumer;

/**
 * A unit of work that gives a result of type {@code T}, run either in the calling thread or in the
 * background.
 *
 * @param <T> The result type.
 */
public interface Task<T>
{

   /**
    * Runs the task in the calling thread.
    *
    * @return The result.
    * @throws Exception The error of the task.
    */
   public T sync() throws Exception;

   /**
    * Runs the task in a background thread. Either callback is then invoked on the Swing event thread.
    *
    * @param onSuccess Receives the result.
    * @param onError   Receives the error of the task.
    */
   public void async(Consumer<T> onSuccess, Consumer<Exception> onError);

}
