package juno.http.ws;

/**
 * A WebSocket connection, as passed to the {@link WebSocketListener} callbacks.
 */
public interface WebSocket
{
}
