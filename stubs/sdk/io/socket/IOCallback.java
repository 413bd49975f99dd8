// Stand-in for socket.io-java-client's IOCallback, with this app's two extra socket accessors.
package io.socket;

import org.json.JSONObject;

public interface IOCallback {
	void onDisconnect();
	void onConnect();
	void onMessage(String data, IOAcknowledge ack);
	void onMessage(JSONObject json, IOAcknowledge ack);
	void on(String event, IOAcknowledge ack, Object... args);
	void onError(SocketIOException e);
	void setSocket(SocketIO socket);
	SocketIO getSocket();
}
