/*
 * Listener that ApiRequest.execute calls with each request and its parsed reply, possibly null.
 */
package com.obdenia.network;

import org.json.JSONObject;

public interface ApiRequestSpy
{
    public void requstCompleted(ApiRequest apiRequest, JSONObject jsonObject);
}
