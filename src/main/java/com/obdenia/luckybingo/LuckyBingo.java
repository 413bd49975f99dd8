/*
 * Application subclass that starts Fiksu tracking when the app process is created.
 */
package com.obdenia.luckybingo;

import android.app.Application;

import com.fiksu.asotracking.FiksuTrackingManager;

public class LuckyBingo extends Application {

	@Override
	public void onCreate() {
		FiksuTrackingManager.initialize(this);
	}
}
