/*
 * Abstract ack handler that stores a JSONObject through its setter for later reading and leaves
 * callback, which receives a JSONArray and may throw JSONException, to subclasses.
 */
package com.jalberix.socket.io;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback for ack events.
 */
public abstract class AckCallback {

    private JSONObject requestData;

  public AckCallback() {
  }

    public JSONObject getRequestData() {
        return requestData;
    }

    public void setRequestData(JSONObject requestData) {
        this.requestData = requestData;
    }

    public abstract void callback(JSONArray response) throws JSONException;
}
