package com.obdenia.luckybingo.utils;

import android.content.Context;

import com.obdenia.util.LLLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Posts a JSON string to a backend path as form-encoded pairs and hands back the raw reply body.
 * Callers run it on a worker thread and parse the reply themselves.
 */
public class ObdeNiaBackendHandler {
	private static final String TAG = "ObdeNiaBackendHandler";
	private static final int TIMEOUT_MS = 60000;

	private String m_logHeader;

	public ObdeNiaBackendHandler() {
		this(TAG);
	}

	/**
	 * The header is put in front of every log line.
	 */
	public ObdeNiaBackendHandler(String logHeader) {
		m_logHeader = logHeader;
	}

	/**
	 * Older form: the main backend and its access key from Consts.
	 */
	public String sendToBackend(String json, String path) {
		return sendToBackend(null, Consts.getBackendURL(), Consts.getAccessKey(), json, path);
	}

	/**
	 * POSTs serverUrl + path (joined as they are). Each top-level key of the JSON becomes one form
	 * pair (objects and arrays as their JSON text), plus access_key. Returns the body on HTTP 200,
	 * otherwise null; errors are logged and give null. ctx is not used and may be null.
	 */
	public String sendToBackend(Context ctx, String serverUrl, String accessKey, String json, String path) {
		HttpURLConnection connection = null;
		try {
			JSONObject params = new JSONObject(json);
			params.put("access_key", accessKey);
			StringBuilder body = new StringBuilder();
			Iterator<String> keys = params.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(params.get(key).toString(), "UTF-8"));
			}
			LLLog.d(TAG, m_logHeader + ": POST " + serverUrl + path);

			connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				LLLog.e(TAG, m_logHeader + ": HTTP " + status + " from " + serverUrl + path);
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buf.write(chunk, 0, n);
			}
			in.close();
			return buf.toString("UTF-8");
		} catch (Exception e) {
			LLLog.e(TAG, m_logHeader + ": request to " + path + " failed", e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
