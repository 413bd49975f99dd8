/*
 * Builds an IOMessage from a string with fixed arguments 3, -1 and "".
 */
package com.jalberix.socket.io;

public class Message extends IOMessage {

  public Message(String data) {
    super(3, -1, "", data);
  }
}
