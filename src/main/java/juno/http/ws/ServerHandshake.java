package juno.http.ws;

/**
 * The server's response to the WebSocket opening handshake, as passed to
 * {@link WebSocketListener#onOpen(WebSocket, ServerHandshake)}.
 */
public interface ServerHandshake
{
}
