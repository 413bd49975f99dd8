/*
 * Plays a bundled track on a loop at half volume for as long as the service exists: onCreate
 * creates and starts the player, and onDestroy releases it. Clients that bind get a LocalBinder
 * whose getService returns this running instance. The logger is created in onCreate and cleared in
 * onDestroy, so the bind and unbind callbacks depend on onCreate having run first, which the
 * Android service lifecycle ensures.
 */
package com.obdenia.luckybingo.utils;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.obdenia.luckybingo.R;

public class LBBackgroundMusicService extends Service {

    MediaPlayer backgroundSound;

    ObdeNiaLogger llLogger;

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        llLogger.debugLog("onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        llLogger.debugLog("onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        llLogger = new ObdeNiaLogger(getString(R.string.LL)+getClass().getName());
        llLogger.debugLog("onCreate");
        if (backgroundSound != null) {
            backgroundSound.release();
            backgroundSound = null;
        }
        // MediaPlayer.create returns null when the resource cannot be loaded, and the service then
        // stays up without sound.
        backgroundSound = MediaPlayer.create(getApplicationContext(), R.raw.background_song);
        if (backgroundSound != null) {
            if (!backgroundSound.isPlaying()) {
                backgroundSound.setVolume(0.5f, 0.5f);
                backgroundSound.setLooping(true);
                backgroundSound.start();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        llLogger.debugLog("onDestroy");
        llLogger = null;

        if (backgroundSound != null) {
            backgroundSound.release();
            backgroundSound = null;
        }
    }

    public class LocalBinder extends Binder {
        LBBackgroundMusicService getService(){
            return LBBackgroundMusicService.this;
         }
    }
}
