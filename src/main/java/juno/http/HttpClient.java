package juno.http;

import juno.concurrent.AsyncTask;
import juno.concurrent.Task;
import juno.http.auth.TokenAuthorization;
import juno.http.cache.CacheInterceptor;
import juno.http.convert.ResponseBodyConverter;

/**
 * Runs {@link HttpRequest}s with a shared authorization and error policy.
 */
public class HttpClient
{

   private TokenAuthorization authorization;
   private boolean throwOnHttpError = true;
   private boolean debug;

   /**
    * @param authorization Puts the Authorization header on every request.
    * @return This client.
    */
   public HttpClient setAuthorization(TokenAuthorization authorization)
   {
      this.authorization = authorization;
      return this;
   }

   /**
    * @param throwOnHttpError When true (the default), an HTTP error status throws an {@link HttpException}.
    * @return This client.
    */
   public HttpClient setThrowOnHttpError(boolean throwOnHttpError)
   {
      this.throwOnHttpError = throwOnHttpError;
      return this;
   }

   /**
    * @param debug When true, every request is logged to the console.
    * @return This client.
    */
   public HttpClient setDebug(boolean debug)
   {
      this.debug = debug;
      return this;
   }

   /**
    * @return A task that runs the request and converts its body to the given type.
    */
   public <T> Task<T> newDataTask(HttpRequest request, Class<T> type)
   {
      return newTask(request, type).newDataTask();
   }

   /**
    * @return A task that runs the request and converts its body with the given converter.
    */
   public <T> Task<T> newDataTask(HttpRequest request, ResponseBodyConverter<T> converter)
   {
      return new TaskBuilder<>(request, converter).newDataTask();
   }

   /**
    * @return A builder of a task that runs the request and converts its body to the given type.
    */
   public <T> TaskBuilder<T> newTask(HttpRequest request, Class<T> type)
   {
      return new TaskBuilder<>(request, HttpRequest.converter(type));
   }

   /**
    * Runs the request in the calling thread.
    */
   public <T> HttpResponse<T> execute(HttpRequest request, Class<T> type) throws Exception
   {
      return execute(request, HttpRequest.converter(type), null);
   }

   private <T> HttpResponse<T> execute(HttpRequest request, ResponseBodyConverter<T> converter,
      CacheInterceptor interceptor) throws Exception
   {
      if (authorization != null) {
         authorization.authorize(request);
      }
      request.throwOnHttpError = throwOnHttpError;
      request.debug = debug;
      return request.execute(converter, interceptor);
   }

   /**
    * Builds a task of this client.
    *
    * @param <T> The type of the converted body.
    */
   public class TaskBuilder<T>
   {

      private final HttpRequest request;
      private final ResponseBodyConverter<T> converter;
      private CacheInterceptor interceptor;

      TaskBuilder(HttpRequest request, ResponseBodyConverter<T> converter)
      {
         this.request = request;
         this.converter = converter;
      }

      /**
       * @param interceptor May answer the request from its cache.
       * @return This builder.
       */
      public TaskBuilder<T> setInterceptor(CacheInterceptor interceptor)
      {
         this.interceptor = interceptor;
         return this;
      }

      /**
       * @return A task whose result is the converted body.
       */
      public Task<T> newDataTask()
      {
         return new AsyncTask<>(() -> execute(request, converter, interceptor).data);
      }

   }

}
