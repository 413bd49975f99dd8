package com.obdenia.luckybingo.utils;

import com.obdenia.util.LLLog;

/**
 * The app's settings: where its servers are, the SDK ids and keys, and the store flavour.
 * <p>
 * Every server sits at one host and port, the system property {@code luckybingo.server} (by default
 * {@code http://localhost:8642/}, this machine). The store flavour is the system property
 * {@code luckybingo.store}, {@code google} (the default) or {@code amazon}; it is read at each call, so it can be
 * switched without rebuilding. Keys and ids are plain placeholders.
 */
public class Consts {

	private static final String TAG = "Consts";

	/** System property that holds the base URL of the game servers; it ends in "/". */
	public static final String SERVER_PROPERTY = "luckybingo.server";
	/** System property that chooses the store: "google" or "amazon". */
	public static final String STORE_PROPERTY = "luckybingo.store";
	public static final String DEFAULT_SERVER = "http://localhost:8642/";

	/** Default of the pref lab_tutorial_complete. */
	public static final boolean TUTORIAL_COMPLETE_DEFAULT = false;

	private static String server() {
		String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
		return server.endsWith("/") ? server : server + "/";
	}

	/** Logs the settings. */
	public static void dump() {
		LLLog.d(TAG, "server=" + server() + " googlePlay=" + isGooglePlayApp());
	}

	public static boolean isGooglePlayApp() {
		return !"amazon".equalsIgnoreCase(System.getProperty(STORE_PROPERTY, "google"));
	}

	// servers: each base URL ends in "/" (paths are appended as they are)
	public static String getBackendURL() { return server(); }
	public static String getLoginBackendURL() { return server(); }
	public static String getUserMgmtUrl() { return server(); }
	public static String getUserAcquisitionURL() { return server(); }
	public static String getTransactionURL() { return server(); }
	public static String getRemoteLogUrl() { return server() + "log/"; }
	/** The push server's base URL, with no "/" at the end ("/register" is appended). */
	public static String getC2DMRegistrationUrl() { return server() + "push"; }

	public static String getAccessKey() { return "YOUR_ACCESS_KEY"; }
	public static String getUmAccessKey() { return "YOUR_UM_ACCESS_KEY"; }
	public static String getUtilsAccessKey() { return "YOUR_UTILS_ACCESS_KEY"; }
	public static String getC2DMAccessKey() { return "YOUR_C2DM_ACCESS_KEY"; }
	public static String getChatAccessKey() { return "YOUR_CHAT_ACCESS_KEY"; }

	/** socket.io auth values. */
	public static String getPlatform() { return "android"; }
	public static int getBingoAPIVersion() { return 1; }

	/** Attempts of one API call, and the pause between two of them. */
	public static int getApiRetryCount() { return 3; }
	public static long getApiRetryDelayMs() { return 1000; }

	public static String getMarketLink() {
		return isGooglePlayApp() ? "market://details?id=" : "amzn://apps/android?p=";
	}

	public static String getBase64PublicKey() { return "YOUR_BASE64_PUBLIC_KEY"; }

	// SDK ids (placeholders)
	public static String getAarkiPlacementId() { return "YOUR_AARKI_PLACEMENT_ID"; }
	public static String getTapjoyAppId() { return "YOUR_TAPJOY_APP_ID"; }
	public static String getTapjoyAppSecret() { return "YOUR_TAPJOY_APP_SECRET"; }
	public static String getSessionMAppId() { return "YOUR_SESSIONM_APP_ID"; }
	public static String getChartboostAppId() { return "YOUR_CHARTBOOST_APP_ID"; }
	public static String getChartboostAppSignature() { return "YOUR_CHARTBOOST_APP_SIGNATURE"; }
	public static String getFacebookAppId() { return "YOUR_FACEBOOK_APP_ID"; }
	public static String getFacebookNameSpace() { return "luckybingo"; }

	/** The page that stands for a live room in a Facebook "get" action. */
	public static String getLiveRoomWebpage(int gameType) {
		return server() + "rooms/" + gameType;
	}

	// MoPub ad unit ids (placeholders)
	public static String getMoPubPsbStaticAd() { return "YOUR_MOPUB_PSB_STATIC"; }
	public static String getMoPubPsbBannerAd() { return "YOUR_MOPUB_PSB_BANNER"; }
	public static String getMoPubPsbInterstitialAd() { return "YOUR_MOPUB_PSB_INTERSTITIAL"; }
	public static String getMoPubLabStaticAd() { return "YOUR_MOPUB_LAB_STATIC"; }
	public static String getMoPubLabBannerAd() { return "YOUR_MOPUB_LAB_BANNER"; }
	public static String getMoPubLabInterstitialAd() { return "YOUR_MOPUB_LAB_INTERSTITIAL"; }
	public static String getMoPubInstantStaticAd() { return "YOUR_MOPUB_INSTANT_STATIC"; }
	public static String getMoPubInstantBannerAd() { return "YOUR_MOPUB_INSTANT_BANNER"; }
	public static String getMoPubInstantInterstitialAd() { return "YOUR_MOPUB_INSTANT_INTERSTITIAL"; }
	public static String getMoPubOnResumeStaticAd() { return "YOUR_MOPUB_RESUME_STATIC"; }
	public static String getMoPubOnResumeBannerAd() { return "YOUR_MOPUB_RESUME_BANNER"; }
	public static String getMoPubExitStaticAd() { return "YOUR_MOPUB_EXIT_STATIC"; }
	public static String getMoPubExitBannerAd() { return "YOUR_MOPUB_EXIT_BANNER"; }
	public static String getMoPubDailyBonusStaticAd() { return "YOUR_MOPUB_DAILY_BONUS_STATIC"; }
	public static String getMoPubDailyBonusBannerAd() { return "YOUR_MOPUB_DAILY_BONUS_BANNER"; }
}
