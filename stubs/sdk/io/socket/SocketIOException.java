// Stand-in for socket.io-java-client's SocketIOException.
package io.socket;

public class SocketIOException extends Exception {
	public SocketIOException(String message) {
		super(message);
	}

	public SocketIOException(String message, Exception cause) {
		super(message, cause);
	}
}
