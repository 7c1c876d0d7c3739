package juno.concurrent;

import java.awt.EventQueue;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * A {@link Task} backed by a {@link Callable}.
 *
 * @param <T> The result type.
 */
public class AsyncTask<T> implements Task<T>
{

   private final Callable<T> callable;

   /**
    * @param callable The work of the task.
    */
   public AsyncTask(Callable<T> callable)
   {
      this.callable = callable;
   }

   @Override
   public T sync() throws Exception
   {
      return callable.call();
   }

   @Override
   public void async(Consumer<T> onSuccess, Consumer<Exception> onError)
   {
      Thread thread = new Thread(() -> {
         try {
            T result = callable.call();
            EventQueue.invokeLater(() -> onSuccess.accept(result));
         } catch (Exception e) {
            EventQueue.invokeLater(() -> onError.accept(e));
         }
      }, "AsyncTask");
      thread.setDaemon(true);
      thread.start();
   }

}
