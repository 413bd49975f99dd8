/*
 * Keeps one process-wide object that reads and writes user and device settings in the app's
 * default SharedPreferences under fixed keys. getSharedInstance builds it lazily, and init must
 * run with a Context before any accessor, because until then the prefs and editor fields are null.
 * Getters read the prefs with a default for each key. Most setters put through the single shared
 * editor and commit at once, which also writes any puts other callers left pending. The live-game
 * JSON is also cached in memory, and deleteUserPrefs wipes everything except three keys it carries
 * across.
 */
package com.obdenia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.kontagent.Kontagent;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	
	private static final String TAG = "UserInfo";
	
	private SharedPreferences m_userInfo;
	/**
	 * Shared by every setter. Puts wait in it until the next commitEditor, so a put without its
	 * own commit (as in setLiveGame) is written by whichever setter commits next.
	 */
	private Editor m_userInfoEditor;
	/**
	 * Null until getLiveGame first parses the stored string or setLiveGame assigns an object.
	 */
	private JSONObject m_liveGame;
	private static UserInfo m_sharedInstance = null;
	
	/**
	 * Creates the instance on the first call only, and it stays unusable until init gives it
	 * preferences.
	 */
	public static UserInfo getSharedInstance() {
		if (m_sharedInstance == null) {
			m_sharedInstance = new UserInfo();
		}
		return m_sharedInstance;
	}
	
	/**
	 * The next getSharedInstance then builds a fresh object with null prefs, editor and live-game
	 * cache, so init must run again before use.
	 */
	public static void releaseSharedInstance() {
		m_sharedInstance = null;
	}	
	
	private UserInfo() {
	
	}
	
	public void init(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// One editor is kept for the object's whole life, so pending puts from any caller are
		// written by whichever commit comes next. A new editor would drop the puts of a task
		// still running (every screen calls init).
		if (prefs != m_userInfo) {
			m_userInfo = prefs;
			m_userInfoEditor = m_userInfo.edit();
		}
	}
	
	/**
	 * Raw access for keys not wrapped here. Puts made through this editor are also written by any
	 * setter's commit.
	 */
	public SharedPreferences getSharedPrefs() {
		return m_userInfo;
	}
	
	public Editor getSharedPrefsEditor() {
		return m_userInfoEditor;
	}
	
	/**
	 * Reads the three kept values before the wipe because the first commit deletes them from
	 * storage. An empty or absent device_id stays absent, known_users falls back to "[]" and the
	 * login flag to false.
	 */
	public void deleteUserPrefs()  {
		String device_id = getSharedPrefs().getString("device_id", "");
		String knownUsers = getSharedPrefs().getString("known_users", "[]");
		boolean hasLoggedInAtLeastOnce = getSharedPrefs().getBoolean("has_logged_in_at_least_once", false);
		
		// The editor's clear takes effect only at the commit that follows. The second commit then
		// writes the restored keys.
		clearEditor();
		commitEditor();
		
		// restore the values that survive a reset
		if (device_id.length() > 0) {
			getSharedPrefsEditor().putString("device_id", device_id);
		}
		
		getSharedPrefsEditor().putBoolean("has_logged_in_at_least_once", hasLoggedInAtLeastOnce);
		getSharedPrefsEditor().putString("known_users", knownUsers.toString());
		commitEditor();
	}
	
	/**
	 * commit writes to storage synchronously on the calling thread.
	 */
	public void commitEditor() {
		getSharedPrefsEditor().commit();
	}
	
	public void clearEditor() {
		getSharedPrefsEditor().clear();
	}
	
	/**
	 * Returns 0 when no user id has been stored.
	 */
	public int getUserId() {
		return m_userInfo.getInt("ll_user_id", 0);
	}
	
	public void setUserId(int userId) {
		m_userInfoEditor.putInt("ll_user_id", userId);
		commitEditor();
	}
	
	public long getFacebookIdId() {
		// No setter in this class writes this key. It returns 0 when absent.
		return m_userInfo.getLong("facebook_id", 0);
	}
	
	/**
	 * Parses the stored string once, and later calls return the cached object without reading the
	 * prefs again. A missing key or malformed JSON (which is logged) gives an empty object, and
	 * that empty object is cached too.
	 */
	public JSONObject getLiveGame() {
		if (m_liveGame == null) {
			try {
				String liveGameString = m_userInfo.getString("live_game_info", null);
				if (liveGameString != null) {
					m_liveGame = new JSONObject(liveGameString);
				} else {
					m_liveGame = new JSONObject();
				}
			} catch (JSONException e) {
				LLLog.e(TAG, e);
				m_liveGame = new JSONObject();
			}
		}
		return m_liveGame;
	}
	
	/**
	 * Updates the cache at once but only queues the string in the editor, so it reaches storage at
	 * the next commitEditor call. The caller's object is cached by reference: later changes to it
	 * show in getLiveGame but are not stored until setLiveGame runs again.
	 */
	public void setLiveGame(JSONObject liveGame) {
		m_userInfoEditor.putString("live_game_info", liveGame.toString());
		m_liveGame = liveGame;
	}

	public void setPsbCheckinReminder(boolean val) {
		m_userInfoEditor.putBoolean("psb_checkin_reminder", val);
		commitEditor();
	}
	
	public boolean getPsbCheckinReminder() {
		return m_userInfo.getBoolean("psb_checkin_reminder", false);
	}
	
	/**
	 * An unset launch time gives a Date at the epoch (0 ms).
	 */
	public Date getLastLaunch() {
		long time = m_userInfo.getLong("last_launch", 0);
		return new Date(time);
	}
	
	public void setLastLaunch(Date now) {
		m_userInfoEditor.putLong("last_launch", now.getTime());
		commitEditor();
	}
	
	public void setLastLaunchNotifyTime(Date date) {
		m_userInfoEditor.putLong("last_launch_notify_time", date.getTime());
		commitEditor();
	}
	
	public Date getLastLaunchNotifyTime() {
		long time = m_userInfo.getLong("last_launch_notify_time", 0);
		return new Date(time);
	}
	
	public void setHasLoggedInAtLeastOnce(boolean val) {
		m_userInfoEditor.putBoolean("has_logged_in_at_least_once", val);
		commitEditor();
	}
	
	public boolean getHasLoggedInAtLeastOnce() {
		return m_userInfo.getBoolean("has_logged_in_at_least_once", false);
	}
	
	public void setHasLoggedInAtLeastOnceNotifyTime(Date date) {
		m_userInfoEditor.putLong("has_logged_in_at_least_once_notify_time", date.getTime());
		commitEditor();
	}
	
	public Date getHasLoggedInAtLeastOnceNotifyTime() {
		long time = m_userInfo.getLong("has_logged_in_at_least_once_notify_time", 0);
		return new Date(time);
	}
	
	public void setPsbCheckinReminderNotifyTime(Date date) {
		m_userInfoEditor.putLong("psb_checkin_reminder_notify_time", date.getTime());
		commitEditor();
	}
	
	public Date getPsbCheckinReminderNotifyTime() {
		// The other notify times fall back to the epoch, but an unset value here falls back to
		// noon today from getDefaultTime.
		long time = this.getDefaultTime();
		time = m_userInfo.getLong("psb_checkin_reminder_notify_time", time);
		return new Date(time);
	}
	
	/**
	 * Returns today's time at 12:00:00
	 * @return the time in milliseconds
	 */
	public long getDefaultTime() {
		// Starts from the current local date and time. Milliseconds are not cleared, so at
		// 09:41:17.250 the result is today at 12:00:00.250.
		Calendar defaultCal = Calendar.getInstance();
		defaultCal.set(Calendar.HOUR_OF_DAY, 12);
		defaultCal.set(Calendar.MINUTE, 0);
		defaultCal.set(Calendar.SECOND, 0);
		return defaultCal.getTimeInMillis();
	}
	
	public void setRollingBingoPopupDisplay(boolean val) {
		m_userInfoEditor.putBoolean("roll_bingo_popup_display", val);
		commitEditor();
	}
	
	public boolean getRollingBingoPopupDisplay() {
		return m_userInfo.getBoolean("roll_bingo_popup_display", false);
	}
	
	public void setNumberOfCardsBought(int num){
		m_userInfoEditor.putInt("num_cards", num);
		commitEditor();
	}
	
	public int getNumberOfCardsBought(){
		// Defaults to 1, not 0, when nothing is stored.
		return m_userInfo.getInt("num_cards", 1);
	}

	public void setFirstLaunch(boolean val){
		m_userInfoEditor.putBoolean("first_launch", val);
		commitEditor();
	}
	
	public boolean getFirstLaunch(){
		return m_userInfo.getBoolean("first_launch", false);
	}

	public void setDisplayContactUsPopup(boolean val){
		m_userInfoEditor.putBoolean("contact_us", val);
		commitEditor();
	}
	
	public boolean getDisplayContactUsPopup(){
		// Defaults to true until a false is stored.
		return m_userInfo.getBoolean("contact_us", true);
	}
	
	public void setSessionID(String val){
		m_userInfoEditor.putString("session_id", val);
		commitEditor();
	}
	
	public String getSessionID(){
		return m_userInfo.getString("session_id", null);
	}
	
	public void setDailyBonusPurchaseSku(String val) {
		m_userInfoEditor.putString("daily_bonus_purchase_sku", val);
		commitEditor();
	}
	
	public String getDailyBonusPurchaseSku() {
		return m_userInfo.getString("daily_bonus_purchase_sku", "");
	}
	
	public void setDailyBonusPurchasePrice(String val) {
		m_userInfoEditor.putString("daily_bonus_price", val);
		commitEditor();
	}
	
	public String getDailyBonusPurchasePrice() {
		// Falls back to the string "0.99" when no price is stored.
		return m_userInfo.getString("daily_bonus_price", "0.99");
	}
	
	public void setDisableGiftPushNotifications(boolean val) {
		m_userInfoEditor.putBoolean("gift_push_notifications", val);
		commitEditor();
	}
	
	public boolean getDisableGiftPushNotifications() {
		return m_userInfo.getBoolean("gift_push_notifications", false);
	}
	
	public void setDisableAllPushNotifications(boolean val) {
		m_userInfoEditor.putBoolean("all_push_notifications", val);
		commitEditor();
	}
	
	public boolean getDisableAllPushNotifications() {
		return m_userInfo.getBoolean("all_push_notifications", false);
	}
	
	public void setNumberofSentGifts(int val){
		m_userInfoEditor.putInt("sent_gifts_counter", val);
		commitEditor();
	}
	
	public int getNumberofSentGifts(){
		return m_userInfo.getInt("sent_gifts_counter", 0);
	}
	
	public void setNumberofCollectedGifts(int val){
		m_userInfoEditor.putInt("collected_gifts_counter", val);
		commitEditor();
	}
	
	public int getNumberofCollectedGifts(){
		return m_userInfo.getInt("collected_gifts_counter", 0);
	}
	
	public void setNumberofSessions(int val){
		m_userInfoEditor.putInt("number_of_sessions", val);
		commitEditor();
	}
	
	public int getNumberofSessions(){
		return m_userInfo.getInt("number_of_sessions", 0);
	}
	
	public void setSpecialOfferStillValid(boolean val){
		m_userInfoEditor.putBoolean("special_offer_still_valid", val);
		commitEditor();
	}
	
	public boolean getSpecialOfferStillValid(){
		// Defaults to true until a false is stored.
		return m_userInfo.getBoolean("special_offer_still_valid", true);
	}
	
	public void setHasPlayedPsbGame(boolean val){
		m_userInfoEditor.putBoolean("has_played_psb", val);
		commitEditor();
	}
	
	public boolean getHasPlayedPsbGame(){
		return m_userInfo.getBoolean("has_played_psb", false);
	}
	
	public void setHasPlayedInstantGame(boolean val){
		m_userInfoEditor.putBoolean("has_played_instant", val);
		commitEditor();
	}
	
	public boolean getHasPlayedInstantGame(){
		return m_userInfo.getBoolean("has_played_instant", false);
	}
	
	public void setHasPlayedLabGame(boolean val){
		m_userInfoEditor.putBoolean("has_played_lab", val);
		commitEditor();
	}
	
	public boolean getHasPlayedLabGame(){
		return m_userInfo.getBoolean("has_played_lab", false);
	}

	public void setNumberOfLabGamesPlayed(int val){
		m_userInfoEditor.putInt("num_lab_games_played", val);
		commitEditor();
	}
	
	public int getNumberOfLabGamesPlayed(){
		return m_userInfo.getInt("num_lab_games_played", 0);
	}
	
	public void setSessionMOffer(boolean val){
		m_userInfoEditor.putBoolean("session_m_offer", val);
		commitEditor();
	}
	
	public boolean getSessionMOffer(){
		// Defaults to true until a false is stored.
		return m_userInfo.getBoolean("session_m_offer", true);
	}
	
	public void setASLIncentiveComplete(boolean val){
		m_userInfoEditor.putBoolean("asl_incentive_complete", val);
		commitEditor();
	}
	
	public boolean getASLIncentiveComplete(){
		return m_userInfo.getBoolean("asl_incentive_complete", false);
	}
	
	public void setAdsAreValid(boolean val){
		m_userInfoEditor.putBoolean("ads_are_valid", val);
		commitEditor();
	}
	
	// generates and stores a tag on first use
	public String getKontagentShortUniqueTrackingTag() {
		// The new tag is committed before it is returned, so later calls read the same stored
		// value instead of generating another. deleteUserPrefs does not carry this key across, so
		// a new tag is made after a wipe.
		String tag = m_userInfo.getString("kontagent_short_unique_tracking_tag", null);
		if (tag == null) {
			tag = Kontagent.generateShortUniqueTrackingTag();
			setKontagentShortUniqueTrackingTag(tag);
		}
		return tag;
	}
	
	/**
	 * Private, so the tag is written only by the generate-on-first-use path in the getter.
	 */
	private void setKontagentShortUniqueTrackingTag(String val) {
		m_userInfoEditor.putString("kontagent_short_unique_tracking_tag", val);
		commitEditor();
	}
	
	public boolean getAdsAreValid(){
		// Defaults to true until a false is stored.
		return m_userInfo.getBoolean("ads_are_valid", true);
	}
	
	public void setCurrentTimeInMillis (long val) {
		m_userInfoEditor.putLong("current_time_in_millis", val);
		commitEditor();
	}
	
	public long getCurrentTimeInMillis () {
		return m_userInfo.getLong("current_time_in_millis", 0);
	}
	
	public void setLastShownGenericPopup(long val){
		m_userInfoEditor.putLong("milliseconds_showed_generic", val);
		commitEditor();
	}
	
	public long getLastShownGenericPopup(){
		// Returns 0 when no popup time has been stored.
		return m_userInfo.getLong("milliseconds_showed_generic", 0);
	}
	
	public void setKontagentAppAdded(boolean val){
		m_userInfoEditor.putBoolean("kontagent_app_added", val);
		commitEditor();
	}
	
	public boolean isKontagentAppAdded(){
		return m_userInfo.getBoolean("kontagent_app_added", false);
	}
	
	public void setBannedFromChat(int val){
		m_userInfoEditor.putInt("banned_from_chat", val);
		commitEditor();
	}
	
	public int getBannedFromChat(){
		return m_userInfo.getInt("banned_from_chat", 0);
	}
	
	public void setCompletedTapjoyLab(boolean val){
		m_userInfoEditor.putBoolean("complete_live_game_tapjoy", val);
		commitEditor();
	}
	
	public boolean getCompletedTapjoyLab(){
		return m_userInfo.getBoolean("complete_live_game_tapjoy", false);
	}
}
