/*
 * Lazily created singleton that plays one looping background track at half volume and honours the
 * "background_music" preference. It remembers the last requested sound id, so playOrContinue and
 * playLast can resume or replay that track. A reference count, raised and lowered by the base
 * screens' onStart and onStop, stops playback when it falls to zero.
 */
package com.obdenia.util;

import android.content.Context;
import android.media.MediaPlayer;

public class MusicPlayer {
	private static final String TAG = "MusicPlayer";
	private static MusicPlayer m_sharedInstance = null;
	private Context m_context;
	private MediaPlayer m_mediaPlayer;
	private int m_rawSoundId;

	/**
	 * Creates the instance on first use. The check is not synchronized, so callers are expected to
	 * use it from the main thread.
	 */
	public static MusicPlayer getSharedInstance() {
		if (null == m_sharedInstance) {
			m_sharedInstance = new MusicPlayer();
		}
		return m_sharedInstance; 
	}
	
	/**
	 * Stops any playing track before dropping the instance, so the next getSharedInstance starts
	 * fresh.
	 */
	public static void releaseSharedInstance() {
		if (null != m_sharedInstance) {
			m_sharedInstance.stop();
		}
		m_sharedInstance = null;
	}
	
	private MusicPlayer() { }
	
	public void init(Context context) {
		m_context = context;
	}
	
	/**
	 * Returns true both when the track starts and when music is turned off. It returns false only
	 * when setting up or starting the player throws.
	 */
	public boolean play(int rawSoundId) {
		boolean retval = false;
		
		// Stopping first releases the previous player before a new one is created.
		stop(); //stop our currently playing sound
		
		m_rawSoundId = rawSoundId;
		
		// The id is stored even when music is off, so playLast can start it after the user turns
		// music back on.
		boolean playSounds = UserInfo.getSharedInstance().getSharedPrefs().getBoolean("background_music", true);
		
		if (!playSounds) {
			retval = true;
		} else {
			// Requires init to have supplied a context first.
			m_mediaPlayer = MediaPlayer.create(m_context, rawSoundId);
			try {
				m_mediaPlayer.setVolume(0.5f, 0.5f);
				m_mediaPlayer.setLooping(true);
				m_mediaPlayer.start();
				retval = true;
			} catch (Exception ex) {
				LLLog.e(TAG, ex);
				m_mediaPlayer = null;
			}
		}
		
		return retval;
	}
	
	/**
	 * Starts the track over only if it is a different sound, no player exists or the player has
	 * stopped. Otherwise the current playback keeps going.
	 */
	public boolean playOrContinue(int rawSoundId) {
		boolean retval = false;
		
		if ((m_rawSoundId != rawSoundId) ||
			(null == m_mediaPlayer) ||
			(!m_mediaPlayer.isPlaying()))
		{
			retval= play(rawSoundId);
		} else {
			retval = true;
		}
		
		return retval;
	}
	
	/**
	 * An id of 0 means nothing has been requested yet, so it returns false without playing.
	 */
	public boolean playLast() {
		boolean retval = false;
		if (m_rawSoundId != 0) {
			retval = play(m_rawSoundId);
		}
		return retval;
	}
	
	public void stop() {
		if (null != m_mediaPlayer) {
			m_mediaPlayer.stop();
			m_mediaPlayer.release();
			m_mediaPlayer = null;
		}
	}
	
	/**
	 * Android starts the incoming screen before it stops the outgoing one, so the count stays
	 * above zero while moving between screens.
	 */
	int m_refCount = 0;
	
	public void register(LuckyActivity luckyActivity) {
		++m_refCount;
	}
	
	public void unregister(LuckyActivity luckyActivity) {
		// Only the decrement that reaches exactly zero stops the music.
		if (--m_refCount == 0) {
			stop();
		}
	}
	
	public void register(LuckyFragment luckyFragment) {
		++m_refCount;
	}
	
	public void unregister(LuckyFragment luckyFragment) {
		if (--m_refCount == 0) {
			stop();
		}
	}
}
