package juno.http.ws;

/**
 * An interface for listening to WebSocket events. Callbacks are made when various events occur, such as:
 * <ul>
 *    <li>The connection is established.</li>
 *    <li>A message is received.</li>
 *    <li>The connection is closed.</li>
 * </ul>
 * An implementation of this interface can be used to handle these events and take appropriate actions.
 */
public interface WebSocketListener
{

   /**
    * Called when the WebSocket connection is established.
    *
    * @param webSocket The WebSocket that was opened.
    * @param response  The server handshake response.
    */
   public void onOpen(WebSocket webSocket, ServerHandshake response);

   /**
    * Called when a text message is received from the server.
    *
    * @param webSocket The WebSocket that received the message.
    * @param message   The message received.
    */
   public void onMessage(WebSocket webSocket, String message);

   /**
    * Called when a binary message is received from the server.
    *
    * @param webSocket The WebSocket that received the message.
    * @param data      The data received.
    */
   public void onMessage(WebSocket webSocket, byte[] data);

   /**
    * Called when the connection is closing but its data transfer is not yet finished.
    *
    * @param webSocket The WebSocket that is closing.
    * @param code      The close code.
    * @param reason    The reason for the call.
    */
   public void onClosing(WebSocket webSocket, int code, String reason);

   /**
    * Called when the connection has been fully closed and data transfer is finished. After this, no further updates
    * will follow.
    *
    * @param webSocket The WebSocket that closed.
    * @param code      The close code.
    * @param reason    The reason for the call.
    */
   public void onClosed(WebSocket webSocket, int code, String reason);

   /**
    * Called when an exception occurs during the WebSocket connection. After this, no further updates will follow.
    *
    * @param webSocket The WebSocket that failed.
    * @param ex        The exception that was thrown.
    */
   public void onFailure(WebSocket webSocket, Exception ex);

}
