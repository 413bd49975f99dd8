package com.obdenia.account;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;

import com.obdenia.util.LLLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Profile pictures by user id. getImage answers from the cache at once and fetches missing
 * pictures in the background; each finished fetch refreshes the listening adapter.
 */
public class FriendsGetProfilePics {
	private static final String TAG = "FriendsGetProfilePics";

	private final Map<String,Bitmap> m_images = new HashMap<String,Bitmap>();
	/** Ids being fetched or whose fetch failed; they are not fetched again. */
	private final Set<String> m_requested = new HashSet<String>();
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private BaseAdapter m_listener;

	public FriendsGetProfilePics() {
	}

	public synchronized void setListener(BaseAdapter listener) {
		m_listener = listener;
	}

	/**
	 * The cached picture of uid, or null. When there is none and none is on its way, url is
	 * fetched in the background.
	 */
	public synchronized Bitmap getImage(final String uid, final String url) {
		Bitmap image = m_images.get(uid);
		if (image == null && m_requested.add(uid)) {
			new Thread(new Runnable() {
				public void run() {
					imageDownloaded(uid, download(url));
				}
			}).start();
		}
		return image;
	}

	/**
	 * Drops the pictures and the listener.
	 */
	public synchronized void cleanUp() {
		m_images.clear();
		m_requested.clear();
		m_listener = null;
	}

	private Bitmap download(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setInstanceFollowRedirects(true);
			InputStream in = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			LLLog.e(TAG, "could not fetch " + url, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private synchronized void imageDownloaded(String uid, Bitmap bitmap) {
		// A failed fetch stays in m_requested, so it is not tried again.
		if (bitmap == null || !m_requested.contains(uid)) {
			return;
		}
		m_images.put(uid, bitmap);
		final BaseAdapter listener = m_listener;
		if (listener != null) {
			m_handler.post(new Runnable() {
				public void run() {
					listener.notifyDataSetChanged();
				}
			});
		}
	}
}
