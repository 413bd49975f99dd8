package com.jalberix.socket.io;

import org.json.JSONObject;

/**
 * The interface Message callback.
 */
public interface MessageCallback {
  /**
   * On connect.
   */
  public void onConnect();

  /**
   * On disconnect.
   */
  public void onDisconnect();

  /**
   * On message.
   *
   * @param json the json
   */
  public void onMessage(JSONObject json);

  /**
   * On message.
   *
   * @param message the message
   */
  public void onMessage(String message);

  /**
   * On custom socket.io message event
   *
   * @param event event name
   * @param data data
   */
  public void on(String event, JSONObject... data);

  /**
   * On connection failure.
   */
  public void onConnectFailure();

  /**
   * Gets socket.
   *
   * @return the socket
   */
  public IOSocket getSocket();

  /**
   * Sets socket.
   *
   * @param socket the socket
   */
  public void setSocket(IOSocket socket);

}
